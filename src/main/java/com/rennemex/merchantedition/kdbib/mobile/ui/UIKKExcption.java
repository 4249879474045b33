/*
 * Shows a transfer result screen whose message comes from the "resultMsg" extra of the launching
 * intent. It uses the same layout as UIKKsuccess, but with imageView1 hidden. onCreate must read
 * the extra before initView, which copies it into tv_succese. Tapping linearLayout1 goes to
 * MeUINavi. The header back arrow and the hardware back key both open UIImportCodeActivity, and
 * every route finishes this activity after starting the next one.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class UIKKExcption extends Activity implements View.OnClickListener{
	private ImageView main_head_back,imageView1;
	private TextView main_head_title;
	private String resultMsg;
	private TextView tv_KK_ok,tv_succese;
	private LinearLayout linearLayout1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_kk_succese);
		//接受数据
		Bundle bd=getIntent().getExtras();
		// Read before initView because initView writes resultMsg into tv_succese right away; if
		// the key is absent, getString gives null.
		resultMsg=bd.getString("resultMsg");
		initView();
	}
	
	
	
	
	private void initView(){
		main_head_title=(TextView) findViewById(R.id.main_head_title);
		main_head_back=(ImageView) findViewById(R.id.main_head_back);
		imageView1=(ImageView) findViewById(R.id.imageView1);
		// The shared success layout shows this image, so it is hidden only on this screen.
		imageView1.setVisibility(View.GONE);
		tv_succese=(TextView) findViewById(R.id.tv_succese);
		linearLayout1=(LinearLayout) findViewById(R.id.linearLayout1);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");
		tv_succese.setText(resultMsg);
	}
		@Override
	    public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.linearLayout1:
				startActivity(new Intent(UIKKExcption.this, MeUINavi.class));
				finish();
	            break;
	        
	        case R.id.main_head_back:
				startActivity(new Intent(UIKKExcption.this, UIImportCodeActivity.class));
				this.finish();
	            break;
	        }

	    }
	
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			//keyCode为对应按键的数字，按返回键为4,
			switch (keyCode) {
			// Starts UIImportCodeActivity and finishes, yet still returns super's result, so the
			// key also gets its default handling.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(UIKKExcption.this,UIImportCodeActivity.class );
				startActivity(intent);
				UIKKExcption.this.finish();
				break;
			}

			return super.onKeyDown(keyCode, event);
		}
}
