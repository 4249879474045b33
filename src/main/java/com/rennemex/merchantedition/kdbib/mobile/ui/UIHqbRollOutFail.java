/*
 * Shows the page for a failed roll-out. onCreate replaces the default reason with the "reason"
 * extra before initViews writes it into the reason view and sets the header. The header back arrow
 * and the return button both close the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * 
 * 
 * 类描述：零钱宝转出失败页
 */
public class UIHqbRollOutFail extends Activity  implements OnClickListener{
	/**
	 * Overwritten in onCreate. It becomes null when UIHqbRollOut opens this page without a reason,
	 * which happens for results other than "SUCCESS" and "ERROR".
	 */
	private String failreason="  ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_rollout_fail);
		failreason = getIntent().getStringExtra("reason");
		initViews();
	}
	
	public void  initViews(){
		findViewById(R.id.hqb_rollout_fail_callback).setOnClickListener(this);
		((TextView) findViewById(R.id.hqb_rollout_fail_reason)).setText(failreason);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollout_result);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollout_fail_callback:
			finish();
			break;
		}
		
	}
}
