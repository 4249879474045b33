/*
 * Shows the page for a failed roll-in. onCreate reads the "reason" string extra from the launching
 * intent before initViews runs, so initViews can write that text into the reason view, set the
 * header title and show the header back arrow. The header back arrow, the return button and the
 * hardware back key all close the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * 
 * 
 * 类描述：转入失败
 */
public class UIHqbRollInFail extends Activity  implements OnClickListener{
	/**
	 * Holds whatever the intent carried under "reason", and is null when that extra is absent.
	 */
	private  String  failReason;
	private TextView reasontext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_rollin_fail);
		failReason = getIntent().getStringExtra("reason");
		initViews();
	}
	
	public void  initViews(){
		findViewById(R.id.hqb_rollin_fail_callback).setOnClickListener(this);
		reasontext = (TextView) findViewById(R.id.hqb_rollinfail_reason);
		reasontext.setText(failReason);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
		case R.id.hqb_rollin_fail_callback:
			finish(); 
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	} 
}
