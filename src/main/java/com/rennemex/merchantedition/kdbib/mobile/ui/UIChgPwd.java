/*
 * Lets the user change the login password. A tap on the confirm button runs checkParam, which
 * rejects empty fields and weak or mismatched new passwords, then replaces the old and new values
 * with their MeTools.md5 results. doSend then posts them on a worker thread and reports back to
 * the main-thread handler, with 791 for success or HANDLE_ERR with a WSError. The isSending flag
 * is set before the thread starts and cleared in the handler, so only one change request runs at a
 * time.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改用户密码
 *
 */
public class UIChgPwd extends Activity implements View.OnClickListener {
    private EditText oldPwdET;
    private EditText newPwdET;
    private EditText againPwdET;
    private String oldPwdParam;
    private String newPwdParam;
    private String againPwdParam;
    private boolean isSending = false;

    /**
     * Runs on the main thread for each result of doSend, so the dialog is closed and isSending
     * reset first, whatever the outcome.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isSending = false;
            MeTools.closeDialog();
            switch (msg.what) {
                case MeA.HANDLE_ERR:
                    WSError wsError = (WSError) msg.obj;
                    // Error code 792 goes to the shared UIHelper handling. Other errors first try
                    // MeTools.showCommonErr and show the raw message only when that returns false.
                    if (wsError.getErrCode() == 792) {
                        UIHelper.commErrProcess(UIChgPwd.this, wsError);
                    } else {
                        if (!MeTools.showCommonErr(UIChgPwd.this, wsError))
                            MeTools.showToast(UIChgPwd.this, wsError.getMessage());
                    }
                    break;
                // On success the keyboard is hidden before the screen is finished.
                case 791:
                    MeTools.showToast(UIChgPwd.this, getString(R.string.chg_success));
                    UIHelper.hideInputMethod(UIChgPwd.this);
                    UIChgPwd.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_change_pwd_1);
        setViews();
    }

    private void setViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.chg_pwd_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        oldPwdET = (EditText) findViewById(R.id.chg_old_pwd_001);
        newPwdET = (EditText) findViewById(R.id.chg_new_pwd_001);
        againPwdET = (EditText) findViewById(R.id.chg_again_pwd_001);
        findViewById(R.id.chg_ok_001).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                this.finish();
                break;
            case R.id.chg_ok_001:
                // Taps while a request is pending are ignored.
                if (!isSending) {
                    doSend();
                }
                break;
        }
    }

    private void doSend() {
        // Validation failures and a missing network both end here with a toast and leave isSending
        // false, so the user can correct the input and tap again.
        if (checkParam()) {
            if (!MeTools.isNetAvail(this)) {
                MeTools.showToast(this, getString(R.string.no_net_conn));
            } else {
                isSending = true;
                MeTools.showDialog(UIChgPwd.this);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("oldPassword", oldPwdParam);
                            params.put("newPassword", newPwdParam);
                            // The server receives the customer number with the hashed old and new
                            // passwords, sent with the Lt login key.
                            LefuTMsgParser.parseChgPwd(Caller.doPost1(params, AppContext.getLtLoginKey(),
                                         MeA.LEFU_CUSTOMERAPP + "/user/resetpassword"));
                            UIHelper.sendMsgToHandler(handler, 791);
                        } catch (WSError e) {
                            // A WSError from the call or the parse is forwarded unchanged. Any
                            // other exception is logged and replaced by a WSError built from
                            // MeA.FINAL_ERR, so the handler gets either 791 or HANDLE_ERR.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Fields are checked in screen order, and the first empty one stops the check with its own
     * hint. Trimming is used only for this emptiness test, so spaces stay part of the password
     * that is checked and sent.
     */
    private boolean checkParam() {
        oldPwdParam = oldPwdET.getText().toString();
        if (TextUtils.isEmpty(oldPwdParam.trim())) {
            MeTools.showToast(this, getString(R.string.chg_old_pwd_hint));
            return false;
        }
        newPwdParam = newPwdET.getText().toString();
        if (TextUtils.isEmpty(newPwdParam.trim())) {
            MeTools.showToast(this, getString(R.string.chg_new_pwd_hint));
            return false;
        }
        againPwdParam = againPwdET.getText().toString();
        if (TextUtils.isEmpty(againPwdParam.trim())) {
            MeTools.showToast(this, getString(R.string.chg_again_pwd_hint));
            return false;
        }
        //新密码验证
        if (processCheckPwd(newPwdParam, againPwdParam) == false) {
            return false;
        }
        // Hashing happens only after every check has passed. The repeat field is compared but
        // never hashed or sent.
        newPwdParam = MeTools.md5(newPwdParam);
        oldPwdParam = MeTools.md5(oldPwdParam);
        return true;
    }

    /**
     * Every rule is checked even after one fails, so several toasts can appear: "abc" against
     * "abd" shows both the mismatch and the length message. checkPwd is evaluated twice on the
     * same input.
     */
    private boolean processCheckPwd(String newBillPwd, String againBillPwd) {
        boolean flag = true;

        if (!newBillPwd.equals(againBillPwd)) {
            MeTools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
            flag = false;
        }
        if ((checkPwd(newBillPwd)) == 0) {
            MeTools.showToast(this, getString(R.string.chg_input_8_16));
            flag = false;
        }
        if ((checkPwd(newBillPwd)) == -100) {
            MeTools.showToast(this, getString(R.string.chg_input_num_letter));
            flag = false;
        }
        return flag;
    }

    // 0: length not 8-16, -100: lacks a digit or a letter, 100: valid
    private int checkPwd(String pwd) {
        // Only ASCII digits and letters count toward the rule; other characters are allowed but
        // count for neither. So "abcd1234" gives 100, "abcdefgh" gives -100 and "ab1" gives 0.
        if (pwd.length() >= 8 && pwd.length() <= 16) {
            boolean hasDigit = false;
            boolean hasLetter = false;
            for (int i = 0; i < pwd.length(); i++) {
                char c = pwd.charAt(i);
                if (c >= '0' && c <= '9') {
                    hasDigit = true;
                }
                if (c >= 'A' && c <= 'Z') {
                    hasLetter = true;
                }
                if (c >= 'a' && c <= 'z') {
                    hasLetter = true;
                }
            }
            if (hasDigit && hasLetter) {
                return 100;
            }
            return -100;
        }
        return 0;
    }

}
