/*
 * Settings screen for automatic transfer. The autoStatus extra decides the switch label's colour
 * and wording, and a web page is loaded below it. A tap on the label while online raises a
 * progress dialog once, guarded by isSending.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

@Deprecated
public class UIHqbRollInSetUp extends  BasicActivity implements
		View.OnClickListener {
	private TextView textView;
	private WebView webView;
	private boolean isSending = false;
	private String autoStatus;
	private int s;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_rollin_setup);
		autoStatus = getIntent().getStringExtra("autoStatus");
		// Logs the received status before the views depend on it.
		A.e("autoStatus---------------->"+autoStatus);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_main_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
		textView.setOnClickListener(this);
			// Only the exact text OFF shows the closed state. Null, a missing extra or any other
			// value shows the open state.
			if ("OFF".equals(autoStatus)) {
				textView.setBackgroundColor(getResources().getColor(
						R.color.hqb_open_at_fail));
				textView.setText(R.string.hqb_at_close);
			}else {
				textView.setBackgroundColor(getResources().getColor(
						R.color.hqb_open_at_success));
				textView.setText(R.string.hqb_at_open);
			}

		webView = (WebView) findViewById(R.id.auto_roll_in_20);
		webView.loadUrl("http://v.service.example/customerapp/assets/lixibao_autobuy_state.html");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollin_set_tv:
			setopenstates();
			break;
		}
	}

	/**
	 * Offline, it shows a toast and returns without touching isSending, so a later tap can try
	 * again.
	 */
	private void setopenstates() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		// Nothing in this class sets isSending back to false, so only the first online tap raises
		// the dialog.
		if (!isSending) {
			Tools.showDialog(this);
			isSending = true;
		}
	}

}
