/*
 * Quick-collection home screen with a back button that closes it and four entries, each starting
 * one activity: new collection (UIkjskSK), collection records, bank-card management and the
 * service agreement. No state is kept; every tap just builds an Intent for the chosen screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIKjskRecorder;

/**
 * 快捷收款界面
 * */
public class UIkjfkMain extends Activity implements android.view.View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_main);
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_titile));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kjsk_sk).setOnClickListener(this);
		findViewById(R.id.kjsk_skjl).setOnClickListener(this);
		findViewById(R.id.kjsk_yhkgl).setOnClickListener(this);
		findViewById(R.id.kjsk_xy).setOnClickListener(this);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Each entry starts its screen on top of this one without finishing it, so back returns
		// here.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_sk:
			startActivity(new Intent(this, UIkjskSK.class));
			break;
		case R.id.kjsk_skjl:
			startActivity(new Intent(this, UIKjskRecorder.class));
			break;// 收款记录
		case R.id.kjsk_yhkgl:
			startActivity(new Intent(this, UIKjskBankCards.class));
			break;// 银行卡管理
		case R.id.kjsk_xy:
			startActivity(new Intent(this,UIKjskAgreement.class));
			break;// 快捷收款协议
		default:
			break;
		}
	}
}
