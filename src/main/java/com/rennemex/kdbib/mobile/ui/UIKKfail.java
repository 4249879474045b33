/*
 * Shows a failure result screen: it takes the message passed in the launching Intent under
 * "resultMsg", logs it, and displays it under a fixed header title. The header back arrow, the
 * tb_KK_no button and the hardware back key all start UIImportCodeActivity and close this screen,
 * while bt_kk_no goes to UINavi instead.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

public class UIKKfail extends BasicActivity implements View.OnClickListener {

	private TextView main_head_title;
	private ImageView main_head_back;
	private Button tb_KK_no, bt_KK_no;
	private TextView _text;
	private String resultMsg;
	private TextView tv_text_fail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kk_fail);
		// The launching Intent must carry extras with a "resultMsg" string; it is read before
		// initView so the text view can be filled there.
		Bundle bundle=getIntent().getExtras();
		resultMsg=bundle.getString("resultMsg");
		AppConfig2.logInfo(resultMsg+"---------");
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);

		tb_KK_no = (Button) findViewById(R.id.tb_KK_no);
		bt_KK_no = (Button) findViewById(R.id.bt_kk_no);
		tv_text_fail = (TextView) findViewById(R.id.tv_text_fail);
		// Relies on onCreate having set resultMsg before initView runs.
		tv_text_fail.setText(resultMsg);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		tb_KK_no.setOnClickListener(this);
		bt_KK_no.setOnClickListener(this);
		main_head_title.setText("卡卡转账");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tb_KK_no:

			startActivity(new Intent(UIKKfail.this, UIImportCodeActivity.class));
			// Each branch finishes this activity after starting the next one, so this screen does
			// not stay on the back stack.
			finish();
			break;
		case R.id.bt_kk_no: {
			startActivity(new Intent(UIKKfail.this, UINavi.class));
			finish();
		}
			break;
		case R.id.main_head_back:

			startActivity(new Intent(UIKKfail.this, UIImportCodeActivity.class));
			finish();
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is redirected to the same screen as the header back arrow.
			startActivity(new Intent(UIKKfail.this, UIImportCodeActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
