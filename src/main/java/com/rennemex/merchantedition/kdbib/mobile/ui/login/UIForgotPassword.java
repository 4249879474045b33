/*
 * Drives the first step of password recovery, where the user enters a phone number, requests a
 * verification code and then submits phone and code. A code is requested only after
 * MeTools.isPhone accepts the number. A non-null reply disables the request control and starts a
 * one-second countdown in mHandler that re-enables it at the end. The next button's state comes
 * from VerifyFrame's onAllowSubmit callback, and a successful next-step reply opens
 * UIForgotPassword2 with the returned list and the phone.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.frame.VerifyFrame;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;

import java.util.ArrayList;

/**
 * 手机号码输入界面
 *
 */
public class UIForgotPassword extends Activity implements View.OnClickListener, VerifyFrame.OnAllowSubmitListener,
        VerifyFrame.OnErrorListener {

    @Verify private TextView mEtPhone;
    @Verify private TextView mEtAuthCode;
    private TextView mTvGetAuthCode;
    private Button mBtnNext;

    private CustomerAppModel mModel;
    private VerifyFrame mVerifyFrame;

    private static final int COUNT_DOWN = 1;
    /**
     * Seconds left before another code can be requested; starts at 60 and is set back to 60 when
     * the countdown ends.
     */
    private int mCount = 60;

    /**
     * Created while the activity is constructed on the main thread, so it may touch views
     * directly. Tracing from 60: each COUNT_DOWN message decrements and shows the value, so the
     * text runs from 59 down to 0 about a second apart. The message after 0 is shown resets the
     * count and makes the control clickable again.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case COUNT_DOWN:
                    if (mCount == 0){
                        mCount = 60;
                        mTvGetAuthCode.setClickable(true);
                        mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
                        mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
                        return true;
                    }
                    mCount--;
                    mTvGetAuthCode.setText(mCount + getString(R.string.t0_int_qp_rsend));
                    // Each tick schedules the next, so the chain stops only through the reset
                    // branch above.
                    mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                    break;
            }
            return true;
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_forgot_password);
        // Model and frame must exist before initViews, which registers the frame and hooks up its
        // callbacks.
        mModel = new CustomerAppModel(this);
        mVerifyFrame = new VerifyFrame();
        initViews();
    }

    private void initViews(){
        ((TextView)findViewById(R.id.tv_header_title)).setText(R.string.login_find_pwd);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        mTvGetAuthCode = (TextView) findViewById(R.id.tv_get_auth_code);
        mEtPhone = (TextView) findViewById(R.id.et_phone);
        mEtAuthCode = (TextView) findViewById(R.id.et_auth_code);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mTvGetAuthCode.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mVerifyFrame.register(this);
        mVerifyFrame.setOnAllowSubmitListener(this);
        mVerifyFrame.setOnErrorListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;
            case R.id.tv_get_auth_code:
                // An invalid number only shows a notice; no request is sent and no progress dialog
                // is opened.
                if (MeTools.isPhone(MeTools.s(mEtPhone))) {
                    MeTools.showDialog(UIForgotPassword.this);
                    mModel.regSendIdencode(com.rennemex.merchantedition.kdbib.mobile.utils.MeTools.s(mEtPhone), mSendCodeCall);
                }else{
                    MeTools.showNotify(UIForgotPassword.this, getString(R.string.forgot_phone_error));
                }
                break;
            case R.id.btn_next:
                // Nothing is sent unless verify() passes.
                if (mVerifyFrame.verify()) {
                    mModel.getpasswordNext(com.rennemex.merchantedition.kdbib.mobile.utils.MeTools.s(mEtPhone), com.rennemex.merchantedition.kdbib.mobile.utils.MeTools.s(mEtAuthCode), mNextStepCall);
                }
                break;
        }
    }

    private GenericsCallback2<JSONEntity> mSendCodeCall = new GenericsCallback2<JSONEntity>() {
        @Override
        public void onResponse(JSONEntity jsonEntity, int id) {
            // The progress dialog opened in onClick is closed on any reply; a null reply leaves
            // the control clickable so the user can retry.
            MeTools.closeDialog();
            if (jsonEntity != null) {
                mTvGetAuthCode.setClickable(false);
                mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
                mHandler.sendEmptyMessage(COUNT_DOWN);
                MeTools.showNotify(UIForgotPassword.this, getString(R.string.forgot_code_sent));
            }
        }
    };

    private GenericsCallback2<JSONEntity<ArrayList<CustomBean>>> mNextStepCall = new GenericsCallback2<JSONEntity<ArrayList<CustomBean>>>() {
        @Override
        public void onResponse(JSONEntity<ArrayList<CustomBean>> jsonEntity, int id) {
            if (jsonEntity != null) {
                Intent intent = new Intent(UIForgotPassword.this, UIForgotPassword2.class);
                // UIForgotPassword2 reads both extras back by these keys and casts "bean" to
                // ArrayList<CustomBean>.
                intent.putExtra("bean", jsonEntity.getObject());
                intent.putExtra("phone", MeTools.s(mEtPhone));
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the frame and model created in onCreate.
        mVerifyFrame.destroy();
        mModel.destory();
        mVerifyFrame = null;
        mModel = null;
    }

    @Override
    public void onError(View view, int errorType) {
        // Only the phone field's error is shown; other views and error types are ignored.
        switch (view.getId()) {
            case R.id.et_phone :
                MeTools.showNotify(UIForgotPassword.this, "手机格式不正确");
                break;
        }

    }

    @Override
    public void onAllowSubmit(boolean enable) {
        // Keeps enabled state and background in step: the active selector when submission is
        // allowed, the grey shape otherwise.
        mBtnNext.setEnabled(enable);
        if (enable){
            mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
        }else {
            mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
        }
    }
}
