/*
 * Shows the push message text from the push extra in a single TextView. When a new intent arrives,
 * the shown text is replaced. The header back button closes the screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 推送消息详情展示
 *
 */
public class UIPushMsg extends BasicActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.push_msg);
		
		TextView msgTitle = (TextView) this.findViewById(R.id.main_head_title);
		msgTitle.setText("消息详情");
		
		View backIcon = this.findViewById(R.id.main_head_back);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(this);
		
		// A missing extra gives null, which leaves the text view empty.
		String localHtml = this.getIntent().getStringExtra("push");
		
		TextView  msgText = (TextView) this.findViewById(R.id.push_msg_text);
		
		msgText.setText(localHtml);
	}
	
	/**
	 * A later push that reaches this screen replaces the message shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent instead of the one that
		// first started the screen.
		setIntent(intent);
		((TextView) this.findViewById(R.id.push_msg_text)).setText(intent.getStringExtra("push"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			this.finish();
		}
	}

}
