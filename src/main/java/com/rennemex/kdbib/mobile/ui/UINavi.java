package com.rennemex.kdbib.mobile.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.uicreditcard.UICreditCardMain;
import com.rennemex.kdbib.mobile.ui.uimine.UIMineActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.CloseDeviceListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UINavi extends TabActivity implements View.OnClickListener{
	private long exitTime = 0;
	RadioButton financialProducts;
	public static TabHost mTabHost;



	private MessageModel messageModel = MessageModel.getInstance();

	public static String TAB_TAG_PAY_CARD = "pay_card";
	public static String TAB_TAG_CREDIT_CARD = "credit_card";
	public static String TAB_TAG_APPLICATION = "application";
	public static String TAB_TAB_MINE = "mine";

	private Intent payCardIntent;
	private Intent creditCardIntent;
	private Intent newsIntent;
	private Intent mineIntent;

	public static RelativeLayout interestLL;
	public static RelativeLayout applicationLL;

	private ImageView payCard;
	private ImageView interest;
	private ImageView news;
	private ImageView mine;
	private TextView mineTitle;
	private TextView payCardTitle;
	private TextView interestTitle;
	private TextView newsTitle;
	private boolean isNotification;
	private boolean isLicai;
	private boolean isJiaoyi;
	private IntentFilter mIntentFilter = new IntentFilter("com.rennemex.kdbib.mobile.timeout_broadcast");

	private BroadcastReceiver mLoginTimeout = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Tools.showNotify(getBaseContext(),"登录超时，请重新登录");
			AppContext.logout(getBaseContext());
			Intent intent2 = new Intent(getBaseContext(), UILogin.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			AppManager.getInstance().exit();
		}
	};

	// 底部导航按钮选择标记
	private int mCurTabId = R.id.pay_card_ll;
	private ImageView mIvDotRed;

	private String event_id = "navi_page";// 友盟自定义埋点的

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_bottom);
		AppManager.getInstance().putActivity(this);
		LocalBroadcastManager
				.getInstance(getBaseContext())
				.registerReceiver(mLoginTimeout, mIntentFilter);
		// 删除缓存的 zip 目录
		String path = getFilesDir() + "/zip/";
		Tools.deleteDir(new File(path));
		AppConfig.logInfo("UINavi---------------------2");
		initView();
		AppContext.initDevice(this, AppContext.getCurrDevizeType());

		// 根据Intent判定是否显示相应界面
		Intent mIntent = getIntent();
		isNotification = mIntent.getBooleanExtra("isNotification", false);
		isLicai = mIntent.getBooleanExtra("isLicai", false);
		isJiaoyi = mIntent.getBooleanExtra("isJiaoyi", false);
		if (isNotification) {
			if (isLicai) {
				mTabHost.setCurrentTabByTag(TAB_TAG_CREDIT_CARD);
				interest.setImageResource(R.drawable.icon_shouye);
				interestTitle.setTextColor(COLOR2);
			} else if (isJiaoyi) {
				mTabHost.setCurrentTabByTag(TAB_TAG_PAY_CARD);
				payCard.setImageResource(R.drawable.icon_shouye);
				payCardTitle.setTextColor(COLOR2);
			}
		}

		// 友盟基础统计
		MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this,
				"YOUR_UMENG_APPKEY",//友盟AppKey
				"",//channelId
				MobclickAgent.EScenarioType.E_UM_ANALYTICS_OEM,//应用场景
				true));
	}

	static final int COLOR2 = Color.parseColor("#FF323C");

	static final int COLOR1 = Color.parseColor("#CCCCCC");

	private void changeTab(int checkedId) {
		payCard.setImageResource(R.drawable.icon_shouye);
		interest.setImageResource(R.drawable.icon_xinyongka_unselected);
		news.setImageResource(R.drawable.icon_message);
		mine.setImageResource(R.drawable.icon_wode);
		payCardTitle.setTextColor(COLOR1);
		interestTitle.setTextColor(COLOR1);
		newsTitle.setTextColor(COLOR1);
		mineTitle.setTextColor(COLOR1);
		switch(checkedId){
		case 0:
			Tools.dataCount(this,event_id,"navi","刷卡");
			AppContext.whichPage= NaviPage.MAIN;
			mTabHost.setCurrentTabByTag(TAB_TAG_PAY_CARD);
			payCard.setImageResource(R.drawable.icon_shouye_selected);
			payCardTitle.setTextColor(COLOR2);
			break;
		case 1:
			Tools.dataCount(this,event_id,"navi","优米金融");
			AppContext.whichPage=NaviPage.SEARCH;
			mTabHost.setCurrentTabByTag(TAB_TAG_CREDIT_CARD);
			interest.setImageResource(R.drawable.icon_xinyongka_selected);
			interestTitle.setTextColor(COLOR2);
			break;
		case 2:
			Tools.dataCount(this,event_id,"navi","应用");
			AppContext.whichPage=NaviPage.TOOL;
			mTabHost.setCurrentTabByTag(TAB_TAG_APPLICATION);
			news.setImageResource(R.drawable.icon_message_selected);
			newsTitle.setTextColor(COLOR2);
			break;
		case 3:
			Tools.dataCount(this,event_id,"navi","我的");
			AppContext.whichPage=NaviPage.MERCHANT;
			mTabHost.setCurrentTabByTag(TAB_TAB_MINE);
			mine.setImageResource(R.drawable.icon_wode_selected);
			mineTitle.setTextColor(COLOR2);
			break;
		default:
			break;
		}
		mCurTabId = checkedId;
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		payCard = (ImageView)findViewById(R.id.pay_card);
		interest = (ImageView)findViewById(R.id.interest);
		news = (ImageView)findViewById(R.id.application);
		mine = (ImageView)findViewById(R.id.mine);
		mIvDotRed = (ImageView) findViewById(R.id.iv_dot_red);


		payCardTitle = (TextView)findViewById(R.id.pay_card_title);
		interestTitle = (TextView)findViewById(R.id.interest_title);
		newsTitle = (TextView)findViewById(R.id.application_title);
		mineTitle = (TextView)findViewById(R.id.mine_title);

		findViewById(R.id.pay_card_ll).setOnClickListener(this);
		findViewById(R.id.interest_ll).setOnClickListener(this);
		interestLL = (RelativeLayout)findViewById(R.id.interest_ll);
		applicationLL = (RelativeLayout)findViewById(R.id.application_ll);
		applicationLL.setOnClickListener(this);
		interestLL.setOnClickListener(this);
		findViewById(R.id.mine_ll).setOnClickListener(this);
		prepareIntent(); // 设置Intent
		setupIntent();   // 设置界面
		messageModel.checkCountUnread(observer); //检查是否有未读消息
	}

	/**
	 * 设置Intent
	 */
	private void setupIntent() {
		mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(TAB_TAG_PAY_CARD, R.string.tab_pay_card, R.drawable.icon_shouye_selected, payCardIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_CREDIT_CARD, R.string.xinyong_card_title, R.drawable.icon_xinyongka_selected, creditCardIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_APPLICATION, R.string.tab_news, R.drawable.icon_message_selected, newsIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAB_MINE, R.string.tab_mine, R.drawable.icon_wode_selected, mineIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,final Intent content) {
		return mTabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),getResources().getDrawable(resIcon)).setContent(content);
	}

	private void prepareIntent() {
		payCardIntent = new Intent(this,UISubMain.class);
		creditCardIntent = new Intent(this,UICreditCardMain.class);
		newsIntent = new Intent(this,UIMsgCenterHome.class);
		mineIntent = new Intent(this, UIMineActivity.class);
	}

	public static boolean isForeground;
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
		isForeground = true;
		AppConfig.logInfo("compare value-------->>"+ NaviPage.MAIN.compareTo(AppContext.whichPage));
		AppConfig.logInfo("which page-------->>"+ AppContext.whichPage);
		changeTab(AppContext.whichPage.compareTo(NaviPage.MAIN)); // 当前页面相对 MAIN 的序号即为标签下标

		// 进入应用时,判断是否是有刷卡器,有则检测是否更新
		if (!AppContext.isCheckingUpdate) {
			if (AppContext.getCurrDevizeType() == DevizeType.N38) {
				AppContext.isEnableCheckDialog(true,this);
			}
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
		isForeground = false;

		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(false,this);
		}
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
				if((System.currentTimeMillis()-exitTime)>2000){
					exitTime = System.currentTimeMillis();

					Toast.makeText(this, getString(R.string.exit_hint), Toast.LENGTH_SHORT).show();
				} else {
					if (AppContext.getCurrDevizeType() != DevizeType.M35
						&&!(AppContext.getCurrDevizeType() == DevizeType.LD18&&AppContext.landiMPOS!=null&&Tools.checkBtLink(DevizeType.M35))){
						// 退出应用前按设备类型关闭设备
						if(AppContext.getCurrDevizeType() == DevizeType.C821
								&&(AppContext.controller!=null)&&Tools.checkBtLink(DevizeType.C821)) {
							AppConfig.logInfo("controller.stop....");
							if (AppContext.controller != null) {
								AppContext.controller.stop();
							}
							AppConfig.logInfo("controller.stop88888");
							AppManager.getInstance().exit();

						} else if (AppContext.getCurrDevizeType() == DevizeType.ME30
								&&AppContext.newLandPos!=null&&AppContext.posExist) {
							Tools.showDialog(this);
							final long time = System.currentTimeMillis();
							if(AppContext.newLandPos!=null){
								AppContext.newLandPos.closeDevice(new  CloseDeviceListener() {
									@Override
									public void result(int s) {
										if(s==0) {// 0 表示关闭成功
											AppConfig.logInfo("close the ME30 bluetooth ....use time"+(System.currentTimeMillis()-time));
											Tools.closeDialog();
											AppManager.getInstance().exit();
										}else {
											AppConfig.logInfo("close the ME30 bluetooth failed eventId:"+ AppContext.msgCodeMap.getByCode(s, CodeType.NL));
										}
									}
								});

							}

						} else if(AppContext.getCurrDevizeType() == DevizeType.M188){// bbpos 蓝牙关闭设备

							if (AppContext.bTbbposCaller!=null&&AppContext.btBbposConnectState) {
								AppContext.bTbbposCaller.disconnectBTv2();
							}

							AppManager.getInstance().exit();

						} else if(AppContext.getCurrDevizeType() == DevizeType.TY){//天喻设备关闭
							if (AppContext.lfMposApi != null) {
								AppContext.mPool.execute(new Runnable() {
									@Override
									public void run() {
										AppContext.lfMposApi.TYMposCloseDevice(new com.cylalix.lfmposlib.listener.CloseDeviceListener() {

											@Override
											public void onError(int arg0, String arg1) {
											}
											@Override
											public void closeSucc() {
												AppConfig.logInfo("close the TY bluetooth .");
											}
										});
									}
								});
							}
							AppManager.getInstance().exit();

						} else if(AppContext.getCurrDevizeType() ==DevizeType.Qpos && AppContext.qpos != null){

							AppContext.qpos.disconnectBT();
							AppContext.qpos.closeDevice();
							AppConfig.logInfo("close the qpos device");
							AppManager.getInstance().exit();

						} else if(AppContext.getCurrDevizeType() == DevizeType.IC){//IC设备关闭

							if (AppContext.AcApi != null) {
								AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {

									@Override
									public void closeSucc() {
										AppConfig.logInfo("close the IC bluetooth .");
									}
								});
							}
							AppManager.getInstance().exit();

						} else if(AppContext.getCurrDevizeType() == DevizeType.DL){//动联机具关闭

							AppConfig.logError("关闭动联机具");
							if (AppContext.dlController!= null) {
								AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {

									@Override
									public void closeSucc() {
										AppConfig.logInfo("close the DL bluetooth .");
									}
								});
							}
							AppManager.getInstance().exit();

						} else if (AppContext.getCurrDevizeType() == DevizeType.MF) {//MF MPOS设备关闭

							if (AppContext.mfapi != null) {
								AppContext.mfapi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
									@Override
									public void onError(int i, String s) {

									}
									@Override
									public void closeSucc() {
										AppConfig.logInfo("close the MF bluetooth suc.");
									}
								});
							}
							AppManager.getInstance().exit();

						} else {
							AppManager.getInstance().exit();
						}
					}else{
							// M35 或已连接的 LD18：关闭设备后退出
							Tools.showDialog(this);
							final long time = System.currentTimeMillis();
							if(AppContext.landiMPOS!=null){
								AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
									@Override
									public void closeSucc() {
										AppConfig.logInfo("close the M35 bluetooth ....use time"+(System.currentTimeMillis()-time));
										Tools.closeDialog();
										AppManager.getInstance().exit();
									}
								});
							}
					}
				}
				return true;
			}
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String tool = intent.getStringExtra("tool");
		String search = intent.getStringExtra("search");
		if(tool != null && !TextUtils.isEmpty(tool)) {
			if(tool.equals("tool")) {
				changeTab(2);
			}
		}
		if(search != null && !TextUtils.isEmpty(search)){
			if(search.equals("search")) {
				changeTab(1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(mCurTabId==v.getId())
			return;
		payCard.setImageResource(R.drawable.icon_shouye);
		interest.setImageResource(R.drawable.icon_xinyongka_unselected);
		news.setImageResource(R.drawable.icon_message);
		mine.setImageResource(R.drawable.icon_wode);

		payCardTitle.setTextColor(COLOR1);
		interestTitle.setTextColor(COLOR1);
		newsTitle.setTextColor(COLOR1);
		mineTitle.setTextColor(COLOR1);
		int id = v.getId();
		if (id == R.id.pay_card_ll) {
			AppContext.whichPage = NaviPage.MAIN;
			mTabHost.setCurrentTabByTag(TAB_TAG_PAY_CARD);
			payCard.setImageResource(R.drawable.icon_shouye_selected);
			payCardTitle.setTextColor(COLOR2);
		} else if (id == R.id.interest_ll) {
			AppContext.whichPage=NaviPage.SEARCH;
			mTabHost.setCurrentTabByTag(TAB_TAG_CREDIT_CARD);
			interest.setImageResource(R.drawable.icon_xinyongka_selected);
			interestTitle.setTextColor(COLOR2);
		} else if (id == R.id.application_ll) {
			AppContext.whichPage=NaviPage.TOOL;
			mTabHost.setCurrentTabByTag(TAB_TAG_APPLICATION);
			news.setImageResource(R.drawable.icon_message_selected);
			newsTitle.setTextColor(COLOR2);
		} else if (id == R.id.mine_ll) {
			AppContext.whichPage=NaviPage.MERCHANT;
			mTabHost.setCurrentTabByTag(TAB_TAB_MINE);
			mine.setImageResource(R.drawable.icon_wode_selected);
			mineTitle.setTextColor(COLOR2);
		}
		messageModel.checkCountUnread(observer);
		mCurTabId = id;
	}

	private SimpleObserver<MsgCenterUnReadNumBean> observer = new SimpleObserver<MsgCenterUnReadNumBean>() {

		@Override
		public void onParse(MsgCenterUnReadNumBean t) {
			if ("0000".equals(t.code)) {
				AppConfig.logError("未读消息数" + t.content);
				if ("0".equals(t.content)) {
					mIvDotRed.setVisibility(View.GONE);
				} else {
					mIvDotRed.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onError(Throwable e) {
			AppConfig.logError("请求消息未读异常");
		}
	};

}
