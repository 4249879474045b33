/*
 * Hosts four child screens in a TabHost and switches between them with a row of four radio
 * buttons. onCreate clears the app's zip folder, sizes the buttons, builds the tabs, registers a
 * push-message receiver, initialises the card reader and then picks the starting tab from launch
 * extras. The selected page is kept in the static AppContext.mEWhichPage: onCheckedChanged writes
 * it and onResume reads it back to re-check the matching button. The back key either hands off to
 * the child screen's own back icon or closes the connected reader and then exits the app.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdb.mobile.dialog.CommonDialog;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.addsection.repair.MainPg;
import com.rennemex.merchantedition.kdbib.mobile.ui.login.UIPerfectInformation;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.CloseDeviceListener;

import java.io.File;

public class MeUINavi extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Set true in onResume and false in onPause, so other code can read it to tell whether this
	 * screen is in front.
	 */
	public static boolean isForeground = false;

	/**
	 * Action string that the receiver's filter registers for; onReceive and showCustomPage both
	 * compare the incoming action against it.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.dornenex.cclient.MESSAGE_RECEIVED_ACTION";
	/**
	 * These launch flags are read once in onCreate and only decide which tab opens first.
	 */
	private boolean isNotification;
	private boolean isLicai;
	private boolean isJiaoyi;// 标识通知栏点击  手刷版
	private Intent mAIntent;
	private Intent mBIntent;
	private Intent mCIntent;
	private Intent mDIntent;
	/**
	 * Static, and assigned only in setupIntent; onCheckedChanged, onResume and dispatchKeyEvent
	 * all use it and assume it is already set.
	 */
	public static TabHost mTabHost;
	public static RadioGroup mRadioGroup;
	RadioButton radioBtn1;
	RadioButton radioBtn2;
	RadioButton radioBtn3;
	RadioButton radioBtn4;
	private MessageReceiver mMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_navi_tabs);
		AppManager.getInstance().putActivity(this);// 将Activity
													// 添加到AppManager中
		// 主流程界面  删除App目录下 的zip文件夹以及下面的 一些img zip类型文件
		String deleteFilePath = getFilesDir() + "/zip/";
		// Runs on every creation, so anything left in the files-dir zip folder is removed whenever
		// this screen starts.
		MeTools.deleteDir(new File(deleteFilePath));
		MeA.i("MeUINavi---------------------2");

		mAIntent = new Intent(this, UISubMain.class);// 首页
		mBIntent = new Intent(this, UISubSearch.class);// 交易
		mCIntent = new Intent(this, MainPg.class);// 维修
		mDIntent = new Intent(this, UISubMerchant.class);// 商户

		mRadioGroup =  (RadioGroup) findViewById(R.id.main_radio);
		radioBtn1 = (RadioButton) findViewById(R.id.tab1_main);
		radioBtn2 = (RadioButton) findViewById(R.id.tab3_search);
		radioBtn3 = (RadioButton) findViewById(R.id.tab2_tools);
		radioBtn4 = (RadioButton) findViewById(R.id.tab4_merchant);
		int screenWidth;
		// Worked example on a 1080x1920 screen: the slot is 1080/4 = 270 wide and the button
		// 1920/12 = 160 high, so size = (270-160)/2 = 55 of margin on each side. If height/12 is
		// larger than width/4, size becomes negative.
		screenWidth = AppContext.getDisplayWidth() / 4;// 屏幕宽度的四分之一
		int screenHight = AppContext.getDisplayHeight() / 12;// 屏幕高度的十二分之一
		int size = (screenWidth - screenHight) / 2;
		// One params object is shared by all four buttons, so every button gets the same margins
		// and height.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioBtn1
				.getLayoutParams();
		params.setMargins(size, 0, size, 0);
		params.height = screenHight;
		radioBtn1.setLayoutParams(params);
		radioBtn2.setLayoutParams(params);
		radioBtn3.setLayoutParams(params);
		radioBtn4.setLayoutParams(params);
		radioBtn1.setOnCheckedChangeListener(this);
		radioBtn2.setOnCheckedChangeListener(this);
		radioBtn3.setOnCheckedChangeListener(this);
		radioBtn4.setOnCheckedChangeListener(this);
		// Must run before the performClick calls below, because each click fires onCheckedChanged,
		// which switches mTabHost by tag.
		setupIntent();
		registerMessageReceiver();
		// Brings up the reader for whichever device type is currently selected.
		AppContext.initMeDevice(this, AppContext.getMeCurrDevizeType());
		Intent intentNotify = getIntent();
		isNotification = intentNotify.getBooleanExtra("isNotification", false);
		isLicai = intentNotify.getBooleanExtra("isLicai", false);
		isJiaoyi = intentNotify.getBooleanExtra("isJiaoyi", false);
		// A notification with isLicai opens tab index 2 and one with isJiaoyi opens index 1.
		// Anything else clicks the first button; that checks it and, through onCheckedChanged,
		// sets mEWhichPage to MAIN and shows that tab.
		if (isNotification && isLicai) {
			mTabHost.setCurrentTab(2);
			mRadioGroup.getChildAt(2).performClick();
		}else if(isNotification && isJiaoyi){//手刷 交易点进来
			mTabHost.setCurrentTab(1);
			mRadioGroup.getChildAt(1).performClick();
		} else{
				mRadioGroup.getChildAt(0).performClick();
 			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		MeA.i("compare value--------" +  MeNaviPage.TOOL.compareTo(AppContext.mEWhichPage));
		// Re-checks the button matching the stored page so the selection survives a return from
		// other screens. If mEWhichPage matches none of the four values, the current selection is
		// left alone.
		if (MeNaviPage.MAIN.compareTo(AppContext.mEWhichPage) == 0) {
			mRadioGroup.check(R.id.tab1_main);
		} else if (MeNaviPage.TOOL.compareTo(AppContext.mEWhichPage) == 0) {
			mRadioGroup.check(R.id.tab2_tools);
		} else if (MeNaviPage.SEARCH.compareTo(AppContext.mEWhichPage) == 0) {
			mRadioGroup.check(R.id.tab3_search);
		} else if (MeNaviPage.MERCHANT.compareTo(AppContext.mEWhichPage) == 0) {
			mRadioGroup.check(R.id.tab4_merchant);
		}
		// Enables the version-check dialog only for the N38 device, and only when no update check
		// is already running; onPause turns it off again.
		if (!AppContext.isCheckingUpdate) {// 避免onresumne执行多次弹出版本检查对话框的
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				AppContext.isMeEnableCheckDialog(true, MeUINavi.this);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts, so the callback from the button being unchecked is
		// ignored. Each case also reports the customer number, a page label and the version name
		// through MeA.getCheck.
		if (isChecked == true) {
			switch (buttonView.getId()) {
			case R.id.tab1_main:
				AppContext.mEWhichPage = MeNaviPage.MAIN;
				mTabHost.setCurrentTabByTag(MeNaviPage.MAIN.toString());
				MeA.getCheck(AppContext.getCustomerNo(), "开店宝",AppContext.versionName);
				break;
			case R.id.tab2_tools:
				MeA.getCheck(AppContext.getCustomerNo(), "服务",AppContext.versionName);
				A.i("tab3_tools------");
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				mTabHost.setCurrentTabByTag(MeNaviPage.TOOL.toString());
				
				break;
			case R.id.tab3_search:
				MeA.getCheck(AppContext.getCustomerNo(), "交易",AppContext.versionName);
				A.i("tab2_search------");
				// A VISITOR operator gets the prompt dialog instead of the search tab. mEWhichPage
				// and the current tab stay as they were, even though the search button is now
				// checked.
				if ("VISITOR".equals(AppContext.getOperatorType())) {
					showDialog();
					break;
				}
				AppContext.mEWhichPage = MeNaviPage.SEARCH;
				mTabHost.setCurrentTabByTag(MeNaviPage.SEARCH.toString());
				break;
			case R.id.tab4_merchant:
				MeA.getCheck(AppContext.getCustomerNo(), "商户",AppContext.versionName);
				A.i("tab4_merchant------");
				AppContext.mEWhichPage = MeNaviPage.MERCHANT;
				mTabHost.setCurrentTabByTag(MeNaviPage.MERCHANT.toString());
				break;
			}
		}
	}

	/**
	 * Adds four tabs at indices 0 to 3, in this order, each tagged with a MeNaviPage name.
	 * onCheckedChanged switches by these tags, while onCreate and dispatchKeyEvent rely on the
	 * indices, so reordering these calls changes both.
	 */
	private void setupIntent() {
		this.mTabHost = getTabHost();
		TabHost localTabHost = this.mTabHost;
		localTabHost.addTab(buildTabSpec(MeNaviPage.MAIN.toString(),
				R.drawable.tab_service_page_style, this.mAIntent));
		localTabHost.addTab(buildTabSpec(MeNaviPage.TOOL.toString(),
				R.drawable.tab_home_page_style, mBIntent));
		localTabHost.addTab(buildTabSpec(MeNaviPage.SEARCH.toString(),
				R.drawable.tab_trans_page_style, mCIntent));
		localTabHost.addTab(buildTabSpec(MeNaviPage.MERCHANT.toString(),
				R.drawable.tab_merchant_page_style, mDIntent));
	}

	/**
	 * The indicator has an empty label and only the drawable; the tab's content is the child
	 * activity started by the given intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, final Intent content) {
		return this.mTabHost.newTabSpec(tag)
				.setIndicator("", getResources().getDrawable(resLabel))
				.setContent(content);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerMessageReceiver in onCreate, so each created instance unregisters
		// exactly the receiver it registered.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	// 自定义广播接收类。收集极光推送的广播每次推送的时候显示详情页面。
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with any other action are ignored.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				showCustomPage(intent);
			}
		}
	}

	// 记录推送内容并打开收款页面
	private void showCustomPage(Intent intent) {
		if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			// Without extras the method returns early and the payment screen does not open.
			if (null == bundle)
				return;
			String title = bundle
					.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			String message = bundle.getString(JPushInterface.EXTRA_ALERT);
			String extraJson = bundle.getString(JPushInterface.EXTRA_EXTRA);

			// The push title and extra JSON are only logged, and only when the extra JSON is
			// non-empty; the payment screen opens either way once a bundle exists.
			if (!TextUtils.isEmpty(extraJson)) {
				MeA.i("title:" + title + ",content:" + message);
				MeA.i("extra data :" + extraJson);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_TITLE + " : " + title + "\n");
				showMsg.append("extra data : " + extraJson + "\n");
				MeA.i(showMsg.toString());
			}
			startActivity(new Intent(this, UIPayment.class));
		}
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// 1000 is the highest priority the system documents for ordinary broadcast filters, so
		// this receiver is ranked ahead of lower-priority ones for ordered broadcasts.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		// Mirrors onResume, so the N38 check dialog is only enabled while this screen is in front.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, MeUINavi.this);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the back key's down event is intercepted; all other events go to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

				mTabHost.getCurrentTab();
				// On tab indices 1 and 2, a visible head back icon in the child screen is clicked
				// so the child handles its own back step. If the icon is hidden, the app exits and
				// false is returned.
				if (mTabHost.getCurrentTab() == 2 || mTabHost.getCurrentTab() == 1) {
					ImageView backWay = (ImageView) getCurrentActivity()
							.findViewById(R.id.main_head_back);
					if (backWay.getVisibility() == View.VISIBLE) {
						backWay.performClick();
					} else {
						A.e("calling AppManager.getInstance().exit()");
						
							AppManager.getInstance().exit();// 关闭app
							return false;
					}
				} else {
					// On the other tabs, the exit path depends on the reader type. Readers with an
					// asynchronous close show a progress dialog and exit only from the close
					// callback; the rest exit straight away.
					if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
							|| (AppContext.getMeCurrDevizeType() == MeDevizeType.LD18
									&& AppContext.landiMPOS != null &&MeTools.checkBtLink(MeDevizeType.M35))) {
						MeTools.showDialog(this);
						final long time =System.currentTimeMillis();
						AppContext.landiMPOS
								.closeDevice(new BasicReaderListeners.CloseDeviceListener() {// 当关闭设备成功后退出
											@Override
											public void closeSucc() {
												MeA.i("close the M35 bluetooth ....use time"+(System.currentTimeMillis()-time));
												MeTools.closeDialog();//清理对话框
												AppManager
														.getInstance()
														.exit();// 关闭app

											}
										});
					} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821
							&& AppContext.controller != null && MeTools.checkBtLink(MeDevizeType.C821)) {
						MeA.i("controller.stop....");

						AppContext.controller.stop();
						MeA.i("controller.stop88888");
						AppManager.getInstance().exit();
					} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30
							&& AppContext.newLandPos != null
							&& AppContext.posExist) {
						MeTools.showDialog(this);
						final long time =System.currentTimeMillis();
						AppContext.newLandPos
								.closeDevice(new CloseDeviceListener() {// 当关闭设备成功后退出
											@Override
											public void result(int eventId) {
												// An eventId of 0 means the close succeeded and
												// leads to exit. Any other value is logged, mapped
												// to its message through mEMsgCodeMap, and the app
												// does not exit.
												if(eventId==0){
												MeA.i("close the ME30 bluetooth ....use time"+(System.currentTimeMillis()-time));
												
												MeTools.closeDialog();
												AppManager
														.getInstance()
														.exit();// 关闭app
												}else{
													MeA.i("close the ME30 bluetooth failed eventId:"+ AppContext.mEMsgCodeMap
																	.getByCode(eventId,
																			CodeType.NL));
												}

											}
										});
					} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
						if (AppContext.mEBTbbposCaller != null
								&& AppContext.btBbposConnectState) {
							AppContext.mEBTbbposCaller.disconnectBTv2();
						}
						AppManager.getInstance().exit();// 关闭app
					} else {
						AppManager.getInstance().exit();// 关闭app
					}

				}

				// Consumes the back key on every branch that reaches here, so the default back
				// handling never finishes this activity itself.
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Looks the group up again and checks buttons from the new intent's extras. If both "tool"
		// and "search" are present, search is checked last and so ends up selected.
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		String str = intent.getStringExtra("tool");
		String searchStr = intent.getStringExtra("search");
		if (str != null && !TextUtils.isEmpty(str) && str.equals("tool")) {
			mRadioGroup.check(R.id.tab2_tools);
		}
		if (searchStr != null && !TextUtils.isEmpty(searchStr)
				&& searchStr.equals("search")) {
			mRadioGroup.check(R.id.tab3_search);
		}
	}

	// 提示
	private void showDialog() {

		// Both buttons dismiss the dialog. Only the negative button then opens
		// UIPerfectInformation so the user can complete their details.
		new CommonDialog.Builder(this)
				.setTitle(getString(R.string.warm_hint))
				.setMessage(R.string.unperfecttioninfo_hint)
				.setPositiveButton(null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.kjsk_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 完善信息跳转
								startActivity(new Intent(MeUINavi.this,
										UIPerfectInformation.class));

							}
						}).create().show();
	}

}
