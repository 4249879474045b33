package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

/**
 * 快捷收款成功: after a quick card payment (UIKjskAddCardPay, UIKjskHaveCard); goes back to the home
 * screen or takes the next payment (UIkjskSK). The merchant edition has the same page for its own
 * home and payment screens.
 */
public class UIKjskSuccess extends BasicActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjfk_pay_success);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_sk_success));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.jksk_pay_success_go_main01).setOnClickListener(this);
		findViewById(R.id.jksk_pay_success_go_on01).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jksk_pay_success_go_main01:
			// Chooses the main page, and is set before the start so it is in place when UINavi
			// opens.
			AppContext.whichPage = NaviPage.MAIN;
			startActivity(new Intent(this, UINavi.class));
			// Finishing keeps back from returning to this page; the next payment branch does the
			// same.
			finish();
			break;
		case R.id.jksk_pay_success_go_on01:
			startActivity(new Intent(this, UIkjskSK.class));
			finish();
			break;
		// The header back button lands here and only closes the page.
		default:
			finish();
			break;
		}
	}
}
