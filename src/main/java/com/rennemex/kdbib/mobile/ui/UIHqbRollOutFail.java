/*
 * Result screen for a failed transfer out. It shows the reason extra from the launching Intent,
 * and closes on its button or the header back arrow.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * @description: 转出失败
 */
public class UIHqbRollOutFail extends BasicActivity implements
        View.OnClickListener {
    /**
     * The two-space default is overwritten in onCreate, with null when the caller passed no
     * reason.
     */
    private String failreason = "  ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollout_fail);
        failreason = getIntent().getStringExtra("reason");
        initViews();
    }

    public void initViews() {
        findViewById(R.id.hqb_rollout_fail_callback).setOnClickListener(this);
        TextView faiTextTextView = (TextView) findViewById(R.id.hqb_rollout_fail_reason);
        // A null reason shows as an empty line.
        faiTextTextView.setText(failreason);
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.hqb_rollout_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hqb_rollout_fail_callback:
                finish();
                break;

            case R.id.main_head_back:
                finish();
                break;
        }

    }

}
