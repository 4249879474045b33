/*
 * Shows a fixed balance-transfer-out notice with a header title and state label. Back closes the
 * page, and tapping the kc_yezc_lin row opens the phone dialer with a fixed service number filled
 * in.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 余额转出页面
 */
@Deprecated
public class UIKCyezc extends BasicActivity implements OnClickListener{

	private TextView main_head_title, consume_state;
	private WebView webView;
	Map<String, String> extraHeaders = new HashMap<String, String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_yezc);
		initViews();
	}
	
	private void initViews(){
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		consume_state = (TextView) findViewById(R.id.consume_state);
		// Makes the header's state label visible and black so it can show this page's notice
		// title.
		consume_state.setVisibility(View.VISIBLE);
		consume_state.setText(getString(R.string.title_yezc_state));
		consume_state.setTextColor(getResources().getColor(R.color.black));
		main_head_title.setText("余额转出");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_yezc_lin).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kc_yezc_lin:
			// ACTION_DIAL only opens the dialer with the number filled in, so no call permission
			// is needed and the user still places the call.
			Uri uri_seveice = Uri.parse("tel:" + "4000000000");
			Intent intent_sevice = new Intent(Intent.ACTION_DIAL, uri_seveice);
			startActivity(intent_sevice);
			break;

		default:
			break;
		}
		
	}
}
