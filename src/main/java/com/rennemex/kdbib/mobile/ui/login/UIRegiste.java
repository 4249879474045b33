/*
 * Registers a new account from a phone number, an SMS verification code and a password. The
 * get-code button checks the phone and calls regSendIdencode. On success, mSendCodeCall disables
 * the button and starts mHandler's one-second countdown, which re-enables it at zero. All three
 * inputs use this activity as their TextWatcher, so checkisEmpty restyles the submit button on
 * every edit. Submitting runs checkData, logs a TalkingData event and calls registe, and
 * mRegisteCall finishes the screen with the slide animation on code "0000"; the close icon and the
 * back key leave the same way.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.tendcloud.tenddata.TCAgent;

/**
 * 注册界面
 */
@Deprecated
public class UIRegiste extends BasicActivity implements View.OnClickListener, TextWatcher {

    /**
     * The only message type mHandler acts on; it drives the resend countdown.
     */
    private static final int COUNT_DOWN = 1;

    private ExpandableEditText mEtPhone;
    private ExpandableEditText mEtAuthCode;
    private ExpandableEditText mEtPassWord;

    private TextView mTvGetAuthCode;
    private Button mBtRegist;
    private ImageView mRight;

    private ImageView mIsVisible;
    /**
     * Seconds left before a new code can be requested; it runs from 60 down to 0 and is put back
     * to 60 when the countdown ends.
     */
    private int mCount = 60;
    private MobileExtraserverModel model;

    /**
     * TalkingData注册键值
     */
    private String talkingDataHomeEvenTId = "注册";
    /**
     * 获取验证码
     */
    private SimpleObserver<JSONEntity<Object>> mSendCodeCall = new SimpleObserver<JSONEntity<Object>>() {
        @Override
        public void onParse(JSONEntity<Object> returnBean) {
            if (returnBean != null) {
                // A null body and an empty return code both show the generic failure text; a code
                // other than "0000" shows the server's message when there is one.
                if (!TextUtils.isEmpty(returnBean.returnCode)) {
                    if (TextUtils.equals("0000", returnBean.returnCode)) {
                        Tools.showNotify(UIRegiste.this, getString(R.string.forgot_code_sent));
                        mTvGetAuthCode.setClickable(false);
                        mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
                        // The first message is handled at once, so the label shows 59 immediately
                        // instead of after a second.
                        mHandler.sendEmptyMessage(COUNT_DOWN);
                    } else {
                        Tools.showNotify(UIRegiste.this, TextUtils.isEmpty(returnBean.returnMsg) ?
                                "获取数据失败" : returnBean.returnMsg);
                    }
                } else {
                    Tools.showNotify(UIRegiste.this, "获取数据失败");
                }
            } else {
                Tools.showNotify(UIRegiste.this, "获取数据失败");
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }
    };
    /**
     * 提交注册
     */
    private SimpleObserver<JSONEntity<Object>> mRegisteCall = new SimpleObserver<JSONEntity<Object>>() {
        @Override
        public void onParse(JSONEntity<Object> returnBean) {
            if (returnBean != null) {
                // On any other code the server message is shown and the form stays open so the
                // input can be corrected.
                if ("0000".equals(returnBean.getReturnCode())) {
                    Tools.showNotify(UIRegiste.this, getString(R.string.regist_result_1));
                    // Records the success counter that pairs with the load_register counter sent
                    // from onCreate.
                    Tools.figureCount(UIRegiste.this, "load_register_suc");
                    finish();
                    overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
                } else {
                    Tools.showNotify(UIRegiste.this, returnBean.getReturnMsg());
                }
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message lowers the count and reposts itself after 1000 ms, so from 60 the label
            // reads 59, 58 … 0 over about sixty seconds. The next message sees 0, resets the count
            // and restores the get-code button. Only the success branch of mSendCodeCall starts
            // this chain.
            if (msg.what == COUNT_DOWN) {
                if (mCount == 0) {
                    // 重置倒计时，供下次获取验证码使用
                    mCount = 60;
                    mTvGetAuthCode.setClickable(true);
                    mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
                    mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
                } else {
                    mCount--;
                    mTvGetAuthCode.setText(mCount + getString(R.string.t0_int_qp_rsend));
                    mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Tools.figureCount(UIRegiste.this, "load_register");
        init();
    }

    private void init() {
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.regist_btn);
        // The left header button is hidden; leaving goes through the right-hand close icon
        // instead.
        findViewById(R.id.tv_header_left_btn).setVisibility(View.GONE);
        mRight = (ImageView) findViewById(R.id.iv_header_right_btn);
        mRight.setVisibility(View.VISIBLE);
        mRight.setImageResource(R.drawable.icon_registered_close);
        mRight.setOnClickListener(this);
        mEtPhone = (ExpandableEditText) findViewById(R.id.et_register_phone);
        mEtAuthCode = (ExpandableEditText) findViewById(R.id.et_register_auth_code);
        mEtPassWord = (ExpandableEditText) findViewById(R.id.et_register_password);
        mTvGetAuthCode = (TextView) findViewById(R.id.tv_register_get_auth_code);
        mBtRegist = (Button) findViewById(R.id.bt_register_regist);

        mTvGetAuthCode.setOnClickListener(this);
        mBtRegist.setOnClickListener(this);
        // The submit button starts grey but still clickable, so a press before any typing is still
        // screened by checkData.
        mBtRegist.setClickable(true);
        mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);
        // All three fields report to this activity's onTextChanged, which re-evaluates
        // checkisEmpty.
        mEtPhone.addTextChangedListener(this);
        mEtAuthCode.addTextChangedListener(this);
        mEtPassWord.addTextChangedListener(this);
        mIsVisible = (ImageView) findViewById(R.id.iv_register_password_state);
        mIsVisible.setOnClickListener(this);
        mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);
        model = MobileExtraserverModel.getInstance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register_get_auth_code://获取验证码
                // Tools.isPhone gates the code request, while checkData uses Tools.isMobileNo for
                // the same field.
                if (Tools.isPhone(Tools.s(mEtPhone))) {
                    model.regSendIdencode(Tools.s(mEtPhone), mSendCodeCall);
                } else {
                    Tools.showNotify(UIRegiste.this, getString(R.string.forgot_phone_error));
                }
                break;
            case R.id.iv_header_right_btn://关闭
                UIRegiste.this.finish();
                overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
                break;
            case R.id.bt_register_regist://提交
                if (checkData()) {
                    // The event is logged only after validation passes, just before the request is
                    // sent.
                    TCAgent.onEvent(this, talkingDataHomeEvenTId, "提交注册");
                    model.registe(Tools.s(mEtPhone), Tools.s(mEtPassWord), Tools.s(mEtAuthCode),
                            mRegisteCall);
                }
                break;
            case R.id.iv_register_password_state:
                // Switches between input types 129 and 144, paired with the hidden and shown
                // icons; after each switch the cursor is put at the end of the text.
                if (mEtPassWord.getInputType() == 129) {
                    mEtPassWord.setInputType(144);
                    mIsVisible.setImageResource(R.drawable.icon_pwd_show);
                    mEtPassWord.setSelection(mEtPassWord.getText().length());
                } else {
                    mEtPassWord.setInputType(129);
                    mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);
                    mEtPassWord.setSelection(mEtPassWord.getText().length());
                }
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own hint: empty phone,
     * invalid mobile number, empty code, empty password, bad password length, then a missing digit
     * or letter.
     */
    private boolean checkData() {
        if ("".equals(Tools.s(mEtPhone))) {
            Tools.showNotify(this, getString(R.string.login_usname_hint));
            return false;
        }
        if (!Tools.isMobileNo(Tools.s(mEtPhone))) {
            Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
            return false;
        }
        if ("".equals(Tools.s(mEtAuthCode))) {
            Tools.showNotify(this, getString(R.string.fu_veri_code_hint));
            return false;
        }
        if ("".equals(Tools.s(mEtPassWord))) {
            Tools.showNotify(this, getString(R.string.plz_enter_pin));
            return false;
        }
        // 手机号码过验证。
        if ((checkPwd(Tools.s(mEtPassWord)) == 0)) {
            Tools.showNotify(this, getString(R.string.input_8_16));
            return false;
        }
        // checkPwd runs a second time here, because a password that passed the length test can
        // still return -100.
        if ((checkPwd(Tools.s(mEtPassWord)) == -100)) {
            Tools.showNotify(this, getString(R.string.input_num_letter));
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the length is outside 8–16 and -100 when the text lacks an ASCII digit or an
     * ASCII letter; otherwise it returns 100. Length is tested first, so "abc1" gives 0,
     * "abcdefgh" gives -100 and "abc12345" gives 100. Other characters such as symbols neither
     * count toward nor block the result.
     */
    private int checkPwd(String str) {

        /* 只 有长度 8-16 */
        int vv_8_16 = 2000;
        // Both bounds are inclusive, so 8 and 16 characters pass.
        if (((str.length()) >= 8) && (str.length() <= 16)) {
            vv_8_16 = 100;
        } else {
            return 0;
        }
        /* 
         * 须同时包含数字和字母
         * */
        int vv_num_return = -100;
        boolean hasNum = false, hasLit = false;
        // The loop scans the whole string; each flag can only turn true, never back to false.
        for (int i = 0; i < str.length(); i++) {
            char cc = str.charAt(i);

            if ((cc >= '0' && cc <= '9'))
                hasNum = true;

            if ((cc >= 'A' && cc <= 'Z') || (cc >= 'a' && cc <= 'z'))
                hasLit = true;

        }
        if (hasNum && hasLit) {
            vv_num_return = 100;
        } else
            vv_num_return = -100;

        if (-100 == vv_num_return)
            return -100;

        return vv_8_16;
    }

    /**
     * Only checks that the three fields are non-empty; the format rules are left to checkData on
     * submit.
     */
    private void checkisEmpty() {
        if (!"".equals(Tools.s(mEtPhone)) && !"".equals(Tools.s(mEtAuthCode)) && !"".equals(Tools.s(mEtPassWord))) {
            mBtRegist.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mBtRegist.setClickable(true);
        } else {
            mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);
            mBtRegist.setClickable(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit of any of the three fields, so the button tracks the current input.
        checkisEmpty();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same slide animation as the close icon instead of the default
        // transition; other keys are not acted on here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
        }
        return false;
    }
}
