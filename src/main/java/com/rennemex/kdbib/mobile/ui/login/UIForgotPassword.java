/*
 * Runs the first step of password recovery: the user enters a phone number, requests an SMS code,
 * then submits the phone and the code. onClick checks the phone locally before calling
 * regSendIdencodeforForget. A "0000" reply in mSendCodeCall locks the code button and starts
 * mHandler, which counts mCount down once a second and unlocks the button at zero. Submission goes
 * through mVerifyFrame.verify() and getpasswordNextNew. A "0000" reply in mNextStepCall passes the
 * returned customer list and the phone to UIForgotPwd2 and closes this screen.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.frame.VerifyFrame;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;

public class UIForgotPassword extends BaseActivity implements View.OnClickListener, VerifyFrame.OnAllowSubmitListener, VerifyFrame.OnErrorListener {

    /**
     * Message code for the countdown; the handler reacts to no other value.
     */
    private static final int COUNT_DOWN = 0x01;
    @Verify
    private TextView mEtAuthCode;
    @Verify
    private TextView mEtPhone;
    private CustomerAppModel mModel;
    private TextView mTvGetAuthCode, mBtnNext;
    private VerifyFrame mVerifyFrame;
    /**
     * Seconds left before another code can be requested; the handler sets it back to 60 once a
     * countdown ends.
     */
    private int mCount = 60;

    @Override
    public int layoutResId() {
        return R.layout.activity_forgot_password;
    }

    @Override
    public void initViews() {
        setTitle(R.string.login_find_pwd);
        mVLine.setVisibility(View.VISIBLE);
        mModel = CustomerAppModel.getInstance();
        mVerifyFrame = new VerifyFrame();
        //"统计忘记密码第一步"
        Tools.figureCount(this, "load_retrieve_password_first_step");
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        mTvGetAuthCode = findViewById(R.id.tv_get_auth_code);
        mEtPhone = findViewById(R.id.et_phone);
        mEtAuthCode = findViewById(R.id.et_auth_code);
        mBtnNext = findViewById(R.id.btn_next);
        mTvGetAuthCode.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        // Registering after the views are assigned means the @Verify fields hold views, not null,
        // when the frame receives this activity.
        mVerifyFrame.register(this);
        mVerifyFrame.setOnAllowSubmitListener(this);
        mVerifyFrame.setOnErrorListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:{
                finish();
            } break;
            case R.id.tv_get_auth_code:{
                // An empty number gets its own message, and a non-empty number that fails
                // Tools.isPhone gets forgot_phone_error; in both cases no request is sent.
                if(TextUtils.isEmpty(Tools.s(mEtPhone))){
                    Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
                    return;
                }
                if(Tools.isPhone(Tools.s(mEtPhone))){
                    // The progress dialog opened here is closed at the start of
                    // mSendCodeCall.onParse.
                    Tools.showDialog(this);
                    CustomerAppModel.getInstance().regSendIdencodeforForget(Tools.s(mEtPhone), mSendCodeCall);
                }else{
                    Tools.showNotify(this,getString(R.string.forgot_phone_error));
                }
            }break;
            case R.id.btn_next:{
                // Nothing is sent unless the frame accepts the registered fields; its complaints
                // come back through onError.
                if (mVerifyFrame.verify()) {
                    mModel.getpasswordNextNew(Tools.s(mEtPhone), Tools.s(mEtAuthCode), mNextStepCall);
                }
            }break;

        }
    }

    private SimpleObserver<JSONEntity<Object>> mSendCodeCall = new SimpleObserver<JSONEntity<Object>>() {

        @Override
        public void onParse(JSONEntity jsonEntity) {

            // The dialog is closed before any checks, so it also goes away when the reply is null
            // or failed.
            Tools.closeDialog();
            if (jsonEntity != null) {
                if (!TextUtils.isEmpty(jsonEntity.returnCode)) {
                    // Only "0000" counts as success; any other code shows the server message, or a
                    // fixed fallback text when that message is empty.
                    if(TextUtils.equals("0000", jsonEntity.returnCode)){
                        Tools.showNotify(UIForgotPassword.this, getString(R.string.forgot_code_sent));
                        mTvGetAuthCode.setClickable(false);
                        // The first tick runs at once, so the label switches to 59 without waiting
                        // a second.
                        mHandler.sendEmptyMessage(COUNT_DOWN);
                        mTvGetAuthCode.setTextColor(getResources().getColor(R.color._999999));
                    } else {
                        Tools.showNotify(UIForgotPassword.this, !TextUtils.isEmpty(jsonEntity.returnMsg) ? jsonEntity.returnMsg : "获取数据失败");
                    }
                } else {
                    Tools.showNotify(UIForgotPassword.this, "获取数据失败");
                }
            }
        }
    };

    private SimpleObserver<JSONEntity<ArrayList<CustomBean>>> mNextStepCall = new SimpleObserver<JSONEntity<ArrayList<CustomBean>>>() {

        @Override
        public void onParse(JSONEntity<ArrayList<CustomBean>> jsonEntity) {

            if (jsonEntity != null) {
                // The customer list goes in the "bean" extra and the phone in "phone", the keys
                // UIForgotPwd2 reads; finishing means Back does not return here. A null reply
                // shows nothing.
                if ("0000".equals(jsonEntity.getReturnCode())) {
                    Intent intent = new Intent(UIForgotPassword.this, UIForgotPwd2.class);
                    intent.putExtra("bean", jsonEntity.getObject());
                    intent.putExtra("phone", Tools.s(mEtPhone));
                    startActivity(intent);
                    finish();
                } else {
                    Tools.showNotify(UIForgotPassword.this, jsonEntity.getReturnMsg());
                }
            }
        }


    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVerifyFrame.destroy();
        mVerifyFrame = null;
        mModel = null;
    }

    @Override
    public void onError(View v, int errorType) {
        // Only the phone field has a message; errors from other registered views show nothing.
        switch (v.getId()) {
            case R.id.et_phone:{
                Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips1));
            }break;
        }
    }

    @Override
    public void onAllowSubmit(boolean allow) {
        mBtnNext.setEnabled(allow);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case COUNT_DOWN:{
                    // Trace from 60: each tick lowers mCount and reschedules itself 1000 ms later,
                    // and the 60th tick leaves 0. The 61st tick resets mCount to 60 and restores
                    // the label's text, color and clickability. It schedules nothing, so the loop
                    // ends there.
                    if (mCount == 0) {
                        mCount = 60;
                        mTvGetAuthCode.setClickable(true);
                        mTvGetAuthCode.setTextColor(getResources().getColor(R.color._FF323C));
                        mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
                    } else {
                        mCount--;
                        mTvGetAuthCode.setText(mCount + getString(R.string.t0_int_qp_rsend));
                        mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                    }
                }break;

            }
        }
    };

}
