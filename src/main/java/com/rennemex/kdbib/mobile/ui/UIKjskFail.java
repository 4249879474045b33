/*
 * Failure screen for a quick collection: it shows an error code and message taken from the intent
 * extras and offers to retry or return to the main navigation page.
 */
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
 * 快捷收款失败页面
 * 
 * */
@Deprecated
public class UIKjskFail extends BasicActivity implements View.OnClickListener {
	private String errcode = "";
	private String errmsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjfk_pay_fail);
		// An absent extra comes back null and replaces the empty default.
		errcode = getIntent().getStringExtra("errcode");
		errmsg = getIntent().getStringExtra("errmsg");
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.kjsk_sk_fail));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.kjsk_sk_erro_code)).setText(errcode);
		((TextView) findViewById(R.id.kjsk_sk_erro_description))
				.setText(errmsg);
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
			// Retry opens UIkjskSK again and finishes this screen so it does not stay in the back
			// stack.
			startActivity(new Intent(this, UIkjskSK.class));
			finish();
			break;
		case R.id.jksk_pay_fail_go_main:
			Intent intent = new Intent(UIKjskFail.this, UINavi.class);
			// 跳到首页
			AppContext.whichPage = NaviPage.MAIN;
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

}
