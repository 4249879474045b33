/*
 * Result screen for a successful transfer in. It prints a fixed label followed by the earningsTime
 * extra, and closes on its button, the header arrow or Back.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * @description：转入成功
 */
@Deprecated
public class UIHqbRollInSuccess extends BasicActivity implements View.OnClickListener {
	private Button callback;
	private String earningsTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_rollin_success);
		// Read before initViews, which appends it to the label.
		earningsTime = getIntent().getStringExtra("earningsTime");
		initViews();
	}

	public void initViews() {
		callback = (Button) findViewById(R.id.hqb_rollin_success_callback);
		callback.setOnClickListener(this);
		TextView proView = (TextView) findViewById(R.id.hqb_rolin_success_reason);
		// Plain string concatenation, so a missing extra shows the label followed by the text
		// null.
		proView.setText(getResources().getString(R.string.hqb_rollin_profits)+earningsTime);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollin_success_callback:
			finish();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
