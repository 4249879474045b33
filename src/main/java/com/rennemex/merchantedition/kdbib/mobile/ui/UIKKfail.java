/*
 * Shows a failed transfer screen whose reason comes from the "resultMsg" extra and is logged
 * through MeA.i. It offers two buttons: bt_kk_no goes to MeUINavi and tb_KK_no to
 * UIImportCodeActivity. The header back arrow and the back key also lead to UIImportCodeActivity.
 * Each route starts the next screen before finishing this one, so this activity does not stay in
 * the back stack.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

public class UIKKfail extends Activity implements View.OnClickListener{

	private ImageView main_head_back;
    private TextView main_head_title,_text,tv_text_fail;
    private Button tb_KK_no,bt_KK_no;
    private String resultMsg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_kk_fail);
		//接受数据
		Bundle bd=getIntent().getExtras();
		// Must be set before initView, which writes it into tv_text_fail.
		resultMsg=bd.getString("resultMsg");
		MeA.i(resultMsg+"---------");
		initView();
	}
	
	
	private void initView(){
		main_head_title=(TextView) findViewById(R.id.main_head_title);
		main_head_back=(ImageView) findViewById(R.id.main_head_back);
		tb_KK_no=(Button) findViewById(R.id.tb_KK_no);
		// The id is spelled bt_kk_no in lower case, unlike the field, and onClick matches on that
		// same id.
		bt_KK_no=(Button) findViewById(R.id.bt_kk_no);
		tv_text_fail=(TextView) findViewById(R.id.tv_text_fail);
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
        case R.id.bt_kk_no:
        	Intent i=new Intent(UIKKfail.this,MeUINavi.class);
        	startActivity(i);
        	UIKKfail.this.finish();
            break;
        // tb_KK_no and the header back arrow lead to the same screen.
        case R.id.tb_KK_no:
        	Intent ii=new Intent(UIKKfail.this,UIImportCodeActivity.class);
        	startActivity(ii);
        	UIKKfail.this.finish();
        	break;
        case R.id.main_head_back:
			startActivity(new Intent(UIKKfail.this, UIImportCodeActivity.class));
			this.finish();
            break;
        }

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//keyCode为对应按键的数字，按返回键为4,
		switch (keyCode) {
		// Same target as the header back arrow; the event is still passed to super afterward.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(UIKKfail.this,UIImportCodeActivity.class );
			startActivity(intent);
			UIKKfail.this.finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
