/*
 * Shows the page for a successful roll-in. onCreate reads the "earningsTime" extra, and initViews
 * appends it to the profits label in the reason view, then sets the header title and back arrow.
 * The header back arrow, the return button and the hardware back key each close the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * 
 * 
 * 类描述：零钱宝转入成功页
 */
public class UIHqbRollInSuccess extends Activity  implements OnClickListener{
	private Button callback;
	private String earningsTime;//最新收益时间
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_rollin_success);
		// If the extra is absent this is null, and the string concatenation in initViews then
		// shows the label followed by "null".
		earningsTime = getIntent().getStringExtra("earningsTime");
		initViews();
	}
	
	public void  initViews(){
		 callback = (Button) findViewById(R.id.hqb_rollin_success_callback);
		 callback.setOnClickListener(this);
		 ((TextView) findViewById(R.id.hqb_rolin_success_reason)).setText(getResources().getString(R.string.hqb_rollin_profits)+earningsTime);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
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
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	} 
}
