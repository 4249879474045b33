/*
 * Shows the credit card check failure screen and lets the user start over from a screen picked by
 * the launching intent. initView reads posType, successType and tip from the intent, adjusts the
 * message, and wires the back and apply buttons. onClick then uses posType and successType to
 * choose the next screen.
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
 * 【信用卡】信用卡认证失败页面
 * 
 */
public class UIRzCreditFail extends Activity implements View.OnClickListener {
	/**
	 * Only "SMALL" or "BIG" makes the apply button open a screen; any other value, or a missing
	 * extra, leaves the click doing nothing.
	 */
	private String posType;
	private String product;

	/**
	 * Compared against "-1", "0" and "1" in onClick; other values open nothing.
	 */
	private String successType;
	private String tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_credit_fail);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		Intent intent=getIntent();
		// A missing extra stays null, and TextUtils.isEmpty and TextUtils.equals accept null, so
		// an absent value falls through without throwing.
		posType=intent.getStringExtra("posType");
		product=intent.getStringExtra("product");
		successType=intent.getStringExtra("successType");
		tip=intent.getStringExtra("tip");
		
		TextView tv_tip= (TextView) findViewById(R.id.tv_tip);
		TextView tv_content=(TextView)findViewById(R.id.tv_content);
		
		if(!TextUtils.isEmpty(tip)){
			// Only "timeout" changes the screen: the tip view becomes INVISIBLE, so it keeps its
			// space, and the content text is replaced; any other non-empty tip leaves the layout
			// text as it is.
			if(TextUtils.equals(tip, "timeout")){
				tv_tip.setVisibility(View.INVISIBLE);
				tv_content.setText(getResources().getString(R.string.t0_time_out));
			}
		}
		
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_apply_jsf).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_apply_jsf:
			// SMALL with "0" or "1" opens UIRzSwipCardOne, BIG with "-1" opens
			// UIRzBigPosInfoActivity, and BIG with "0" or "1" opens UIRzSwipCardOne, each passing
			// posType on; this screen is not finished, so it stays on the back stack.
			if(TextUtils.equals(posType, "SMALL")){
				if(TextUtils.equals(successType, "0")){
					Intent intent=new Intent(UIRzCreditFail.this,UIRzSwipCardOne.class);
					intent.putExtra("posType", "SMALL");
					startActivity(intent);
				}else if(TextUtils.equals(successType, "1")){
					Intent intent=new Intent(UIRzCreditFail.this,UIRzSwipCardOne.class);
					intent.putExtra("posType", "SMALL");
					startActivity(intent);
				}
			}else if(TextUtils.equals(posType, "BIG")){
				if(TextUtils.equals(successType, "-1")){
					Intent intent=new Intent(UIRzCreditFail.this,UIRzBigPosInfoActivity.class);
					intent.putExtra("posType", "BIG");
					startActivity(intent);
				}else if(TextUtils.equals(successType, "0")){
					Intent intent=new Intent(UIRzCreditFail.this,UIRzSwipCardOne.class);
					intent.putExtra("posType", "BIG");
					startActivity(intent);
				}else if(TextUtils.equals(successType, "1")){
					Intent intent=new Intent(UIRzCreditFail.this,UIRzSwipCardOne.class);
					intent.putExtra("posType", "BIG");
					startActivity(intent);
				}
			}
			break;
		}

	}

}
