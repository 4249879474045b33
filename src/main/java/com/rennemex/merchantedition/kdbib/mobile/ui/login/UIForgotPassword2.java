/*
 * Drives the second step of password recovery, where the user picks an account from the list
 * passed in by UIForgotPassword and enters a new password. Accounts with a customer number also
 * need two identity fields. Choosing an entry through setCheckedItem decides whether those fields
 * are shown. On submit, validate checks the selection and password locally, then the blocking
 * setPassword call runs on AppContext.mPool. Its result is stored in mEntity and handed back to
 * the main thread through mHandler. A return code of "0000" shows the server message and opens
 * UILogin; any other outcome only shows the message when an entity exists.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.frame.VerifyFrame;
import com.rennemex.kdb.util.Type;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.ui.dialog.DialogCustomSelect;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 密码设置界面
 *
 */
public class UIForgotPassword2 extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
                                                            VerifyFrame.OnAllowSubmitListener, VerifyFrame.OnErrorListener{
	@Verify private TextView mTvCustom;
	private TextView mTvFarenLabel, mTvJiesuanLabel;
    @Verify(type = Type.ID_CARD) private EditText mEtFaren;
    @Verify private EditText mEtJiesuan;
    @Verify(type = Type.PASSWORD)private EditText mEtPassWord;
    private View mLine0, mLine2;
    private Button mBtnNext;
    private CheckBox mCbState;

    /**
     * The chosen account; null until setCheckedItem runs, and validate refuses to submit while it
     * is null.
     */
    private CustomBean mCustomBean;

    /**
     * Written on the pool thread by the submit task and read by mHandler on the main thread.
     */
    private JSONEntity mEntity;
    private DialogCustomSelect mDialog;

    private String  mPhone;

    private CustomerAppModel mModel;
    private VerifyFrame mVerifyFrame;

    /**
     * Built on the main thread, so the pool task can hand results here to update the UI. 1120 is
     * sent for a "0000" return code and leads to UILogin after hiding the keyboard; 1122 is sent
     * for any other code and for a WSError.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1120:
                    MeTools.showNotify(UIForgotPassword2.this, mEntity.getReturnMsg());
                    Intent intent = new Intent(UIForgotPassword2.this, UILogin.class);
                    startActivity(intent);
                    UIHelper.hideInputMethod(UIForgotPassword2.this);
                    finish();
                    break;
                case 1122:
                    if (mEntity != null) {
                        MeTools.showNotify(UIForgotPassword2.this, mEntity.getReturnMsg());
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * The initial empty list is overwritten in initViews by the "bean" extra.
     */
    private List<CustomBean> mDataList = new ArrayList<CustomBean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_forgot_password2);
		findViewById(R.id.iv_header_right_btn).setOnClickListener(this);
		mModel = new CustomerAppModel(this);
        mVerifyFrame = new VerifyFrame();
		initViews();
	}

	private void initViews(){
        // The extras must be read before DialogCustomSelect is built below, since it receives
        // mDataList.
        mDataList = (ArrayList<CustomBean>) getIntent().getSerializableExtra("bean");
        mPhone = getIntent().getStringExtra("phone");
		((TextView)findViewById(R.id.tv_header_title)).setText(R.string.login_find_pwd);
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
        mDialog = new DialogCustomSelect(this, mDataList);
        mVerifyFrame.register(this);
        mVerifyFrame.setOnAllowSubmitListener(this);
        mVerifyFrame.setOnErrorListener(this);
	}

	/**
	 * The checkbox shows the password as plain text when checked and masks it otherwise.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			mEtPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}else {
			mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Changing the input type can move the cursor, so it is put back at the end of the text.
		mEtPassWord.setSelection(MeTools.s(mEtPassWord).length());
	}

	/**
	 * Shows or hides the two identity fields with their labels and divider lines, and disables the
	 * fields while hidden so they cannot be edited.
	 */
	private void isHasCustom(boolean isHas){
		int visibility = isHas ? View.VISIBLE : View.GONE;
		mTvFarenLabel.setVisibility(visibility);
		mEtFaren.setVisibility(visibility);
		mEtFaren.setEnabled(isHas);
		mTvJiesuanLabel.setVisibility(visibility);
		mEtJiesuan.setVisibility(visibility);
		mEtJiesuan.setEnabled(isHas);
		mLine0.setVisibility(visibility);
		mLine2.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			finish();
			break;
		case R.id.tv_forgot_custom:
			mDialog.show();
			break;
		case R.id.btn_complete:
            if (validate()) {
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // mCustomBean is non-null here because validate returned true; the
                            // call blocks, which is why it runs off the main thread.
                            mEntity = mModel.setPassword(mPhone,
                                                            MeTools.s(mEtPassWord),
                                                            mCustomBean.getCustomerNo(),
                                                            MeTools.s(mEtFaren),
                                                            MeTools.s(mEtJiesuan));
                            if (!"0000".equals(mEntity.getReturnCode()))
                                mHandler.sendEmptyMessage(1122);
                            else
                                mHandler.sendEmptyMessage(1120);
                        } catch (WSError WSError) {
                            mHandler.sendEmptyMessage(1122);
                        }
                    }
                });
            }
			break;
		}
	}

	/**
	 * Checks in order and stops at the first failure: with no account chosen it reopens the
	 * picker, and an empty password or a failed checkPwd each show a toast. For example, "abc"
	 * gives 0 and the length message, "abcdefgh" gives -100 and the letter-and-digit message, and
	 * "abc12345" passes.
	 */
	private boolean validate(){
		if (mCustomBean == null) {
			mDialog.show();
			return false;
		}
		if ("".equals(MeTools.s(mEtPassWord))) {
			MeTools.showToast(this, getString(R.string.plz_enter_pin));
			return false;
		}
        if( checkPwd(MeTools.s(mEtPassWord))==0) {
            MeTools.showToast(this, getString(R.string.input_8_16));
            return false;
        }else if(checkPwd(MeTools.s(mEtPassWord))==-100){
            MeTools.showToast(this, getString(R.string.input_num_letter));
            return false;
        }
		return true;
	}

    /**
     * 校验密码规则：长度不在8-16位返回0，缺少数字或字母返回-100，通过返回100
     */
    private int checkPwd(String passwordText) {
        // Stays 0 when the length is outside 8 to 16 inclusive.
        int checkPwdPass=0;

        if(passwordText.length()>=8 && passwordText.length()<=16) {
            boolean containNumber=false;
            boolean containLetter=false;
            for(int i=0; i<passwordText.length(); i++) {
                char c = passwordText.charAt(i);
                // Only ASCII digits and ASCII letters count; other characters neither help nor
                // block a pass.
                if(c>='0' && c<='9')
                    containNumber = true;
                if(c>='A' && c<='Z')
                    containLetter = true;
                if(c>='a' && c<='z')
                    containLetter = true;
            }
            if(containNumber && containLetter)
                checkPwdPass = 100;
            else
                checkPwdPass = -100;
        }
        return checkPwdPass;
    }

    /**
     * The account is taken from mDataList by index. An empty customer number hides the identity
     * fields, any other value shows them, and the picker is then closed.
     */
    public void setCheckedItem(CustomBean category, int index){
        mCustomBean = mDataList.get(index);
        mTvCustom.setText(mCustomBean.getFullName());
        if(TextUtils.isEmpty(mCustomBean.getCustomerNo()))
            isHasCustom(false);
        else
            isHasCustom(true);
        mDialog.dismiss();
    }

    @Override
    public void onError(View view, int errorType) {
        switch (view.getId()) {
            case R.id.et_phone :
                MeTools.showNotify(UIForgotPassword2.this, "手机格式不正确");
                break;
        }
    }

    @Override
    public void onAllowSubmit(boolean enable) {
        mBtnNext.setEnabled(enable);
        if (enable){
            mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
        }else {
            mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-showing dialog before the activity is gone keeps its window from
        // leaking.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
