/*
 * Card-to-card transfer screen whose code only sets the header title and the back arrow; both the
 * arrow and the hardware back key open UIImportCodeActivity and finish this screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 *
 * 卡卡转账
 */

public class UITurnActivity extends Activity implements View.OnClickListener{

    private TextView main_head_title;
    private TextView consume_state;
    private ImageView main_head_back;
    private LinearLayout ly_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, since requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.me_activity_zz);
        initView();
    }


    /*初始化布局*/
    private void initView() {

        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_title.setText("卡卡转账");
        main_head_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.main_head_back:
                Intent intent = new Intent(this, UIImportCodeActivity.class);
                startActivity(intent);
                this.finish();
                break;

        }

    }

    /*返回实现*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens UIImportCodeActivity instead of returning to the screen below, then still
        // passes the event on to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, UIImportCodeActivity.class);
                startActivity(intent);
                this.finish();
                break;

        }
        return super.onKeyDown(keyCode, event);
    }
}
