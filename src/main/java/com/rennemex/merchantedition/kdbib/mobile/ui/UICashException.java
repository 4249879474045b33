/*
 * Shows a withdrawal error message passed in by the caller, under the self-service withdrawal
 * title. The header back button and the back key both close the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class UICashException extends Activity implements View.OnClickListener{

    private TextView main_head_title;
    private ImageView main_head_back;
    private TextView tv_cash_exception;
    private LinearLayout ly_next;
    private String reason;
    private TextView consume_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.me_activity_cash_exception);
        // The launching intent must carry extras. The "reason" string in them is the only content
        // shown, and it is read before initView sets up the views.
        reason = getIntent().getExtras().getString("reason");
        initView();
    }

    private void initView() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        tv_cash_exception = (TextView)findViewById(R.id.tv_cash_exception);

        main_head_back.setVisibility(View.VISIBLE);
        main_head_title.setText("自助提现");
        tv_cash_exception.setText(reason);

        main_head_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.main_head_back:
                finish();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        // The back key is still passed to the superclass after finish is called.
        return super.onKeyDown(keyCode, event);
    }
}
