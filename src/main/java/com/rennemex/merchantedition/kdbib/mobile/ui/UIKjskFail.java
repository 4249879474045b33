/*
 * Shows a failed-payment screen with the error code and message taken from the launching intent.
 * The retry button and the return-home button each start the next activity and then finish this
 * one, so it leaves the back stack.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

public class UIKjskFail extends Activity implements OnClickListener {

	/**
	 * Replaced in onCreate by the intent extras, which are null when absent;
	 * TextView.setText(null) shows empty text.
	 */
	private String errcode = "";
	private String errmsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjfk_pay_fail);
		this.errcode = getIntent().getStringExtra("errcode");
		this.errmsg = getIntent().getStringExtra("errmsg");
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.kjsk_sk_fail));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView) findViewById(R.id.kjsk_sk_erro_code)).setText(this.errcode);
		((TextView) findViewById(R.id.kjsk_sk_erro_description))
				.setText(this.errmsg);

		findViewById(R.id.jksk_pay_fail_again).setOnClickListener(this);
		findViewById(R.id.jksk_pay_fail_go_main).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.jksk_pay_fail_again:
			// 重新成款
			Intent intent = new Intent(this, UIkjskSK.class);
			startActivity(intent);
			finish();
			break;
		case R.id.jksk_pay_fail_go_main:
			// 返回首页
			intent = new Intent(this, MeUINavi.class);
			// The shared AppContext.mEWhichPage is set to MAIN before MeUINavi is started.
			AppContext.mEWhichPage = MeNaviPage.MAIN;
			startActivity(intent);
			finish();
			break;
		}
	}
}
