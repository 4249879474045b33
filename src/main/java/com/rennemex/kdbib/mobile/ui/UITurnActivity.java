/*
 * Shows a fixed transfer notice under a header titled 卡卡转账. The head back button and the back key
 * both start a new UIImportCodeActivity and close this page.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 卡卡转账 notice page opened from UIImportCodeActivity; back returns there. The merchant edition has
 * the same page for its own transfer screen.
 */
public class UITurnActivity extends BasicActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds content; Android
		// refuses it afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me_activity_zz);
		((TextView) findViewById(R.id.main_head_title)).setText("卡卡转账");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed, so only back() runs and the default finish does not.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		startActivity(new Intent(this, UIImportCodeActivity.class));
		finish();
	}
}
