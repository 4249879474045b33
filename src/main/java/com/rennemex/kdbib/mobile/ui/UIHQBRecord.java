/*
 * Shows three record pages in a ViewPager fed by HQBFMAdapter, under the deposit, history and
 * rollout tab labels, each with an indicator view below it. The selected tab gets red text and a
 * red bar and the other two get black text and gray bars. The same styling is applied when a tab
 * label is tapped and when a page is selected by swiping. The page shown first comes from the
 * currentItem extra, with 0 as the default.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.HQBFMAdapter;

/**
 * hqb record screen
 */
public class UIHQBRecord extends FragmentActivity implements View.OnClickListener {
    private TextView deposit = null;//转入
    private TextView history = null;
    private TextView rollout = null;
    private ViewPager viewPager = null;
    private HQBFMAdapter adapter = null;
    private View show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_pager);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        deposit = (TextView) findViewById(R.id.huoqibao_pager_deposit);
        history = (TextView) findViewById(R.id.huoqibao_pager_history);
        rollout = (TextView) findViewById(R.id.huoqibao_rollout);
        viewPager = (ViewPager) findViewById(R.id.huoqibao_viewpager);
        deposit.setOnClickListener(this);
        history.setOnClickListener(this);
        rollout.setOnClickListener(this);
        // The adapter and the page listener are in place before setCurrentItem runs, so a non-zero
        // starting page goes through onPageSelected and gets its tab highlighted.
        intiFragments();
        Intent intent = getIntent();
        int currentItem = intent.getIntExtra("currentItem", 0);
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * 为viewPager设置fragment
     */
    private void intiFragments() {
        // The adapter is given this activity's support fragment manager, which holds the page
        // fragments.
        adapter = new HQBFMAdapter(this,getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // For pages at positions 0 to 2, a limit of 2 keeps all of them attached whichever one is
        // shown, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {

                // Positions 0, 1 and 2 map, in that order, to the deposit, history and rollout
                // labels and to the indicator views hqb_pager_123, 124 and 125; any other position
                // changes nothing.
                if (arg0 == 0) {
                    deposit.setTextColor(getResources().getColor(R.color.red_text));
                    history.setTextColor(getResources().getColor(R.color.black_text));
                    rollout.setTextColor(getResources().getColor(R.color.black_text));

                    findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
                    findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
                } else if (arg0 == 1) {
                    deposit.setTextColor(getResources().getColor(R.color.black_text));
                    history.setTextColor(getResources().getColor(R.color.red_text));
                    rollout.setTextColor(getResources().getColor(R.color.black_text));

                    findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.red_text);
                    findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
                } else if (arg0 == 2) {
                    deposit.setTextColor(getResources().getColor(R.color.black_text));
                    history.setTextColor(getResources().getColor(R.color.black_text));
                    rollout.setTextColor(getResources().getColor(R.color.red_text));

                    findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.huoqibao_pager_deposit:
                deposit.setTextColor(getResources().getColor(R.color.red_text));
                history.setTextColor(getResources().getColor(R.color.black_text));
                rollout.setTextColor(getResources().getColor(R.color.black_text));

                findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
                findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
                findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);

                // The styling is applied here directly; setCurrentItem to a different page then
                // also fires onPageSelected, which applies the same colors again.
                viewPager.setCurrentItem(0);
                break;
            case R.id.huoqibao_pager_history:
                deposit.setTextColor(getResources().getColor(R.color.black_text));
                history.setTextColor(getResources().getColor(R.color.red_text));
                rollout.setTextColor(getResources().getColor(R.color.black_text));

                findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
                findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.red_text);
                findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);

                // Same pattern as the deposit tab, for position 1.
                viewPager.setCurrentItem(1);
                break;
            case R.id.huoqibao_rollout:
                deposit.setTextColor(getResources().getColor(R.color.black_text));
                history.setTextColor(getResources().getColor(R.color.black_text));
                rollout.setTextColor(getResources().getColor(R.color.red_text));
                findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
                findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
                findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);

                // Same pattern, for position 2.
                viewPager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes the activity; returning true stops the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
