/*
 * Runs an older second step of password recovery that takes the customer list and phone from the
 * intent and sets a new password with setPassword. The user picks a customer in
 * DialogCustomSelect. setCheckedItem records the pick and shows the legal-person ID and settlement
 * fields only when that customer has a customer number. onClick runs validate, which needs a
 * picked customer and a password that checkPwd accepts, before the request goes out.
 * mSetPwdObserver reports the reply, opens UILogin on "0000", and closes the progress dialog when
 * the call completes.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.frame.VerifyFrame;
import com.rennemex.kdb.util.Type;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.dialog.DialogCustomSelect;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class UIForgotPassword2 extends BasicActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, VerifyFrame.OnAllowSubmitListener, VerifyFrame.OnErrorListener {

    private Button mBtnNext;
    private TextView mTvCustom, mTvFarenLabel, mTvJiesuanLabel;
    @Verify(type = Type.ID_CARD)
    private EditText mEtFaren;
    @Verify
    private EditText mEtJiesuan;
    @Verify(type = Type.PASSWORD)
    private EditText mEtPassWord;
    private CheckBox mCbState;
    private List<CustomBean> mDataList = new ArrayList<CustomBean>();
    private View mLine0, mLine2;
    private DialogCustomSelect mDialog;
    private CustomerAppModel mModel;
    private VerifyFrame mVerifyFrame;
    private String mPhone;
    /**
     * The chosen customer; it stays null until setCheckedItem runs, and validate reopens the
     * picker while it is null.
     */
    private CustomBean mCustomBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password2);
        findViewById(R.id.iv_header_right_btn).setOnClickListener(this);
        Tools.figureCount(this, "load_retrieve_password_second_step");
        mModel = CustomerAppModel.getInstance();
        // The frame must exist before initViews, which registers this activity with it and sets
        // its listeners.
        mVerifyFrame = new VerifyFrame();
        initViews();
    }

    private void initViews() {
        // Replaces the empty list above with the "bean" extra; getSerializableExtra gives null
        // when the extra is absent, and the dialog below is built from whatever this yields.
        mDataList = (List<CustomBean>) getIntent().getSerializableExtra("bean");
        mPhone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.login_find_pwd);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        mBtnNext = (Button) findViewById(R.id.btn_complete);
        mTvCustom = (TextView) findViewById(R.id.tv_forgot_custom);
        mTvFarenLabel = (TextView) findViewById(R.id.tv_forgot_faren_label);
        mEtFaren = (EditText) findViewById(R.id.et_forgot_faren);
        mTvJiesuanLabel = (TextView) findViewById(R.id.tv_forgot_jiesuan_label);
        mEtJiesuan = (EditText) findViewById(R.id.et_forgot_jiesuan);
        mEtPassWord = (EditText) findViewById(R.id.et_forgot_new_pwd);
        mCbState = (CheckBox) findViewById(R.id.cb_forgot_password_state);
        mLine0 = findViewById(R.id.v_line_0);
        mLine2 = findViewById(R.id.v_line_2);
        mBtnNext.setOnClickListener(this);
        mTvCustom.setOnClickListener(this);
        mCbState.setOnCheckedChangeListener(this);
        // The dialog gets the same list object that setCheckedItem indexes into.
        mDialog = new DialogCustomSelect(this, mDataList);
        mVerifyFrame.register(this);
        mVerifyFrame.setOnAllowSubmitListener(this);
        mVerifyFrame.setOnErrorListener(this);
    }

    /**
     * Changing an EditText's input type can move its cursor, so after either branch the cursor is
     * put back at the end of the typed text.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            //显示密码
            mEtPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            //隐藏密码
            mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        //光标置于最后
        mEtPassWord.setSelection(Tools.s(mEtPassWord).length());
    }

    /**
     * Shows and enables, or hides and disables, the legal-person ID field, the settlement field,
     * their labels and two divider lines together.
     */
    private void isHasCustom(boolean flag) {
        int visible = flag ? View.VISIBLE : View.GONE;
        mTvFarenLabel.setVisibility(visible);
        mEtFaren.setVisibility(visible);
        mEtFaren.setEnabled(flag);
        mTvJiesuanLabel.setVisibility(visible);
        mEtJiesuan.setVisibility(visible);
        mEtJiesuan.setEnabled(flag);
        mLine0.setVisibility(visible);
        mLine2.setVisibility(visible);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;
            case R.id.btn_complete:
                // validate guarantees mCustomBean is non-null before getCustomerNo is called; the
                // ID and settlement texts are sent even when those fields are hidden.
                if (validate()) {
                    Tools.showDialog(this);
                    mModel.setPassword(
                            mPhone, Tools.s(mEtPassWord), mCustomBean.getCustomerNo(), Tools.s(mEtFaren),
                            Tools.s(mEtJiesuan), mSetPwdObserver);
                }
                break;
            case R.id.tv_forgot_custom:
                // Opens the customer picker; setCheckedItem dismisses it once a choice is applied.
                mDialog.show();
                break;
        }
    }

    private SimpleObserver<JSONEntity> mSetPwdObserver = new SimpleObserver<JSONEntity>() {
        @Override
        public void onParse(JSONEntity entity) {
            // The server message is shown for every parsed reply, success or not.
            Tools.showNotify(UIForgotPassword2.this, entity.getReturnMsg());
            // On "0000" the login screen opens, the soft keyboard is hidden and this screen
            // finishes; any other code leaves the form as it is.
            if ("0000".equals(entity.getReturnCode())) {
                Intent intent = new Intent(UIForgotPassword2.this, UILogin.class);
                startActivity(intent);
                UIHelper.hideInputMethod(UIForgotPassword2.this);
                finish();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UIForgotPassword2.this, e.getMessage());
        }

        @Override
        public void onCompleted() {
            // The progress dialog opened in onClick is closed here, not in onParse.
            Tools.closeDialog();
        }
    };

    private boolean validate() {
        // Checks stop at the first failure: no customer reopens the picker; an empty password, a
        // bad length and a missing digit-letter mix each show their own toast.
        if (mCustomBean == null) {
            mDialog.show();
            return false;
        }
        if ("".equals(Tools.s(mEtPassWord))) {
            Tools.showToast(this, getString(R.string.plz_enter_pin));
            return false;
        }
        // checkPwd may run twice on the same text: 0 maps to the length toast, -100 to the mix
        // toast, and 100 passes.
        if (checkPwd(Tools.s(mEtPassWord)) == 0) {
            Tools.showToast(this, getString(R.string.input_8_16));
            return false;
        } else if (checkPwd(Tools.s(mEtPassWord)) == -100) {
            Tools.showToast(this, getString(R.string.input_num_letter));
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the length is outside 8 to 16, 100 when the text has at least one ASCII digit
     * and one ASCII letter, and -100 otherwise. For example, "abc123" gives 0, "abcdefgh" gives
     * -100 and "abc12345" gives 100. Other characters are allowed but count only toward the
     * length.
     */
    private int checkPwd(String pwd) {
        if (pwd.length() < 8 || pwd.length() > 16) {
            return 0;
        }
        boolean flag_0_9 = false;
        boolean flag_A_Za_z = false;
        for (int i = 0; i < pwd.length(); i++) {
            //根据字符串里面的每一个字符判断是数字还是字母
            char c = pwd.charAt(i);
            // The bounds are ASCII codes: 48 to 57 are '0' to '9', 65 to 90 are 'A' to 'Z', and 97
            // to 122 are 'a' to 'z'.
            if (c >= 48 && c <= 57) {
                //数字
                flag_0_9 = true;
            }
            if (c >= 65 && c <= 90) {
                //字母
                flag_A_Za_z = true;
            }
            if (c >= 97 && c <= 122) {
                //字母
                flag_A_Za_z = true;
            }
        }
        if (flag_0_9 && flag_A_Za_z) {
            return 100;
        } else {
            return -100;
        }
    }

    /**
     * The choice is read from mDataList by index and the bean argument is not used. A customer
     * with an empty customer number hides the ID and settlement fields, and any other customer
     * shows them.
     */
    public void setCheckedItem(CustomBean bean, int index) {
        mCustomBean = mDataList.get(index);
        mTvCustom.setText(mCustomBean.getFullName());
        if (TextUtils.isEmpty(mCustomBean.getCustomerNo())) {
            isHasCustom(false);
        } else {
            isHasCustom(true);
        }
        mDialog.dismiss();
    }

    @Override
    public void onError(View v, int errorType) {
        // Only a view with id et_phone gets a message; other verification errors show nothing.
        switch (v.getId()) {
            case R.id.et_phone:
                Tools.showNotify(this, "手机格式不正确");
                break;
        }
    }

    @Override
    public void onAllowSubmit(boolean allow) {
        // Besides enabling the button, the background is switched between two drawables to match
        // its enabled state.
        mBtnNext.setEnabled(allow);
        if (allow) {
            mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
        } else {
            mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing before the activity goes away avoids leaking
        // its window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

}
