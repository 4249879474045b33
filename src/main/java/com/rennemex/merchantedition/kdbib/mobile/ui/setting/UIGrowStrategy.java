/*
 * Shows three growth-rights lines, each built from a string template and an amount from the
 * MyRightsBean in the "rights_bean" extra. The strings and ids arrays are paired by index with
 * mTvLabel, and each view is looked up and filled in initViews; the header's left button finishes
 * the Activity.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MyRightsBean;

import java.util.List;

/**
 * 成长权益
 */
public class UIGrowStrategy extends Activity implements View.OnClickListener {

    /**
     * Format templates paired by index with ids; the third takes two arguments, the others one.
     */
    private int[] strings = {
            R.string.grow_power_content1,
            R.string.grow_power_content2,
            R.string.grow_power_content3
    };
    private int[] ids = {
            R.id.tv_grow_power_content1,
            R.id.tv_grow_power_content2,
            R.id.tv_grow_power_content3
    };
    private TextView[] mTvLabel = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_grow_strategy);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the three grow-power lines from the "rights_bean" extra, when it is present.
     */
    private void initViews() {
        Intent intent = getIntent();
        MyRightsBean entity = (MyRightsBean) intent.getSerializableExtra("rights_bean");
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.rights_grow);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

        findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);
        // Without the extra, the header is still set up but the three lines keep their layout
        // text.
        if (entity == null) {
            return;
        }

        List<MyRightsBean. MyRights> powers = entity.getUserPowerList();

        for (int i = 0; i < mTvLabel.length; i++) {
            mTvLabel[i] = ((TextView) findViewById(ids[i]));
            // The power list must hold at least three entries, in the same order as the templates.
            MyRightsBean. MyRights rights = powers.get(i);
            if (i == 2) {
                // The third amount holds two comma-separated values, for example "5,10" gives the
                // arguments "5" and "10".
                String numList = rights.getAmount();
                String[] split = numList.split(",");
                mTvLabel[i].setText(getString(strings[i], split[0], split[1]));
            } else {
                mTvLabel[i].setText(getString(strings[i], rights.getAmount()));
            }
        }
    }
}
