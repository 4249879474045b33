/*
 * Shows why a card payment failed and sends the user back home. The head back button, the home
 * button and the back key all run goHome. goHome sets AppContext.whichPage to MAIN before it
 * starts UINavi and closes this page.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

/**
 * 交易失败页: the card payment screens open it with the reason of the failure ("reason"); back and
 * the button return to the home screen.
 */
public class UITradeFailed extends BasicActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_failed);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.home_cloud_payment);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.bt_trade_failed_home).setOnClickListener(this);
		// A missing extra becomes an empty string, so the formatted message never reads "null".
		String reason = getIntent().getStringExtra("reason");
		((TextView) findViewById(R.id.tv_trade_failed_reason))
				.setText(getString(R.string.error_trade, reason == null ? "" : reason));
	}

	@Override
	public void onClick(View v) {
		goHome();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not also run after
		// goHome.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goHome() {
		AppContext.whichPage = NaviPage.MAIN;
		startActivity(new Intent(this, UINavi.class));
		finish();
	}
}
