/*
 * Hosts the H5 page for buying an LSY order and connects it to card-reader hardware. onCreate
 * starts a location fix when none was saved or 30 minutes have passed. It then gives the page the
 * login key both as a cookie and as a LOGINKEY request header, and loads the URL from the Intent.
 * When the page, through MyWebChromeClient, posts U.LSY_SWIP_CARD with device, amount, fee and
 * rate, MyHandler stores them and getExtOrderNo asks the server for an order number on a worker
 * thread. A success message then maps the device string to a reader type, closes that reader's old
 * link in the background and opens its Bluetooth search screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.LsyBtSearchBTbbpos;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.qpos.LsyQPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.LsyBtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LsyBtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.LsyBtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.LsyBtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.utils.DigestUtils;
import com.rennemex.merchantedition.kdbib.mobile.utils.IShuaEntity;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.merchantedition.kdbib.mobile.utils.U;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.tendcloud.tenddata.TCAgent;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UILeShouYin extends Activity implements View.OnClickListener {

	private WebView webView;
	/**
	 * Starting page from the Intent; isAppPage also counts its host as an app host.
	 */
	private String url = "";
	/**
	 * Last URL passed through shouldOverrideUrlLoading.
	 */
	private String url_bundle = "";

	/**
	 * Created with the activity on the main thread, so messages sent by the worker thread in
	 * getExtOrderNo are handled on the UI thread.
	 */
	private Handler mHandler = new MyHandler();
	/**
	 * These codes share msg.what with U.LSY_SWIP_CARD in MyHandler, so none of them may equal that
	 * value.
	 */
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;

	private String resultCode;
	private String resultMsg;
	/**
	 * device, amount, feeAmount and tradeRates are filled from the page's LSY_SWIP_CARD message;
	 * device is read again when OPERATE_SUCCESS arrives.
	 */
	private String device;
	private String amount;
	private String orderNo;
	private String feeAmount;
	private String tradeRates;
	private String url2;
	private boolean isFromMain;
	private JSONObject mJsonResult;
	private MeDevizeType type;
	private boolean isNotification;
	protected static Gson mGson = new GsonBuilder().create();
	private boolean isSending;
	private JSONEntity<IShuaEntity> mJsonEntity;
	private boolean isLsy = true;
	private boolean tohome;
	/**
	 * Kept so onDestroy can unregister it from the shared LocationClient.
	 */
	private BDLocationListener locListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_lsy_show);

		MeA.e("--------------------onCreate");
		// 开启定位服务
		beginLoc();

		// 与H5 页面同步cookie
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// The cookie is set for the app base URL before any page loads, so requests to that host
		// carry the login key.
		cookieManager.setCookie(MeA.LEFU_CUSTOMERAPP, "LOGINKEY=" + AppContext.getLtLoginKey());

		webView = (WebView) findViewById(R.id.ui_wv_lsy);
		WebSettings webSet = webView.getSettings();
		webSet.setDefaultTextEncodingName("UTF-8");

		webSet.setJavaScriptEnabled(true);
		webSet.setCacheMode(WebSettings.LOAD_DEFAULT);

		webSet.setAppCacheEnabled(true);
		webSet.setAppCacheMaxSize(1024 * 1024);
		webSet.setSavePassword(false);
		// Two separate MyWebViewClient instances serve as the download listener and the page
		// client; the class holds no state of its own.
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(this, mHandler));
		webView.setWebViewClient(new MyWebViewClient()); // 只有加上了这个才能进行网页跳转否则网页跳转会交给android系统

		Intent intent = this.getIntent();
		isNotification = intent.getBooleanExtra("isNotification", false);
		AppContext.isNotification = isNotification;
		// The extra must be present, because the contains check below throws NullPointerException
		// on a null url.
		url = intent.getStringExtra("url");
		tohome = intent.getBooleanExtra("tohome", false);

		// Only these two page paths report an analytics event; any other URL loads without one.
		if (url.contains("/lsycustomerorder/pageToLsyIntroduce")) {
			TCAgent.onEvent(UILeShouYin.this, "Click_LSY_mainPage", "Never_Buy");
		}else if(url.contains("/lsycustomerorder/pageToLsyBuyComplite")){
			TCAgent.onEvent(UILeShouYin.this, "Click_LSY_mainPage", "Already_Buy");
		}
		// Stored in AppContext so onResume can reload the same page.
		AppContext.lsy_url = url;
		Map<String,String> map = new HashMap<String, String>();
		map.put("LOGINKEY", AppContext.getLtLoginKey());
		webView.loadUrl(url,map);
	}
	
	
	
	@Override
	protected void onResume() {
		MeA.e("--------------------onResume");
		// Reloads the stored page whenever the shared isFromMain flag has been cleared, then sets
		// it back to true so later resumes keep the current page.
		if (!AppContext.isFromMain) {
			AppContext.isFromMain = true;
			Map<String,String> map = new HashMap<String, String>();
			map.put("LOGINKEY", AppContext.getLtLoginKey());
			MeA.e("AppContext.lsy_url"+AppContext.lsy_url);
			webView.loadUrl(AppContext.lsy_url,map);
		}
		super.onResume();
	};

	// 根据H5传过来的乐刷易金额去获取外部单号
	private void getExtOrderNo(final String amount, final String feeAmount, final String tradeRates) {
		// Time and signature are computed before the thread starts, so the digest covers exactly
		// the transactionTime string that is sent.
		final String transactionTime = getDate();
		final String md5 = getMd5(transactionTime);
		Thread mThread = new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("businessNo", AppContext.getCustomerNo());
					// amount, feeAmount and tradeRates go out as the page supplied them; only the
					// copy in AppContext.amount is passed through MeTools.formatAmount.
					params.put("amount", amount);

					// cycle and payType are fixed for every request.
					params.put("cycle", "30");
					params.put("md5", md5);
					params.put("transactionTime", transactionTime);
					params.put("feeAmount", feeAmount);
					params.put("tradeRates", tradeRates);// 扣率
					params.put("payType", "1");
					String result = Caller.doPost1(params, AppContext.getLoginKey(), "Android",
							"https://app.example/fp-app/lsyorder/buyLSYOrder");
					JSONObject json = new JSONObject(result);
					resultCode = json.optString("code");
					resultMsg = json.optString("msg");

					// Only code 0000 counts as success; another code sends OPERATE_FAILED, and a
					// missing content object or malformed JSON throws into the catch, which sends
					// OPERATE_FAILED with the exception.
					if ("0000".equals(resultCode)) {
						mJsonResult = json.getJSONObject("content");
						orderNo = mJsonResult.optString("orderNo");
						// Published in AppContext so UILsySuccess can build its finish-page URL
						// from it.
						AppContext.extOrderNo = orderNo;
						MeA.i("orderNo-------->" + AppContext.extOrderNo);
						UIHelper.sendMsgToHandler(mHandler, OPERATE_SUCCESS);

					} else {
						UIHelper.sendMsgToHandler(mHandler, OPERATE_FAILED);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(mHandler, OPERATE_FAILED, e);
				}
			}
		};
		mThread.start();
	}

	private String getMd5(String transactionTime) {
		// 商户号 + 交易时间 + 乐刷易订单常量 ( 业务常量 BUYLSYORDER ) 按照此顺序拼接字符串，使用MD5加密生成32位小写加密串
		String md5String = AppContext.getCustomerNo() + transactionTime + "BUYLSYORDER";
		// For customer number C and 14-digit time T, the input is C + T + BUYLSYORDER;
		// getExtOrderNo sends the same T as transactionTime.
		return DigestUtils.md5DigestAsHex(md5String.getBytes());
	}

	// 获取当前时间
	private String getDate() {
		Date now = new Date();
		// Gives a 14-character stamp in the default time zone: year, month, day, 24-hour hour,
		// minute and second run together.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return simpleDateFormat.format(now);
	}

	@Override
	protected void onDestroy() {
		// Only the listener is removed; the shared LocationClient stays in AppContext and is not
		// stopped here.
		if (AppContext.locClient != null && locListener != null)
			AppContext.locClient.unRegisterLocationListener(locListener);
		super.onDestroy();
	}

	/**
	 * 开始定位
	 */
	private void beginLoc() {
		if (needLocate()) {
			// The time is saved before the request starts, so a needLocate check within 30 minutes
			// returns false even if this fix never arrives.
			AppContext.setLastLocateTime(this);
			locate();
		}
	}

	/**
	 * 在需要定位的时候，开始请求百度sdk进行定位
	 */
	private void locate() {

		try {

			// The client is shared app-wide and created lazily with the application context, so it
			// does not hold this activity.
			if (AppContext.locClient == null) {
				AppContext.locClient = new LocationClient(AppContext.appContext);
			}
			if (AppContext.locClient != null) {
				locListener = new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {

						// Rounds to five decimals and packs as T, latitude, a bar, then longitude;
						// for example 12.345678 and 98.7654321 become T12.34568|98.76543.
						String latitude = String.format("%.5f", location.getLatitude());
						String longitude = String.format("%.5f", location.getLongitude());

						String locationData = "T" + latitude + "|" + longitude;

						MeA.i("## latitude,lontitude: " + locationData);

						AppContext.setLocateData(UILeShouYin.this, locationData);

						// 停止sdk
						if (AppContext.locClient != null) {

							// The client is stopped after the first fix, so each locate call saves
							// one position.
							if (AppContext.locClient.isStarted()) {
								MeA.i("## locClient.stop..");
								AppContext.locClient.stop();
							}
						}
					}
				};
				AppContext.locClient.registerLocationListener(locListener);

				// 初始化配置option
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				option.setCoorType("gcj02"); // gcj02 国测局经纬度坐标系
				option.setScanSpan(1);
				option.setIsNeedAddress(false);
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			MeA.e("## locate SDK err", e);
		}

	}

	/**
	 * 判断距离上次定位是否运行定位请求关闭<br>
	 * 1.定位暂存为空，即第一次定位；<br>
	 * 2.暂存的最后一次定位时间到现在的时间间隔大于30分钟；
	 * 
	 * @return true - 需要定位上传；false - 不需要
	 */
	private boolean needLocate() {
		String lastTime = AppContext.getLastLocateTime();

		MeA.i("## loc lastTime:" + lastTime);

		// An empty saved time means no fix was ever recorded, so locating always runs in that
		// case.
		if ("".equals(lastTime)) {
			MeA.i("## no send time saved! locating..");
			return true;
		}

		try {
			Date locDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(lastTime);
			long now = new Date().getTime();
			long last = locDate.getTime();

			// Whole minutes, truncated: a gap of 29 minutes 59 seconds gives 29 and skips
			// locating, while exactly 30 minutes gives 30 and locates.
			long min = (now - last) / 60000;

			if (min >= 30) {
				MeA.i("## minutes >= 30! locating..");
				return true;
			} else {
				MeA.i("## minutes < 30! ignore..");
				return false;
			}

		} catch (ParseException e) {
			// An unparseable saved time skips locating instead of forcing one.
			MeA.e("calcute locate time err", e);
			return false;
		}
	}

	/**
	 * closeLandi, closeBbpos, closeTy, closeCenter, closeNewland and closeQpos each run one SDK
	 * disconnect on a new thread so the UI thread does not wait on it; their callbacks ignore the
	 * outcome, and each needs its AppContext device object to be non-null.
	 */
	private void closeLandi() {
		Thread mTread = new Thread() {
			@Override
			public void run() {
				AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {

					@Override
					public void closeSucc() {

					}
				});
			}
		};
		mTread.start();

	}

	public void closeBbpos() {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				AppContext.mEBTbbposCaller.disconnectBTv2();
			}
		};
		mThread.start();
	}

	public void closeTy() {
		Thread mThread = new Thread() {

			@Override
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
					@Override
					public void onError(int errCode, String msg) {
					}
					@Override
					public void closeSucc() {

					}
				});
			}
		};
		mThread.start();
	}

	public void closeCenter() {
		new Thread() {
			public void run() {
				AppContext.controller.closeBluetooth();
			}
		}.start();

	}

	public void closeNewland() {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				AppContext.newLandPos.closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {

					@Override
					public void result(int arg0) {
					}
				});

			}
		};
		mThread.start();
	}

	private void closeQpos() {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		};
		mThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private boolean isAppPage(String target) {
		// Hosts are compared case-insensitively with the app base URL's host and the starting
		// url's host; a null target or a URL with no host, such as a relative path, returns false.
		String host = target == null ? null : Uri.parse(target).getHost();
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(MeA.LEFU_CUSTOMERAPP).getHost())
				|| (url != null && host.equalsIgnoreCase(Uri.parse(url).getHost()));
	}

	private class MyWebViewClient extends WebViewClient implements DownloadListener {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Keeps every navigation inside this WebView by loading it here and returning true; the
		 * LOGINKEY header is added only when isAppPage accepts the host.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAppPage(url)) {
				Map<String,String> map = new HashMap<String, String>();
				map.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url,map);
			} else {
				view.loadUrl(url);
			}
			url_bundle = url;

			MeA.i("url------------>" + url);

			return true;

		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error replaces the page with the local error page; the failing URL is not
			// kept.
			webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);

		}

		// 打开下载链接
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to another app through ACTION_VIEW; with no matching app,
			// startActivity throws ActivityNotFoundException.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The bundle is read only in the LSY_SWIP_CARD case, where the page's values arrive.
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case OPERATE_SUCCESS:
				// Each branch sets the reader type, closes any open link to that reader and opens
				// its Bluetooth search screen; a device string not listed here starts nothing.
				if ("M188".equals(device)) {
					type = MeDevizeType.M188;
					AppContext.initMeDevice(UILeShouYin.this, type);

					closeBbpos();
					Intent intent = new Intent(UILeShouYin.this, LsyBtSearchBTbbpos.class);
					startActivity(intent);

				} else if ("ME30".equals(device)) {

					type = MeDevizeType.ME30;
					AppContext.initMeDevice(UILeShouYin.this, type);
					closeNewland();
					Intent intent2 = new Intent(UILeShouYin.this, LsyBtSearchNewLand.class);
					startActivity(intent2);

				} else if ("C821".equals(device)) {

					type = MeDevizeType.C821;
					AppContext.initMeDevice(UILeShouYin.this, type);
					closeCenter();
					Intent intent2 = new Intent(UILeShouYin.this, LsyBtSearchDralero.class);
					startActivity(intent2);
				} else if ("TY633".equals(device)) {

					type = MeDevizeType.TY;
					AppContext.initMeDevice(UILeShouYin.this, type);
					closeTy();
					Intent intent2 = new Intent(UILeShouYin.this, LsyBtSearchTy.class);
					startActivity(intent2);
				} else if ("M35".equals(device) || "LD18".equals(device)) {
					// M35 and LD18 share the Landi close call and search screen.
					if ("M35".equals(device)) {
						type = MeDevizeType.M35;
					} else if ("LD18".equals(device)) {
						type = MeDevizeType.LD18;
					}
					AppContext.initMeDevice(UILeShouYin.this, MeDevizeType.M35);
					closeLandi();
					Intent lsyLandi = new Intent(UILeShouYin.this, LsyBtSearchLandi.class);
					startActivity(lsyLandi);

				} else if ("A19".equals(device)) {
					MeA.e("A19.equals(device)------->currentDevicetype--" + AppContext.getMeCurrDevizeType());
					type = MeDevizeType.Qpos;
					AppContext.initMeDevice(UILeShouYin.this, type);
					closeQpos();
					Intent lsyqpos = new Intent(UILeShouYin.this, LsyQPBtSearchQpos.class);
					startActivity(lsyqpos);
				}
				break;
			case OPERATE_FAILED:

				break;
			case U.LSY_SWIP_CARD:
				// Each value is cast to String; a key the page did not send leaves its field null.
				device = (String) bundle.get("device");
				amount = (String) bundle.get("amount");
				feeAmount = (String) bundle.get("feeAmount");
				tradeRates = (String) bundle.get("tradeRates");
				MeA.e("H5传过来的充值金额------------->" + amount);
				MeA.e("H5传过来的免手续费额度------------->" + feeAmount);
				MeA.e("H5传过来的费率------------->" + tradeRates);
				AppContext.lsyAmountForShow = amount;
				AppContext.amountForShow = amount;// 支付成功页面显示的乐刷易金额
				// amountForShow and lsyAmountForShow keep the raw text for display, while
				// AppContext.amount holds the formatted amount.
				AppContext.amount = MeTools.formatAmount(amount);
				// The fields above are stored first because the OPERATE_SUCCESS branch reads
				// device once the worker thread reports back.
				getExtOrderNo(amount, feeAmount, tradeRates);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes, in order: to the navigation screen when opened with tohome, back through page
		// history, to the navigation screen when opened from a notification, or else just closes;
		// the key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tohome) {
				startActivity(new Intent(this, MeUINavi.class));
				finish();
			} else if (webView.canGoBack()) {
				webView.goBack();
			} else if (isNotification) {
				startActivity(new Intent(this, MeUINavi.class));
				finish();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
