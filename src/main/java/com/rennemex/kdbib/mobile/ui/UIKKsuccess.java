/*
 * Shows a fixed success screen under a header title. The header back arrow and the hardware back
 * key both start UIImportCodeActivity, while a tap on the linearLayout1 area starts UINavi; in
 * each case this activity then finishes so it leaves the back stack.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

public class UIKKsuccess extends BasicActivity implements View.OnClickListener {

	private ImageView main_head_back;
	private TextView main_head_title;
	private LinearLayout linearLayout1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kk_succese);
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		linearLayout1=(LinearLayout) findViewById(R.id.linearLayout1);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		// The whole linearLayout1 container, not a single button, is the click target that leads
		// on to UINavi.
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			startActivity(new Intent(UIKKsuccess.this, UIImportCodeActivity.class));
			finish();
			break;
		case R.id.linearLayout1:
			startActivity(new Intent(UIKKsuccess.this, UINavi.class));
			finish();
		break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes to UIImportCodeActivity, matching the header back arrow.
			startActivity(new Intent(UIKKsuccess.this, UIImportCodeActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
