/*
 * Shows a fixed result screen with the credit card title and a back button that finishes it. On
 * creation it first calls closeT0 on the shared AppManager, then sets up the views.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppManager;

public class UIRzSuccLimitFail extends Activity implements View.OnClickListener{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_succ_limit_fail);
        AppManager.getInstance().closeT0();
        initView();
    }

    private void initView() {
        ((TextView)findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.main_head_back:
                finish();
                break;
        }
    }

}
