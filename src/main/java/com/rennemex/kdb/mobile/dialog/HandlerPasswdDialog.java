/*
 * Shows a password-entry dialog whose fixed layout is inflated in the constructor, and hands its
 * content text, two buttons and password field to the caller through getters. The dialog attaches
 * no listeners itself, so the caller wires the buttons and reads the entered password.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class HandlerPasswdDialog extends Dialog {

	private TextView mContent;
	private Button mPositive;
	private Button mNegative;
	private EditText mEtPasswd;
	private Context mContext;
	private View mView;
	public HandlerPasswdDialog(Context context) {
		super(context,  R.style.round_dialogs);
		this.mContext = context;
		init();
	}

	/**
	 * Runs from the constructor, so the view fields are filled before any getter can be called.
	 */
	private void init() {
		mView = View.inflate(mContext, R.layout.dialog_handler_passwd, null);
		mContent =  (TextView) mView.findViewById(R.id.dialog_handler_passwd_content);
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

	public TextView getContent(){
		return mContent;
	}
	public EditText getPasswd() {
		return mEtPasswd;
	}
	
}
