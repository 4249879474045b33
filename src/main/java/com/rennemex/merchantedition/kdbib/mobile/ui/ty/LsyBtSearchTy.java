/*
 * Searches for Bluetooth card terminals whose names start with "TY", connects to the one the user
 * taps, and then either hands the device back to the caller or takes the terminal through
 * parameter update, key loading and sign-in. Device API calls and network sends run on background
 * threads. Their callbacks post message codes to one Handler, which updates the views, shows
 * toasts and finishes or starts the payment screen. Each setup step is started from the success
 * callback of the step before it: onItemClick, startOpenDev, openDev, onDevOpen, getSn, startInit,
 * updateArgs or startSignIn, buildSigninData, processSignIn, injectPinkey, processBatchNo, then
 * the user-data writes. Fields such as chooseDevice, encMasterMsg, pinKey, macKey, responseBatchNo
 * and injectMkNum carry state between those steps, along with the SN, batch and trace numbers kept
 * in AppContext.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.BusinessIshuaAPIParamInitImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RequestIshuaAPIParamInitBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.ResponseIshuaAPIParamInitBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;

public class LsyBtSearchTy extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes for the handler. In this group, success and progress codes are positive and
	 * failure codes are negative.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int NEXT_STEP_FAILED = -400;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int OPERATE_FAILED = -200;
	private static final int OPERATE_SUCCESS = 500;

	private ListView lvBluetooth;//蓝牙设备列表
	private ProgressBar progressBar;
	private BtAdapter bluetoothAdapter;
	/**
	 * Replaced by the search callback on each matching discovery and read on the main thread when
	 * FIND_ONE_DEVICE is handled.
	 */
	private MeDevizeInfo newDevice;
	private Button startSearch;
	private TextView toLinkBt;// 已连接设备
	/**
	 * Decides whether the search button starts a search or stops the running one.
	 */
	private boolean isSearching = false;// 是否正在搜索
	
	private ImageView waitingForLink;// 等待连接蓝牙
	/**
	 * Set while a device is being opened or its SN read. Taps on the list are ignored while it is
	 * true, and the back key closes the device first.
	 */
	private boolean isLinking = false;
	/**
	 * Starts as the stored TY Bluetooth device and is replaced by the tapped list entry. It is
	 * saved to AppContext once the device is open.
	 */
	private MeDevizeInfo chooseDevice; //查询到的设备

	private Handler handler2;

	/**
	 * Read from the "REQUEST_CODE" extra, default 0. Values 200 to 205 only reconnect. 904830 and
	 * 90483 return the SN to the caller. Any other value runs the full setup.
	 */
	private int requestCode;

	/**
	 * Base of the reconnect range. onDevOpen subtracts it and accepts results 0 to 5.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Result code used when the SN is returned, and on back when requestCode is 904830.
	 */
	public static final int RESULT_CODE = 904833;
	
	/**
	 * Checked before each continuation of the sign-in chain. This class assigns it only here.
	 */
	private boolean initing = true;  //绑定成功后，初始化参数
	/**
	 * Sent with the parameter update. After a successful update, "1" goes straight to sign-in and
	 * any other value loads the returned master key first. redoUpdateArgs sets "0".
	 */
	private String needUpdateMasterKey = "1";// 默认需要更新主密钥
	/**
	 * A hex string passed to keyProcess by injectMasterKey, so it needs at least 16 characters.
	 */
	private String encMasterMsg;//参数更新成功后返回的加密后的主密钥

	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	/**
	 * Counts master-key retries. It starts at 1 and is raised on each SIGN_IN_FAILED_NEED_MK, and
	 * the retry stops once it passes 3.
	 */
	private int injectMkNum = 1;
	/**
	 * pinKey and macKey are the two halves of the sign-in response's switching data, stored here
	 * for the key-loading callbacks.
	 */
	private String pinKey;
	private String macKey;

	/**
	 * Batch number from the sign-in response. processBatchNo compares it with the stored batch.
	 */
	private String responseBatchNo;
	private static final int UPDATE_ARGS_FAILED = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_lsy_search_bt_conn);
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_btsearch);
		((ImageView) findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back))
				.setOnClickListener(this);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// Preloads the stored device so chooseDevice is set even before the user taps an entry.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.TY,MeDevizeMode.BLUETOOTH);
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);
		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);
	}

	/**
	 * Created during activity construction on the main thread, so messages posted from worker
	 * threads and device callbacks are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// Adds whatever device newDevice holds when this message is processed.
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize(newDevice);
				break;
			case FIND_DEVICE_FINISH:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				// A message without text becomes an empty string, so the error panel shows nothing
				// rather than failing.
				String searchError = msg.obj == null ? "" : (String) msg.obj;
				showFailed(searchError);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();//设备连接成功后调用
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				String error = msg.obj == null ? "" : (String) msg.obj;
				showFailed(error);
				break;
			// Posted when the SN matches the stored one and setup was already done. It opens
			// TYSwipAndPIN with a copy of the incoming intent plus businessType 91 and searchflag
			// "yes".
			case NEXT_STEP_SUCCESS:
				MeTools.closeDialog();
				MeTools.showToast(LsyBtSearchTy.this,getString(R.string.search_conn_succ));
				AppContext.setInitSuccess(LsyBtSearchTy.this, true);
				AppContext.updateOrders = true;
				Intent intent = new Intent(getIntent());
				intent.setClass(LsyBtSearchTy.this, TYSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("searchflag", "yes");
				startActivity(intent);
				finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				String nextstepError = msg.obj == null ? "" : (String) msg.obj;
				showFailed(nextstepError);
				break;
				// Clears the init-success flag so the next connection runs setup again. getSn
				// decides this through isInitSuccess.
				case SIGN_IN_FAILED:
					MeTools.closeDialog();
					String signInError = (String)msg.obj;
					AppContext.setInitSuccess(LsyBtSearchTy.this, false);
					MeTools.showToast(LsyBtSearchTy.this, signInError);
					break;
					
					// Posted when loading the master key fails. It clears both the update and init
					// flags, stores an empty TY Bluetooth device and closes the device.
					case UPDATE_ARGS_FAILED:
						MeTools.closeDialog();
						String updateError = (String)msg.obj;
						AppContext.setUpdateArgsSucc(LsyBtSearchTy.this, false);
						AppContext.setInitSuccess(LsyBtSearchTy.this, false);
						AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.TY
								,MeDevizeMode.BLUETOOTH), LsyBtSearchTy.this);
						MeTools.showToast(LsyBtSearchTy.this, updateError);
						closeDev();
						break;

						case OPERATE_FAILED:
							MeTools.closeDialog();
							String operaError = (String)msg.obj;
							AppContext.setInitSuccess(LsyBtSearchTy.this, false);
							MeA.i("初始化失败-----");
							MeTools.showToast(LsyBtSearchTy.this, operaError);
							
							break;
							
							// Posted only after the trace number is written, which ends the full
							// setup chain. Unlike NEXT_STEP_SUCCESS, it also passes
							// AppContext.lsyAmountForShow as "money".
							case OPERATE_SUCCESS:
								MeTools.closeDialog();
								AppContext.setInitSuccess(LsyBtSearchTy.this, true);
								MeA.i("终端初始化成功－－－");
								AppContext.setInitSuccess(LsyBtSearchTy.this, true);
								
								AppContext.updateOrders = true;
								Intent intent1 = new Intent(getIntent());
								intent1.setClass(LsyBtSearchTy.this, TYSwipAndPIN.class);
								intent1.putExtra("businessType", 91);
								intent1.putExtra("money", AppContext.lsyAmountForShow);
								intent1.putExtra("searchflag", "yes");
								startActivity(intent1);
								finish();
								break;
								
								// With injectMkNum starting at 1, the first and second requests
								// raise it to 2 and 3 and redo the update. The third raises it to
								// 4 and posts SIGN_IN_FAILED with "R1".
								case SIGN_IN_FAILED_NEED_MK:
									injectMkNum++;
									if (injectMkNum > 3) {
										handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
										android.os.Message failMessage = new android.os.Message();
										failMessage.what = SIGN_IN_FAILED;
										failMessage.obj = "R1";
										handler.sendMessage(failMessage);

									}else {
										redoUpdateArgs();
									}
									break;

									// 参数更新失败，关闭对话框并提示
									case -402:
										MeTools.closeDialog();
										String toastText = (String)msg.obj;
										MeTools.showToast(LsyBtSearchTy.this, toastText);
										break;
			}
		};
	};

	/**
	 * Replaces the list, progress bar, search button and waiting image with orange error text.
	 * Further searching is then not offered on this screen.
	 */
	private void showFailed(String error) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(error);

		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	/**
	 * The waiting animation is driven from window focus instead of onCreate because an
	 * AnimationDrawable does not run before its window is attached.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AnimationDrawable waiting = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			waiting.start();
		} else {
			waiting.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// 搜索按钮点击事件
	public void onClick(View v) {

		// One button both starts and stops a search, depending on isSearching.
		if (v.getId() == R.id.choose_blue_start) {// 搜索

			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}

		} else if (v.getId() == R.id.main_head_back) {// 返回

			finish();
		}
	}

	/**
	 * The UI switches to the stop state at once. The device search runs on a new thread, and its
	 * callbacks post FIND_ONE_DEVICE and FIND_DEVICE_FINISH to the handler.
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;

		new Thread() {
			public void run() {
				try {
					AppContext.lfMposApi.TYMposStartSearchDev(
							new DeviceSearchListener() {

								@Override
								public void discoverOneDevice(DeviceInfo info) {

									if (info != null) {
										if (info.getName() != null) {
											MeA.i(info.getName());
											// Only devices whose name starts with "TY" are listed.
											// Nameless or null results are skipped.
											if (info.getName().startsWith("TY")) {
												newDevice = new MeDevizeInfo(
														MeDevizeType.TY,
														MeDevizeMode.BLUETOOTH);
												newDevice.id = info
														.getIdentifier();
												newDevice.name = info.getName();
												UIHelper.sendMsgToHandler(
														handler, FIND_ONE_DEVICE);
											}
										}
									}

								}

								@Override
								public void discoverComplete() {
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}

							}, false, true, 6000);

				} catch (Exception e) {

					// A synchronous failure to start the search resets the button through
					// FIND_DEVICE_FAILED and shows the E00 error panel.
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,getString(R.string.error_call_dev, ":E00"));
				}
			};
		}.start();
	}

	// 停止蓝牙搜索
	private void stopDev() {
		// Does nothing unless a search is running. The UI and isSearching are reset right away,
		// without waiting for the stop call on the worker thread. A stop failure is reported as
		// OPEN_DEVICE_FAILED.
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			// 在新的线程里面停止搜索蓝牙
			new Thread() {
				public void run() {
					try {

						AppContext.lfMposApi.TYMposStopSearchDev();

					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.error_call_dev, ":E01"));
					}
				};
			}.start();
			isSearching = false;
			MeA.i("停止搜索888");
		}

	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		
		// Skips the tap while a link attempt is under way. Otherwise it stops any search and opens
		// the tapped device behind a progress dialog, which the handler cases or onPause close.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index"+position+",click device:"+chooseDevice.name+",mac:"+chooseDevice.id);
			MeTools.showDialog(LsyBtSearchTy.this);
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(MeDevizeInfo device){
		// Converts the stored device into the library's DeviceInfo, using the saved id as the
		// identifier.
		final DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setIdentifier(device.id);
		deviceInfo.setName(device.name);
		new Thread() {
			public void run() {
				try {
					isLinking = true;
					openDev(deviceInfo);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail) + ":E02");
				}
			};
		}.start();
	}
	
	// 打开蓝牙设备
	private void openDev(DeviceInfo info) {
		MeA.i("open device..."+info.getName());
		// Success posts OPEN_DEVICE_SUCCESS, so onDevOpen runs on the main thread.
		AppContext.lfMposApi.TYMposOpenDevice(info,
				new OpenDeviceListener() {

					@Override
					public void openSucc() {
						// handler发送消息
						MeA.i("open device success");
						UIHelper.sendMsgToHandler(handler,
								OPEN_DEVICE_SUCCESS);
					}

					@Override
					public void onError(int arg0, String arg1) {
						isLinking = false;
						MeA.i("open device failed");
						MeA.i("open device failed"+"  arg0"+arg0);
						MeA.i("open device failed"+"  arg1"+arg1);

						UIHelper.sendMsgToHandler(handler,
								OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail) + ":E03");
					}
				});
	}
	
	private void onDevOpen() {
		// Maps reconnect request codes onto 0 to 5. For example, requestCode 203 gives 3: the
		// device is saved, RESULT_OK is set and the screen finishes. The progress dialog is left
		// to onPause. Any other code, such as 904830, falls to default and reads the SN.
		switch (requestCode - JUST_RECONN_DEV) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:

			AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchTy.this);
			setResult(Activity.RESULT_OK);
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			finish();
			break;
		default:

			new Thread() {
				public void run() {
					try {
						// getSn only starts an asynchronous read. This catch sees only exceptions
						// thrown while starting it, and the listener's onError reports E05.
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":E04"));
					}
				};
			}.start();
			break;
		}
	}

	// 设备连接成功后调用，获取设备SN
	private void getSn() {

		AppContext.lfMposApi.TYMposGetUserData(1,
				new GetUserDataListener() {

					@Override
					public void onError(int arg0, String arg1) {
						MeA.i("get sn ,errCode:" + arg0 + ",:errDesc" + arg1);
						UIHelper.sendMsgToHandler(handler,
								NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":E05#") + arg0);
						isLinking = false;
					}

					@Override
					public void onGetUserDataSucc(String sn) {
						// 处理SN
						MeA.i("get the sn succ:" + sn);
						// For these two request codes the SN and device are cached and the SN is
						// returned in the result intent as "sn". No setup runs.
						if (requestCode == 904830
								|| requestCode == 90483) {
							// 返回sn
							MeA.e("SN=========" + sn);
							AppContext.setSn(LsyBtSearchTy.this, sn);
							AppContext.setMeDeviceInfo(false, chooseDevice,LsyBtSearchTy.this); // 缓存设备信息
							Intent intent = getIntent();
							intent.putExtra("sn", sn);
							setResult(RESULT_CODE, intent);
							MeA.i("InitializationLandi---->BtSearch..");
							isLinking = false;
							finish();

						} else {
							// Setup is needed when the stored SN is empty, differs from the
							// device's SN, or the last setup did not succeed. For example, a new
							// terminal with SN "B" after a stored "A" gives needInit true.
							boolean needInit = false;
							if (("").equals(AppContext.getSn())
									|| (!AppContext.getSn().equals(sn))
									|| !AppContext.isInitSuccess()) { // 全局变量存储的sn
								needInit = true;
							}
							// The SN is stored before startInit because updateArgs sends
							// AppContext.getSn() in its request.
							AppContext.setSn(LsyBtSearchTy.this, sn);
							AppContext.setMeDeviceInfo(false, chooseDevice,
									LsyBtSearchTy.this); // 缓存设备信息
							if (needInit) {
								isLinking = false;
								startInit();
							} else {
								UIHelper.sendMsgToHandler(handler,
										NEXT_STEP_SUCCESS);
								isLinking = false;
							}
						}
					}

				}, 6000);
	}
	
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search, closes a device that is still being linked, and finishes. Only
		// requestCode 904830 gets RESULT_CODE, with no data.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();// 如果正在连接蓝牙设备则先关闭
			}
			if (requestCode == 904830) {
				MeA.i("InitializationMF---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fire-and-forget close on a new thread. A close error is ignored.
	 */
	private void closeDev() {

		new Thread() {
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void closeSucc() {
						MeA.i("close the TY bluetooth --");
					}

					@Override
					public void onError(int arg0, String arg1) {
					}
				});
			};
		}.start();

	}

	//开始初始化
	private void startInit() {
		// 在子线程中进行初始化合法性校验
		new Thread(){

			public void run() {
				try {
					if(!AppContext.isUpdateArgsSucc()){
						//未更新过参数
						needUpdateMasterKey = "1";
						updateArgs();
					}else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev, ":E07"));
				}
			};
		}.start();
	}

	
	// 参数更新接口
	private void updateArgs() {

		// Blocks on the network send, so it is only called from the worker threads of startInit
		// and redoUpdateArgs.
		try {

			RequestIshuaAPIParamInitBean requestBean = new RequestIshuaAPIParamInitBean();
			requestBean.field5 = AppContext.getDevUniqueID();
			MeA.i("AppContext.getDevUniqueID()"+AppContext.getDevUniqueID());
			requestBean.setData(AppContext.getSn(), needUpdateMasterKey);
			MeA.i("debug-2"+requestBean.toString());
			ResponseIshuaAPIParamInitBean responseBean = new BusinessIshuaAPIParamInitImpl().send(requestBean);
			// Only "00" continues the flow. Every other outcome, including timeouts and MAC check
			// failures, closes the device, closes the dialog and shows a toast through -402. The stored init
			// flags are not cleared there.
			if ("00".equals(responseBean.responseCode)) {
				
				// Kept for injectMasterKey, which runs when the flag sent was not "1".
				encMasterMsg = responseBean.masterKeyValue;

				// buildSigninData reads the terminal and store codes back from AppContext, so they
				// must be saved before sign-in.
				AppContext.setTerminalCode(this, responseBean.terminalCode);
				AppContext.setStoreCode(this, responseBean.shopCode);
				AppContext.setMerchantName(this, responseBean.customerName);
				MeA.i("参数更新成功----");
				AppContext.setUpdateArgsSucc(this, true);// 存储参数更新成功标记
				processUpdateArgs();

			}else if ("02".equals(responseBean.responseCode)) {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
				
			}else if ("03".equals(responseBean.responseCode) || "04".equals(responseBean.responseCode)) {
				
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");
			} else {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-"+ responseBean.responseCode);
			}
		}catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler,
					-402, "参数更新失败E010");
			
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler,
					-402, "参数更新失败E011");
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
		}
	}
	
	/**
	 * 参数更新成功，导入主密钥、签到参数
	 */
	private void processUpdateArgs() {

		new Thread(){
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();							
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
				}	
			};
		}.start();
	}
	
	/**
	 * 开始签到操作
	 */
	private void startSignIn() {
		// Reads user data index 0, which holds the batch number followed by the trace number.
		AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
			
			@Override
			public void onGetUserDataSucc(String data) {
				MeA.i("读取批次号流水号成功"+data);
				
				if (TextUtils.isEmpty(data)) {
					// An empty read falls back to this default. The 12 characters split in half
					// give batch "000001" and trace "000001". With an odd length, the trace gets
					// the extra character: 13 characters give a 6-character batch and a
					// 7-character trace.
					data = "000001000001";
				}
				int len = data.length()/2;
				AppContext.batchNo = data.substring(0,len);
				AppContext.systemTrackingNumber = data.substring(len,data.length());
				
				// The 8583 exchange is started on a new thread, away from the device callback.
				new Thread(){
					public void run() {
						
						MeA.i("debug-6");
						
						if (initing) {
						
							buildSigninData();
						}
					}
					
				}.start();
				
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("读取批次号失败"+"errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
			}
		}, 6000);
	}

	// 处理签到交易  構造 8583 包
	public void buildSigninData() {
		new Thread(){
			public void run() {
				try {
					ExtendPayBean bean = new ExtendPayBean();
					UnionPayBean unionPayBean = new UnionPayBean();
					bean.setTransType(TransType.SIGN_IN);

					unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
					unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
					unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
					
					unionPayBean.setMsgTypeCode("00");
					unionPayBean.setBatchNo(AppContext.batchNo);
					unionPayBean.setNetMngInfoCode("001");//签到默认001
					unionPayBean.setOperator("01 ");
					bean.setUnionPayBean(unionPayBean);
					byte[] msg8583 = PosMessageEncoder.encoding(bean,null);
					LsyBusinessIshuaAPITransImpl impl = new LsyBusinessIshuaAPITransImpl();
					RequestTransBean requestBean = new RequestTransBean();
					requestBean.field5 = AppContext.getDevUniqueID();
					requestBean.setData(msg8583,null,null);
					ResponseTransBean responseBean = impl.send(requestBean);
					
					// Two codes are checked. The outer responseCode reports the transport result,
					// and the inner RspCode comes from the decoded 8583 reply.
					if ("00".equals(responseBean.responseCode)) {
						byte[] resData = responseBean.msg8583; // 8583包
						MeA.i("resData length:" + (resData == null ? 0 : resData.length));
						UnionPayBean responseUnionPayBean = PosMessageDecoder.decoding(resData, null);
						String RspCode = responseUnionPayBean.getResponseCode();
						if ("00".equals(RspCode)) {

							responseBatchNo = responseUnionPayBean.getBatchNo(); // 批次
							String switchData = responseUnionPayBean.getSwitchingData();// 前半为PIN密钥，后半为MAC密钥
							MeA.i("switchData length:" + (switchData == null ? 0 : switchData.length()));

							// The switching data is split in half. For example, 64 characters give
							// a 32-character PIN key and a 32-character MAC key, which keyProcess
							// then expands.
							int thirdLen = switchData.length() / 2;
							pinKey = switchData.substring(0, thirdLen).toString(); // PINKEY密钥
							macKey = switchData.substring(thirdLen, switchData.length()); // mac密钥
							startProcessSignIn(); // 开始签到处理
						} else if ("97".equals(RspCode) || "96".equals(RspCode)) {
							// Response codes 96 and 97 ask for a master-key retry. If injectMkNum
							// is already 3, sign-in fails directly with E20 instead.
							if (injectMkNum == 3) {
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
										"签到失败E20");
							} else {
								UIHelper.sendMsgToHandler(handler,
										SIGN_IN_FAILED_NEED_MK);
							}
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									"签到失败E5#" + RspCode);
						}
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,"签到失败E6#" + responseBean.responseCode);
					}
					
					
				}catch (TimeOutException e) {
					// A timeout posts SIGN_IN_FAILED with 4 as an extra argument and the timeout
					// text as the message.
					UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,4,"签到失败,超时 E21");
					
				}catch (MacCheckException e) {
					MeA.e("Initialization failed-2", e);
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, "签到失败E014");
				}catch (Exception e) {
					MeA.e("sign failed", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
				}
			};
			
		}.start();
		
	}

	// 开始处理签到交易
	private void startProcessSignIn() {
		new Thread(){
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev, ":E09"));
				}
				
			};
		}.start();
	}
	
	// 下载mac key
	protected void processSignIn() {

		final byte[] datas = keyProcess(macKey);

		AppContext.lfMposApi.TYMposLoadMacKey((byte) 0x00, datas,
				new LoadMacKeyListener() {
					public void onLoadMacKeySucc() {
						MeA.i("导入mac密钥成功");
						if (initing) {
							injectPinkey();// 下载PIN key
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("导入mac密钥失败:"+errCode+","+errDesc);
						// These three device error codes go to the master-key retry path. Every
						// other code fails sign-in with E10.
						if (errCode == 51717 || errCode == 51714|| errCode == 36357) {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_call_dev, ":E10#") + errCode);
						}
					}
				});
	}

	protected void injectPinkey() {

		final byte[] datas = keyProcess(pinKey);
		AppContext.lfMposApi.TYMposLoadPinKey((byte) 0x00, datas,new LoadPinKeyListener() {

			@Override
			public void onLoadPinKeySucc() {
				MeA.i("导入Pin密钥成功");
				if (initing) {
					processBatchNo();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("导入Pin密钥失败:"+errCode+","+errDesc);
				// Uses the same three codes and the same retry rule as the MAC key load, with E11
				// for other codes.
				if (errCode == 51717 || errCode == 51714|| errCode == 36357) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_call_dev, ":E11#")+ errCode);
				}
			}
		});

	}

	/**
	 * If the batch from the response differs from the stored one, the trace resets to "000001" and
	 * the batch is written, then the trace. Otherwise the trace is incremented and written. For
	 * example, a stored trace "000005" with an unchanged batch becomes 6, formatted by MeTools.
	 */
	public void processBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {// 不等重置流水号
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else { 
			AppContext.systemTrackingNumber = MeTools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}
	
	
	// 写批次号
	private void writeBatchNo(final String batchNo) {

		// Writes the batch to user data index 0. Its success chains into writeSystemNo, so
		// OPERATE_SUCCESS is posted only after both writes.
		AppContext.lfMposApi.TYMposSetUserData(0, batchNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				MeA.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("12保存流水号失败"+ "errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, 6000);
	}

	// 写流水号
	private void writeSystemNo(String systemNo) {

		// Writes the trace number to user data index 1. Success is the final step of setup and
		// posts OPERATE_SUCCESS.
		AppContext.lfMposApi.TYMposSetUserData(1, systemNo,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						MeA.i("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("保存批次号失败"+ "errCode:" + errCode + ",errDesc:"+ errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev, ":E13#") + errCode);
					}
				}, 6000);
	}
	
	// 导入主密钥
	public void injectMasterKey() {
		byte[] datas = keyProcess(encMasterMsg);
		AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0x00, datas, new LoadMasterKeyListener() {
			public void onLoadMasterKeySucc() {
				// 下载工作密钥
				if (initing) {
					startSignIn(); // 重新下载PIN Key
				} 					
			}

			@Override
			public void onError(int errCode, String message) {
				
				MeA.i("下载主密钥失败:"+errCode+","+message);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_call_dev, ":E15#") + errCode);
			}
		});
	}
	
	/**
	 * Inserts 16 '0' characters after the first 16 hex characters. For example, a 32-character key
	 * becomes 16 + 16 + 16 = 48 hex characters, or 24 bytes. A key shorter than 16 characters
	 * makes substring throw.
	 */
	private byte[] keyProcess(String key) {
		String workKey;
		String workKey1 = key.substring(0, 16); // 取密钥前16位
		String workKey2 = key.substring(16, key.length()); // 取密钥后16位
		// 拼成24位
		workKey = workKey1 + "0000000000000000" + workKey2;
		MeA.i("rawKey length:" + workKey.length());
		return MeTools.hexString2ByteArray(workKey);
	}

	/**
	 * Sets the flag to "0" before updating again, so processUpdateArgs loads the returned master
	 * key before signing in.
	 */
	private void redoUpdateArgs() {
		new Thread(){
			public void run() {
				needUpdateMasterKey = "0";
				updateArgs();
			};
		}.start();
	}
	
	@Override
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
		super.onDestroy();
	}

}
