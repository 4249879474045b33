/*
 * Dialog that shows the configured phone number, calls it directly from the call button, and on
 * cancel sets the app's current page to the merchant page before closing.
 */
package com.rennemex.kdbib.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

public class ContactDialog extends Dialog implements View.OnClickListener {
	private Button callBtn, cancelBtn;
	private TextView teleTextview;
	private Context context;

	public ContactDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ContactDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views exist only after setContentView, so the listeners and the number are set after it.
		this.setContentView(R.layout.contact_us_dialog);
		callBtn=(Button)findViewById(R.id.call);
		cancelBtn=(Button)findViewById(R.id.call_cancel);
		teleTextview=(TextView)findViewById(R.id.tele_number);
		cancelBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
		teleTextview.setText(AppConfig.telNumber);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call:
			// ACTION_CALL dials without a confirmation step and needs the CALL_PHONE permission;
			// it calls the same AppConfig number that the text view shows.
			Intent photoPickerIntent = new Intent(Intent.ACTION_CALL, 
					Uri.parse("tel:" + AppConfig.telNumber));
			context.startActivity(photoPickerIntent);
			break;
		case R.id.call_cancel:
			// Only cancel changes the shared page marker; the call button leaves the dialog open.
			AppContext.whichPage=NaviPage.MERCHANT;
			this.dismiss();
			break;
		}
	}
}
