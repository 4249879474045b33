/*
 * Password-prompt dialog whose constructor does all setup: it applies the round_dialogs style,
 * inflates the password layout, finds the message text, both buttons and the password field, and
 * installs the layout. Callers reach these views through the getters to set text and attach click
 * listeners; nothing here reads the password or dismisses the dialog.
 */
package com.rennemex.merchantedition.kdb.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * <p>Title        : HandlerPasswdDialog.</p>
 * <p>Description  : 处理密码的Dialog.</p>
 */
public class HandlerPasswdDialog extends Dialog {

    private TextView mContent;
    private Button mPositive;
    private Button mNegative;
    private View mView;
    private Context mContext;
    private EditText mEtPasswd;

    /**
     * init runs inside the constructor, so the getters return bound views as soon as the object
     * exists, before show is called.
     */
    public HandlerPasswdDialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    private void init() {
        // With a null parent, mView becomes the root passed to setContentView; the lookups search
        // mView itself, so they work before it is attached.
        mView = View.inflate(mContext, R.layout.me_dialog_handler_passwd, null);
        mContent = (TextView) mView.findViewById(R.id.dialog_handler_passwd_content);
        mPositive = (Button) mView.findViewById(R.id.dialog_handler_passwd_positive);
        mNegative = (Button) mView.findViewById(R.id.dialog_handler_passwd_negative);
        mEtPasswd = (EditText) mView.findViewById(R.id.et_dialog_pwd);
        setContentView(mView);
    }


    public Button getNegative() {
        return mNegative;
    }

    public Button getPositive() {
        return mPositive;
    }

    public TextView getContent() {
        return mContent;
    }

    public EditText getPasswd() {
        return mEtPasswd;
    }
}
