/*
 * Shows the page for a successful roll-out. onCreate reads the "accountTime" extra, and initViews
 * appends it to the arrival-time label, then sets the header title and back arrow. The header back
 * arrow and the return button both close the screen.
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
 * 类描述：零钱宝转出成功页
 */
public class UIHqbRollOutSuccess extends Activity  implements OnClickListener{
	private String accountTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_rollout_successl);
		// UIHqbRollOut forwards this from its own intent. When the extra is absent the value is
		// null, and the concatenation in initViews shows "null".
		accountTime = getIntent().getStringExtra("accountTime");
		initViews();
	}
	
	public void  initViews(){
		findViewById(R.id.hqb_rollout_success_callback).setOnClickListener(this);
		((TextView) findViewById(R.id.hqb_rollout_accountTime)).setText(getString(R.string.hqb_rolloutsc_text)+accountTime);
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
		case R.id.hqb_rollout_success_callback:
			finish();
			break;
		}
	}
}
