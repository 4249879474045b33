/*
 * Shows the big-POS timeout or query-failure message, chosen by the intent extra "code", with no
 * network work.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * 超时 和 查询失败的 界面
 */
public class UIRzBigPosTimeOutQueryFail extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_big_pos_time_out);
		initView();
	}
	private void initView() {
		(((TextView) findViewById(R.id.main_head_title))).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		TextView tv_query_fail = (TextView) findViewById(R.id.tv_query_fail);
		TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		Intent intent = getIntent();
		String code = intent.getStringExtra("code");
		// "03" is the timeout case: the query-fail text is hidden, and the OK button leads to the
		// result screen.
		if(TextUtils.equals(code, "03")){
			tv_query_fail.setVisibility(View.GONE);
			findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			tv_tip.setText(getResources().getString(R.string.t0_big_pos_time_out));
		}else if(TextUtils.equals(code, "04")){
			tv_query_fail.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok).setVisibility(View.GONE);
			tv_tip.setText(getResources().getString(R.string.t0_big_pos_query_fail_content));
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_ok:
			// No extras are passed, so the result screen takes its trade-success layout and its
			// continue button does nothing.
			Intent i = new Intent(UIRzBigPosTimeOutQueryFail.this, UIRzBigPosResultIsProduct.class);
			startActivity(i);
			break;
		}
	}
}
