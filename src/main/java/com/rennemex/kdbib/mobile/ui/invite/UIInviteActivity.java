/*
 * Shows an invitation web page in a WebView and turns codes sent from that page into native
 * actions. initViews sets cookies, settings and clients once, and onResume rebuilds the page URL
 * from stored session values, reloads it and clears the per-visit share guards. Messages posted to
 * mHandler, which is also handed to MyWebChromeClient, carry share text in their Bundle and a code
 * in what that picks sharing, navigation, logout or the card-payment path. The payment path runs
 * handlePayCard through the device checks to checkVip, whose observer answers through mHandler,
 * while device events arrive over EventBus between onStart and onStop.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.information.UIImproveInformationMain;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.UMHybrid;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;
import com.rennemex.kdbib.okhttp.responseBean.VIPWrapperBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description: 邀请有礼页面
 */

public class UIInviteActivity extends BaseActivity implements
		View.OnClickListener {

	@BindView(R.id.ui_wv_instruction)
	WebView mWebView;

	@BindView(R.id.wv_main_progressbar)
	ProgressBar mProgress;

	@BindView(R.id.rl_header_root)
	RelativeLayout mHeaderRoot;

	UMShareAPI mShareAPI;

	/**
	 * Receives both the check results from mCheckCustomerObserverNew and the page codes forwarded
	 * by MyWebChromeClient, so all of them are handled on the main thread that created it.
	 */
	private Handler mHandler = new MyHandler();
	/**
	 * Keeps checkVip from sending a second request while one is outstanding; it is set before the
	 * request and cleared only in the CHECK_VIP_SUCC, CHECK_VIP_FAIL and LOGIN_OUT_DATE branches
	 * of MyHandler.
	 */
	private boolean isSending = false;
	/**
	 * Per-visit share guards: the 820 and 841 shares both use isSending1 and the 821 share uses
	 * isSending2, and onResume clears them, so each guarded share fires at most once each time the
	 * page is shown.
	 */
	private boolean isSending1;
	private boolean isSending3;
	private boolean isSending2;
	private boolean isSending4;

	private ShareAction shareAction;
	private SHARE_MEDIA share_media;
	/**
	 * Overwritten from each MyHandler message's Bundle before its switch runs, then passed to
	 * setupShareData.
	 */
	private String title;
	private String desc;
	private String link;
	private String content;
	private String shareUrl;

	/**
	 * Result codes posted by mCheckCustomerObserverNew; they share MyHandler's switch with the
	 * literal page codes, which are all different values.
	 */
	private static final int CHECK_VIP_SUCC = 1;
	private static final int CHECK_VIP_FAIL = 2;
	private static final int LOGIN_OUT_DATE = 3;

	/**
	 * Page URL built in onResume; MyWebViewClient compares link hosts against it to decide whether
	 * to add the LOGINKEY header.
	 */
	private String url;

	private String customerId;

	private String event_id="activity_share";
	/**
	 * Event id passed to Tools.dataCount for each tracked tap in MyHandler.
	 */
	private String page_event_id="activity_content";
    private String  imgUrl;
    private String  taskDesc;
    private String  taskTip;

    /**
     * Runs before onResume loads any URL. JavaScript is enabled because onPageFinished calls
     * setWebViewFlag() in the page, and caching is off so each load fetches the page again; one
     * MyWebViewClient instance handles downloads and a second one handles navigation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void initViews() {
		shareAction = new ShareAction(this);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();//创建一个单例CookieManager实例
        cookieManager.setAcceptCookie(true);
        // The cookie for A.LEFU_CUSTOMERAPP carries the lt login key, the same value
        // shouldOverrideUrlLoading sends as a header to same-host links.
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP,"LOGINKEY="+AppContext.getLtLoginKey());
		WebSettings setting = mWebView.getSettings();
		mWebView.setDownloadListener(new MyWebViewClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient(this, mProgress,
				mHandler));
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setSavePassword(false);
		// Resetting to NO keeps doUpdateVisitedHistory from clearing history until the 833 or 841
		// branch sets YES again.
		AppContext.isNeedClear = "NO";
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Falls back to the user name when no customer number is stored, so customerNo is not left
		// empty in the query.
		customerId = TextUtils.isEmpty(AppContext.getCustomerNo()) ? AppContext.getUserName(): AppContext.getCustomerNo();
		url = getIntent().getStringExtra("url")+"?"
				+ "customerNo=" + customerId
				+ "&operatorCode=" + AppContext.getOperatorCode()
				+ "&loginKey=" + AppContext.getLoginKey()
				+ "&phoneMAC=" + AppContext.getDevUniqueID()
				+ "&version=" + AppContext.versionName ;
		A.e("进入html页面，url＝＝＝onResume"+url);
		// Loading here rather than in initViews refetches the page whenever the activity returns
		// to the foreground, such as after the share or payment screens it opens.
		mWebView.loadUrl(url);
		isSending1 = false;
		isSending2 = false;
		isSending3 = false;
		isSending4 = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the Umeng share API so a share that went through another activity
		// can complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts intent1 with request code 0, but only when Tools.checkIsBindCustomer passes.
	 */
	private void getDevice(Intent intent1) {
		if (Tools.checkIsBindCustomer(this)) {
			startActivityForResult(intent1, 0);
		}
	}

	/**
	 * Gate chain for the 833 tap: initSuccess, then Tools.IsInitialize and Tools.IsCheck on the
	 * fresh devizeInfo, then undoCount of zero or less before checkVip; each failing step shows
	 * its own notice or screen and stops there.
	 */
	private void handlePayCard() {
		AppContext.initDevice(this, AppContext.getCurrDevizeType());
		// Read after initDevice so the Tools checks see the current device type in bluetooth mode.
		devizeInfo = AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
		if (initSuccess()) {
			if (Tools.IsInitialize(UIInviteActivity.this, devizeInfo)) {
				if (Tools.IsCheck(UIInviteActivity.this, devizeInfo)) {
					if (AppContext.undoCount <= 0) {
						checkVip();
					} else {
						Tools.showNotify(UIInviteActivity.this, getString(R.string.check_sign_tips));
					}
				}
			}
		}
	}

	DevizeInfo devizeInfo;

	/**
	 * Returns true only when payment may go on. An N38 device needs posExist and isInitSuccess,
	 * otherwise InitializationN38 opens; other types need a bound type and exactly one device,
	 * otherwise UIDeviceList opens with isShow true for amount -1, or false for 0, where the bind
	 * flag is also cleared. Example: amount 2 opens UIDeviceList with no isShow extra and returns
	 * false.
	 */
	private boolean initSuccess() {
		A.e("AppContext.isDeviceIsBind()=====" + AppContext.isDeviceIsBind());
		int isHasDevice = AppContext.getDeviceAmount();
		A.e("isHasDevice=====" + isHasDevice);
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			if (!AppContext.posExist) {
				Tools.showNotify(UIInviteActivity.this, getString(R.string.connect_device_tips));
				return false;
			} else {
				if (AppContext.isInitSuccess()) {
					return true;
				} else {
					Intent intent = new Intent(this, InitializationN38.class);
					startActivity(intent);
					return false;
				}
			}
		} else {
			if (initDevice()) {
				// 绑定了设备
				if (initDevice() && AppContext.getDeviceAmount() != 1) {
					Intent intent = new Intent();
					intent.setClass(UIInviteActivity.this,
							UIDeviceList.class);
					if (AppContext.getDeviceAmount() == -1) {
						intent.putExtra("isShow", true);
					} else if (AppContext.getDeviceAmount() == 0) {
						AppContext.setDeviceIsBind(this, false);
						intent.putExtra("isShow", false);
					}
					startActivity(intent);
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
	}
	//检查绑定密拥设备
	private boolean initDevice() {
		// True when the device is marked bound and the type list is not "N"; a single-entry comma
		// list also sets isBindOneDevice, which onMessage uses to pick single or multiple failure
		// dialogs. Otherwise UIDeviceList opens and false is returned.
		A.e("AppContext.getUserDevizeType()======"
		+ AppContext.getUserDevizeType());
		if (AppContext.isDeviceIsBind()
				&& !"N".equals(AppContext.getUserDevizeType())) {
			String[] type = AppContext.getUserDevizeType().split(",");
			if (type.length == 1) {
				A.i("only one device:" + type[0]);
				AppContext.isBindOneDevice = true;
			}
			return true;
		}
		A.e("未绑定机具");
		Intent intent = new Intent(this, UIDeviceList.class);
		startActivity(intent);
		return false;
	}

	/**
	 * Maps the response to a handler code: status TRUE with isAct Y stores the trimmed mcc as act
	 * flag and posts CHECK_VIP_SUCC; isAct N stores an empty flag and also posts success; any
	 * other isAct, or status FALSE, clears the flag and posts CHECK_VIP_FAIL. A status that is
	 * neither TRUE nor FALSE posts nothing, so isSending stays set.
	 */
	private SimpleObserver<VIPWrapperBean> mCheckCustomerObserverNew = new SimpleObserver<VIPWrapperBean>() {
		@Override
		public void onParse(VIPWrapperBean bean) {
			String status = bean.status;
			if (TextUtils.equals(status, "TRUE")) {
				VIPWrapperBean.ContentData contentData = bean.content;
				String isAct = contentData.isAct;
				if (TextUtils.equals(isAct, "Y")) {
					A.e("检测成功--S");
					AppContext.setActFlag(UIInviteActivity.this,
							contentData.mcc.trim());
					UIHelper.sendMsgToHandler(mHandler, CHECK_VIP_SUCC);
				} else if (TextUtils.equals(isAct, "N")) {
					A.e("检测成功--Y");
					AppContext.setActFlag(UIInviteActivity.this, "");
					UIHelper.sendMsgToHandler(mHandler, CHECK_VIP_SUCC);
				} else {
					AppContext.setActFlag(UIInviteActivity.this, "");
					UIHelper.sendMsgToHandler(mHandler, CHECK_VIP_FAIL);
				}
			} else if (TextUtils.equals(status, "FALSE")) {
				A.e("检测失败");
				Tools.showNotify(getApplicationContext(), bean.msgStr);
				AppContext.setActFlag(UIInviteActivity.this, "");
				UIHelper.sendMsgToHandler(mHandler, CHECK_VIP_FAIL);
			}
		}

		@Override
		public void onError(Throwable e) {
			// Errors also post CHECK_VIP_FAIL, which clears isSending and opens ConsumeScreen.
			super.onError(e);
			Tools.showNotify(getApplicationContext(),
					e.getMessage());
			UIHelper.sendMsgToHandler(mHandler, CHECK_VIP_FAIL);
		}
	};

	private void checkVip() {
		// With no network only a notice appears. Otherwise the dialog is shown before the
		// isSending check, so a repeated tap shows it again without sending a second request.
		if (!Tools.isNetAvail(UIInviteActivity.this)) {
			Tools.showNotify(UIInviteActivity.this, getString(R.string.network_not_connected));
			return;
		} else {
			Tools.showDialog(UIInviteActivity.this);
			A.e("checkVip-----showDialog");
			if (!isSending) {
				isSending = true;
				Map<String, String> map = new HashMap<>();
				map.put("phoneMAC", AppContext.getDevUniqueID());
				map.put("operatorCode", AppContext.getOperatorCode());
				map.put("loginKey",
						AppContext.getLoginKey());
				map.put("customerNo", AppContext.getCustomerNo());
				map.put("posSn", AppContext.getSn());
				map.put("appType", "ishua");
				MobileExtraserverModel.getInstance().checkCustomerNew(map,
						mCheckCustomerObserverNew);
			}

		}
	}

	private void setupShareData(String title, String desc, String link) {
		// Reuses the single shareAction, so each call replaces the title, text, image and target
		// of the previous share; imgUrl comes from the last handler message.
		shareAction.withTitle(title).withText(desc).withMedia(new UMImage(UIInviteActivity.this,imgUrl)).withTargetUrl(link);
	}

	/**
	 * Every message first copies six Bundle entries into fields, so any message without them,
	 * including the check results, sets those fields to null before the switch on msg.what runs.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			title = (String) b.get("title");
			desc = (String) b.get("desc");
			link = (String) b.get("link");
            imgUrl = (String) b.get("imgUrl");
            taskTip = (String) b.get("taskTip");
            taskDesc = (String) b.get("taskDesc");
			switch (msg.what) {
			// Success and failure both open ConsumeScreen; only success reinitialises the device
			// first.
			case CHECK_VIP_SUCC:
				A.e("checkVip-----closeDialog");
				isSending = false;
				AppContext.initDevice(UIInviteActivity.this,
						AppContext.getCurrDevizeType());
				Intent intent = new Intent(UIInviteActivity.this,ConsumeScreen.class);
				startActivity(intent);
				break;
			case CHECK_VIP_FAIL:
				isSending = false;
				Intent intent1 = new Intent(UIInviteActivity.this,ConsumeScreen.class);
				startActivity(intent1);
				break;
			case LOGIN_OUT_DATE:
				isSending = false;
				Tools.showNotify(UIInviteActivity.this, "登录超时，请重新登陆");
				AppContext.logout(UIInviteActivity.this);
				startActivity(new Intent(UIInviteActivity.this, UILogin.class));
				finish();
				break;
			// Shares title, desc and link to WEIXIN once per visit, guarded by isSending1.
			case 820:
				if (isWxInstall(UIInviteActivity.this)) {
					setupShareData(title, desc, link);
					if (!isSending1) {
						Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","微信分享");
						isSending1 = true;
						share_media = SHARE_MEDIA.WEIXIN;
						shareAction.setPlatform(share_media)
								.setCallback(umShareListener).share();
					}
				} else {
					Tools.showNotify("未安装微信");
				}
				break;
			// Sets isNeedClear to YES so WebView history is cleared on later updates, then runs
			// the payment gates only for a bound customer.
			case 833:
				Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","首次交易");
				AppContext.isNeedClear = "YES";
				AppContext.initDevice(UIInviteActivity.this,
						AppContext.getCurrDevizeType());
				if (Tools.checkIsBindCustomer(UIInviteActivity.this)) {
					handlePayCard();
				}
				break;
			case 825: //免费领机具
				Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","免费领机具");
				Intent it = new Intent(getApplicationContext(),WXPayEntryActivity.class);
				startActivity(it);
				break;
			// Same as 820 but targets WEIXIN_CIRCLE and uses its own guard isSending2.
			case 821:
				A.e("朋友圈分享");
				if (isWxInstall(UIInviteActivity.this)) {
					setupShareData(title, desc, link);
					if (!isSending2) {
						Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","朋友圈分享");
						isSending2 = true;
						share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
						shareAction.setPlatform(share_media)
								.setCallback(umShareListener).share();
					}
				} else {
					Tools.showNotify("未安装微信");
				}
				break;
			case 838: //查看发货信息
				Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","查看发货信息");
				Intent  it1 = new Intent(UIInviteActivity.this,
						UIOrderDetails.class);
				startActivity(it1);
				break;
			// Uses taskTip and taskDesc as title and text with the same link; it shares isSending1
			// with 820, so only one of the two goes out per visit.
			case 841: //微信提醒
				if (isWxInstall(UIInviteActivity.this)) {
					setupShareData(taskTip, taskDesc, link);
					if (!isSending1) {
						AppContext.isNeedClear = "YES";
						Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","微信提醒");
						isSending1 = true;
						share_media = SHARE_MEDIA.WEIXIN;
						shareAction.setPlatform(share_media)
								.setCallback(umShareListener).share();
					}
				} else {
					Tools.showNotify("未安装微信");
				}
				break;
			case 839: //完善信息
				Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","完善信息");
				AppContext.isFromInvite="YES";
				Intent  it2 = new Intent(UIInviteActivity.this,UIImproveInformationMain.class);
				startActivity(it2);
				break;
			case 840: //绑定结算卡
				Tools.dataCount(UIInviteActivity.this,page_event_id,"推荐有奖","绑定结算卡");
				AppContext.isFromInvite="YES";
				Intent  it3 = new Intent(UIInviteActivity.this,UIAddSettlementCard.class);
				startActivity(it3);
				break;
			// Same logout path as LOGIN_OUT_DATE, but isSending is left as it is.
			case 837:
				Tools.showNotify(UIInviteActivity.this, "登录超时，请重新登陆");
				AppContext.logout(UIInviteActivity.this);
				startActivity(new Intent(UIInviteActivity.this, UILogin.class));
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			if (mWebView != null) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key while history exists; otherwise the key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView!=null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
			return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient implements
			DownloadListener {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			if (url.startsWith("umeng")) {
				try {
					A.d("UMHybrid: shouldOverrideUrlLoading url:" + url);
					url = URLDecoder.decode(url, "UTF-8");
					UMHybrid.getInstance(UIInviteActivity.this).execute(url,
							view);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                String host = Uri.parse(url).getHost();
                if (host != null && host.equals(Uri.parse(UIInviteActivity.this.url).getHost())) {
                    extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
                }
				view.loadUrl(url, extraHeaders);
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Calls setWebViewFlag in the page after every load, which depends on JavaScript
			// staying enabled.
			view.loadUrl("javascript:setWebViewFlag()");
			if (view.getTitle() != null) {
				setTitle(view.getTitle());
			}

			// 统计页面
			if (url != null) {
				// The first matching path fragment names the analytics page; URLs matching none
				// are not recorded.
				if (url.contains("/getRegistPage")) {
					MobclickAgent.onPageStart("getRegistPage");
				} else if (url.contains("/rewardRulesPage")) {
					MobclickAgent.onPageStart("rewardRulesPage");
				} else if (url.contains("/posSalesDetailPage")) {
					MobclickAgent.onPageStart("posSalesDetailPage");
				} else if (url.contains("/newUserActiPage")) {
					MobclickAgent.onPageStart("newUserActiPage");
				}
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
								String failingUrl) {

		}


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }

        @Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads go to whichever app handles ACTION_VIEW for the URL; with no such app,
			// startActivity throws ActivityNotFoundException.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			// Once isNeedClear is YES, each history update clears the back stack, so back closes
			// the activity instead of returning to earlier pages.
			if ("YES".equals(AppContext.isNeedClear)) {
				mWebView.clearHistory();
			}
		}
	}

	@Override
	public int layoutResId() {
		return R.layout.layout_invite_main;
	}

	@Override
	public void destroy() {

	}

	/**
	 * Scans each installed package for the name com.tencent.mm and returns false when the list is
	 * null or has no match.
	 */
	public static boolean isWxInstall(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only logs results and errors; start and cancel do nothing, and none of them reset the share
	 * guards, which only onResume clears.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		public void onStart(SHARE_MEDIA platform) {

		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform" + platform);
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			if (t != null) {
				Log.d("throw", "throw:" + t.getMessage());
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {

		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Pairing register here with unregister in onStop limits onMessage to the period the
		// activity is visible.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(android.os.Message msg) {
		switch (msg.what) {
		case -2: // 签到失败
			AppContext.setInitSuccess(UIInviteActivity.this, false);
			String reason1 = (String)msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(UIInviteActivity.this, "签到失败原因"+reason1);
			} else {
				Tools.showFailedMultiple(UIInviteActivity.this);
			}
			break;
		case -100: // 设备初始化失败提示
			AppContext.setInitSuccess(UIInviteActivity.this, false);
			String reason2 = (String)msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(UIInviteActivity.this, "设备初始化失败，原因：" + reason2);
			} else {
				Tools.showFailedMultiple(UIInviteActivity.this);
			}
			break;
		case -300:
			String reason = (String)msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(UIInviteActivity.this, "设备打开失败，原因：" + reason);
			} else {
				Tools.showFailedMultiple(UIInviteActivity.this);
			}
			break;
		case 100:
			Tools.showSuc(UIInviteActivity.this);
			break;
		case 818:
			String reason3 = (String)msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(UIInviteActivity.this, "蓝牙连接失败，原因：" + reason3);
			} else {
				Tools.showFailedMultiple(UIInviteActivity.this);
			}
			break;
		default:
			break;
		}
	}
}
