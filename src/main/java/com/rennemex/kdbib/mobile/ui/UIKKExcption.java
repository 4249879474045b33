/*
 * Shows the message passed in the "resultMsg" extra on the shared success layout, with its image
 * hidden. Back, from the header button or the hardware key, opens UIImportCodeActivity and
 * finishes. Tapping linearLayout1 opens UINavi.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 卡卡转账异常提示页面
 */
public class UIKKExcption extends BasicActivity implements OnClickListener {
	private TextView main_head_title,tv_succese;
	private ImageView main_head_back,imageView1;
	private LinearLayout linearLayout1;
	private String resultMsg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kk_succese);
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so callers must start this
		// screen with a resultMsg extra.
		resultMsg = bundle.getString("resultMsg");
		initView();
	}
	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		// Hides the layout's image so only the message text shows.
		imageView1.setVisibility(View.GONE);
		tv_succese = (TextView) findViewById(R.id.tv_succese);
		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");
		tv_succese.setText(resultMsg);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			startActivity(new Intent(this, UIImportCodeActivity.class));
			finish();
			break;
			case R.id.linearLayout1:
				startActivity(new Intent(this, UINavi.class));
				finish();
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After starting UIImportCodeActivity and finishing, the key still goes to super, which
		// also runs the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, UIImportCodeActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


}
