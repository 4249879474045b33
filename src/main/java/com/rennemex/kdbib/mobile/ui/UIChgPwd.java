/*
 * Lets a signed-in user change their password. The confirm button calls doSend, which runs
 * checkParam to read and validate the three fields and MD5-hash the old and new passwords. It then
 * sends them through MobileExtraserverModel with mChangePasswdObserver. isSending blocks repeated
 * taps from the send until the observer completes or fails, and either outcome closes the progress
 * dialog.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.Map;

/**
 * 密码变更
 */
public class UIChgPwd extends BasicActivity implements android.view.View.OnClickListener
{
    private EditText oldPwdET;
    private EditText newPwdET;
    private EditText againPwdET;
    /**
     * After checkParam succeeds, oldPwdParam and newPwdParam hold MD5 hashes rather than the typed
     * text; againPwdParam stays plain.
     */
    private String oldPwdParam;
    private String newPwdParam;
    private String againPwdParam;
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pwd_1);
        setViews();
    }

    private void setViews() {
        Tools.figureCount(this, "load_mine_modify_password");
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.chg_pwd_title);
        findViewById(R.id.iv_header_left_btn).setVisibility(View.VISIBLE);
        ((View) findViewById(R.id.iv_header_left_btn)).setOnClickListener(this);

        oldPwdET = (EditText) findViewById(R.id.chg_old_pwd_001);
        newPwdET = (EditText) findViewById(R.id.chg_new_pwd_001);
        againPwdET = (EditText) findViewById(R.id.chg_again_pwd_001);
        findViewById(R.id.chg_ok_001).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chg_ok_001:
                if (isSending) return;
                doSend();
                break;

            case R.id.iv_header_left_btn:
                finish();
                break;
        }
    }

    private void doSend() {
        if (checkParam()) {
            // The network check comes after checkParam, but a retry reads the fields again, so the
            // values are never hashed twice.
            if (!Tools.isNetAvail(this)) {
                Tools.showToast(this, getString(R.string.no_net_conn));
            } else {
                isSending = true;
                Tools.showDialog(this);
                MobileExtraserverModel.getInstance().changePassword(oldPwdParam, newPwdParam, mChangePasswdObserver);
            }
        }
    }

    /**
     * Only a "msg" of exactly "SUCCESS" closes the screen. Any other non-null msg is shown as it
     * is, and a null msg falls back to the "errMsg" entry.
     */
    private SimpleObserver<Map<String, String>> mChangePasswdObserver = new SimpleObserver<Map<String, String>>() {

        @Override
        public void onParse(Map<String, String> map) {
            String msg = map.get("msg");
            if ("SUCCESS".equals(msg)) {
                Tools.showNotify(UIChgPwd.this, getString(R.string.chg_success));
                UIHelper.hideInputMethod(UIChgPwd.this);
                finish();
            } else if (msg != null) {
                Tools.showNotify(getApplicationContext(), msg);
            } else {
                String errMsg = map.get("errMsg");
                Tools.showNotify(getApplicationContext(), errMsg);
            }
        }

        @Override
        public void onCompleted() {
            // The send flag and the dialog are reset here and in onError, so either ending allows
            // another attempt.
            isSending = false;
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable throwable) {
            isSending = false;
            Tools.closeDialog();
            Tools.showNotify(getApplicationContext(), throwable.getMessage());
        }

    };

    /**
     * Checks run in field order and stop at the first empty field. trim is used only for the
     * emptiness test, so "   " is rejected while " abc12345" is kept with its leading space.
     */
    private boolean checkParam() {
        oldPwdParam = oldPwdET.getText().toString();
        if (TextUtils.isEmpty(oldPwdParam.trim())) {
            Tools.showToast(this, getString(R.string.chg_old_pwd_hint));
            return false;
        }
        newPwdParam = newPwdET.getText().toString();
        if (TextUtils.isEmpty(newPwdParam.trim())) {
            Tools.showToast(this, getString(R.string.chg_new_pwd_hint));
            return false;
        }
        againPwdParam = againPwdET.getText().toString();
        if (TextUtils.isEmpty(againPwdParam.trim())) {
            Tools.showToast(this, getString(R.string.chg_again_pwd_hint));
            return false;
        }

        if (!processCheckPwd(newPwdParam, againPwdParam))
            return false;

        // Hashing happens only after validation, because the length and character rules must see
        // the plain text.
        newPwdParam = Tools.md5(newPwdParam);
        oldPwdParam = Tools.md5(oldPwdParam);

        return true;
    }

    /**
     * All three checks always run, so one tap can show several toasts; for example, a 6-character
     * new password that does not match the confirmation shows both the mismatch and the length
     * message.
     */
    private boolean processCheckPwd(String newPwd, String againPwd) {
        boolean result = true;
        if (!newPwd.equals(againPwd)) {
            Tools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
            result = false;
        }
        if (checkPwd(newPwd) == 0) {
            Tools.showToast(this, getString(R.string.chg_input_8_16));
            result = false;
        }
        if (checkPwd(newPwd) == -100) {
            Tools.showToast(this, getString(R.string.chg_input_num_letter));
            result = false;
        }
        return result;
    }

    /**
     * 密码验证：长度不在 8-16 返回 0，缺少数字或字母返回 -100，否则返回 100
     */
    private int checkPwd(String pwd) {
        int k = 0;
        if (pwd.length() <8 || pwd.length() > 16)
            k = 0;
        else {

            boolean digit = false;
            boolean letter = false;

            // Only ASCII digits and letters count. Other characters are allowed but satisfy
            // neither rule: "abc12345" gives 100, "abcdefgh" gives -100, and "abc123" gives 0
            // because it is too short.
            for (int i = 0; i < pwd.length(); ++i) {
                final char c = pwd.charAt(i);
                if (c >= '0' && c <= '9') {
                    digit = true;
                }
                if (c >= 'A' && c <= 'Z') {
                    letter = true;
                }
                if (c >= 'a' && c <= 'z') {
                    letter = true;
                }
            }
            k = (digit && letter) ? 100 : -100;

        }
        return k;
    }

}
