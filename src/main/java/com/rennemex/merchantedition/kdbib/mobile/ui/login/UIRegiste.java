/*
 * Runs the registration screen, where the user enters a phone number, a verification code and a
 * password, requests a code, and submits all three through MobileExtraserverModel. Each edit in
 * any of the three fields re-runs checkisEmpty, which greys out and disables the submit button
 * until all three are non-empty. checkData then validates the values again before any request is
 * sent. A successful code request disables the code button and starts a countdown on mHandler, one
 * step per second, that re-enables it. A non-null register response shows a notice and closes the
 * screen with the same animation as the close button and the back key.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.tendcloud.tenddata.TCAgent;

/**
 * 描述：注册
 */
public class UIRegiste extends Activity implements View.OnClickListener, TextWatcher {

    private ExpandableEditText mEtPhone;
    private ExpandableEditText mEtAuthCode;
    private ExpandableEditText mEtPassWord;
    private TextView mTvGetAuthCode;
    private Button mBtRegist;

    private MobileExtraserverModel model;
    private ImageView mRight, mIsVisible;
    /**
     * Seconds left in the resend countdown; mHandler counts it down and resets it to 60 at zero,
     * so the next countdown starts full.
     */
    private int mCount = 60;
    private static final int COUNT_DOWN = 1;
    private String talkingDataHomeEvenTId = "注册";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_register);
        init();
    }

    private void init() {
        TextView mTitle = (TextView) findViewById(R.id.tv_header_title);
        mTitle.setText(R.string.regist_btn);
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
        // The button starts clickable on the grey background; from the first edit in any field on,
        // checkisEmpty decides both its clickability and its background.
        mBtRegist.setClickable(true);
        mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);

        mEtPhone.addTextChangedListener(this);
        mEtAuthCode.addTextChangedListener(this);
        mEtPassWord.addTextChangedListener(this);

        //密码显示控制TOGGLE按钮
        mIsVisible = (ImageView) findViewById(R.id.iv_register_password_state);
        mIsVisible.setOnClickListener(this);
        mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);

        model = new MobileExtraserverModel(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //提交注册
            case R.id.bt_register_regist:
                // checkData shows its own notice for the first failed rule, so nothing is sent
                // unless every rule passes; the model receives phone, password, then code, in that
                // order.
                if (checkData()) {
                    TCAgent.onEvent(this, talkingDataHomeEvenTId, "提交注册");
                    model.registe(MeTools.s(mEtPhone), MeTools.s(mEtPassWord), MeTools.s(mEtAuthCode), mRegisteCall);
                }
                break;
            //获取验证码
            case R.id.tv_register_get_auth_code:
                // Only the phone format is checked here; a code can be requested before the other
                // two fields are filled.
                if (MeTools.isPhone(MeTools.s(mEtPhone))) {
                    model.regSendIdencode(MeTools.s(mEtPhone), mSendCodeCall);
                } else {
                    MeTools.showNotify(UIRegiste.this, UIRegiste.this.getString(R.string.forgot_phone_error));
                }
                break;
            case R.id.iv_header_right_btn:
                finish();
                overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
                break;
            //密码显示和隐藏controller
            case R.id.iv_register_password_state:
                // TYPE_CLASS_TEXT and TYPE_TEXT_VARIATION_PASSWORD are separate bits, so their sum
                // is the combined hidden-password type; only that exact type counts as hidden, and
                // any other type, including the visible one set below, switches back to hidden.
                if (mEtPassWord.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
                    mEtPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mIsVisible.setImageResource(R.drawable.icon_pwd_show);
                    // In both branches the cursor is put back at the end of the text after the
                    // input type changes.
                    mEtPassWord.setSelection(mEtPassWord.getText().length());
                } else {
                    mEtPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD +InputType.TYPE_CLASS_TEXT);
                    mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);
                    mEtPassWord.setSelection(mEtPassWord.getText().length());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null reply is ignored and the code button stays usable; otherwise the button is disabled
     * and the first countdown step is posted at once.
     */
    private GenericsCallback2<JSONEntity<Object>> mSendCodeCall = new GenericsCallback2<JSONEntity<Object>>() {

        @Override
        public void onResponse(JSONEntity<Object> response, int id) {
            if (response == null) {
                return;
            }
            MeTools.showNotify(UIRegiste.this, UIRegiste.this.getString(R.string.forgot_code_sent));
            mTvGetAuthCode.setClickable(false);
            mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
            mHandler.sendEmptyMessage(COUNT_DOWN);
        }
    };

    /**
     * A null response leaves the screen open with the fields as entered; any non-null response is
     * treated as success.
     */
    private GenericsCallback2<JSONEntity<Object>> mRegisteCall = new GenericsCallback2<JSONEntity<Object>>() {

        @Override
        public void onResponse(JSONEntity<Object> response, int id) {
            if (response != null) {
                MeTools.showNotify(UIRegiste.this, getString(R.string.regist_result_1));
                finish();
                overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
            }
        }
    };

    /**
     * Each step decrements mCount, shows the number with the resend suffix and reposts itself
     * after 1000 ms. From 60 the label runs 59 down to 0, and the message after 0 resets mCount to
     * 60, re-enables the button and restores the get-code label without reposting, which ends the
     * chain.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == COUNT_DOWN) {
                if (mCount == 0) {
                    mCount = 60;
                    mTvGetAuthCode.setClickable(true);
                    mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
                    mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
                    return;
                } else {
                    mCount--;
                    mTvGetAuthCode.setText(mCount + getString(R.string.t0_int_qp_rsend));
                    mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                }
            }
        }
    };

    /**
     * Rules are checked in order (phone present, phone a mobile number, code present, password
     * present, password rules), and only the first failure is reported; checkPwd's 0 and -100
     * results each get their own message.
     */
    private boolean checkData() {
        if("".equals(MeTools.s(mEtPhone))){
            MeTools.showNotify(this, getString(R.string.login_usname_hint));
            return false;
        }

        if(!MeTools.isMobileNo(MeTools.s(mEtPhone))){
            MeTools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
            return false;
        }

        if("".equals(MeTools.s(mEtAuthCode))){
            MeTools.showNotify(this, getString(R.string.fu_veri_code_hint));
            return false;
        }

        if("".equals(MeTools.s(mEtPassWord))){
            MeTools.showNotify(this, getString(R.string.plz_enter_pin));
            return false;
        }

        if (checkPwd(MeTools.s(mEtPassWord)) == 0) {
            MeTools.showNotify(this, getString(R.string.input_8_16));
            return false;
        }

        if (checkPwd(MeTools.s(mEtPassWord)) == -100) {
            MeTools.showNotify(this, getString(R.string.input_num_letter));
            return false;
        }
        return true;
    }

    /**
     *密码 验证规则匹配
     */
    private int checkPwd(String pwd) {
        // Returns 0 when the length is outside 8 to 16, 100 when there is at least one ASCII
        // letter and one digit, and -100 otherwise; for example "abc12345" gives 100, "12345678"
        // gives -100 and "abc1234" (7 chars) gives 0.
        if ((pwd.length() < 8) || (pwd.length() > 16)) {
            return 0;
        }

        boolean hasLetter = false;
        boolean hasDigit = false;
        // hasLetter is set by an ASCII letter of either case and hasDigit by a digit. Other
        // characters are allowed but count toward neither.
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                hasDigit = true;
            }
            if ((c >= 'A') && (c <= 'Z')) {
                hasLetter = true;
            }
            if ((c >= 'a') && (c <= 'z')) {
                hasLetter = true;
            }
        }
        if ((hasDigit) && (hasLetter))
            return 100;
        return -100;
    }

    /**
     *  判断输入框是否有空
     */
    private void checkisEmpty() {
        // Any single empty field disables the submit button and turns it grey.
        if (!"".equals(MeTools.s(mEtPhone)) && !"".equals(MeTools.s(mEtAuthCode)) && !"".equals(MeTools.s(mEtPassWord))) {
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
        // Fires on every change in any of the three watched fields, so the button state follows
        // each keystroke.
        checkisEmpty();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same animation as the close button; false is returned
        // for every key, so no key reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
        }
        return false;
    }
}
