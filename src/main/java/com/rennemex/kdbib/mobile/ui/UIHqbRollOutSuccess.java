/*
 * Result screen for a successful transfer out. It prints a fixed label followed by the accountTime
 * extra, and closes on its button or the header back arrow.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * @description: 转出 转出成功页面
 *
 */
public class UIHqbRollOutSuccess extends BasicActivity implements
        View.OnClickListener {
    private String accountTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollout_successl);
        // Read before initViews, which appends it to the label.
        accountTime = getIntent().getStringExtra("accountTime");
        initViews();
    }

    public void initViews() {
        findViewById(R.id.hqb_rollout_success_callback).setOnClickListener(this);
        TextView view = (TextView) findViewById(R.id.hqb_rollout_accountTime);
        // Plain concatenation, so a missing extra shows the label followed by the text null.
        view.setText(getString(R.string.hqb_rolloutsc_text) + "" + accountTime);

        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.hqb_rollout_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.hqb_rollout_success_callback:
                finish();
                break;
        }

    }
}
