/*
 * Shows the card-swipe authentication intro with a tip and a start button; start opens
 * ConsumeScreenRz and closes this screen, and back simply closes it.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreenRz;

/**
 * 刷卡认证
 */
public class UIRzSwipCardOne extends BasicActivity implements  View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_swip_card_one);
		AppManager.getInstance().putAct(this);
		initView();
	}
	
	private void  initView(){
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_start_swip).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_tip)).setText(getResources().getString(R.string.xinyong_card_rz_next_step_content_ishua));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_start_swip:
			// finish() right after starting the next screen means returning from ConsumeScreenRz
			// skips this intro.
			startActivity(new Intent(UIRzSwipCardOne.this, ConsumeScreenRz.class));
			finish();
			break;

		default:
			break;
		}
		
	}
}
