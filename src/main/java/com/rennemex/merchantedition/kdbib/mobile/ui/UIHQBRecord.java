/*
 * Shows the customer's fund records on three ViewPager pages, whose fragments come from
 * HQBFMAdapter, with three tab labels and three indicator bars above them. The tabs follow the
 * pager in two ways. Tapping a label recolors the labels and bars and then moves the pager.
 * Swiping fires onPageSelected, which applies the same coloring for the new index. The first page
 * comes from the intent's "currentItem" extra, default 0.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.adptr.HQBFMAdapter;

/**
 *
 * 活期宝我的记录
 *
 */
public class UIHQBRecord extends FragmentActivity implements View.OnClickListener {

	/**
	 * Tab labels for pages 0, 1 and 2; the selected one is shown in red_text, the others in
	 * black_text.
	 */
	private TextView deposit = null; // 我的存入
	private TextView history = null; // 历史收益
	private TextView rollout = null; // 转出记录
	private View show;
	private ViewPager viewPager = null;
	private HQBFMAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_pager);
		initViews();
		loadDate();
	}

	/**
	 * intiFragments runs before setCurrentItem, so the adapter and the page listener are in place
	 * when the starting page is chosen.
	 */
	private void initViews() {
		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
		((ImageView) findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
		deposit = (TextView) findViewById(R.id.huoqibao_pager_deposit);
		history = (TextView) findViewById(R.id.huoqibao_pager_history);
		rollout = (TextView) findViewById(R.id.huoqibao_rollout);
		viewPager = (ViewPager) findViewById(R.id.huoqibao_viewpager);
		deposit.setOnClickListener(this);
		history.setOnClickListener(this);
		rollout.setOnClickListener(this);
		intiFragments();
		Intent intent = getIntent();
		int currentItem = intent.getIntExtra("currentItem", 0);
		viewPager.setCurrentItem(currentItem);
	}

	/* 初始化三个相应的页面 */
	private void intiFragments() {
		adapter = new HQBFMAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// With three pages, a limit of 2 keeps both other pages alive from any position (from page
		// 0, pages 1 and 2 stay), so switching tabs does not rebuild their fragments.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 == 0) {
					deposit.setTextColor(getResources().getColor(
							R.color.red_text));
					history.setTextColor(getResources().getColor(
							R.color.black_text));
					rollout.setTextColor(getResources().getColor(
							R.color.black_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(
							R.color.red_text);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(
							R.color.gray_deliver);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(
							R.color.gray_deliver);
				} else if (arg0 == 1) {
					deposit.setTextColor(getResources().getColor(
							R.color.black_text));
					history.setTextColor(getResources().getColor(
							R.color.red_text));
					rollout.setTextColor(getResources().getColor(
							R.color.black_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(
							R.color.gray_deliver);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(
							R.color.red_text);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(
							R.color.gray_deliver);
				} else if (arg0 == 2) {
					deposit.setTextColor(getResources().getColor(
							R.color.black_text));
					history.setTextColor(getResources().getColor(
							R.color.black_text));
					rollout.setTextColor(getResources().getColor(
							R.color.red_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(
							R.color.gray_deliver);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(
							R.color.gray_deliver);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(
							R.color.red_text);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.huoqibao_pager_deposit:
			deposit.setTextColor(getResources().getColor(R.color.red_text));
			history.setTextColor(getResources().getColor(R.color.black_text));
			rollout.setTextColor(getResources().getColor(R.color.black_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
			viewPager.setCurrentItem(0);
			break;
		case R.id.huoqibao_pager_history:
			deposit.setTextColor(getResources().getColor(R.color.black_text));
			history.setTextColor(getResources().getColor(R.color.red_text));
			rollout.setTextColor(getResources().getColor(R.color.black_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.red_text);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
			viewPager.setCurrentItem(1);
			break;
		case R.id.huoqibao_rollout:
			deposit.setTextColor(getResources().getColor(R.color.black_text));
			history.setTextColor(getResources().getColor(R.color.black_text));
			rollout.setTextColor(getResources().getColor(R.color.red_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);
			viewPager.setCurrentItem(2);
			
			break;
		case R.id.main_head_back:
			finish();
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadDate(){
		
	}
}
