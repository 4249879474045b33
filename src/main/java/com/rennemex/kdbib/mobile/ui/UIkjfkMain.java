/*
 * Menu screen for quick collection. Four entries each open one screen (collect, collection
 * records, agreement, bank card management), and the header back button closes the menu.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 快捷收款
 * */
@Deprecated
public class UIkjfkMain extends BasicActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_main);
		initViews();
	}

	/**
	 * The four entries and the back button share this activity as listener; onClick tells them
	 * apart by view id.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_titile));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kjsk_sk).setOnClickListener(this);
		findViewById(R.id.kjsk_skjl).setOnClickListener(this);
		findViewById(R.id.kjsk_yhkgl).setOnClickListener(this);
		findViewById(R.id.kjsk_xy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each entry starts its screen without extras and keeps this menu on the back stack, so
		// returning from that screen lands here.
		switch (v.getId()) {
		case R.id.kjsk_sk:// 收款
			Intent intentkjsk = new Intent(this, UIkjskSK.class);
			startActivity(intentkjsk);
			break;
		case R.id.kjsk_skjl:// 收款记录
			Intent intentkjskske1 = new Intent(this, UIKjskRecorder.class);
			startActivity(intentkjskske1);
			break;
		case R.id.kjsk_xy:// 协议
			Intent intentkjskxyn = new Intent(this, UIKjskAgreement.class);
			startActivity(intentkjskxyn);
			break;
		case R.id.kjsk_yhkgl:// 银行卡管理
			Intent intentkjskske = new Intent(this, UIKjskBankCards.class);
			startActivity(intentkjskske);
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}

	}
}
