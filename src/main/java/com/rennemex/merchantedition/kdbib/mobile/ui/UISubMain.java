/*
 * Runs the home screen, whose WebView shows one of two page bundles: the one packed in assets, or
 * one downloaded as a zip and unpacked into app storage. The Activity implements
 * WebJSInterface.DoBusiness and registers itself on the interface bound to the WebView, so page
 * calls reach execLocalMethod and openWithBrowser. Those methods route to native screens according
 * to the operator type and the bound card reader type. Startup loads a page, then asks the server
 * for app and page updates. A new page zip is downloaded on a worker thread, checked against its
 * MD5, unpacked and loaded. Worker threads and HTTP callbacks hand results to one Handler by
 * message code.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdb.mobile.Entity.ReturnEntity;
import com.rennemex.kdb.mobile.dialog.CommonDialog;
import com.rennemex.merchantedition.kdb.mobile.shortcutbadger.ShortcutBadger;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.Imagepath;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseKcBean;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBMain;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ChoseDevice;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.IshuaFunc;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.NfcConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.login.UIPerfectInformation;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.WebJSInterface;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.PackageResult;
import com.rennemex.merchantedition.kdbib.mobile.widget.ImageCycleView;
import com.rennemex.merchantedition.kdbib.mobile.widget.MeADInfo;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.callback.StringCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CheckCustomerBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UISubMain extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		WebJSInterface.DoBusiness {
	/**
	 * Message code for the ad list parsed in getDsPath. The handler copies that list into IMAinfos
	 * and binds it to the cycling ad view.
	 */
	protected static final int DSIMGPATH = 20512;
	/**
	 * Message codes, all dispatched by the same switch in the handler. Each value must differ from
	 * the others, and from the literal 1080 and MeA.HANDLE_ERR, or the switch no longer compiles.
	 */
	private static final int CHECK_UPDATE_3000 = 0x5100;
	private static final int GET_NOTI_DELAYED_3000 = 0x5200;
	/**
	 * des is the folder the page zip is unpacked into, and src is the path of the downloaded zip.
	 * Both sit under getFilesDir() and are set in initViews before any download can start.
	 */
	private String des;
	private String src;
	private String token;
	private String imaUrl;
	/**
	 * Holds the last exposure URL read while building banners in GETIMAPATH_SUCC. It is static, so
	 * its value is shared by every instance of this Activity.
	 */
	public static String pm;
	private String clickUrl;
	private WebView webView;
	/**
	 * assepageVer is the page version read from the assets app.cfg, and cfgvercode is the version
	 * of the page currently in use. MeTools.BjVsersion compares the two to choose between the
	 * assets page and the downloaded page.
	 */
	private String assepageVer;
	private String cfgvercode;
	private JSONObject result;
	private String resultCode;
	private JSONObject resultCon;
	private String feeAmount;
	/**
	 * Set when a guarded request starts. The handler clears it on every message, so each guarded
	 * request must end by posting a message, or by clearing the flag itself as the checkCustomer
	 * callbacks do.
	 */
	private boolean isSending = false;
	/**
	 * Only the "O" update type stores pageURL, which lets onActivityResult start the page download
	 * after the update screen returns.
	 */
	private String pageURL;
	/**
	 * The expected digest of the page zip. When it is empty or null, checkPackageInfo rejects the
	 * download.
	 */
	private String pageMD5;
	private ImageCycleView mAdView;
	private String talkingDataHomeEvenTId = "主页";
	/**
	 * Banners for the ad view. DSIMGPATH refills this list in place, while GETIMAPATH_SUCC swaps
	 * in a new list. Either way, the click listener reads whatever list is current.
	 */
	private ArrayList<MeADInfo> IMAinfos = new ArrayList<MeADInfo>();
	private static final int CHECK_UPDATE_SUCC = 0x5001;
	private static final int CHECK_UPDATE_FAIL = 0x5002;
	private static final int GET_PAC_SUCCESS = 0x5003;
	private static final int GET_PAC_FAIL = 0x5004;
	private static final int CHECK_PACINFOR_SUCCESS = 0x5007;
	private static final int CHECK_PACINFOR_FAIL = 0x5006;
	private static final int CHECK_KJSK_SUCCESS = 0x5008;
	private static final int CHECK_KJSK_FAIL = 0x5009;
	private static final int CHECK_UPDATE_LOG = 0x5012;
	private static final int CHECK_SJCZ_SUCCESS = 0x5011;
	private static final int CHECK_SJCZ_FAIL = 0x5010;
	private static final int GET_MSG_SUCC = 0x5013;
	private static final int GET_MSG_FAIL = 0x5014;
	private static final int GOLOGIN = 0x5015;
	private static final int GETIMAPATH_SUCC = 0x5016;
	private static final int GETIMAPATH_FAIL = 0x5017;
	protected static final int CHECK_CUSTOMER_SUCCESS = 0x5018;
	protected static final int CHECK_CUSTOMER_FAILED = 0x5019;
	/**
	 * These three codes lie in the 0x2000 range, apart from the 0x5000 group, but they share the
	 * same switch and must not collide with it.
	 */
	private static final int CHECK_VIP_SUCC = 0x2007;
	private static final int CHECK_VIP_FAIL = 0x2008;
	private static final int LOGIN_OUT_DATE = 0x2009;

	/**
	 * pmmap maps a banner token to its last exposure URL. strpmlist wraps maps like it for
	 * AppContext.setImaListpm.
	 */
	List<Map<String, String>> strpmlist = new ArrayList<Map<String, String>>();
	Map<String, String> pmmap = new HashMap<String, String>();
	private String urlcm;
	private SwipeRefreshLayout mSwipeLayout;
	private CustomerAppModel mModel;
	/**
	 * The VIP text saved by checkVip on its worker thread. The handler reads it when
	 * CHECK_VIP_SUCC arrives.
	 */
	private String content;

	/**
	 * Receives the credit qualification check that onResume starts for operators who are not
	 * visitors, and copies the status into AppContext.isAuthentication.
	 */
	private GenericsCallback2<JSONEntity<ReturnEntity>> mPerfectInfoCall = new GenericsCallback2<JSONEntity<ReturnEntity>>() {
		@Override
		public void onResponse(JSONEntity<ReturnEntity> entity, int id) {
			// A null entity, or a null object inside it, leaves isAuthentication at its previous
			// value.
			if (entity != null) {
				ReturnEntity object = entity.getObject();
				if (object != null)
					AppContext.isAuthentication = object
							.getCreditQualificationStatus();
			}
		}

		@Override
		public void onError(Call call, Exception e, int id) {
			// Errors get only the base callback's handling, so a failed check changes no state
			// here.
			super.onError(call, e, id);
		}
	};

	/**
	 * Receives the user info that onResume requests for a visitor operator. It refreshes the
	 * stored customer number, operator code and operator type.
	 */
	private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {
		@Override
		public void onResponse(ReturnEntity entity, int id) {
			// Only the result code "0000" updates AppContext. Any other code changes nothing, so
			// the operator stays a visitor.
			if ("0000".equals(entity.getResultCode())) {
				AppContext.setCustomerNo(UISubMain.this, entity.getCn());
				MeA.i("完善个人信息后获取用户信息成功" + entity.getCn());
				AppContext.setOperatorCode(UISubMain.this, entity.getOc());
				AppContext.setOperatorType(UISubMain.this, entity.getOt());
				// Clearing isAuditing means checkIsBindCustomer shows the finish-your-details
				// dialog, not the wait notice, if the operator is still a visitor.
				AppContext.isAuditing = false;
			}
		}
	};

	/**
	 * The handler field is built by a field initializer, which runs when the Activity object is
	 * constructed, so it exists before startInit posts its first message.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.me_sub_main);
		// Registers the Activity with AppManager before the views are built.
		AppManager.getInstance().putActivity(this);
		MeTools.getinte(this);
		// initViews must run first, because it creates the WebView and the paths that startInit
		// and the update chain use.
		initViews();
		startInit();
		getDsPath();

		getLsyAmount();
		// Compares the customer number with the empty string only. A null customer number passes
		// this check.
		if (!"".equals(AppContext.getCustomerNo())) {
			getIsPlugUser();
		}

	}

	/**
	 * Builds the page paths and the views, and wires the WebView bridge and the customer model
	 * that onResume later uses.
	 */
	private void initViews() {
		src = getFilesDir() + "/download/page.zip";
		MeA.i("资源下载路径：===" + src);
		des = getFilesDir() + "/zip/";
		MeA.i("资源解压后路径：===" + des);

		// The pull-to-refresh distance can only be set once the view is laid out, because it
		// depends on the parent's height. That is why it is done in a global layout callback.
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.sub_main_fre);
		mSwipeLayout
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								DisplayMetrics metrics = getResources()
										.getDisplayMetrics();
								// Takes the smaller of 60% of the parent height and 200dp. For a
								// 1000px parent at density 3, that is min(600, 600) = 600px. For
								// an 800px parent at density 2, it is min(480, 400) = 400px.
								float newDis = Math.min((((View) mSwipeLayout
										.getParent()).getHeight() * 0.6f),
										(metrics.density * 200));
								// shorten the pull distance needed to trigger a refresh
								try {
									Field f = SwipeRefreshLayout.class
											.getDeclaredField("mDistanceToTriggerSync");
									// The field is private in SwipeRefreshLayout, so reflection is
									// needed. If the field is missing or the write fails, the
									// exception is swallowed and the default distance stays.
									f.setAccessible(true);
									f.setFloat(mSwipeLayout, newDis);
								} catch (Exception ignore) {
								}
								// The listener removes itself, so the distance is computed only on
								// the first layout pass.
								mSwipeLayout
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							}
						});
		mSwipeLayout.setOnRefreshListener(this);
		// Each refresh callback goes to onRefresh, which always turns the spinner off itself.
		mSwipeLayout.setColorScheme(R.color.bg_main, R.color.white,
				R.color.red, R.color.white);

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.home_title);
		findViewById(R.id.main_head_right).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right).setOnClickListener(this);
		((ImageView) findViewById(R.id.main_head_right))
				.setImageResource(R.drawable.icon_msg);
		((ImageView) findViewById(R.id.iv_read_msg))
				.setImageResource(R.drawable.icon_notice_read);
		// The right-hand text button is hidden here, although onClick still has a case for it.
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);

		mAdView = (ImageCycleView) findViewById(R.id.sub_main_lb);
		webView = (WebView) findViewById(R.id.sub_main_web);
		// The interface is bound to the WebView, and setDoBusiness(this) sends page calls to
		// execLocalMethod and openWithBrowser.
		WebJSInterface wjsi = new WebJSInterface(this);
		wjsi.initParams(webView);
		wjsi.setDoBusiness(this);
		mModel = new CustomerAppModel(this);

	}

	/**
	 * Picks which page to show from the stored old page index. That index equals
	 * INIT_OLD_PAGE_PATH until a downloaded package has been unpacked. It then posts
	 * CHECK_UPDATE_3000, and the handler answers by running checkUpdate.
	 */
	public void startInit() {
		MeA.i("资源更新进来了 ~~~" + AppContext.getOldPageIndex());
		if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext.getOldPageIndex())) {

			MeA.i("加载了Assest ~~~");
			loadLocalPage();
		} else {

			MeA.i("加载了DownLoad ~~~");
			loadDownLoadOldPage();
		}
		UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_3000, 0, 0L);
	}

	/**
	 * Shows the downloaded page only while its file still exists and the assets version does not
	 * win the version compare. Otherwise it shows the assets page.
	 */
	public void loadDownLoadOldPage() {
		String path = AppContext.getOldPageIndex();
		MeA.i("加载页面路径path" + path);
		try {
			File file2 = new File(path);
			if (file2.exists()) {
				// Reads the version bundled in the app's assets and the version stored for the
				// download, so that a newer app install can take over from an older downloaded
				// bundle.
				assepageVer = MeTools.getDesFileCfg(getAssets().open("initPages/app.cfg")).pageVer;
				cfgvercode = AppContext.getPageVersion();
				int bjVsersion = MeTools.BjVsersion(assepageVer, cfgvercode);
				// A result of 1 selects the assets page. Any other result keeps the downloaded
				// file.
				if (bjVsersion == 1) {

					webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
				} else {

					MeA.i("----------下载old页面存在----------file://"
							+ path);
					webView.loadUrl("file://" + path);
				}
			} else {

				MeA.i("----------下载old页面不存在----------");
				webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
			}
		} catch (Exception e) {

			// Any failure, such as a missing or unreadable assets app.cfg, falls back to the
			// assets page.
			webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
		}
	}

	/**
	 * Records the assets page as current and saves its version. The next checkUpdate then reports
	 * that version, which lets the server offer a newer bundle.
	 */
	private void loadLocalPage() {
		try {
			InputStream is = getAssets().open("initPages/app.cfg");
			PackageResult pr = null;
			pr = MeTools.getDesFileCfg(is);
			assepageVer = pr.pageVer;
			MeA.e("pd.pageVer--" + pr.pageVer);
			MeA.i("默认展示asse---index");
			// Persisting INIT_OLD_PAGE_PATH makes startInit choose this method again on the next
			// launch.
			AppContext.setOldPageIndex(this, AppConfig.INIT_OLD_PAGE_PATH);
			AppContext.setPageVersion(this, pr.pageVer);
			MeA.i("setPageVersion" + pr.pageVer);
			webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
		} catch (Exception e) {
			MeA.e("loadLocalPage err:", e);
		}
	}

	/**
	 * Posts the OS type, resource name, app version and page version. On a clean response, it
	 * sends CHECK_UPDATE_SUCC with the AppUpdate to the handler, which passes it to
	 * handleUpdateResult.
	 */
	public void checkUpdate() {
		String url = MeA.LEFU_MES + "res/update";
		String osType = "ANDROID";
		String resName = "KAIDIANBAO";
		String appVer = loadAppVersion();
		String pageVer = AppContext.getPageVersion();
		MeA.e("url--" + url + "--osType--" + osType
				+ "--resName--" + resName + "--appVer--" + appVer
				+ "--pageVer--" + pageVer);

		// If the app version or the stored page version is empty, the call is skipped and nothing
		// is posted. The update and notice chain then stops for this launch.
		if (TextUtils.isEmpty(loadAppVersion())
				|| TextUtils.isEmpty(AppContext.getPageVersion())) {
			MeTools.showToast(this, "获取数据失败");
			return;
		} else {
			OkHttpUtils.post().url(url).addParams("osType", osType)
					.addParams("resName", resName).addParams("appVer", appVer)
					.addParams("pageVer", pageVer).build()
					.execute(new GenericsCallback<AppUpdate>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							// Both branches post CHECK_UPDATE_FAIL. The handler then zeroes the
							// update time and moves on to the notice step.
							if (e instanceof TimeOutException) {
								MeA.e("检测更新异常——————————TimeOutException" + e);
								UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
							} else {
								MeA.e("检测更新异常——————————other" + e);
								UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
							}
							System.out.println(e.toString());
						}

						@Override
						public void onResponse(AppUpdate appUpdate, int id) {
							// A null body returns without posting any message, so the handler
							// never runs for this check.
							if (appUpdate == null) {
								return;
							}
							MeA.e("检测更新——————————response-----"
									+ appUpdate.toString());
							// A success flag is trusted only when both errCode and errMsg are
							// empty. If either is set, a toast is shown and no message is posted.
							if (TextUtils.isEmpty(appUpdate.errCode)
									&& TextUtils.isEmpty(appUpdate.errMsg)) {
								if (!TextUtils.isEmpty(appUpdate.success)
										&& appUpdate.success.trim().equals(
												"true")) {
									UIHelper.sendMsgToHandler(handler,
											CHECK_UPDATE_SUCC, appUpdate);
								} else {
									UIHelper.sendMsgToHandler(handler,
											CHECK_UPDATE_FAIL);
								}
							} else {
								String errMsg = !TextUtils.isEmpty(appUpdate.errMsg) ? appUpdate.errMsg
										: "系统异常!";
								Toast.makeText(UISubMain.this, errMsg,
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}

	/**
	 * Branches on appUpdateType. "F" opens UIAppUpdate with isForce true and zeroes the update
	 * time. "O" opens it with isForce false and keeps pageURL for later. "N" starts the page
	 * download at once when a pageURL is given. All three start UIAppUpdate, where they do, with
	 * request code 1.
	 */
	private void handleUpdateResult(AppUpdate result) {
		MeA.i("更新结果处理！");
		MeA.i("服务端更新返回标记------" + result.appUpdateType);
		if ("F".equals(result.appUpdateType)) {
			AppContext.setAppUpdateTime(this, 0);
			Intent intent = new Intent(this, UIAppUpdate.class);
			intent.putExtra("isForce", true);
			intent.putExtra("appMD5", result.appMD5);
			intent.putExtra("URL", result.appUpdateURL);
			startActivityForResult(intent, 1);
		} else if ("O".equals(result.appUpdateType)) {
			AppContext.setAppUpdateTime(this, System.currentTimeMillis());
			if (!TextUtils.isEmpty(result.pageURL)) {
				pageURL = result.pageURL;
				pageMD5 = result.pageMD5;
			}
			Intent intent = new Intent(this, UIAppUpdate.class);
			intent.putExtra("isForce", false);
			intent.putExtra("URL", result.appUpdateURL);
			intent.putExtra("appMD5", result.appMD5);
			startActivityForResult(intent, 1);
		} else if ("N".equals(result.appUpdateType)) {
			AppContext.setAppUpdateTime(this, System.currentTimeMillis());
			MeA.i("no update,time:"
					+ MeTools.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			// With no page URL, the chain goes straight to the notice step.
			if (!TextUtils.isEmpty(result.pageURL)) {
				pageMD5 = result.pageMD5;
				fetchPages(result.pageURL);
				MeA.i("result.pageURL--" + pageURL);
				MeA.i("pageMD5--" + pageMD5);
			} else {
				UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
						3000);
			}
		}
	}

	/**
	 * Downloads the page zip on a new thread into src, overwriting any earlier file. It posts
	 * GET_PAC_SUCCESS or GET_PAC_FAIL, and the handler takes the next step on the main thread.
	 */
	private void fetchPages(final String pUrl) {
		MeA.i("获取package包！");
		new Thread() {
			public void run() {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(pUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					is = conn.getInputStream();
					File f = new File(src);
					// Creates the parent folders the first time, because FileOutputStream cannot
					// create a missing directory.
					if (!f.exists()) {
						f.getParentFile().mkdirs();
						f.createNewFile();
					}
					fos = new FileOutputStream(f);
					byte[] buf = new byte[1024];

					int size = 0;
					int count = 0;
					// Copies in 1024-byte chunks until read returns -1. count totals the bytes
					// only for the log.
					while ((size = is.read(buf)) > 0) {
						fos.write(buf, 0, size);
						count += size;
					}

					MeA.i("package size:" + count);
					UIHelper.sendMsgToHandler(handler, GET_PAC_SUCCESS);

				} catch (Exception e) {
					MeA.e("fetchPages err", e);
					UIHelper.sendMsgToHandler(handler, GET_PAC_FAIL);
				} finally {
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					if (null != fos) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}

				}
			}
		}.start();
	}

	/**
	 * Called from the handler, so it runs on the main thread. It checks the zip's digest, clears
	 * des and unpacks into it, then reads app.cfg. It stores des plus the "main" entry's url plus
	 * "index.html" as the page index, and saves that entry's version.
	 */
	private void checkPackageInfo() {
		MeA.i("校验下载的package信息");
		try {
			File packFile = new File(src);
			MeA.i("packFile:--" + packFile);
			// An empty expected digest, or a mismatch, deletes the zip and throws. The catch below
			// then posts CHECK_PACINFOR_FAIL.
			if (TextUtils.isEmpty(pageMD5)
					|| !pageMD5.trim().equalsIgnoreCase(fileMd5(packFile))) {
				packFile.delete();
				throw new IOException("package digest mismatch");
			}
			// Deletes the old unpacked folder first, so files from an earlier bundle do not mix
			// with the new one.
			MeTools.deleteDir(new File(des));
			MeTools.decompress(src, des);
			File file = new File(des + "/app.cfg");
			// The zip is deleted only when the unpacked app.cfg exists.
			if (file.exists()) {
				MeA.i("// 清空临时新界面包-----" + des + "/app.cfg");
				packFile.delete();
			}
			// If there is no "main" entry, prmap.get returns null. The dereference throws, and the
			// catch turns that into CHECK_PACINFOR_FAIL.
			Map<String, PackageResult> prmap = parseConfig(file);
			String mainPath = prmap.get("main").url + "index_old.html";
			String main2 = prmap.get("main").url + "index.html";
			MeA.i("setOldPageIndex=" + des + main2);
			AppContext.setOldPageIndex(this, des + main2);
			AppContext.setPageVersion(this, prmap.get("main").pageVer);
			MeA.i("setPageVersion" + prmap.get("main").pageVer);
			UIHelper.sendMsgToHandler(handler, CHECK_PACINFOR_SUCCESS);
		} catch (Exception e) {
			MeA.e("校验PAC出错", e);
			UIHelper.sendMsgToHandler(handler, CHECK_PACINFOR_FAIL);
		}
	}

	/**
	 * Streams the file through MD5 in 4096-byte chunks and returns 32 lowercase hex characters,
	 * two per digest byte. The stream is closed even when a read throws.
	 */
	private static String fileMd5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xff turns a signed byte into 0 to 255 before formatting. For example,
			// byte -1 gives "ff" and byte 10 gives "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Parses app.cfg as a JSON array of objects with packageType, url and pageVer, keyed by
	 * packageType. On any error, it returns whatever entries were parsed before the failure, which
	 * may be none.
	 */
	private Map<String, PackageResult> parseConfig(File file) {
		Map<String, PackageResult> prmap = new HashMap<String, PackageResult>();
		try {
			FileInputStream fin = new FileInputStream(file);
			// available() is used as the whole file length, and one read fills the buffer.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			fin.close();
			String inf = new String(buffer);
			JSONArray arr = new JSONArray(inf);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				PackageResult pr = new PackageResult();
				pr.pageType = obj.getString("packageType");
				pr.url = obj.getString("url");
				pr.pageVer = obj.getString("pageVer");
				// If two entries share a packageType, the later entry replaces the earlier one.
				prmap.put(pr.pageType, pr);
			}
		} catch (Exception e) {
			MeA.e("parseConfig err", e);
		}
		return prmap;
	}

	/**
	 * Returns the installed versionName, or the text "NULL" when the lookup throws. A failed
	 * lookup therefore still passes the empty check in checkUpdate.
	 */
	private String loadAppVersion() {
		String version = "NULL";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			MeA.e("version--------->" + version);
		} catch (Exception e) {
			MeA.e("AppServiceUpdate-5", e);
		}
		return version;
	}

	/**
	 * Handles the header buttons: back goes back in the WebView history, the right icon opens the
	 * message centre, and the right text starts a payment.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back: {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
			break;
		case R.id.main_head_right: {
			MeA.getCheck(AppContext.getCustomerNo(), "LFT_消息中心",
					AppContext.versionName);
			// Visitor operators are stopped here, before the message centre opens.
			if (checkIsBindCustomer()) {
				Intent intent2Msg = new Intent(this, UIMsgCenterHome.class);
				startActivity(intent2Msg);
			}
		}
			break;
		case R.id.main_head_right_text: {
			// With no current device type, the user is sent through device setup. Otherwise the
			// stored type is initialised again.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
				initDevice();
			} else {
				AppContext.initMeDevice(this,
						AppContext.getMeCurrDevizeType());
				// VIP flags "S" and "Y", saved by checkVip, open the VIP consume screen with the
				// cached VIP content. Any other flag opens the plain screen.
				if ("S".equals(AppContext.getVipFlag())
						|| "Y".equals(AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}

			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the comma list of device types saved by mFindObserver. One type is mapped to a
	 * MeDevizeType and its search screen. Several types open ChoseDevice and return false. Every
	 * other path returns true, including the toasts.
	 */
	private boolean initDevice() {
		// An empty list, or "N" (what mFindObserver stores when no device is found), shows the
		// no-device toast.
		if (!TextUtils.isEmpty(AppContext.getUserDevizeType())) {
			if ("N".equals(AppContext.getUserDevizeType())) {
				MeTools.showToast(this, getString(R.string.bind_no_device));
				return true;
			} else {
				// For example, "M35,ME30" splits into two entries and opens ChoseDevice. "M35"
				// alone sets the M35 type and opens the Bluetooth search for it.
				String[] deTypes = AppContext.getUserDevizeType().split(",");
				MeA.e("AppContext.getUserDevizeType()----------"
						+ AppContext.getUserDevizeType());
				MeA.e(deTypes[0] + "----------");

				if (deTypes.length == 1) {
					MeA.i("only one device:" + deTypes[0]);
					// M35, M35p and M18 all map to the M35 type.
					if ("M35".equals(deTypes[0]) || "M35p".equals(deTypes[0])
							|| "M18".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.M35);
						startActivity(new Intent(this, BtSearchLandi.class));
					} else if ("C821".equals(deTypes[0])
							|| "C821E".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.C821);
						startActivity(new Intent(this, BtSearchDralero.class));
					} else if ("ME30".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.ME30);
						startActivity(new Intent(this, BtSearchNewLand.class));
					} else if ("N38".equals(deTypes[0])) {
						// N38, M188, P27 and DL set the type but open no search screen. They only
						// show a re-initialise toast.
						AppContext.initMeDevice(this, MeDevizeType.N38);
						MeTools.showToast(this, "请重新初始化机具");
					} else if ("M188".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.M188);
						MeTools.showToast(this, "请重新初始化机具");
					} else if ("TY633".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.TY);
						startActivity(new Intent(this, BtSearchTy.class));
					} else if ("A19".equals(deTypes[0])
							|| "A14".equals(deTypes[0])) {
						// A19 and A14 share the Qpos type, so the model name is saved separately
						// in the qpos type setting.
						if ("A19".equals(deTypes[0])) {
							AppContext.setQposType(this, "A19");
						} else if ("A14".equals(deTypes[0])) {
							AppContext.setQposType(this, "A14");
						}
						AppContext.initMeDevice(this, MeDevizeType.Qpos);
						startActivity(new Intent(this, QPBtSearchQpos.class));
					} else if ("I21B".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.IC);
						startActivity(new Intent(this, BtSearchIC.class));
					} else if ("P27".equals(deTypes[0])
							|| "DL".equals(deTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.DL);
						MeTools.showToast(this, "请重新初始化机具");
					} else {
						MeTools.showToast(this, "不支持此款机具");
					}
				} else {
					Intent intent = new Intent(this, ChoseDevice.class);
					// Passes the split array as a CharSequence array, so ChoseDevice receives the
					// types in server order.
					intent.putExtra("deviceTypes", (CharSequence[]) deTypes);
					startActivity(intent);
					return false;
				}
			}

		} else {
			MeTools.showToast(this, getString(R.string.bind_no_device));
		}
		return true;
	}

	/**
	 * Returns false for the "VISITOR" operator type. It shows the finish-your-details dialog
	 * unless an audit is pending, in which case it shows the wait notice. Every other operator
	 * type passes.
	 */
	private boolean checkIsBindCustomer() {
		if ("VISITOR".equals(AppContext.getOperatorType())) {
			if (!AppContext.isAuditing) {
				showDialog();
			} else {
				MeTools.showNotify(this, getString(R.string.wait_hint));
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Routes a business code sent by the web page. All codes first pass checkIsBindCustomer. Codes
	 * that are not listed, such as A14 or A17, do nothing.
	 */
	@Override
	public void execLocalMethod(String bizCode, String data) {
		MeA.i("params 业务类型   ：--" + bizCode);
		if (checkIsBindCustomer()) {
			if ("A01".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_收款",
						AppContext.versionName);
				// A01 needs three things: a current device type, a non-blank serial, and a
				// successful initialisation. If any is missing, it falls back to initDevice.
				// Otherwise checkVip picks the VIP or plain consume screen.
				boolean isNullCar = TextUtils.isEmpty(AppContext.getSn()
						.trim());
				boolean isTrue = AppContext.isInitSuccess();
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL
						|| isNullCar || !isTrue) {
					initDevice();
				} else {
					checkVip();
				}
			} else if ("A02".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_订单",
						AppContext.versionName);

				if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
					initDevice();
				} else {
					AppContext.initMeDevice(this,
							AppContext.getMeCurrDevizeType());
					startActivity(new Intent(this, MeOrderScreen.class));
				}
			} else if ("A03".equals(bizCode)) {
				MeTools.showToast(this, "该功能正在升级维护，更好的功能即将开放，请静候佳音。");
			} else if ("A04".equals(bizCode)) {
				MeTools.showToast(this, "该功能正在升级维护，更好的功能即将开放，请静候佳音。");
			} else if ("A05".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_手机充值",
						AppContext.versionName);

				if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
					initDevice();
				} else {
					AppContext.initMeDevice(this,
							AppContext.getMeCurrDevizeType());
					processSJCZ();
				}
			} else if ("A06".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_我的i版",
						AppContext.versionName);

				// When no device is bound, IshuaFunc opens without any device check. The device
				// check applies only once a device is bound.
				if (!AppContext.isDeviceIsBind()) {
					Intent intentf = new Intent(this, IshuaFunc.class);
					startActivity(intentf);
				} else {
					if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
						initDevice();
					} else {
						AppContext.initMeDevice(this,
								AppContext.getMeCurrDevizeType());
						Intent intentf = new Intent(this, IshuaFunc.class);
						startActivity(intentf);
					}
				}
			} else if ("A07".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_利息宝",
						AppContext.versionName);

				Intent intentg = new Intent(this, UIAdvertisementShow.class);
				startActivity(intentg);
			} else if ("A08".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_快捷支付",
						AppContext.versionName);

				checkKjfk();
			} else if ("A09".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_快充",
						AppContext.versionName);

				// The M188 type gets a warning toast for A09 instead of the checkSjcz request.
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
					MeTools.showToast(this, getString(R.string.kc_warm_kc));
				} else {
					checkSjcz();
				}
			} else if ("A10".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_利息宝",
						AppContext.versionName);

				Intent intenth = new Intent(this, UIHQBProfit.class);
				intenth.putExtra("from", true);
				startActivity(intenth);
			} else if ("A11".equals(bizCode)) {
				MeTools.showToast(this, "该功能正在升级维护，更好的功能即将开放，请静候佳音。");
			} else if ("A12".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_乐收银",
						AppContext.versionName);

				Intent lsyintent = new Intent(this, UILeShouYin.class);
				String lsy_jump = MeA.LEFU_CUSTOMERAPP
						+ "/lsycustomerorder/pageToLsyBuyComplite?postType="
						+ AppContext.lsy_Device + "&customer="
						+ AppContext.customerNo + "&loginKey="
						+ AppContext.getLtLoginKey();
				String lsy_tip = MeA.LEFU_CUSTOMERAPP
						+ "/lsycustomerorder/pageToLsyIntroduce?postType="
						+ AppContext.lsy_Device + "&customer="
						+ AppContext.customerNo + "&loginKey="
						+ AppContext.getLtLoginKey();
				// A lsy_Isopen value of "1" selects the purchase-complete page. Any other value
				// selects the introduction page. Both URLs carry the device type, customer number
				// and login key.
				if (AppContext.lsy_Isopen.equals("1")) {
					lsyintent.putExtra("url", lsy_jump);
				} else {
					lsyintent.putExtra("url", lsy_tip);
				}
				// The flag is set before the screen starts, so UILeShouYin can see that it was
				// opened from here.
				AppContext.isFromMain = true;
				startActivity(lsyintent);
			} else if ("A13".equals(bizCode)) {
				MeTools.showToast(this, "该功能正在升级维护，更好的功能即将开放，请静候佳音。");
			}

			else if ("A15".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_自助提现",
						AppContext.versionName);

				checkCustomer();
			} else if ("A16".equals(bizCode)) {
				MeA.getCheck(AppContext.getCustomerNo(), "LFT_NFC会卡支付",
						AppContext.versionName);

				Intent nfcintent = new Intent(this, NfcConsumeScreen.class);
				startActivity(nfcintent);
			} else if ("A19".equals(bizCode)) {
				Intent intentnew = new Intent(this, MeUIMyRights.class);
				startActivity(intentnew);
			} else if ("A20".equals(bizCode)) {
				Intent newintent = new Intent(this, MeUIMyRightsNew.class);
				startActivity(newintent);
			}
		}
	}

	/**
	 * Runs the VIP check on a new thread. The result comes back as CHECK_VIP_SUCC, CHECK_VIP_FAIL
	 * or LOGIN_OUT_DATE, and the matching consume screen is opened on the main thread.
	 */
	private void checkVip() {
		new Thread() {

			@Override
			public void run() {
				if (!MeTools.isNetAvail(UISubMain.this)) {
					MeTools.showToast(UISubMain.this,
							getString(R.string.network_not_connected));
					return;
				} else {
					MeTools.showDialog(UISubMain.this);
					// If a guarded request is already pending, nothing is sent. The progress
					// dialog shown just above stays until the pending request's message arrives.
					if (!isSending) {
						isSending = true;
						try {
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							parameters.put("phoneMAC",
									AppContext.getDevUniqueID());
							parameters.put("operatorCode",
									AppContext.getOperatorCode());
							parameters.put("loginKey", AppContext.getLoginKey());
							parameters.put("posSn", AppContext.getSn());
							parameters.put("appType", "ishua");
							MeA.i("检测是否Vip------");
							String r = Caller
									.doPost1(parameters, "",
											"https://api.server.example/mes/excellentCustomer/checkCustomer");
							System.out.println(" rev-----------------> " + r);
							MeA.i("Json-response--返回值--" + r);
							JSONObject obj = new JSONObject(r);
							// The errCode test comes before the success test, so a body containing
							// both is treated as an error. Only codes "23" and "E0" post
							// LOGIN_OUT_DATE.
							if (r.trim().contains("errCode")) {
								MeA.e("登录超时");
								String errCode = obj.optString("errCode");
								String errMsg = obj.optString("errMsg");
								if (TextUtils.equals(errCode, "23")
										|| TextUtils.equals(errCode, "E0")) {
									UIHelper.sendMsgToHandler(handler,
											LOGIN_OUT_DATE);
								}
							} else if (r.trim().contains("success")) {
								String success = obj.optString("success");
								if (TextUtils.equals(success, "true")) {
									String data = obj.optString("busData");
									JSONObject object = new JSONObject(data);
									String isVip = object.optString("isVip");
									// The content is saved both in the field, which the handler
									// reads, and in AppContext, which onClick uses later without a
									// new check.
									content = object.optString("content");
									AppContext.setVipContent(UISubMain.this,
											content);
									// The flags "S" and "Y" are both stored and both lead to
									// CHECK_VIP_SUCC. Any other value stores "N" and leads to
									// CHECK_VIP_FAIL.
									if (TextUtils.equals(isVip, "S")) {
										MeA.e("检测成功--S");
										AppContext.setVipFlag(UISubMain.this,
												"S");
										UIHelper.sendMsgToHandler(handler,
												CHECK_VIP_SUCC);
									} else if (TextUtils
											.equals(isVip, "Y")) {
										MeA.e("检测成功--Y");
										AppContext.setVipFlag(UISubMain.this,
												"Y");
										UIHelper.sendMsgToHandler(handler,
												CHECK_VIP_SUCC);
									} else {
										AppContext.setVipFlag(UISubMain.this,
												"N");
										UIHelper.sendMsgToHandler(handler,
												CHECK_VIP_FAIL);
									}
								} else if (TextUtils.equals(success, "false")) {
									MeA.e("检测失败");
									String reason = obj.optString("reason");
									UIHelper.sendMsgToHandler(handler,
											CHECK_VIP_FAIL);
								}
							} else {
								MeA.e("检测返回其他字符串");
								UIHelper.sendMsgToHandler(handler,
										CHECK_VIP_FAIL);
							}
						} catch (Exception e) {
							MeA.e("检测异常");
							UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Checks the cash-out account state over OkHttp. A success flag of "true" posts
	 * CHECK_CUSTOMER_SUCCESS with cashAvailable, and any other non-empty flag posts
	 * CHECK_CUSTOMER_FAILED with the reason. The handler then opens UICash or UICashException.
	 */
	private void checkCustomer() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else {
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				if (!TextUtils.isEmpty(AppContext.getCustomerNo())) {
					try {
						String url = MeA.LEFU_CUSTOMERAPP
								+ "/zztx/selAccountState";
						MeA.i("检测是否开通自助提现");
						OkHttpUtils.post().url(url)
								.addParams("loginKey", AppContext.getLoginKey())
								.addParams("customerNo",
										AppContext.getCustomerNo()).build()
								.execute(new GenericsCallback<CheckCustomerBean>(new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call, Exception e, int id) {
										MeTools.closeDialog();
										isSending = false;
										if (!TextUtils.isEmpty(e.toString()))
											MeTools.showToast(UISubMain.this,
													e.toString());
									}

									@Override
									public void onResponse(CheckCustomerBean checkCustomer, int errorno) {
										if (!TextUtils
												.isEmpty(checkCustomer.success)) {
											if (checkCustomer.success
													.equals("true")) {
												UIHelper.sendMsgToHandler(
														handler,
														CHECK_CUSTOMER_SUCCESS,
														checkCustomer.cashAvailable);
											} else {
												UIHelper.sendMsgToHandler(
														handler,
														CHECK_CUSTOMER_FAILED,
														checkCustomer.reason);
											}
										} else {
											MeTools.closeDialog();
											isSending = false;
										}
									}
								});
					} catch (Exception ex) {
						MeA.e("msg center register Jpush exception"
								+ ex);
						return;
					}
				} else {
					MeTools.closeDialog();
					isSending = false;
					MeTools.showToast(this, "用户编号为空");
				}
			} else {
				MeTools.closeDialog();
			}
		}
	}

	/**
	 * Keeps the first entry of the comma list. For example, "M35,ME30" gives "M35". An empty or
	 * null list leaves lsy_Device unchanged.
	 */
	private void setLsyDevice(String deviceTypes) {
		if (!TextUtils.isEmpty(deviceTypes)) {
			String[] devList = deviceTypes.split(",");
			AppContext.lsy_Device = String.valueOf(devList[0]);
		}
		MeA.i("AppContext.lsy_Device--------->"
				+ AppContext.lsy_Device);
	}

	/**
	 * Branches on the page's title. "信息更新" opens the external browser with the customer number.
	 * "二维码收款" opens UIWebShow with params appended to the customer app base. Any other title needs
	 * a non-visitor operator and passes params as the full URL.
	 */
	@Override
	public void openWithBrowser(String title, String params) {
		if ("信息更新".equals(title)) {
			Intent intentkk = new Intent();
			intentkk.setAction(Intent.ACTION_VIEW);
			intentkk.setData(Uri.parse("http://api.server.example/customerapp/recweb/form?customerNo="
					+ AppContext.getCustomerNo()));
			startActivity(intentkk);
		} else if ("二维码收款".equals(title)) {
			Intent intent = new Intent(this, UIWebShow.class);
			intent.putExtra("title", title);
			String url = MeA.LEFU_CUSTOMERAPP + params;
			intent.putExtra("url", url);
			startActivity(intent);
		} else {
			MeA.e("url------->" + params);
			if (checkIsBindCustomer()) {
				Intent intent = new Intent(this, UIWebShow.class);
				intent.putExtra("title", title);
				String url = params;
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
	}

	/**
	 * Asks on a worker thread whether this feature is open. The handler maps the result "open" to
	 * UIkjfkMain, "noOpen" to UIKjfkXY and "unSupport" to a toast. Other values only close the
	 * dialog.
	 */
	private void checkKjfk() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.network_not_connected));
			return;
		} else {
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> parameters = new HashMap<String, String>();

							parameters.put("customerNo",
									AppContext.getCustomerNo());
							String url = MeA.LEFU_CUSTOMERAPP
									+ "fastPay/isOpenFastPay";
							String rev = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), url);
							// Only the "result" key of the response is posted. If that key is
							// missing, none of the handler's three branches match.
							String result = LefuTMsgParser.paraseObjectKey(
									rev, "result");
							UIHelper.sendMsgToHandler(handler,
									CHECK_KJSK_SUCCESS, result);
						} catch (WSError err) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, CHECK_KJSK_FAIL);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Validates the customer and store on a worker thread and posts the parsed ResponseKcBean. The
	 * handler opens UIKcMain only when resultCode is "0" and resultValue is "Y". Other outcomes
	 * show toasts with a suffix that tells the cases apart.
	 */
	private void checkSjcz() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.network_not_connected));
			return;
		} else {
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							parameters.put("merchantId",
									AppContext.getStoreCode());

							String url = MeA.LEFU_CUSTOMERAPP
									+ "vas/validatebycustomerno";
							String rev = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), url);
							ResponseKcBean reKcBean = LefuTMsgParser
									.parseResponseKcBean(rev);
							UIHelper.sendMsgToHandler(handler,
									CHECK_SJCZ_SUCCESS, reKcBean);
						} catch (WSError err) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, CHECK_SJCZ_FAIL);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Asks for the unread message count. The result drives the red dot through
	 * processUnreadRedPointShow. Failures are only logged, so the dot keeps its last state.
	 */
	private void queryMsgCenterNum() {
		OkHttpUtils.get().url(MeA.LEFU_CUSTOMERAPP + "mc/countUnread?user_no=" + AppContext.getCustomerNo()
				+ "&app=LFT&loginKey=" + AppContext.getLoginKey())
				.build().execute(new GenericsCallback<MsgCenterUnReadNumBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						MeA.e("msg center query unread fail:", e);
					}

					@Override
					public void onResponse(MsgCenterUnReadNumBean bean, int id) {
						processUnreadRedPointShow(bean);
					}
				});
	}

	/**
	 * Registers the JPush registration id for the customer with the message centre. The response
	 * is only logged.
	 */
	private void registerMsgCenter() {
		OkHttpUtils.get().url(MeA.LEFU_CUSTOMERAPP + "mc/register?user_no=" + AppContext.getCustomerNo()
				+ "&app=LFT&os_type=android&push_id=" + AppContext.getJpushRegistionId())
				.build().execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						MeA.e("msg center register fail:", e);
					}

					@Override
					public void onResponse(String response, int id) {
						MeA.i("msg center register " + response);
					}
				});
	}

	private void getLsyAmount() {

	}

	/**
	 * Starts business type 41 for the current device. It needs a network and an initialised
	 * device. If the device's Bluetooth link is down, the device's search screen opens with
	 * request code 202. Otherwise the device's swipe and PIN screen opens.
	 */
	private void processYECX() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}

		if (!AppContext.isInitSuccess()) {
			MeTools.toastDeviceNotInit(this);
			return;
		}

		// N38 needs posExist and then goes through reqSwipe. The type ladder below matches none of
		// its branches, so nothing else runs for N38.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			if (!AppContext.posExist) {
				MeTools.showToast(this, getString(R.string.connect_device_tips));
				return;
			} else {
				reqSwipe();
			}
		}

		// M35 and LD18 both use the M35 link check and the same screens.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			if (!MeTools.checkBtLink(MeDevizeType.M35)) {
				Intent btSearch = new Intent(this, BtSearchLandi.class);
				btSearch.putExtra("REQUEST_CODE", 202);
				startActivityForResult(btSearch, 202);
			} else {
				Intent info = new Intent(this, LDSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			if (!MeTools.checkBtLink(MeDevizeType.C821)) {
				Intent btSearch = new Intent(this, BtSearchDralero.class);
				btSearch.putExtra("REQUEST_CODE", 202);
				startActivityForResult(btSearch, 202);
			} else {
				Intent info = new Intent(this, STSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
				Intent btSearch = new Intent(this, BtSearchNewLand.class);
				btSearch.putExtra("REQUEST_CODE", 202);
				startActivityForResult(btSearch, 202);
			} else {
				Intent info = new Intent(this, NLSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				Intent intent = new Intent(this, BtSearchTy.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			} else {
				Intent info = new Intent(this, TYSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				Intent intent = new Intent(this, QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			} else {
				Intent info = new Intent(this, QPSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			if (!MeTools.checkBtLink(MeDevizeType.IC)) {
				Intent btSearch = new Intent(this, BtSearchIC.class);
				btSearch.putExtra("REQUEST_CODE", 202);
				startActivityForResult(btSearch, 202);
			} else {
				Intent info = new Intent(this, ICSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			if (!MeTools.checkBtLink(MeDevizeType.DL)) {
				Intent btSearch = new Intent(this, BtSearchDL.class);
				btSearch.putExtra("REQUEST_CODE", 202);
				startActivityForResult(btSearch, 202);
			} else {
				Intent info = new Intent(this, DLSwipAndPIN.class);
				info.putExtra("businessType", 41);
				startActivity(info);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			MeTools.showToast(this, getString(R.string.kc_warm_yecx));
		}
	}

	/**
	 * Asks the device to read a card and turns the result code into an action. A result of 0 opens
	 * N38SwipAndPIN for business type 41. The codes -2, -3 and -4 show toasts, and any other code
	 * is ignored.
	 */
	public void reqSwipe() {
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3, new EventListener.SwiperCardListener() {

			@Override
			public void swipeCard(int result) {
				switch (result) {
				case -2:
					MeTools.showToast(UISubMain.this,
							getString(R.string.device_not_active));
					break;
				case -3:
					MeTools.showToast(UISubMain.this,
							getString(R.string.error_amount_too_large));
					break;
				case -4:
					MeTools.showToast(UISubMain.this,
							getString(R.string.keys_error));
					break;
				case 0:
					Intent info = new Intent(UISubMain.this,
							N38SwipAndPIN.class);
					info.putExtra("businessType", 41);
					startActivity(info);
					break;
				}
			}

			@Override
			public void isTimeout(boolean timeout) {
				// Only a true timeout shows the standby toast.
				if (timeout) {
					MeTools.showToast(UISubMain.this,
							getString(R.string.pos_standby));
				}
			}
		});
	}

	/**
	 * Follows the same ladder as processYECX, but uses request code 203 and opens
	 * MobileRechargeScreen once the link is up. For N38, the screen opens once posExist is true.
	 */
	private void processSJCZ() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!AppContext.isInitSuccess()) {
			MeTools.toastDeviceNotInit(this);
			return;
		}

		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			if (!AppContext.posExist) {
				MeTools.showToast(this, getString(R.string.connect_device_tips));
				return;
			} else {
				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}
		}

		if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			if (!MeTools.checkBtLink(MeDevizeType.M35)) {
				Intent btSearch = new Intent(this, BtSearchLandi.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {

			if (!MeTools.checkBtLink(MeDevizeType.C821)) {
				Intent btSearch = new Intent(this, BtSearchDralero.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
				Intent btSearch = new Intent(this, BtSearchNewLand.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				Intent btSearch = new Intent(this, BtSearchTy.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				this.startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				Intent btSearch = new Intent(this, QPBtSearchQpos.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			if (!MeTools.checkBtLink(MeDevizeType.IC)) {
				Intent btSearch = new Intent(this, BtSearchIC.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			if (!MeTools.checkBtLink(MeDevizeType.DL)) {
				Intent btSearch = new Intent(this, BtSearchDL.class);
				btSearch.putExtra("REQUEST_CODE", 203);
				startActivityForResult(btSearch, 203);
			} else {
				Intent apIPIN = new Intent(this, MobileRechargeScreen.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			MeTools.showToast(this, getString(R.string.M188_no_support_mr));
		}
	}

	/**
	 * Follows the same ladder again, with request code 201 and CCPBMain as the target screen. M188
	 * gets its own toast.
	 */
	private void processXYKHK() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}

		if (!AppContext.isInitSuccess()) {
			MeTools.toastDeviceNotInit(this);
			return;
		}

		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			if (!AppContext.posExist) {
				MeTools.showToast(this, getString(R.string.connect_device_tips));
				return;
			} else {
				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			}
		}

		if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			if (!MeTools.checkBtLink(MeDevizeType.M35)) {
				Intent btSearch = new Intent(this, BtSearchLandi.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {

			if (!MeTools.checkBtLink(MeDevizeType.C821)) {
				Intent btSearch = new Intent(this, BtSearchDralero.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
				Intent btSearch = new Intent(this, BtSearchNewLand.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				Intent btSearch = new Intent(this, BtSearchTy.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				this.startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				Intent btSearch = new Intent(this, QPBtSearchQpos.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			if (!MeTools.checkBtLink(MeDevizeType.IC)) {
				Intent btSearch = new Intent(this, BtSearchIC.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			if (!MeTools.checkBtLink(MeDevizeType.DL)) {
				Intent btSearch = new Intent(this, BtSearchDL.class);
				btSearch.putExtra("REQUEST_CODE", 201);
				startActivityForResult(btSearch, 201);
			} else {
				Intent apIPIN = new Intent(this, CCPBMain.class);
				startActivity(apIPIN);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			MeTools.showToast(this, getString(R.string.kc_warm_xykhk));
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// page package download deferred by the optional app update screen
		if (1 == requestCode && 2 == resultCode && !TextUtils.isEmpty(pageURL)) {
			fetchPages(pageURL);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Back opens MeUINavi and finishes this screen. The key still goes on to the base class
	 * afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MeUINavi.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Turns the spinner off in both branches. Without network access, only a toast is shown.
	 */
	@Override
	public void onRefresh() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			mSwipeLayout.setRefreshing(false);
		} else {
			getLsyAmount();
			if (!"".equals(AppContext.getCustomerNo())) {
				getIsPlugUser();
			}
			mSwipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Clears the launcher badge and all JPush notifications, then refreshes the lease device type
	 * from the stored list. Visitors fetch their user info. Other operators refresh the unread
	 * count, push registration, bound devices and credit status.
	 */
	@Override
	protected void onResume() {
		AppContext.setFirstStart(this, false);
		MeA.i("进入onResume-----------进入onResume进入onResume进入onResume"
				+ "进入onResume进入onResume进入onResume进入onResume进入onResume");
		ShortcutBadger.removeCount(this);
		JPushInterface.clearAllNotifications(this);
		setLsyDevice(AppContext.getUserDevizeType());
		if ("VISITOR".equals(AppContext.getOperatorType())) {
			mModel.getUserInfo(AppContext.getUserName(),
					AppContext.getDevUniqueID(), AppContext.getLoginKey(),
					AppContext.getnfcPK(), getUserInfoCall);
		} else {
			queryMsgCenterNum();
			registerMsgCenter();
			MobileExtraserverModel.getInstance().findDeviceInfo(
					AppContext.getCustomerNo(), mFindObserver);
			mModel.checkCreditQualificationStatus(AppContext.getCustomerNo(),
					mPerfectInfoCall);
		}

		if (AppContext.getFirstBillAdv()) {
			long longTime = Tools.compareTime();
			// show the bill ad only within a week
			if (longTime > 0 && longTime < 604800000) {
				AppContext.setFirstBillAdv(this, false);
				AppContext.setFirstStart(this, false);
				showBillAdv();
			}
		}

		super.onResume();
	}

	/**
	 * Shows a full-screen dialog with a transparent background. Tapping the image opens the share
	 * page for the customer, and the close icon only dismisses the dialog.
	 */
	private void showBillAdv() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UISubMain.this.finish();
			}
		};
		final AlertDialog builder = new AlertDialog.Builder(this).create();
		// show() must come first, because the AlertDialog installs its own layout when it is
		// created. A content view set earlier would be replaced.
		builder.show();
		Window window = builder.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		builder.getWindow().setContentView(R.layout.layout_show_bill_adv);
		// The views are looked up through the dialog's window, since they belong to the dialog's
		// layout and not to the Activity's.
		View billIv = builder.getWindow().findViewById(R.id.bill_iv);
		billIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UISubMain.this, UIAdService.class);
				String url = "https://share.server.example/wxcustfront/wxzdshare/openNotwxSharePage/index?resource=LFT&currentUserNo="
						+ AppContext.getCustomerNo();
				intent.putExtra("webcm", url);
				startActivity(intent);
				builder.dismiss();
			}
		});
		View closeIv = builder.getWindow().findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	/**
	 * Fetches banner data on a worker thread and posts GETIMAPATH_SUCC with the parsed list, or
	 * GETIMAPATH_FAIL. It is skipped without a network and while isSending is set.
	 */
	private void getImagePath() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!isSending) {
			isSending = true;
			new Thread() {
				private String rev;

				@Override
				public void run() {
					try {
						Map<String, String> maps = new HashMap<String, String>();
						maps.put("loginKey", AppContext.getLoginKey());
						String adulrls = "http://ads.server.example/a?app=1&p=t&uid="
								+ AppContext.customerNo
								+ "&ip="
								+ MeTools.getLocalIpAddress()
								+ "&net="
								+ MeTools.inte
								+ "&did="
								+ AppContext.devUniqueID
								+ "&os=android&gps=39.512,83.123&ts="
								+ MeTools.getDatainfo();
						String adulr = "http://ads.server.example/a?app=1&p=t&uid="
								+ AppContext.customerNo
								+ "&ip="
								+ MeTools.getLocalIpAddress()
								+ "&net="
								+ MeTools.inte
								+ "&did="
								+ AppContext.devUniqueID
								+ "&os=android&gps=39.512,83.123&ts="
								+ MeTools.getDatainfo() + "&s=leshoucustomer";
						MeA.i("adulrls--1--" + adulr);
						MeA.i("adulr--2--" + adulrls);
						// The two URLs differ only in the trailing s parameter. The choice between
						// them depends on lsy_Isopen.
						if (AppContext.lsy_Isopen == "1") {
							rev = Caller.doGet1("", adulr);
							MeA.i("Tools.inte-是乐收--" + rev);
							MeA.i("banner-是乐收并且购买过" + adulr);
						} else {
							rev = Caller.doGet1("", adulrls);
							MeA.i("Tools.inte---不是乐收---" + rev);
							MeA.i("banner-不是乐收" + adulrls);
						}

						MeA.i("inmageRev-----" + rev);
						// Any parse or network exception posts GETIMAPATH_FAIL, which only closes
						// the dialog and clears the flag.
						List<Imagepath.ImageBean> xList = LefuTMsgParser
								.parseImagePathResultCeshi(rev);
						MeA.i("-----ImagePathResult-获取图片地址---"
								+ xList);
						UIHelper.sendMsgToHandler(handler, GETIMAPATH_SUCC,
								xList);
					} catch (Exception e) {
						MeA.e("getImagePath--err==" + e);
						UIHelper.sendMsgToHandler(handler, GETIMAPATH_FAIL);
					}
				}
			}.start();
		}
	}

	/**
	 * Sizes a ListView to show every row: the sum of the rows' measured heights plus one divider
	 * between each pair. For 3 rows of 50px with a 2px divider, that is 150 + 2 × 2 = 154px. A
	 * null adapter leaves the layout unchanged.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) uses unspecified specs, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Sends one GET to an exposure URL on a worker thread and only logs the reply. It is skipped
	 * without a network, or while isSending is set.
	 */
	private void getrequestpm(final String pmUrl) {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!isSending) {
			isSending = true;
			new Thread() {

				@Override
				public void run() {
					try {

						String rev = Caller.doGet1("", pmUrl);
						MeA.i("getrequestpm-啊啊啊啊啊啊啊-图片曝光后的返回---"
								+ rev);

					} catch (Exception e) {
						MeA.e("getrequestpm--err==" + e);
					}
				}
			}.start();
		}
	}

	/**
	 * Parses the unread count from bean.content. For example, "3" shows the red dot and "0" hides
	 * it. Empty content, or text that is not a number, leaves the dot as it was.
	 */
	protected void processUnreadRedPointShow(MsgCenterUnReadNumBean bean) {
		if (!TextUtils.isEmpty(bean.content)) {
			try {
				long unreadNum = Long.valueOf(bean.content);
				MeA.i("msg center query unread num" + unreadNum);
				if (unreadNum > 0) {
					findViewById(R.id.iv_read_msg).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.iv_read_msg).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				MeA.e("msg center query unread exception" + e);
			}
		}
	}

	/**
	 * Tells a visitor to finish their details. The positive button is given null text and only
	 * dismisses. The negative button dismisses and opens UIPerfectInformation.
	 */
	private void showDialog() {
		new CommonDialog.Builder(this)
				.setTitle(getString(R.string.warm_hint))
				.setMessage(R.string.unperfecttioninfo_hint)
				.setPositiveButton(null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.kjsk_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(UISubMain.this,
								UIPerfectInformation.class));
					}
				}).create().show();
	}

	/**
	 * Loads the ad list for the user name and posts it as DSIMGPATH. Errors are ignored, so the ad
	 * view keeps its last images.
	 */
	public void getDsPath() {
		String url = "https://adv.server.example/be/api/adv/ads/"
				+ AppContext.userName + "/1.htm";
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				List<MeADInfo> list = LefuTMsgParser
						.parseDsImagePathResultMe(response);
				UIHelper.sendMsgToHandler(handler, DSIMGPATH, list);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		private int bjVsersion;

		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch for every code, so one guarded request's message also
			// releases the guard for any request skipped meanwhile.
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case DSIMGPATH:
				List<MeADInfo> li = (List<MeADInfo>) msg.obj;
				// The contents are replaced in place, so the click listener sees the new entries
				// at the same list reference.
				IMAinfos.clear();
				IMAinfos.addAll(li);
				mAdView.setImageResources(IMAinfos, mAdCycleViewListener);

				break;
			case CHECK_UPDATE_3000:
				checkUpdate();
				break;
			case CHECK_UPDATE_LOG:
				MeTools.showDialogExit(UISubMain.this);
				break;
			case GET_NOTI_DELAYED_3000:
				fetchNotice();
				break;
			// Passes the AppUpdate object carried by the message to handleUpdateResult.
			case CHECK_UPDATE_SUCC:
				MeA.i("更新检测成功 ！！");
				AppUpdate rusult = (AppUpdate) msg.obj;
				MeA.i("appUpdate-更新。。。。。。。--" + rusult);
				handleUpdateResult(rusult);
				break;
			// Zeroes the stored update time, shows a toast and moves on to the notice step.
			case CHECK_UPDATE_FAIL:
				AppContext.setAppUpdateTime(UISubMain.this, 0);
				MeTools.showToast(UISubMain.this, "检查更新出错");
				UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
						3000);
				break;
			// The zip is on disk, so the digest check and unpacking run next.
			case GET_PAC_SUCCESS:
				MeA.i("下载界面资源成功，开始解压缩");
				checkPackageInfo();
				break;
			case GET_PAC_FAIL:
				AppContext.setAppUpdateTime(UISubMain.this, 0);
				UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
						3000);
				MeTools.showToast(UISubMain.this, "Package下载失败");
				break;
			// Re-reads the new app.cfg version and compares it with the assets version. A result
			// of 1 loads INIT_PAGE_PATH and 2 loads the unpacked index; any other value keeps the
			// current page. The handler field bjVsersion keeps its last value if the read throws.
			// It then schedules the notice step and refreshes.
			case CHECK_PACINFOR_SUCCESS:
				MeA.i("----------->应用检查更新成功！加载缓存----"
						+ "file://" + AppContext.getOldPageIndex());
				// des is set again in case this case runs before initViews has set it in this
				// instance.
				des = getFilesDir() + "/zip/";
				String cfgPath = des + "/app.cfg";
				File file = new File(cfgPath);
				try {
					if (file.equals(file)) {
						InputStream is = new FileInputStream(file);
						PackageResult pn = MeTools.getDesFileCfg(is);
						cfgvercode = pn.pageVer;
						MeA.i("cfg的版本号-----" + cfgvercode);
						bjVsersion = MeTools.BjVsersion(assepageVer, cfgvercode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bjVsersion == 1) {
					webView.loadUrl(AppConfig.INIT_PAGE_PATH);
				} else if (bjVsersion == 2) {
					webView.loadUrl("file://" + AppContext.getOldPageIndex());
				}
				UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
						3000);
				onRefresh();
				break;
			// Resets the page index, the page version and the update time, then reloads the assets
			// page. loadLocalPage saves the assets version again, so the next update check still
			// reports a version.
			case CHECK_PACINFOR_FAIL:

				AppContext.setPageIndex(UISubMain.this,
						AppConfig.INIT_OLD_PAGE_PATH);
				AppContext.setPageVersion(UISubMain.this, "");
				MeA.i("setPageVersion:null");
				AppContext.setAppUpdateTime(UISubMain.this, 0);
				loadLocalPage();
				UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
						3000);
				break;
			// The result string comes from checkKjfk's worker thread. Values other than the three
			// listed only close the dialog.
			case CHECK_KJSK_SUCCESS:
				isSending = false;
				String reson = (String) msg.obj;
				if ("open".equals(reson)) {
					Intent intentkj = new Intent(UISubMain.this,
							UIkjfkMain.class);
					startActivity(intentkj);
				} else if ("noOpen".equals(reson)) {
					Intent intentkj = new Intent(UISubMain.this, UIKjfkXY.class);
					startActivity(intentkj);
				} else if ("unSupport".equals(reson)) {
					MeTools.showToast(UISubMain.this,
							getString(R.string.kjsk_unsurport));
				}
				break;
			case CHECK_KJSK_FAIL:
				break;
			case 1080:
				MeTools.showToast(UISubMain.this, "检测开通失败");
				break;
			// For example, resultCode "0" with resultValue "Y" opens UIKcMain, while "0" with
			// another value shows "E08". Code "1" shows the message plus "E01", and any other code
			// shows the message plus "E10".
			case CHECK_SJCZ_SUCCESS:
				isSending = false;
				ResponseKcBean kcBean = (ResponseKcBean) msg.obj;
				if ("0".equals(kcBean.resultCode)) {
					if ("Y".equals(kcBean.resultValue)) {
						Intent intentKC = new Intent(UISubMain.this,
								UIKcMain.class);
						startActivity(intentKC);
					} else {
						MeTools.showToast(UISubMain.this, "E08");
					}

				} else if ("1".equals(kcBean.resultCode)) {
					MeTools.showToast(UISubMain.this, kcBean.resultMsg + "E01");
				} else {
					MeTools.showToast(UISubMain.this, kcBean.resultMsg + "E10");
				}
				break;
			case CHECK_SJCZ_FAIL:
				break;
			// Reads the resultCode and feeAmount fields. "00" marks the lease feature open with
			// the fee amount, "02" marks it 2, and "01" or "03" mark it 0 with a zero amount. The
			// assets page is reloaded with these values as query parameters, but only while the
			// assets page is the current one.
			case GET_MSG_SUCC:
				isSending = false;
				if ("00".equals(resultCode)) {
					AppContext.lsy_Isopen = "1";
					AppContext.lsy_Amount = feeAmount;
					if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext
							.getOldPageIndex())) {

						MeA.i("商户开通乐收银----加载Assest页面");
						webView.loadUrl(AppConfig.INIT_PAGE_PATH + "?num="
								+ AppContext.lsy_Isopen + "&mon="
								+ AppContext.lsy_Amount + "&postType="
								+ AppContext.lsy_Device + "&customer="
								+ AppContext.getCustomerNo() + "&loginKey="
								+ AppContext.getLtLoginKey());
					} else {

						MeA.i("商户开通乐收银----加载缓存路径页面");
					}
				} else if ("02".equals(resultCode)) {
					AppContext.lsy_Isopen = "2";

					if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext
							.getOldPageIndex())) {
						MeA.i("商户未开通乐收银----加载Assest页面---"
								+ AppContext.lsy_Isopen);
						webView.loadUrl(AppConfig.INIT_PAGE_PATH + "?num="
								+ AppContext.lsy_Isopen + "&mon="
								+ AppContext.lsy_Amount + "&postType="
								+ AppContext.lsy_Device + "&customer="
								+ AppContext.getCustomerNo() + "&loginKey="
								+ AppContext.getLtLoginKey());
					} else {

						MeA.i("商户未开通乐收银----加载缓存路径页面---");

					}
				} else if ("01".equals(resultCode) || "03".equals(resultCode)) {
					AppContext.lsy_Isopen = "0";
					AppContext.lsy_Amount = "0";

					if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext
							.getOldPageIndex())) {
						MeA.i("商户未开通乐收银----加载Assest页面---"
								+ AppContext.lsy_Isopen);
						webView.loadUrl(AppConfig.INIT_PAGE_PATH + "?num="
								+ AppContext.lsy_Isopen + "&mon="
								+ AppContext.lsy_Amount + "&postType="
								+ AppContext.lsy_Device + "&customer="
								+ AppContext.getCustomerNo() + "&loginKey="
								+ AppContext.getLtLoginKey());
					} else {

						MeA.i("商户未开通乐收银----加载缓存路径页面");

					}
				}
				break;
			case GET_MSG_FAIL:
				MeTools.showToast(UISubMain.this, "请求数据失败");
				break;
			// Sends the user to login and closes this screen. Unlike LOGIN_OUT_DATE, it does not
			// log out first.
			case GOLOGIN:
				MeTools.showToast(UISubMain.this, "登录超时，请重新登陆");
				startActivity(new Intent(UISubMain.this, UILogin.class));
				finish();
				break;
			// Builds a new banner list from the server beans. Each banner gets its image URL,
			// token, click URL and every exposure URL. The list is saved to AppContext after each
			// banner, and pmmap keeps the last exposure URL per token.
			case GETIMAPATH_SUCC:
				List<Imagepath.ImageBean> mapList = (List<Imagepath.ImageBean>) msg.obj;
				ArrayList<MeADInfo> mylist = new ArrayList();
				IMAinfos = mylist;
				if (mapList != null && mapList.size() > 0) {
					for (int j = 0; j < mapList.size(); j++) {
						Imagepath.ImageBean imageBean = mapList.get(j);
						clickUrl = imageBean.cm;
						token = imageBean.token;
						imaUrl = imageBean.url;
						MeADInfo adInfo = new MeADInfo();
						adInfo.setUrl(imaUrl);
						adInfo.setId(token);
						adInfo.setGgURL(clickUrl);
						List<String> listpm = imageBean.pm;
						// pm ends up as the last exposure URL of the bean. If a bean has no
						// exposure URLs, pm keeps the previous bean's value.
						for (int i = 0; i < listpm.size(); i++) {
							pm = listpm.get(i);
							adInfo.getListpm().add(pm);
						}
						IMAinfos.add(adInfo);
						pmmap.put(token, pm);

						try {
							AppContext.setMeImaList(UISubMain.this, mylist);
							AppContext.setMeImaList(UISubMain.this, IMAinfos);

						} catch (IOException e) {
						}
						System.out.println(clickUrl + "--cm--" + token
								+ "---token--" + imaUrl + "---Url--"
								+ pm + "----pm");

					}
				}
				strpmlist.add(pmmap);
				try {

					// Reads the stored exposure map list and works on its first map. If the list
					// is empty or unreadable, the exception is caught and nothing is reported or
					// saved.
					List<Map<String, String>> list3 = MeTools
							.String2mapSceneList(AppContext.getImaListpm());
					Map<String, String> mymap = list3.get(0);

					MeA.i("mymap----size  Q!!!!!!!----"
							+ mymap.size());

					// report every exposure url of each banner
					for (int j = 0; j < IMAinfos.size(); j++) {
						for (int k = 0; k < (IMAinfos.get(j).getListpm()
								.size()); k++) {
							String aString = IMAinfos.get(j).getListpm().get(k);
							MeA.i("曝光接口  M------" + aString);
							getrequestpm(aString);

						}

						// Records each banner id against itself, then saves the map back as the
						// only entry of strpmlist.
						mymap.put(IMAinfos.get(j).getId(), IMAinfos.get(j)
								.getId());
					}
					strpmlist.clear();
					strpmlist.add(mymap);

					AppContext.setImaListpm(UISubMain.this, strpmlist);

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case GETIMAPATH_FAIL:

				break;
			// cashAvailable comes from checkCustomer's response and is passed on unchanged to
			// UICash.
			case CHECK_CUSTOMER_SUCCESS:
				isSending = false;
				String cashAvailable = (String) msg.obj;
				Intent tcintent = new Intent(UISubMain.this, UICash.class);
				tcintent.putExtra("cashAvailable", cashAvailable);
				startActivity(tcintent);
				break;
			case CHECK_CUSTOMER_FAILED:
				isSending = false;
				String reason = (String) msg.obj;
				MeA.i("未开通自助提现原因---" + reason);
				Intent tcintent2 = new Intent(UISubMain.this,
						UICashException.class);
				tcintent2.putExtra("reason", reason);
				startActivity(tcintent2);
				break;

			// Initialises the current device type again before the VIP screen opens, and passes
			// the content saved by checkVip.
			case CHECK_VIP_SUCC:
				AppContext.initMeDevice(UISubMain.this,
						AppContext.getMeCurrDevizeType());
				Intent intent = new Intent(UISubMain.this, ConsumeScreenVip.class);
				intent.putExtra("content", content);
				startActivity(intent);
				break;
			case CHECK_VIP_FAIL:
				startActivity(new Intent(UISubMain.this, ConsumeScreen.class));
				break;
			// Unlike GOLOGIN, this clears the stored login through AppContext.logout before
			// opening UILogin.
			case LOGIN_OUT_DATE:
				MeTools.showToast(UISubMain.this, "登录超时，请重新登陆");
				AppContext.logout(UISubMain.this);
				startActivity(new Intent(UISubMain.this, UILogin.class));
				finish();
				break;
			// A null error shows a generic toast. Code 838 with message "123" opens UIHqbProtocol,
			// code 1120 with "E0" opens login, and code 513 with "E0" shows an expiry toast. Other
			// messages for those codes go to UIHelper.commErrProcess, except that 513 with another
			// message does nothing. Any other code shows its own message unless
			// MeTools.showCommonErr returns true, in which case a fixed toast is shown.
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err == null) {
					MeTools.showToast(UISubMain.this, getResources().getString(
							R.string.requesting_data_error));
				} else if (err.getErrCode() == 838) {
					if ("123".equals(err.getMessage())) {
						startActivity(new Intent(UISubMain.this,
								UIHqbProtocol.class));
					} else {
						UIHelper.commErrProcess(UISubMain.this, err);
					}
				} else if (err.getErrCode() == 1120) {
					if ("E0".equals(err.getMessage())) {
						startActivity(new Intent(UISubMain.this, UILogin.class));
					} else {
						UIHelper.commErrProcess(UISubMain.this, err);
					}
				} else if (err.getErrCode() == 513) {
					if ("E0".equals(err.getMessage())) {
						MeTools.showToast(UISubMain.this, "登录过期，请重新登录");
					}
				} else {
					if (!MeTools.showCommonErr(UISubMain.this, err)) {
						MeTools.showToast(UISubMain.this, err.getMessage());
					} else {
						MeTools.showToast(UISubMain.this, "检测开通失败E00");
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Turns the bound POS list into the comma list that initDevice and setLsyDevice read. For
	 * example, types M35 and ME30 give "M35,ME30", and an empty or null list gives "N" and marks
	 * no device bound.
	 */
	private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
		@Override
		public void onParse(DeviceInfoListBean body) {
			StringBuffer fProducts = new StringBuffer();
			ArrayList<FindDeviceInfoBean> bs = body.getPosList();
			if (bs != null && !bs.isEmpty()) {
				AppContext.setDeviceIsBind(getBaseContext(), true);
				for (int i = 0; i < bs.size(); i++) {
					if (i != 0)
						fProducts.append(",");
					fProducts.append(bs.get(i).getType());
				}
			} else {
				AppContext.setDeviceIsBind(getBaseContext(), false);
				fProducts.append("N");
			}

			AppContext.setUserDevizeType(UISubMain.this,
					fProducts.toString());
		}
	};
	/**
	 * Opens UIAdService with the banner's click URL and content as the title. Positions beyond the
	 * current list are ignored, and any exception is logged, not thrown.
	 */
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
		@Override
		public void onImageClick(MeADInfo info, int position, View imageView) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("广告内容", "第" + position + "个广告");
				// The position is checked against IMAinfos itself, not against the clicked info,
				// because the handler may have replaced the list since the images were bound.
				if (IMAinfos != null && IMAinfos.size() > position) {
					urlcm = IMAinfos.get(position).getGgURL();
					Intent intent = new Intent(UISubMain.this,
							UIAdService.class);
					intent.putExtra("title", IMAinfos.get(position)
							.getContent());
					intent.putExtra("webcm", urlcm);
					startActivity(intent);

				}
			} catch (Exception e) {
				A.e("广告点击跳转异常" + e.toString());
			}

		}

		// Image loading is handed to the Universal Image Loader singleton, which must already be
		// set up elsewhere in the app.
		@Override
		public void displayImage(String imageURL, ImageView imageView) {
			ImageLoader.getInstance().displayImage(imageURL, imageView);
		}

	};

	private void getIsPlugUser() {

	}

	private void fetchNotice() {
	}
}
