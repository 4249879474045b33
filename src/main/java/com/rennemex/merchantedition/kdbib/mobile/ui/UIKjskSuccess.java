/*
 * Shows the success screen after a card payment and offers three exits, all handled in onClick:
 * the header back arrow, a button to the main navigation screen, and a button that opens UIkjskSK
 * for another payment. Each exit finishes this screen, so it never stays on the back stack.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

/**
 * 刷卡成功 插卡刷卡成功
 */
public class UIKjskSuccess extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_kjfk_pay_success);

		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_sk_success));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.jksk_pay_success_go_main01).setOnClickListener(this);
		findViewById(R.id.jksk_pay_success_go_on01).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.jksk_pay_success_go_main01:
			Intent i = new Intent(this, MeUINavi.class);
			// The shared page selector is set to MAIN before the navigation screen starts; the
			// choice travels through AppContext, not through the Intent.
			AppContext.mEWhichPage = MeNaviPage.MAIN;
			startActivity(i);
			finish();
			break;

		case R.id.jksk_pay_success_go_on01:
			startActivity(new Intent(UIKjskSuccess.this, UIkjskSK.class));
			// Finishing here means back from the new payment screen does not return to this
			// success page.
			finish();
			break;

		default:
			break;
		}
	}
}
