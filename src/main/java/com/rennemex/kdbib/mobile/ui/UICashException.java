/*
 * Shows why self-service withdrawal is not available, using the reason held in AppContext when the
 * screen opens. If that reason is empty or null, fixed fallback text is shown instead. The header
 * back arrow and the hardware back key both close the screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

public class UICashException extends BasicActivity implements View.OnClickListener {
    private TextView main_head_title;
    private ImageView main_head_back;
    private TextView tv_cash_exception;
    private LinearLayout ly_next;
    private TextView consume_state;
    private String reason;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cash_exception);
        initView();
    }

    private void initView() {
        main_head_title = (TextView)findViewById(R.id.main_head_title);
        main_head_back = (ImageView)findViewById(R.id.main_head_back);
        tv_cash_exception = (TextView)findViewById(R.id.tv_cash_exception);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_title.setText("自助提现");
        // TextUtils.isEmpty treats null and "" alike, so the fallback text covers both cases.
        if(!TextUtils.isEmpty(AppContext.getCanotCashReason()))
            tv_cash_exception.setText(AppContext.getCanotCashReason());
        else
            tv_cash_exception.setText("查询不可提现原因失败");

        main_head_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity here, and the key event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

}
