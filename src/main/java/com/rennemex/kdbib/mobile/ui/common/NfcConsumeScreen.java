/*
 * Collects an amount for a card-tap payment, checks it against per-transaction limits from a fee
 * request, and opens UINfcPay only once a location string is stored in AppContext. Start-up asks
 * for location and phone-state permissions, then beginLoc starts a fix through the shared Baidu
 * LocationClient held in AppContext. If no location is stored when the user confirms, startConsume
 * also starts a one-shot AMap fix. Both listeners write the same AppContext fields: a
 * "T<lat>|<lng>" string and a city code from seekCityCode. The Baidu path also saves the fix time,
 * which needLocate uses to locate again after 30 minutes.
 */
package com.rennemex.kdbib.mobile.ui.common;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.UINfcPay;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.SwipInfoShowBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 消费界面
 * 
 */
public class NfcConsumeScreen extends BasicActivity implements View.OnClickListener {
	private String amount = "";									// 消费金额
	private Button mBtGoSwip;									// go swipe button
	private EditText mInputAmount;
	/**
	 * Stays null until the fee request returns code "0000" with an object; onClick treats null as
	 * a network failure and will not proceed.
	 */
	private SwipInfoShowBean.Obj mSwipeData;					// 刷卡信息

	/**
	 * Guards startConsume against a second tap while it runs; every return path in startConsume
	 * resets it, and so do the fee observer's onError and onParse.
	 */
	private boolean sending = false;							// sending flag
	/**
	 * Starts at 1000000 and is overwritten with the Baidu location type of each non-zero fix; it
	 * is sent with statistics events and forms the first part of locMsgErr.
	 */
	private int locationCode = 1000000;							// loc code

	private String uMengValue = "";								// umeng value

	/**
	 * Created once in showLocErrDialog, so its text carries locMsgErr as it stood when the dialog
	 * was first built.
	 */
	private RigntsHintDialog dialog;

	/**
	 * The listener currently registered on the shared AppContext.locClient, kept so that locate
	 * and onDestroy can unregister it.
	 */
	private BDLocationListener bdLocationListener;				// baidu listener
	
	/**
	 * limitMax can be lowered by the fee response, including to 0; limitMin stays 15.
	 */
	private double limitMax = 50000;
	private double limitMin = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nfc_consume_layout);
		// Device and customer details attached to several statistics events below.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + "," + "版本: " + Tools.getUmengAppVersion(this) + "," + "手机型号: "
				+ android.os.Build.MODEL + "," + "SDK:" + android.os.Build.VERSION.SDK_INT + "," + "版本号:"
				+ android.os.Build.VERSION.RELEASE;
		// On API 23 and above, locating starts only after permission is granted; below 23,
		// requestPer calls beginLoc directly.
		requestPer();
		setupViews();
	}

	/***
	 * 高德
	 */
	// 高德定位结果：成功时保存经纬度和城市编码，失败时统计并提示
	private AMapLocationClient locationClient = null;		// amap location
	private AMapLocationClientOption locationOption = null;	// amap option
	/**
	 * Reported as is when AMap delivers a null location; an AMap error code replaces it.
	 */
	private String locMsgErr = "999#";						// amap err msg
	/**
	 * One-shot AMap callback; whatever the outcome, the client is stopped and destroyed at the
	 * end, so each startLocation call yields a single result.
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation location) {
			Tools.closeLocationDialog();
			if (location != null) {
				if (location.getErrorCode() == 0) {
					// Five decimals, e.g. 31.2304 and 121.4737 give "T31.23040|121.47370".
					String latitude = String.format("%.5f", location.getLatitude());
					String longitude = String.format("%.5f", location.getLongitude());
					String latitudeAndLongitude = "T" + latitude + "|" + longitude;
					
                    // City code is cleared first so that a failed lookup below leaves it empty
                    // rather than holding an older city.
                    AppContext.setLocateCity(NfcConsumeScreen.this, "");// 暂无定位到的经纬度则没有城市编码
					// A coordinate that formats to "0.00000" counts as no fix, so the location
					// string is stored empty.
					if (TextUtils.equals(latitude, "0.00000") || TextUtils.equals(longitude, "0.00000")) {
						AppContext.setLocateData(NfcConsumeScreen.this, "");
					} else {
						AppContext.setLocateData(NfcConsumeScreen.this, latitudeAndLongitude);

						Tools.figureCount(NfcConsumeScreen.this, 
								AppContext.event_statistics_id,
								AppContext.event_statistics_city1_id, 
								TextUtils.isEmpty(location.getCity()) ? "城市为空" : location.getCity());
						Tools.figureCount(NfcConsumeScreen.this, 
								AppContext.event_statistics_id,
								AppContext.event_statistics_gd_location_succ_id, 
								"使用定位成功");
						if (location != null) {
							if (!TextUtils.isEmpty(location.getCity())) {
								// If the city name gives no code, a second lookup uses the city
								// that Tools.lefuGetCify extracts from the full address.
								seekCityCode(location.getCity());
								if (TextUtils.isEmpty(AppContext.getLocateCity())) {
									seekCityCode(Tools.lefuGetCify(location.getAddress()));
								}
							}
						}
					}
					
					// With false, the error dialog is dismissed only when a location string is now
					// stored.
					closeLocErrDialog(false);
				} else {
					// E.g. locationCode 1000000 and AMap error 12 give "1000000-12".
					locMsgErr = locationCode + "-" + location.getErrorCode();
					Tools.figureCount(NfcConsumeScreen.this,
							AppContext.event_statistics_id,
							AppContext.event_gd_get_location_err_id,
							"locMsgErr: " + locMsgErr);
					Tools.figureCount(NfcConsumeScreen.this, 
							AppContext.event_statistics_id, 
							AppContext.event_gd_get_location_err_msg_id, 
							uMengValue + " locMsgErr : " + locMsgErr);
					showLocErrDialog();
				}
			} else {
				Tools.figureCount(NfcConsumeScreen.this,
						AppContext.event_statistics_id,
						AppContext.event_gd_get_location_null_id,
						"locMsgErr: " + locMsgErr);
				Tools.figureCount(NfcConsumeScreen.this, 
						AppContext.event_statistics_id, 
						AppContext.event_gd_get_location_null_msg_id, 
						uMengValue + " locMsgErr : " + locMsgErr);
				showLocErrDialog();
			}
			stopLocation();
			destroyLocation();
		}
	};
	

	/**
	 * 请求权限
	 */
	private void requestPer() {
		try {
			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= 23) {
				// Request code 1; the result comes back through onRequestPermissionsResult, which
				// forwards it to MPermissionUtils to reach this listener.
				MPermissionUtils.requestPermissionsResult(this, 1,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE },
						new MPermissionUtils.OnPermissionListener() {
							@Override
							public void onPermissionGranted() {
								// True dismisses the error dialog even though no location is
								// stored yet.
								closeLocErrDialog(true);
								beginLoc();
								AppConfig2.logInfo("open permission and gps success");
							}

							@Override
							public void onPermissionDenied() {
								// Denial is only counted; no location starts, so a later confirm
								// goes through startConsume, which calls requestPer again.
								Tools.figureCount(NfcConsumeScreen.this, 
										AppContext.event_statistics_id, 
										AppContext.event_statistics_cancel_location_on_input_amount_id,
										uMengValue);
							}
						});
			} else {
				beginLoc();
			}
		} catch (Exception e) {
			// Closes the progress dialog that startConsume may have opened before calling this.
			Tools.closeLocationDialog();
		}
	}

	/**
	 * 设置界面
	 */
	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		mBtGoSwip = (Button) findViewById(R.id.ok);
		mBtGoSwip.setOnClickListener(this);
		// Stays disabled until AmountTextWatcher sees non-empty text.
		mBtGoSwip.setEnabled(false);
		((TextView) findViewById(R.id.consume_to_merchant)).setText(AppContext
				.getCustomerName());
		mInputAmount = (EditText) findViewById(R.id.consume_input_edit);
		mInputAmount.addTextChangedListener(new AmountTextWatcher(mInputAmount));
		// obtain swip data when onCreate
		CustomerAppModel.getInstance().getCustomerFeeInfo_pos(
				AppContext.getProductType(), mGetFeeObserver);
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.ok:
			if (mSwipeData != null) {
				String amountStr = Tools.s(mInputAmount);
				double amountValue = Tools.parse(amountStr);
				// For product type "MD" with T0 balance checking, the amount must lie within
				// [limitMin, limitMax]. For example, with limitMax 3000, 10 shows the minimum
				// notice, 3000 passes, and 3000.01 shows the maximum notice. When limitMax is 0,
				// every amount is rejected.
				if("true".equals(mSwipeData.enableT0BalanceCheck)
						&& "MD".equalsIgnoreCase(AppContext.getProductType())) {
					if (amountValue >= limitMin && amountValue <= limitMax) {
						// GPS must be on before startConsume runs, whether or not a location is
						// already stored.
						if(Tools.gpsIsOpen(this)) {
							startConsume();
						} else {
							Tools.showOpenGPSDialog(this);
						}
					} else if(amountValue < limitMin) {
						Tools.showNotify(getBaseContext(),
								"单笔最低交易金额" + Tools.amountFormat(String.valueOf(limitMin)) + "元");
					} else if(amountValue > limitMax) {
						Tools.showNotify(getBaseContext(),
								"单笔最高交易金额" + Tools.amountFormat(String.valueOf(limitMax)) + "元");
					}
				} else {
					// In this branch only limitMax is enforced before startConsume; checkMoney
					// still rejects empty, zero and malformed text.
					if (amountValue <= limitMax) {
						if(Tools.gpsIsOpen(this)) {
							startConsume();
						} else {
							Tools.showOpenGPSDialog(this);
						}
					} else if(amountValue < limitMin) {
						Tools.showNotify(getBaseContext(),
								"单笔最低交易金额" + Tools.amountFormat(String.valueOf(limitMin)) + "元");
					} else if(amountValue > limitMax) {
						Tools.showNotify(getBaseContext(),
								"单笔最高交易金额" + Tools.amountFormat(String.valueOf(limitMax)) + "元");
					}
				}
			} else {
				Tools.showNotify(getBaseContext(), "网络异常，请退出重新进入本界面");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 开始消费
	 */
	private void startConsume() {
		// The network check comes before the sending flag, so a device without a network never
		// locks the button.
		if (!Tools.isNetAvail(this)) {
			sending = false;
			mBtGoSwip.setClickable(true);
			Tools.toastNoNetWork(this);
			return;
		}
		
		// Skips the whole body if a previous call is still marked as sending.
		if (!sending) {
			sending = true;
			boolean isValid = checkMoney();
			if(!isValid) {
				sending = false;
				mBtGoSwip.setClickable(true);
				return;
			}
			// The raw text and its Tools.formatAmount form go into static AppContext fields before
			// this screen finishes.
			AppContext.amountForShow = mInputAmount.getText().toString();
			AppContext.amount = Tools.formatAmount(AppContext.amountForShow);

			// Proceeds only with a stored location string, and finishes so that Back from UINfcPay
			// does not return here.
			if (!TextUtils.isEmpty(AppContext.getLocateData())) {
				AppConfig2.logInfo("locate data" + AppContext.getLocateData());
				mBtGoSwip.setClickable(true);
				startActivity(new Intent(this, UINfcPay.class));
				sending = false;
				finish();
			} else {
				// Without a location it shows a progress dialog and re-requests permission, which
				// starts a Baidu fix on grant. It then resets sending so the user can tap again
				// once a fix is stored.
				Tools.showLocationDialog(this);
				requestPer();
				mBtGoSwip.setClickable(true);
				sending = false;
				try {
					// If GPS is off, the user is asked to enable it; otherwise the current
					// locationCode is counted and an AMap one-shot fix starts as a second source.
					if (!Tools.gpsIsOpen(this) && !isFinishing()) {
						Tools.showOpenGPSDialog(this);
					} else {
						Tools.figureCount(this,
								AppContext.event_statistics_id,
								AppContext.event_statistics_get_baidu_code_er_id,
								"locationCode: " + locationCode);
						Tools.figureCount(this,
								AppContext.event_statistics_id,
								AppContext.event_statistics_get_baidu_code_msg_er_id,
								uMengValue + " locationCode : " + locationCode);
						startLocation();
					}
				} catch (Exception e) {
					Tools.figureCount(this, 
							AppContext.event_statistics_id, 
							AppContext.event_statistics_get_baidu_code_er_id, 
							"locationCode: " + "10000001");
					Tools.showNotify("请打开GPS");
				}
			}
		}
	}
	
	/**
	 * 检测金额是否有效
	 */
	private boolean checkMoney() {
		// Each failed rule shakes the field and returns false. Examples: "" fails, "12." fails on
		// the trailing dot, "0.00" fails as zero, and "05" fails on the leading zero. "0.5"
		// passes.
		if(TextUtils.isEmpty((mInputAmount.getText().toString()))) {
			Animation ani1 = AnimationUtils.loadAnimation(this, R.anim.shake);
			mInputAmount.startAnimation(ani1);
			return false;
		} else if(((mInputAmount.getText()).toString()).endsWith(".")) {
			Animation ani1 = AnimationUtils.loadAnimation(this, R.anim.shake);
			mInputAmount.startAnimation(ani1);
			return false;
		} else if(0.00 == Tools.parse(mInputAmount.getText().toString())) {
			Animation ani1 = AnimationUtils.loadAnimation(this, R.anim.shake);
			mInputAmount.startAnimation(ani1);
			return false;
		} else if(((mInputAmount.getText()).toString()).startsWith("0") && !((mInputAmount.getText()).toString()).startsWith("0.")) {
			Animation ani1 = AnimationUtils.loadAnimation(this, R.anim.shake);
			mInputAmount.startAnimation(ani1);
			return false;
		}
		return true;
	}

	// Obtain fee info listener
	private SimpleObserver<SwipInfoShowBean> mGetFeeObserver = new SimpleObserver<SwipInfoShowBean>() {

		@Override
		public void onCompleted() {
			// Closes the progress dialog once the fee request stream completes.
			Tools.closeDialog();
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			sending = false;
			Tools.showNotify(getApplicationContext(), getString(R.string.request_cloud_pay_fail));
		}

		@Override
		public void onParse(SwipInfoShowBean simpleResp) {
			try {
				// Cleared before anything else so that a later exception, which is only logged,
				// cannot leave the flag set.
				sending = false;

				if (TextUtils.equals(simpleResp.returnCode, "0000")) {
					if (simpleResp.object != null) {
						mSwipeData = simpleResp.object;
						if("true".equals(mSwipeData.enableT0BalanceCheck)
								&& "MD".equalsIgnoreCase(AppContext.getProductType())) {
							// limitAmount is capped to [limitMin, 50000], except that values under
							// limitMin give 0. For example, "80000" gives 50000, "3000" gives 3000
							// and "10" gives 0. The hint then shows the range, or a single figure
							// when limitMax is below or equal to limitMin.
							double limitA = Tools.parse(mSwipeData.limitAmount);
							if (limitA > 50000) {
								limitMax = 50000;
							} else if (limitA < limitMin) {
								limitMax = 0;
							} else {
								limitMax = limitA;
							}
							String str = getString(R.string.select_limit1,
									Tools.amountFormat(String.valueOf(limitMin)),
									Tools.amountFormat(String.valueOf(limitMax)));
							if (limitMax < limitMin) {
								str = getString(R.string.select_limit2,
										"0.00");
							} else if (limitMax == limitMin) {
								str = getString(R.string.select_limit2,
										"15.00");
							}
							mInputAmount.setHint(str);
						} else {
							// Other products reset limitMax to 50000 and show only a maximum in
							// the hint.
							limitMax = 50000.00;
							mInputAmount.setHint(getString(R.string.select_limit,
									Tools.amountFormat(String.valueOf(limitMax))));
						}
					}
				} else {
					// An empty returnMsg is replaced by a generic failure text.
					String text = "".equals(simpleResp.returnMsg) ? "获取数据失败" : simpleResp.returnMsg;
					Tools.showNotify(NfcConsumeScreen.this, text);
				}
			} catch (Exception e) {
				AppConfig2.logError("get swip data exception" + e);
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwarded before super so that MPermissionUtils can call the listener passed in
		// requestPer.
		MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Format input amount
	private class AmountTextWatcher implements TextWatcher {
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		/**
		 * Digits, optionally followed by a dot and up to two decimals. "12", "12.", "12.3" and
		 * "12.34" match; "12.345" and ".5" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The button follows emptiness only; validity is checked again in checkMoney.
			mBtGoSwip.setEnabled(!TextUtils.isEmpty(s));
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				String currText = s.toString();
				int len = currText.length();
				if (len > 0) {
					Matcher mat = pat.matcher(currText);
					if (!mat.find()) {
						// Removes the last character only. Because editing the Editable here calls
						// afterTextChanged again, deletion repeats until the text matches or is
						// empty. For example, "12.345" becomes "12.34".
						s.delete(len - 1, len);
					}
				}
			}
		}
	}
	
	/**
	 * 显示定位错误提示
	 */
	private void showLocErrDialog() {
		// Reused across calls so that repeated errors never stack dialogs.
		if(dialog == null) {
			dialog = new RigntsHintDialog(this, "SIX", getString(R.string.permission_alert_hint)
					+ "#" + locMsgErr);
		}
		if(!dialog.isShowing()) {
			dialog.show();
		}
	}
	
	/**
	 * 关闭定位错误提示
	 */
	private void closeLocErrDialog(boolean isSuc) {
		// Dismisses only when a location string is stored or the caller passes true.
		if((!TextUtils.isEmpty(AppContext.getLocateData())) || isSuc) {
			if((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/***
	 * 高德定位
	 */
	private void startLocation() {
		// 初始化client
		locationClient = new AMapLocationClient(this.getApplicationContext());
		// Options are applied before the listener is set and the client started.
		locationOption = getDefaultOption();
		// 设置定位参数
		locationClient.setLocationOption(locationOption);
		// 设置定位监听
		locationClient.setLocationListener(locationListener);
		// 启动定位
		locationClient.startLocation();
	}
	
	/***
	 * 高德的配置
	 */
	private AMapLocationClientOption getDefaultOption() {
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 高精度定位模式
		mOption.setGpsFirst(false); // 不优先使用gps
		mOption.setHttpTimeOut(30000);// 网络请求超时30秒
		mOption.setInterval(2000); // 定位间隔2秒
		mOption.setNeedAddress(true); // 返回逆地理地址信息
		mOption.setOnceLocation(true); // 单次定位
		mOption.setOnceLocationLatest(true);// 等待wifi刷新
		// Set through a static method of the option class rather than on mOption.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); // 网络请求协议为HTTP
		mOption.setSensorEnable(false);// 不使用传感器
		mOption.setWifiScan(true); // 开启wifi扫描
		mOption.setLocationCacheEnable(true); // 开启定位缓存
		return mOption;
	}
	
	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// 停止定位
		if (null != locationClient) {
			// Null check needed because the listener destroys and nulls the client after each
			// result.
			locationClient.stopLocation();
		}
	}

	/**
	 * 销毁定位
	 */
	private void destroyLocation() {
		if (null != locationClient) {
			/**
			 * 如果AMapLocationClient是在当前Activity实例化的，
			 * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
			 */
			locationClient.onDestroy();
			// Nulled so that stopLocation and destroyLocation do nothing until startLocation
			// builds a new client.
			locationClient = null;
			locationOption = null;
		}
	}
		
	@Override
	protected void onPause() {
		// Closes any progress dialog before the screen leaves the foreground.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so a stale or missing location triggers a new Baidu
		// fix.
		beginLoc();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The client is shared through AppContext, so this screen's listener must be removed or it
		// outlives the activity.
		if (AppContext.locClient != null && bdLocationListener != null) {
			AppContext.locClient.unRegisterLocationListener(bdLocationListener);
		}
		super.onDestroy();
	}
	
	/**
	 * 开始定位
	 */
	private void beginLoc() {
		// Also reached from the permission grant in onCreate, so locate may run twice at start;
		// locate replaces the earlier listener each time.
		if (needLocate() || TextUtils.equals(AppContext.getLocateData(), "")) {// 如果超过30分钟或者经纬度为空则重新定位
			locate();
		}
	}
	
	/**
	 * 百度开启定位
	 */
	private void locate() {
		try {
			if (AppContext.locClient == null) {
				// Built with the application context because the client is kept in a static field
				// beyond this activity.
				AppContext.locClient = new LocationClient(AppContext.appContext);
				Tools.figureCount(this, 
						AppContext.event_statistics_id,
						AppContext.event_statistics_get_baidu_code_er_id,
						"百度定位需重新初始化");
			}
			if (AppContext.locClient != null) {
				// Each call replaces this screen's listener on the shared client.
				if (bdLocationListener != null) {
					AppContext.locClient.unRegisterLocationListener(bdLocationListener);
				}
				bdLocationListener = new BDLocationListener() {// 注册监听函数
					@Override
					public void onReceiveLocation(BDLocation location) {
						// If either coordinate is exactly 0, the fix time, location string and
						// city code are all cleared, so the next beginLoc locates again.
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							String latitude = String.format("%.5f", location.getLatitude());
							String longitude = String.format("%.5f", location.getLongitude());
							String latitudeAndLongitude = "T" + latitude + "|" + longitude;
							
							AppConfig2.logInfo("## latitude,lontitude: " + latitudeAndLongitude);
							
	                        AppContext.setLocateCity(NfcConsumeScreen.this, "");// 暂无定位到的经纬度则没有城市编码
							// This saved time is the value needLocate compares against 30 minutes.
							AppContext.setLastLocateTime(NfcConsumeScreen.this);
							
							locationCode = location.getLocType();
							if (TextUtils.equals(latitude, "0.00000") || TextUtils.equals(longitude, "0.00000")) {
								AppContext.setLocateData(NfcConsumeScreen.this, "");
							} else {
								Tools.closeLocationDialog();
								AppContext.setLocateData(NfcConsumeScreen.this, latitudeAndLongitude);
								
								Tools.figureCount(NfcConsumeScreen.this, 
										AppContext.event_statistics_id, 
										AppContext.event_statistics_city_id, 
										TextUtils.isEmpty(location.getCity()) ? "城市为空" : location.getCity());
								if (location != null) {
									if (!TextUtils.isEmpty(location.getCity())) {
										seekCityCode(location.getCity());
										if (TextUtils.isEmpty(AppContext.getLocateCity())) {
											seekCityCode(Tools.lefuGetCify(location.getAddrStr()));
										}
									}
								}
							}
						} else {
							AppContext.clearLastLocateTime(NfcConsumeScreen.this);
							AppContext.setLocateData(NfcConsumeScreen.this, "");
							AppContext.setLocateCity(NfcConsumeScreen.this, "");
						}

						// Stops the shared client after the first result, which makes each locate
						// call a single fix.
						if ((AppContext.locClient != null) && AppContext.locClient.isStarted()) {
							AppConfig2.logInfo("## locClient.stop..");
							AppContext.locClient.stop();
						}
						
						closeLocErrDialog(false);
					}
				};
				// Registered before start so that the first result reaches this listener.
				AppContext.locClient.registerLocationListener(bdLocationListener);
				// 设置定位参数
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
				option.setCoorType("gcj02");// 返回gcj02坐标
				option.setScanSpan(1); // 设置发起定位请求的间隔时间
				option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
				option.setAddrType("all");// 返回的定位结果包含地址信息
				AppContext.locClient.setLocOption(option);// 设置定位参数
				AppContext.locClient.start(); // 调用此方法开始定位
			}
		} catch (Exception ex) {
			Tools.figureCount(this, 
					AppContext.event_statistics_id, 
					AppContext.event_statistics_get_baidu_code_er_id, 
					"执行百度定位异常");
			AppConfig2.logError("## locate SDK err", ex);
		}
	}
	
	/**
	 * 查找城市省市县编号
	 * @param city
	 */
	private void seekCityCode(String city) {
		// Empty names return early, leaving the code the callers just cleared.
		if (TextUtils.isEmpty(city)) {
			return;
		}
		
		System.out.println("==============++++++++++++++++++++++++===============" + city);
		InputStream in;
		// Names starting with these four prefixes get a fixed code without reading the asset. The
		// code chosen depends on whether the trimmed name equals the prefix followed by "市".
		if (city.startsWith("北京")) {
			if (city.trim().equals("北京市")) {
				AppContext.setLocateCity(this, "1101");
			} else {
				AppContext.setLocateCity(this, "1102");
			}
			return;
		} else if (city.startsWith("天津")) {
			if (city.trim().equals("天津市")) {
				AppContext.setLocateCity(this, "1201");
			} else {
				AppContext.setLocateCity(this, "1202");
			}
			return;
		} else if (city.startsWith("重庆")) {
			if (city.trim().equals("重庆市")) {
				AppContext.setLocateCity(this, "5001");
			} else {
				AppContext.setLocateCity(this, "5002");
			}
			return;
		} else if (city.startsWith("上海")) {
			if (city.trim().equals("上海市")) {
				AppContext.setLocateCity(this, "3101");
			} else {
				AppContext.setLocateCity(this, "3102");
			}
			return;
		}
		
		try {
			in = getAssets().open("city_json3.txt");
			// Reads the whole asset into a buffer sized by available(), decodes it as GB2312, and
			// looks up the trimmed city name as a key of the JSON object.
			byte b[] = new byte[in.available()];
			in.read(b);
			in.close();
			String str = new String(b, "GB2312");
			JSONObject object = new JSONObject(str);
			// getString throws JSONException for a missing key, so an unknown city is counted
			// under the JSON event and the code stays empty.
			String code = object.getString(city.trim());
			AppContext.setLocateCity(this, TextUtils.isEmpty(code) ? "" : code);
		} catch (IOException e) {
			Tools.figureCount(this, 
					AppContext.event_statistics_id, 
					AppContext.event_statistics_city_code_io_ex_id,
					TextUtils.isEmpty(city) ? "城市编码为空" : city);
		} catch (JSONException e) {
			Tools.figureCount(this, 
					AppContext.event_statistics_id, 
					AppContext.event_statistics_city_code_json_ex_id,
					TextUtils.isEmpty(city) ? "城市编码为空" : city);
		} catch (Exception e) {
			Tools.figureCount(this, 
					AppContext.event_statistics_id, 
					AppContext.event_statistics_city_code_json_ex_id,
					TextUtils.isEmpty(city) ? "城市编码为空" : city);
		}
		
		// Counts every lookup that ends without a code, whichever path failed.
		if (TextUtils.isEmpty(AppContext.getLocateCity())) {
			Tools.figureCount(this, 
					AppContext.event_statistics_id, 
					AppContext.event_statistics_city_code_id,
					TextUtils.isEmpty(city) ? "城市编码为空" : city);
		}
	}
	
	/**
	 * 是否需要定位
	 */
	private boolean needLocate() {
		String lastTime = AppContext.getLastLocateTime();
		AppConfig2.logInfo("## loc lastTime:" + lastTime);
		// No saved time means the app has never located, or the last Baidu fix was zero.
		if ("".equals(lastTime)) {
			AppConfig2.logInfo("## no send time saved! locating..");
			return true;
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.US);
				Date lastDate = sdf.parse(lastTime);
				Date dateSys = new Date();
				// Whole minutes by integer division: 29 min 59 s gives 29 and skips the fix, and
				// 30 min gives 30 and locates.
				long minutes = (dateSys.getTime() - lastDate.getTime()) / (60 * 1000);

				if (minutes >= 30) {
					AppConfig2.logInfo("## minutes >= 30! locating..");
					return true;
				} else {
					AppConfig2.logInfo("## minutes < 30! ignore..");
					return false;
				}
			} catch (ParseException e) {
				AppConfig2.logError("calcute locate time err", e);
			}
		}
		// A parse failure returns false, though beginLoc still locates when no location string is
		// stored.
		return false;
	}
}
