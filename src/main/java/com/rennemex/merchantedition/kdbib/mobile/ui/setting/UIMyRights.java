/*
 * Activity that shows the current user's rights tiers and how far they have progressed through
 * them. Each time it resumes it asks CustomerAppModel for the user's rights, and mGetMyRights
 * handles the reply. The handler labels and formats each tier, picks the credit-auth text and its
 * click action from each tier's edition and status, and refills mDataList, which the pager adapter
 * shares. initState then moves the pager and marks the progress icons up to the highest opened
 * tier. Tapping a tier container switches pages, and onPageSelected keeps the triangle under the
 * selected tier.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.adptr.login.AdptTypePager;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRziShuaNoLimit;
import com.rennemex.merchantedition.kdbib.mobile.ui.login.UIPerfectInformation;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MyRightsBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MyRightsBean.MyRights;

import java.util.ArrayList;
import java.util.List;

public class UIMyRights extends FragmentActivity implements OnClickListener, OnPageChangeListener{

	private PagerAdapter mAdapter;
	private ViewPager mVpPager;

	/**
	 * The adapter holds this same list instance, so it is updated in place with clear/addAll
	 * rather than reassigned.
	 */
	private List<MyRights> mDataList = new ArrayList<MyRights>(); 
	/**
	 * Three tier slots, with one more line segment than state icons; setState and setLine fill
	 * these by index from 0.
	 */
	private ImageView[] mIvTriangle = new ImageView[3];
	private ImageView[] mIvLine = new ImageView[4];
	private ImageView[] mIvState = new ImageView[3];
	private TextView[] mTvLabel = new TextView[3];
	private TextView mTvDesc, mTvAuth, mTvCustName, mTvCustType;
	
	/**
	 * Rows are indexed by the position of the entry in the response list, and each holds a label
	 * and a content format string, so the list lines up with at most three rows.
	 */
	private int[][] ids = {
			{R.string.rights_registe, R.string.rights_registe_content},
			{R.string.rights_normal, R.string.rights_normal_content},
			{R.string.rights_height, R.string.rights_height_content}
	};
	
	/**
	 * Stays null until the first response arrives, and is passed as an extra to UIGrowStrategy.
	 */
	private MyRightsBean myRightsBean; //个人信息
	
	private CustomerAppModel mModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_my_rights);
		mModel = new CustomerAppModel(this);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The fetch happens on every resume rather than once in onCreate, so the screen reloads
		// when the user returns from a screen this one started.
		mModel.myRights(AppContext.getUserName(), mGetMyRights);
	}

	private void initViews() {
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		findViewById(R.id.tv_grow_strategy).setOnClickListener(this);
		findViewById(R.id.rl_pro1_container).setOnClickListener(this);
		findViewById(R.id.rl_pro2_container).setOnClickListener(this);
		findViewById(R.id.rl_pro3_container).setOnClickListener(this);
		
		mIvTriangle[0] = (ImageView) findViewById(R.id.iv_triangle1);
		mIvTriangle[1] = (ImageView) findViewById(R.id.iv_triangle2);
		mIvTriangle[2] = (ImageView) findViewById(R.id.iv_triangle3);
		
		mIvLine[0] = (ImageView) findViewById(R.id.iv_pro_state_line1);
		mIvLine[1] = (ImageView) findViewById(R.id.iv_pro_state_line2);
		mIvLine[2] = (ImageView) findViewById(R.id.iv_pro_state_line3);
		mIvLine[3] = (ImageView) findViewById(R.id.iv_pro_state_line4);
		
		mIvState[0] = (ImageView) findViewById(R.id.iv_pro_state1);
		mIvState[1] = (ImageView) findViewById(R.id.iv_pro_state2);
		mIvState[2] = (ImageView) findViewById(R.id.iv_pro_state3);
		
		mTvLabel[0] = (TextView) findViewById(R.id.tv_level_label1);
		mTvLabel[1] = (TextView) findViewById(R.id.tv_level_label2);
		mTvLabel[2] = (TextView) findViewById(R.id.tv_level_label3);
		
		mTvDesc = (TextView) findViewById(R.id.tv_type_desc);
		mTvAuth = (TextView) findViewById(R.id.tv_credit_auth);
		mTvCustName = (TextView) findViewById(R.id.tv_custom_name);
		mTvCustType = (TextView) findViewById(R.id.tv_custom_type);
		
		mAdapter = new AdptTypePager(getSupportFragmentManager(),this,mDataList);
		mVpPager = (ViewPager) findViewById(R.id.vp_type_page);
		mVpPager.setOnPageChangeListener(this);
		mVpPager.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_header_left_btn:
				finish();
				break;
			case R.id.rl_pro1_container:
				mVpPager.setCurrentItem(0);
				break;
			case R.id.rl_pro2_container:
				mVpPager.setCurrentItem(1);
				break;
			case R.id.rl_pro3_container:
				mVpPager.setCurrentItem(2);
				break;
			case R.id.tv_grow_strategy:
				Intent intent = new Intent(this, UIGrowStrategy.class);
				intent.putExtra("rights_bean", myRightsBean);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) { }

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	@Override
	public void onPageSelected(int position) {
		// Only the triangle at the selected index is shown; a position outside 0..2 would hide all
		// three.
		for (int i = 0; i < mIvTriangle.length; i++) {
			if(position == i){
				mIvTriangle[i].setVisibility(View.VISIBLE);
			}else{
				mIvTriangle[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * position is the index of the last ALREADY_OPEN tier, for example 1, which marks state icons
	 * 0 and 1, line segments 0 and 1, and shows page 1. The helpers only switch indicators to the
	 * arrived look and never reset them.
	 */
	private void initState(int position){
		switch(position){
			case 0:
				mVpPager.setCurrentItem(0);
				mTvCustType.setText(R.string.rights_registe);
				break;
			case 1:
				setState(0, 1);
				setLine(0, 1);
				mVpPager.setCurrentItem(1);
				mTvCustType.setText(R.string.rights_normal);
				break;
			case 2:
				setState(0, 1,2);
				setLine(0,1,2,3);
				mVpPager.setCurrentItem(2);
				mTvCustType.setText(R.string.rights_height);
				break;
		}
	}
	
	/**
	 * Only the count of arguments matters: setState(0, 1) styles the first two entries whatever
	 * values are passed.
	 */
	private void setState(int... nums){
		for(int i = 0; i < nums.length; i++){
			mTvLabel[i].setTextColor(getResources().getColor(R.color.white));
			mIvState[i].setBackgroundResource(R.drawable.icon_progress_arrive);
		}
	}
	
	private void setLine(int... nums){
		for(int i = 0; i < nums.length; i++){
			mIvLine[i].setBackgroundResource(R.drawable.line_arrive);
		}
	}
	
	/**
	 * 查询我的权益
	 */
	private GenericsCallback2<JSONEntity<MyRightsBean>> mGetMyRights = new GenericsCallback2<JSONEntity<MyRightsBean>>(){
		@Override
		public void onResponse(JSONEntity<MyRightsBean> response, int id) {
			if(response == null){
				return;
			}
			 myRightsBean = response.getObject();
			if(myRightsBean == null){
				return;
			}
			List<MyRights> list = myRightsBean.getUserPowerList();
			mTvCustName.setText(myRightsBean.getUserName());
			// Stays 0 when no tier is ALREADY_OPEN, which selects the first page.
			int position = 0;
			for(int i = 0; i < list.size(); i++){
				final MyRights myRights = list.get(i);
				myRights.setLabel(getString(ids[i][0]));
				String editionStatus = myRights.getEditionStatus();
				String edition = myRights.getEdition();
				// A later opened tier overwrites an earlier one, so the highest opened index wins.
				if("ALREADY_OPEN".equals(editionStatus)){
					position = i;
				}
				// All branches write the same shared views, so the last entry that matches a
				// branch decides the text, visibility and click action.
				if("REGISTER".equals(edition) && "ALREADY_OPEN".equals(editionStatus)){ //已开通注册用户权益
					mTvAuth.setText(R.string.rights_credit_auth2);
					mTvDesc.setText(R.string.rights_auth2);
					mTvAuth.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(UIMyRights.this, UIPerfectInformation.class));
							// This screen closes once the profile screen is started.
							finish();
						}
					});
				}else if("BASE".equals(edition) && "ALREADY_OPEN".equals(editionStatus)){ // 已开通普通用户权益
					mTvAuth.setText(R.string.rights_credit_auth1);
					mTvDesc.setText(R.string.rights_auth1);
					mTvAuth.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(UIMyRights.this, UIRziShuaNoLimit.class));
						}
					});
				}else if("SENIOR".equals(edition) && "ALREADY_OPEN".equals(editionStatus)){ //已开通高级用户权益
					mTvAuth.setVisibility(View.GONE);
					mTvDesc.setVisibility(View.GONE);
				}else if("BASE".equals(edition) && "IS_CHECK".equals(editionStatus)){ // 审核中权益
					mTvAuth.setText(R.string.rights_credit_auth3);
					mTvDesc.setText(R.string.rights_auth3);
					// The red text color set here is not reset by the other branches.
					mTvAuth.setTextColor(getResources().getColor(R.color.red_text1));
					mTvAuth.setOnClickListener(null);
				}else if("NO_PASS".equals(editionStatus)){ //审核未通过, 给出提示
					mTvDesc.setText(getString(R.string.rights_credit_auth4, myRights.getSaleName()));
					mTvAuth.setText(getString(R.string.rights_auth4));
					mTvAuth.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_DIAL opens the dialer with the number filled in, without
							// placing the call.
							startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + myRights.getSaleMobile())));
						}
					});
				}
				// For the third tier the amount holds two comma-separated values, for example
				// "a,b", which fill the two placeholders of its format string.
				if(i == 2){//高级版权益信息特殊处理
					String[] split = myRights.getAmount().split(",");
					myRights.setContent(getString(ids[i][1],split[0],split[1]));
				}else{
					myRights.setContent(getString(ids[i][1], myRights.getAmount()));
				}
			}
			
			// The list is refilled and the adapter notified before initState so that
			// setCurrentItem works on the updated pages.
			mDataList.clear();
			mDataList.addAll(list);
			mAdapter.notifyDataSetChanged();
			initState(position);
	}
	};
}
