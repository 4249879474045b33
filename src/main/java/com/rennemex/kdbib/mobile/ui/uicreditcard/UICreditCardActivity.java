/*
 * Shows a paged list of credit-card promotions that can be filtered by bank and by prize. onResume
 * and pull-to-refresh reset to page 1 and fetch both the list and the filter options. Pull-up
 * load-more fetches the next page. The two SimpleObserver fields never touch views; they post
 * Message objects on the default EventBus, and onMessage applies them on the main thread while the
 * activity is registered between onStart and onStop. The static AppContext flags
 * ACTIVITY_IS_LOARMORE, ACTIVITY_IS_FLASH and ACTIVITY_IS_RESUME record which kind of load is in
 * flight, and they decide whether results append or replace.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.AdptMyCreditActivity;
import com.rennemex.kdbib.mobile.adptr.AdptMyCreditCard;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.ArrayDropdownAdapter;
import com.rennemex.kdbib.mobile.widget.DropdownMenu;
import com.rennemex.kdbib.mobile.widget.MenuManager;
import com.rennemex.kdbib.mobile.widget.MyLinearLayoutManager;
import com.rennemex.kdbib.mobile.widget.OnDropdownItemClickListener;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardsActivitySearch;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardsData;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.orhanobut.logger.Logger;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 信用卡--活动列表页
 */
public class UICreditCardActivity extends BasicActivity implements View.OnClickListener, AdptMyCreditCard.MyItemClickListener{
	
	/**
	 * Singleton from getInstance in initViews, used for both the list request and the
	 * filter-options request.
	 */
	private MobileExtraserverModel mExtraserverModel;
	
	private RecyclerView rv_my_credit_activity;
	private AdptMyCreditActivity adptMyCreditActivity;
	/**
	 * Passed by reference to the adapter in initViews, so it must be changed in place and followed
	 * by notifyDataSetChanged; item clicks index straight into it.
	 */
	private List<CreditCardsData.CreditCards> mActivityList = new ArrayList<CreditCardsData.CreditCards>();
	private LinearLayout ll_empty;
	private TextView tv_reason;
	
	/**
	 * Rebuilt on each successful options response; index 0 is the "all" entry, so entry i+1 shows
	 * bankNames.get(i), and prizes follows the same layout.
	 */
	private String[] banks; // 银行列表
	private String[] prizes; // 奖品列表
	
	/**
	 * The frame from the most recent pull gesture, used to end its indicator; it stays null until
	 * the first pull, hence the null checks.
	 */
	private PtrFrameLayout mFrame;
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * Page sent with each list request, reset to 1 by resume, refresh and any filter change.
	 */
	private int currPage = 1; // 当前页
	/**
	 * An empty string means no filter; both ids go with every list request, so paging keeps the
	 * active filters.
	 */
	private String currBankId = ""; // 当前银行筛选条件
	private String currPrizeId = ""; // 当前奖品筛选条件
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold every id looked up here and in processSearchData.
		setContentView(R.layout.fragment_dropdown_list);
		
		initViews();
	}

	public void initViews() {
		Tools.figureCount(UICreditCardActivity.this, "load_credit_activity_all");
		
		mExtraserverModel = MobileExtraserverModel.getInstance();
		
		// 设置标题内容
		TextView mTitleTxt = findViewById(R.id.tv_header_title);
		mTitleTxt.setText(getResources().getString(R.string.creditcard_activity));
		// 设置标题线可见
		findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);
		
		// 绑定监听
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		
		mPtrFrame = findViewById(R.id.ptr_list_view);
		ll_empty = findViewById(R.id.ll_empty);
		tv_reason = findViewById(R.id.tv_reason);
		
		rv_my_credit_activity = findViewById(R.id.rv_my_credit_activity);
		adptMyCreditActivity = new AdptMyCreditActivity(this, mActivityList);
		adptMyCreditActivity.setOnItemClickListener(this);
		rv_my_credit_activity.setLayoutManager(new MyLinearLayoutManager(this));
		rv_my_credit_activity.setAdapter(adptMyCreditActivity);
		
		// Must run after mPtrFrame is assigned, since it installs the handler on it.
		initRefresh();
	}
	
	private void initRefresh () {
		// 自定义LoadMore
		mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {

			@Override
			public void onLoadMoreBegin(final PtrFrameLayout frame) {
				mFrame = frame;
				mPtrFrame.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Without a network, message 1800 only ends the pull indicator; the page
						// and flags stay as they were.
						if(!Tools.isNetAvail(UICreditCardActivity.this)) {
							Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.no_net));
							
							EventBus.getDefault().post(UIHelper.obtainMsg(1800));
						} else {
							// 上拉加载
							AppContext.ACTIVITY_IS_LOARMORE = true;
							AppContext.ACTIVITY_IS_FLASH = false;
							AppContext.ACTIVITY_IS_RESUME = false;

							// The page advances before the request and is rolled back on
							// failure, so a failed load-more retries that page on the next pull.
							currPage++;
							getCreditActivityData(currPage + "", currBankId, currPrizeId);
						}
					}
				}, 10);
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				mFrame = frame;
				mPtrFrame.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(!Tools.isNetAvail(UICreditCardActivity.this)) {
							Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.no_net));
							
							EventBus.getDefault().post(UIHelper.obtainMsg(1800));
						} else {
							// 下拉刷新
							AppContext.ACTIVITY_IS_LOARMORE = false;
							AppContext.ACTIVITY_IS_FLASH = true;
							AppContext.ACTIVITY_IS_RESUME = false;
							
							// Refresh starts again from page 1 with the current filters and also
							// reloads the dropdown options; the result replaces the list.
							currPage = 1;
							getCreditActivityData(currPage + "", currBankId, currPrizeId);
							getCreditActivitySearch();
						}
					}
				}, 10);
			}
			
		});
		mPtrFrame.setLastUpdateTimeRelateObject(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activity重载到前台的时候再重新加载
		currPage = 1;
		AppContext.ACTIVITY_IS_RESUME = true;
		AppContext.ACTIVITY_IS_LOARMORE = false;
		AppContext.ACTIVITY_IS_FLASH = false;

		getCreditActivityData(this.currPage + "", currBankId, currPrizeId);
		getCreditActivitySearch();
	}
	
	// 搜索初始化接口Observer
	private SimpleObserver<JSONEntity<CreditCardsActivitySearch>> mActivitySearchObserver = new SimpleObserver<JSONEntity<CreditCardsActivitySearch>>() {

		@Override
		public void onError(Throwable e) {
			Logger.i("---------------------------- UICreditCardActivity  mActivitySearchObserver  -->  onError " + e.toString());
			super.onError(e);

			// The failure posts -3100, which onMessage ignores, so any dropdowns built earlier
			// stay as they are.
			Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.creditcard_activity_search_failed));
			
			// 加载数据并且更新ui
			EventBus.getDefault().post(UIHelper.obtainMsg(-3100));
		}

		@Override
		public void onParse(JSONEntity<CreditCardsActivitySearch> entity) {
			Tools.closeDialog();
			
			// Only a code equal to "0000" after trimming counts as success; a null or empty code
			// takes the failure branch.
			if(!TextUtils.isEmpty(entity.getCode()) && entity.getCode().trim().equals("0000")) {				
				Logger.i("---------------------------- UICreditCardActivity  mActivitySearchObserver   -->  onNext " + entity.getCode());
				
				// 加载数据并且更新ui
				EventBus.getDefault().post(UIHelper.obtainMsg(3100, entity.getObject()));
			} else {
				// Shows the server's message when there is one, otherwise a generic failure text.
				if(TextUtils.isEmpty(entity.getMsg()))
					Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.creditcard_activity_search_failed));
				else
					Tools.showNotify(UICreditCardActivity.this, entity.getMsg());
				
				// 加载数据并且更新ui
				EventBus.getDefault().post(UIHelper.obtainMsg(-3100, entity.getCode()));
			}
		}

	};
	
	// 搜索初始化接口
	private void getCreditActivitySearch(){
		mExtraserverModel.getCreditActivitySearch(mActivitySearchObserver);
	}
	
	// 查询信用卡活动数据
	private SimpleObserver<JSONEntity<CreditCardsData>> mActivityListObserver = new SimpleObserver<JSONEntity<CreditCardsData>>() {

		@Override
		public void onError(Throwable e) {
			Logger.i("---------------------------- UICreditCardActivity  mActivityListObserver  -->  onError " + e.toString());
			super.onError(e);
			
			// Only pull-started loads have an indicator to close; resume and filter loads leave
			// mFrame alone.
			if (AppContext.ACTIVITY_IS_LOARMORE || AppContext.ACTIVITY_IS_FLASH) {
				if(mFrame != null)
					mFrame.refreshComplete(); // 刷新界面
			}

			Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.creditcard_activity_failed));
			
			// 加载数据并且更新ui
			EventBus.getDefault().post(UIHelper.obtainMsg(-3000));
		}

		@Override
		public void onParse(JSONEntity<CreditCardsData> entity) {
			Tools.closeDialog();
			
			if (AppContext.ACTIVITY_IS_LOARMORE || AppContext.ACTIVITY_IS_FLASH) {
				if(mFrame != null)
					mFrame.refreshComplete(); // 刷新界面
			}
			
			if(!TextUtils.isEmpty(entity.getCode()) && entity.getCode().trim().equals("0000")) {				
				// A success response may carry a null creditCards list; the log then reports 0 and
				// the message is still posted.
				Logger.i("---------------------------- UICreditCardActivity  mActivityListObserver   -->  onNext " + (entity.getObject() != null && entity.getObject().creditCards != null ? entity.getObject().creditCards.size() : 0));
				
				// 加载数据并且更新ui
				EventBus.getDefault().post(UIHelper.obtainMsg(3000, entity.getObject()));
			} else {
				// Any code other than "0000" posts -3000 with that code, so a failed load-more
				// page is rolled back just as on a transport error.
				Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.creditcard_cardlist_failed));
				
				// 加载数据并且更新ui
				EventBus.getDefault().post(UIHelper.obtainMsg(-3000, entity.getCode()));
			}
		}

	};

	// 查询信用卡活动数据
	private void getCreditActivityData(String page, String bankID, String prize){
		
		// Without a network nothing is posted, so the flags set by the caller remain until the
		// next list result.
		if(!Tools.isNetAvail(UICreditCardActivity.this)) {
			Tools.showNotify(UICreditCardActivity.this, getResources().getString(R.string.no_net));
		} else {
			// The progress dialog shown here is closed in onParse of either observer.
			Tools.showDialog(UICreditCardActivity.this);
			
			mExtraserverModel.getCreditActivityData(page, bankID, prize, mActivityListObserver);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message message) {

		// Receives every Message posted on the default bus while registered; codes not listed here
		// are ignored.
		switch (message.what) {
		case 3000: // 查询卡列表成功
			CreditCardsData mCreditCardsData = (CreditCardsData) message.obj;
			// A non-empty page shows the list, then appends on load-more or replaces the contents
			// otherwise.
			if(mCreditCardsData != null && mCreditCardsData.creditCards != null && mCreditCardsData.creditCards.size() > 0) {
				mPtrFrame.setVisibility(View.VISIBLE);
				ll_empty.setVisibility(View.GONE);
				if (AppContext.ACTIVITY_IS_LOARMORE) {
					mActivityList.addAll(mCreditCardsData.creditCards);
				} else {
					mActivityList.clear();
					mActivityList.addAll(mCreditCardsData.creditCards);
				}
			} else {
				// An empty page during load-more keeps the loaded items; in any other mode the
				// list is cleared and the empty view is shown.
				if(!AppContext.ACTIVITY_IS_LOARMORE) {
					mActivityList.clear();
					mPtrFrame.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					tv_reason.setText("暂无数据");
				}
			}
			
			adptMyCreditActivity.notifyDataSetChanged();
			
			// Flags are cleared after each list outcome, so the next result is treated as neither
			// load-more nor refresh unless a new load sets them again.
			AppContext.ACTIVITY_IS_LOARMORE = false;
			AppContext.ACTIVITY_IS_FLASH = false;
			AppContext.ACTIVITY_IS_RESUME = false;
			
			break;
		case -3000: // 查询卡列表失败
			if (AppContext.ACTIVITY_IS_LOARMORE) {
				// Undoes the increment made before the request; for example, on page 2, load-more
				// asks for page 3, and after a failure currPage is 2 again.
				currPage--;
			}
			AppContext.ACTIVITY_IS_LOARMORE = false;
			AppContext.ACTIVITY_IS_FLASH = false;
			AppContext.ACTIVITY_IS_RESUME = false;
			
			break;
		case 3100: // 搜索初始化接口成功
			CreditCardsActivitySearch mCreditCardsActivitySearch = (CreditCardsActivitySearch) message.obj;
			processSearchData(mCreditCardsActivitySearch);
			break;
		case -3100: // 搜索初始化接口失败
			break;
		case 1800: // 无网络
			if(mFrame != null)
				mFrame.refreshComplete(); // 刷新界面
			break;
		}
	}
	
	private void processSearchData(CreditCardsActivitySearch mCreditCardsActivitySearch) {
		if(mCreditCardsActivitySearch != null && mCreditCardsActivitySearch.bankNames != null) {
			// One slot more than the names for the leading "all" entry; three bank names give an
			// array of four, with names at 1 to 3.
			banks = new String[mCreditCardsActivitySearch.bankNames.size() + 1];
			banks[0] = "全部银行";
			if(mCreditCardsActivitySearch.bankNames.size() > 0) {
				for(int i = 0; i < mCreditCardsActivitySearch.bankNames.size(); i++) {
					banks[i + 1] = mCreditCardsActivitySearch.bankNames.get(i).bankName;
				}
			}
		} else {
			// Missing options data leaves a single empty entry.
			banks = new String[]{""};
		}
		
		if(mCreditCardsActivitySearch != null && mCreditCardsActivitySearch.prizeNames != null) {
			prizes = new String[mCreditCardsActivitySearch.prizeNames.size() + 1];
			prizes[0] = "奖品类型";
			if(mCreditCardsActivitySearch.prizeNames.size() > 0) {
				for(int i = 0; i < mCreditCardsActivitySearch.prizeNames.size(); i++) {
					prizes[i + 1] = mCreditCardsActivitySearch.prizeNames.get(i).prizeName;
				}
			}
		} else {
			prizes = new String[]{""};
		}
		
		// The menus are looked up and their adapters and listeners replaced on each successful
		// options response.
		final DropdownMenu bankMenu = findViewById(R.id.dm_dropdown);
		final DropdownMenu prizeMenu = findViewById(R.id.dm_dropdown2);

		bankMenu.setAdapter(new ArrayDropdownAdapter(this, R.layout.dropdown_light_item_1line, banks));
		bankMenu.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bankMenu.setOnItemClickListener(new OnDropdownItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				currPage = 1;
				// Position 0 clears the bank filter; position p picks bankNames.get(p - 1). The
				// ids come from the same response object that built the labels.
				if(position < 1) {
					getCreditActivityData(currPage + "", "", currPrizeId);
					currBankId = "";
				} else {
					currBankId = mCreditCardsActivitySearch.bankNames.get(position - 1).bankId;
					getCreditActivityData(currPage + "", currBankId, currPrizeId);
				}
			}
		});
		prizeMenu.setAdapter(new ArrayDropdownAdapter(this, R.layout.dropdown_light_item_1line, prizes));
		prizeMenu.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		prizeMenu.setOnItemClickListener(new OnDropdownItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				currPage = 1;
				if(position < 1) {
					getCreditActivityData(currPage + "", currBankId, "");
					currPrizeId = "";
				} else {
					currPrizeId = mCreditCardsActivitySearch.prizeNames.get(position - 1).prizeId;
					getCreditActivityData(currPage + "", currBankId, currPrizeId);
				}
			}
		});
		MenuManager.group(bankMenu, prizeMenu);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.tv_header_left_btn: // 关闭
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(View mView, int pos) {
		Intent intent = new Intent(UICreditCardActivity.this, UICreditCardActivityDetail.class);
		// Opens the detail screen with the tapped row's activityId under the "activityId" extra.
		intent.putExtra("activityId", mActivityList.get(pos).activityId);
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregister in onStop; results that arrive while the activity is stopped are
		// not delivered here, and onResume reloads anyway.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
