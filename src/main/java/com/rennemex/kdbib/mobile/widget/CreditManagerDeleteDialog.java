/*
 * Confirmation dialog for deleting a credit card, built with the round_dialogs style and the
 * credit_card_delete message.
 */
package com.rennemex.kdbib.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class CreditManagerDeleteDialog extends Dialog {

	public CreditManagerDeleteDialog(Context context) {
		super(context, R.style.round_dialogs);
		final Context mContext = context;
		initView(mContext);
	}

	private void initView(Context mContext) {

		View view = View.inflate(mContext, R.layout.dialog_credit_delete, null);
		
		// The context must implement View.OnClickListener or this cast throws ClassCastException;
		// cancel and submit both report to that one listener, which gets the clicked view.
		View.OnClickListener listener = ((View.OnClickListener) mContext);
		
		view.findViewById(R.id.tv_cancel_delete).setOnClickListener(listener);
		view.findViewById(R.id.tv_submit_delete).setOnClickListener(listener);
		
		((TextView) view.findViewById(R.id.tv_alert_content)).setText(mContext.getString(R.string.credit_card_delete));

		setContentView(view);

	}

}
