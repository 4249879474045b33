/*
 * Shows a four-page swipeable intro with four indicator dots, and a button on the last page leads
 * to login. On creation it asks for location and phone permissions on API 23 and up. When they are
 * granted, or on older devices, it starts the Baidu LocationClient shared through AppContext, but
 * only if no location data is stored yet. Separately it starts a one-shot AMap location when no
 * location data is stored. Both location callbacks round the coordinates to five decimals, store
 * them in AppContext and log statistics. When the resolved city matches one of three names they
 * call setIP, which points the static base URLs in A and MeA at another host.
 */
package com.rennemex.kdbib.mobile.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class UIIntroduction extends BasicActivity implements View.OnClickListener {
	private ViewPager pager;
	/**
	 * Pre-inflated page views in page order. MyAdapter serves them by index, and index 3 holds the
	 * open button, so this order must match the four dots.
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * Row holding the four indicator dots; it is hidden on the last page.
	 */
	private LinearLayout lunbo;
	private ImageView one,two,three,four;
	private RigntsHintDialog mDialog;
	/**
	 * Set true only by the permission-denied callback. requestPer reads it to decide whether to
	 * start the AMap location.
	 */
	private boolean isPermissionDenied=false;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	/**
	 * Location type reported by the Baidu callback; it keeps its initial value until that callback
	 * runs. It becomes the first half of locMsgErr on an AMap failure.
	 */
	private int locationCode=1000000;
	/**
	 * Error text sent with AMap statistics. A failed fix replaces it with locationCode + "-" +
	 * error code; a null result sends it unchanged.
	 */
	private String locMsgErr="999#";
	/**
	 * The current Baidu listener, kept so it can be unregistered from the shared
	 * AppContext.locClient before a new one is added and again in onDestroy.
	 */
	private BDLocationListener locListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppManager.getInstance().putActivity(this);
		setContentView(R.layout.welcome_main);
		// Permissions and location start before the views are wired up; the permission outcome
		// arrives later through onRequestPermissionsResult.
		requestPer();

		lunbo = (LinearLayout)findViewById(R.id.layout_3545);
		one = (ImageView) findViewById(R.id.one);
		two = (ImageView) findViewById(R.id.two);
		three = (ImageView) findViewById(R.id.three);
		four = (ImageView) findViewById(R.id.four);
		one.setOnClickListener(UIIntroduction.this);
		two.setOnClickListener(UIIntroduction.this);
		three.setOnClickListener(UIIntroduction.this);
		four.setOnClickListener(UIIntroduction.this);

		pager = (ViewPager) findViewById(R.id.welcome_guidePages);
		views.add(View.inflate(this, R.layout.welcome_one, null));
		views.add(View.inflate(this, R.layout.welcome_two, null));
		views.add(View.inflate(this, R.layout.welcome_three, null));
		views.add(View.inflate(this, R.layout.welcome_four, null));

		// Only the fourth page has the open button, and its click goes to onClick here.
		views.get(3).findViewById(R.id.welcome_open)
				.setOnClickListener(this);
		pager.setAdapter(new MyAdapter());
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			/**
			 * position : 当前页面，及你点击滑动的页面 positionOffset:当前页面偏移的百分比
			 * positionOffsetPixels:当前页面偏移的像素位置
			 */
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Highlights the dot for the selected page. On the last page the whole dot row is
				// hidden and the dots are left unchanged. Example: swiping to position 1 selects
				// dot two and resets one, three and four.
				switch (position) {
					case 0:
						lunbo.setVisibility(View.VISIBLE);
						one.setImageResource(R.drawable.icon_lunbo_select);
						two.setImageResource(R.drawable.icon_lunbo);
						three.setImageResource(R.drawable.icon_lunbo);
						four.setImageResource(R.drawable.icon_lunbo);
						break;
					case 1:
						lunbo.setVisibility(View.VISIBLE);
						one.setImageResource(R.drawable.icon_lunbo);
						two.setImageResource(R.drawable.icon_lunbo_select);
						three.setImageResource(R.drawable.icon_lunbo);
						four.setImageResource(R.drawable.icon_lunbo);
						break;
					case 2:
						lunbo.setVisibility(View.VISIBLE);
						one.setImageResource(R.drawable.icon_lunbo);
						two.setImageResource(R.drawable.icon_lunbo);
						three.setImageResource(R.drawable.icon_lunbo_select);
						four.setImageResource(R.drawable.icon_lunbo);
						break;
					case 3:
						lunbo.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A dot click moves the pager to the matching page, and the page change then fires
		// onPageSelected to update the dots.
		switch (v.getId()) {
			case R.id.welcome_open://跳转到登录界面
			{
				startActivity(new Intent(UIIntroduction.this, UILogin.class));
				// Finishing the intro means back from login does not return here.
				finish();
			}
			break;
			case R.id.one:
				pager.setCurrentItem(0);

				break;
			case R.id.two:
				pager.setCurrentItem(1);

				break;
			case R.id.three:
				pager.setCurrentItem(2);

				break;
			case R.id.four:
				pager.setCurrentItem(3);

				break;
			default:
				break;
		}


	}

	/**
	 * Serves the pre-inflated views directly. instantiateItem adds the view at that position and
	 * returns it as its key, so isViewFromObject is an identity check. destroyItem only detaches
	 * the view, and the views are never re-inflated.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		/*
		 * view : 当前视图 object：需要加载的视图
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * On API 23 and up, asks for five permissions through MPermissionUtils. Its listener starts
	 * the Baidu location on grant; on denial it records the flag, logs it and shows a hint dialog.
	 * Below API 23 it starts the Baidu location directly. Any exception from this step is
	 * swallowed. Afterwards, unless a denial was recorded, it starts the AMap location when
	 * AppContext holds no location data.
	 */
	private void requestPer() {
		try {
			if(Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
				MPermissionUtils.requestPermissionsResult(this, 1,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE},
						new MPermissionUtils.OnPermissionListener() {
							@Override
							public void onPermissionGranted() {
								beginLoc();
								A.i("open permission and gps success");
							}

							@Override
							public void onPermissionDenied() {
								isPermissionDenied = true;
								Tools.figureCount(UIIntroduction.this, AppContext.event_statistics_id, AppContext.event_statistics_cancel_location_id, "用户点击取消定位和电话权限");
								// The dialog is built on the first denial and reused after that.
								if (mDialog == null) {
									mDialog = new RigntsHintDialog(UIIntroduction.this, "SIX",getString(R.string.open_location_tips));
								}
								mDialog.show();
							}
						});
			}else{
				beginLoc();
			}
		}catch(Exception e){}

		if (!isPermissionDenied) {
			if (TextUtils.equals(AppContext.getLocateData(), "")) {
				startLocation();

			}
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is an inner class that references this activity, so it is detached from the
		// application-wide client when the activity is destroyed.
		if (AppContext.locClient != null && locListener != null)
			AppContext.locClient.unRegisterLocationListener(locListener);
		super.onDestroy();
	}

	/**
	 * Starts the Baidu location only when no location data is stored, recording the attempt time
	 * in AppContext first.
	 */
	private void beginLoc(){
		if (TextUtils.equals(AppContext.getLocateData(), "")) {
			AppContext.setLastLocateTime(this);
			locate();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards the result so MPermissionUtils can call the listener that requestPer
		// registered.
		MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super
				.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Creates AppContext.locClient if it is missing and logs that it had to be created. It then
	 * swaps in a fresh listener and starts a high-accuracy gcj02 location with address lookup.
	 * Exceptions are counted and logged, not thrown.
	 */
	private void locate() {
		try {

			if (AppContext.locClient == null) {
				AppContext.locClient = new LocationClient(AppContext.appContext);
				Tools.figureCount(this, AppContext.event_statistics_id,
						AppContext.event_statistics_get_baidu_code_er_id, "百度定位需重新初始化");
			}
			if (AppContext.locClient != null) {
				// Removing the previous listener first means repeated calls never leave several
				// listeners on the shared client.
				if (locListener != null)
					AppContext.locClient.unRegisterLocationListener(locListener);
				locListener = new BDLocationListener() {
							@Override
							public void onReceiveLocation(BDLocation location) {
								// Rounds to five decimals; for example 39.9042118 becomes
								// "39.90421".
								String latitude = String.format("%.5f", location.getLatitude());
								String longitude = String.format("%.5f", location.getLongitude());
								String locateData = "T" + latitude + "|"
										+ longitude;
								A.i("## latitude,lontitude: "
										+ locateData);
								AppContext.latitude = latitude;
								AppContext.longitude = longitude;
								AppContext.setlatitude(UIIntroduction.this, latitude);
								AppContext.setlongitude(UIIntroduction.this, longitude);
								locationCode=location.getLocType();
								// A "0.00000" latitude or longitude counts as no fix. The
								// coordinates are still stored, but no city statistic is sent and
								// no URL switch happens.
								if (!TextUtils.equals(latitude, "0.00000") && !TextUtils.equals(longitude, "0.00000")) {
									Tools.figureCount(UIIntroduction.this,
											AppContext.event_statistics_id,
											AppContext.event_statistics_city_id, TextUtils.isEmpty(location.getCity()) ? "城市为空" : location.getCity());
									if (location != null && !TextUtils.isEmpty(location.getCity())) {
										// cify comes from the full address, so a match can still
										// be found when the city field does not contain the name.
										String cify = Tools.lefuGetCify(location.getAddrStr());
										if (location.getCity().contains("唐山") || location.getCity().contains("承德") || location.getCity().contains("秦皇岛")) {
											setIP();
										} else if (!TextUtils.isEmpty(location.getAddrStr()) && !TextUtils.isEmpty(cify) && cify.contains("秦皇岛")) {
											setIP();
										}
									}
								}

								
								// Stops the client after the first result, so each locate call
								// gives a single lookup.
								if (AppContext.locClient != null) {
									if (AppContext.locClient.isStarted()) {
										A.i("## locClient.stop..");
										AppContext.locClient.stop();
										
									}
									
								}

							}
						};
				AppContext.locClient.registerLocationListener(locListener);
				
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
				/**
				 * 设置返回经纬度坐标类型
				 * gcj02：国测局坐标
				 */
				option.setCoorType("gcj02");
				
				option.setScanSpan(1);
				
				option.setIsNeedAddress(true);// 返回具体地址信息
				option.setAddrType("all");
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();// 调用此方法开始定位
			}
			
			
		} catch (Exception e) {
			Tools.figureCount(this, AppContext.event_statistics_id,
					AppContext.event_statistics_get_baidu_code_er_id, "执行百度定位异常");
			A.e("## locate SDK err", e);
		}
	}
	/**
	 * Overwrites the static base URLs in A and MeA with a single alternate host, so requests built
	 * from those fields afterwards go there. Repeated calls set the same values.
	 */
	private void setIP(){
		A.LEFU_MES = "https://v2.service.example/mes/";
		A.KKTURN_URL = "https://v2.service.example/customerapp/";
		A.LEFU_MOBILELR="https://v2.service.example/mobilelr/";
		A.LEFU_CUSTOMERAPP="https://v2.service.example/customerapp/";
		A.LEFU_SMES="https://v2.service.example/mes/";
		A.LEFU_CUSTOMERAPP_SERVICE="https://v2.service.example/customerAppService/";
		MeA.LEFU_MOBILELR="https://v2.service.example/mobilelr/";
		MeA.LEFU_MES="https://v2.service.example/mes/";
		MeA.LEFU_MES_NEW="https://v2.service.example/mes/";
		MeA.LEFU_CUSTOMERAPP="https://v2.service.example/customerapp/";
		MeA.LEFU_CUSTOMERAPP_NEW="https://v2.service.example/customerapp/";
		MeA.KKTURN_URL = "https://v2.service.example/customerapp/";
	}

	/**
	 * 启动定位
	 */
	private void startLocation() {
		//初始化client
		locationClient = new AMapLocationClient(this.getApplicationContext());
		// Each call builds a new AMap client, which locationListener stops and destroys after the
		// first result.
		locationOption = getDefaultOption();
		//设置定位参数
		locationClient.setLocationOption(locationOption);
		// 设置定位监听
		locationClient.setLocationListener(locationListener);
		locationClient.startLocation();
	}

	/**
	 * 默认的定位参数
	 */
	private AMapLocationClientOption getDefaultOption(){
		// Options for a single fix that does not prefer GPS, with a reverse-geocoded address, a
		// 30-second network timeout and cached results allowed.
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
		mOption.setGpsFirst(false);//设置gps不优先
		mOption.setHttpTimeOut(30000);//设置网络请求超时时间为30秒
		mOption.setInterval(2000);//设置定位间隔为2秒
		mOption.setNeedAddress(true);//设置返回逆地理地址信息
		mOption.setOnceLocation(true);//设置单次定位
		mOption.setOnceLocationLatest(true);//设置等待wifi刷新
		// setLocationProtocol is a static call, so it sets the protocol for every AMap client, not
		// just this option object.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议为HTTP
		mOption.setSensorEnable(false);//设置不使用传感器
		mOption.setWifiScan(true); //设置开启wifi扫描
		mOption.setLocationCacheEnable(true); //设置使用缓存定位
		return mOption;
	}

	/**
	 * 停止定位
	 */
	private void stopLocation(){
		// Needs a non-null locationClient; it is called only from the listener, right before
		// destroyLocation.
		locationClient.stopLocation();
	}

	/**
	 * 销毁定位
	 */
	private void destroyLocation(){
		// The null check makes repeated calls harmless. Clearing the fields lets the next
		// startLocation build a fresh client.
		if (null != locationClient) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
	}
	/**
	 * 定位结果回调
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// On error code 0 it stores the rounded coordinates in memory only, unlike the Baidu
			// path, which also persists them. It then logs city and success statistics and may
			// call setIP by the same city rules. Another error code logs a rebuilt locMsgErr, and
			// a null result logs the current one. In every case the client is then stopped and
			// destroyed.
			if (amapLocation != null) {
				if (amapLocation.getErrorCode() == 0) {
					//可在其中解析amapLocation获取相应内容。
					String latitude = String.format("%.5f", amapLocation.getLatitude());
					String longitude = String.format("%.5f", amapLocation.getLongitude());
					AppContext.latitude = latitude;
					AppContext.longitude = longitude;
					String locateData = "T" + latitude + "|"
							+ longitude;
					if (!TextUtils.equals(latitude, "0.00000") && !TextUtils.equals(longitude, "0.00000")) {
						Tools.figureCount(UIIntroduction.this,
								AppContext.event_statistics_id,
								AppContext.event_statistics_city1_id,
								TextUtils.isEmpty(amapLocation.getCity()) ? "城市为空" : amapLocation.getCity());
						Tools.figureCount(UIIntroduction.this, AppContext.event_statistics_id, AppContext.event_statistics_gd_location_succ_id, "使用定位成功");
						if (amapLocation != null && !TextUtils.isEmpty(amapLocation.getCity())) {
							String cify = Tools.lefuGetCify(amapLocation.getAddress());
							if (amapLocation.getCity().contains("唐山") || amapLocation.getCity().contains("承德") || amapLocation.getCity().contains("秦皇岛")) {
								setIP();
							} else if (!TextUtils.isEmpty(amapLocation.getAddress()) && !TextUtils.isEmpty(cify) && cify.contains("秦皇岛")) {
								setIP();
							}
						}
					}
				} else {
					//定位失败
					locMsgErr = locationCode + "-" + amapLocation.getErrorCode();
					// Example: with locationCode still at its initial value and error code 12,
					// locMsgErr becomes "1000000-12".
					Tools.figureCount(UIIntroduction.this, AppContext.event_statistics_id, AppContext.event_gd_get_location_err_id, "locMsgErr: " + locMsgErr);
				}
			} else {
				Tools.figureCount(UIIntroduction.this, AppContext.event_statistics_id, AppContext.event_gd_get_location_null_id, "locMsgErr: " + locMsgErr);
			}
			stopLocation();//停止定位
			destroyLocation();//销毁定位
		}
	};
}
