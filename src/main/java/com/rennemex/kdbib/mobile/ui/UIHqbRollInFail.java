/*
 * Result screen for a failed transfer in. It shows the reason extra from the launching Intent and
 * closes on its own button, the header back arrow or the Back key.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * @Description: 转入失败
 */
@Deprecated
public class UIHqbRollInFail extends BasicActivity implements
		View.OnClickListener {
	private String failReason;
	private TextView reasontext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_rollin_fail);
		// getStringExtra returns null when the caller passed no reason; the TextView then shows an
		// empty line.
		failReason = getIntent().getStringExtra("reason");
		initViews();
	}

	public void initViews() {
		findViewById(R.id.hqb_rollin_fail_callback).setOnClickListener(this);
		reasontext = (TextView) findViewById(R.id.hqb_rollinfail_reason);
		// Runs after failReason is read in onCreate, so the reason is in place when the view is
		// filled.
		reasontext.setText(failReason);
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_rollin_result);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqb_rollin_fail_callback:
			finish();
			break;

		case R.id.main_head_back:
			finish();
			finish();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish is requested, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
