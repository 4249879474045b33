/*
 * Lets the user find C821 card readers over Bluetooth, connect to one and bring it to a ready
 * state before moving on to the swipe-and-PIN screen. Worker threads call the shared
 * AppContext.controller and post outcome codes to one Handler, which updates the views and starts
 * the next screen on the main thread. After a connection, the device SN decides the path. Certain
 * request codes just return a result, and a known SN with a completed initialisation goes straight
 * on. Otherwise the code fetches terminal parameters from the backend, may inject a master key,
 * signs in to get PIN and MAC keys, loads them into the device and writes the batch and trace
 * numbers back to it. Fields such as encMasterMsg, pinKey, macKey, responseBatchNo and injectMkNum
 * carry data between these steps.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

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

import com.dralero.command.MPOSVersion;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.dralero.mpos.util.StringUtil;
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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

public class LsyBtSearchDralero extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

	/**
	 * Handler message codes: positive values report success or progress and negative values report
	 * failures, and each private code here has its own case in handler.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int OPEN_DEVICE_FAILED = -300;

	private static final int OPERATE_SUCCESS = 500;
	private static final int OPERATE_FAILED = -200;
	private static final int SIGN_IN_FAILED = -2;// 签到失败
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	/**
	 * Used as an offset rather than a handler code: request codes 200 through 206 mean reconnect
	 * only (see onDevOpen); it shares the value 200 with FIND_DEVICE_FINISH only by number.
	 */
	public static final int JUST_RECONN_DEV = 200;// 直接返回，只用于重连设备
	/**
	 * Result code set when the screen returns the device SN to the caller, or with no data when
	 * the back key is pressed for request code 83474.
	 */
	public static final int RESULT_CODE = 904352;

	private BtAdapter bluetoothAdapter;

	private TextView toLinkBt;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;

	private ImageView waitingForLink;

	/**
	 * Set from the masterKeyValue of a successful parameter update and hex-decoded in
	 * injectMasterKey.
	 */
	private String encMasterMsg;// 下载主密钥的信息
	/**
	 * Together with macKey, filled from the two halves of the sign-in reply's switching data and
	 * hex-decoded in processSignIn.
	 */
	private String pinKey;
	private String macKey;
	private String responseBatchNo;// 后台返回的批次号
	/**
	 * Starts at 1 and rises each time SIGN_IN_FAILED_NEED_MK is handled; once it passes 3 the
	 * retries stop and sign-in fails.
	 */
	private int injectMkNum = 1;// 注入主密钥的次数
	/**
	 * "1", set by startInit, means sign in right after the parameter update; "0", set by
	 * redoUpdateArgs, makes processUpdateArgs inject the new master key first.
	 */
	private String needUpdateMasterKey = "1";// 参数更新时传给后台的主密钥标志
	/**
	 * Gates the follow-up step in the key-loading callbacks; in this file it is only set at its
	 * declaration.
	 */
	private boolean initing = true;

	/**
	 * Written by the search thread and read by the handler's FIND_ONE_DEVICE case, which adds it
	 * to the list.
	 */
	private MeDevizeInfo newDevice;// 暂存新建的设备数据

	private boolean isSearching = false;// 当前是否正在搜索
	/**
	 * Blocks further list taps while a connection is under way; it is cleared on each connection
	 * failure and at the end of SN handling.
	 */
	private boolean isLinking = false;// 当前是否正在连接
	/**
	 * Read from the "REQUEST_CODE" extra, 0 when absent; it selects reconnect-only, return-SN or
	 * full initialisation in onDevOpen and getSn.
	 */
	private int requestCode;// 发起请求的界面
	/**
	 * Starts as the saved C821 Bluetooth device from AppContext and is replaced by whichever list
	 * item the user taps.
	 */
	private MeDevizeInfo chooseDevice;// 当前选中的设备
	private Handler handler2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_lsy_search_bt_conn);

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
		((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);

		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) this.findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) this.findViewById(R.id.choose_blue_start);

		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.C821, MeDevizeMode.BLUETOOTH);

		// Initial state: list and search button visible, progress bar and connecting animation
		// hidden; showFailed restores this same state.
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
	 * Returns the screen to its search state after an error: it closes Bluetooth via closeCenter
	 * and shows the message. It then puts a new empty BtAdapter on the list, so devices found
	 * earlier are dropped and the user must search again.
	 */
	private void showFailed(String error) {
		this.closeCenter();
		MeTools.showToast(this, error);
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
	 * Created with no Looper while the activity is being constructed on the main thread, so
	 * messages posted by worker threads and controller callbacks run here, where views can be
	 * changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Closes the dialog and shows a toast; the search list and connection state are left as they are.
			case -402: {// 只提示错误信息
				MeTools.closeDialog();
				String error = (String) msg.obj;
				MeTools.showToast(LsyBtSearchDralero.this, error);
			}
				break;
			// Reached when the SN matches the stored one and initialisation already succeeded, so
			// no keys are loaded; it marks init done and forwards the caller's intent extras to
			// STSwipAndPIN with business type 91.
			case NEXT_STEP_SUCCESS: {// 往下走一步
				MeTools.closeDialog();
				MeTools.showToast(LsyBtSearchDralero.this, getString(R.string.search_conn_succ));

				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, true);
				AppContext.updateOrders = true;
				Intent intent = new Intent(getIntent());
				intent.setClass(LsyBtSearchDralero.this, STSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("searchflag", "yes");
				LsyBtSearchDralero.this.startActivity(intent);
				LsyBtSearchDralero.this.finish();
			}
				break;
			case NEXT_STEP_FAILED: {// 往下走一步
				MeTools.closeDialog();
				String error = "";
				if (msg.obj != null) {
					error = (String) msg.obj;
				}
				showFailed(error);

			}
				break;
			// Reached after writeBatchNoSysNo stores the new batch and trace numbers; unlike
			// NEXT_STEP_SUCCESS it also passes the amount to show.
			case OPERATE_SUCCESS: {// 初始化完成
				MeTools.closeDialog();
				MeA.i("终端初始化成功－－－");
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, true);
				AppContext.updateOrders = true;

				Intent intent = new Intent(getIntent());
				intent.setClass(LsyBtSearchDralero.this, STSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("money", AppContext.lsyAmountForShow);
				intent.putExtra("searchflag", "yes");

				LsyBtSearchDralero.this.startActivity(intent);
				LsyBtSearchDralero.this.finish();

			}
				break;
			// Clears the init-success flag, so the next connection runs the full initialisation
			// again, because getSn checks isLsyInitSuccess.
			case OPERATE_FAILED: {
				MeTools.closeDialog();

				String error = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
				MeA.i("初始化失败-----");

				showFailed(msg.obj == null ? "" : (String) msg.obj);
			}
				break;
			case SIGN_IN_FAILED: {
				MeTools.closeDialog();
				String error = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
			}
				break;
			// Leaves the progress dialog open, since the retry keeps running in the background.
			// Example: injectMkNum goes from 1 to 2 and then 3 with a retry each time; the next
			// such message makes it 4, which ends with SIGN_IN_FAILED carrying "R1".
			case SIGN_IN_FAILED_NEED_MK: {
				injectMkNum++;
				if (injectMkNum > 3) {// 签到错误次数大于3次，签到失败
					// Drops any further queued retry requests so only the final failure is shown.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);

					Message msg1 = new Message();
					msg1.what = SIGN_IN_FAILED;
					msg1.obj = "R1";
					handler.sendMessage(msg1);
				} else {// 重新下载主密钥和签到
					redoUpdateArgs();
				}
			}
				break;
			// Master-key injection failed. Both flags are cleared and the stored device info is
			// replaced by a blank C821 Bluetooth entry, so the next attempt starts from the
			// parameter update. The device is closed and the text goes on to -402 for display.
			case UPDATE_ARGS_FAILED: {
				MeTools.closeDialog();
				String error = (String) msg.obj;
				// 参数初始更新化是否成功
				AppContext.setLsyUpdateArgsSucc(LsyBtSearchDralero.this, false);
				// 终端初始化是否成功
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
				AppContext.setMeDeviceInfo(true,
						new MeDevizeInfo(MeDevizeType.C821, MeDevizeMode.BLUETOOTH), LsyBtSearchDralero.this);

				closeDev();

				UIHelper.sendMsgToHandler(handler, -402, error);

			}
				break;

			case OPEN_DEVICE_FAILED: {
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
			}
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case FIND_ONE_DEVICE: {// 找到一个设备
				bluetoothAdapter.addDevize(newDevice);
			}
				break;
			// Posted from the search listener's onStopSearch; only the button label and progress
			// bar change, and the list keeps its entries.
			case FIND_DEVICE_FINISH: {// 找到设备停止
				isSearching = false;

				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
			}
				break;
			case FIND_DEVICE_FAILED: {
				isSearching = false;

				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
			}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The background of waitingForLink must be an AnimationDrawable or this cast throws; the
		// animation runs only while the window has focus.
		AnimationDrawable waitingLink = (AnimationDrawable) waitingForLink.getBackground();
		if (hasFocus) {
			waitingLink.start();
		} else {
			waitingLink.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {

		// The start button doubles as stop: searchDevice switches its label to the stop text, and
		// stopDev or FIND_DEVICE_FINISH switch it back.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {// 未在搜索
				searchDevice();
			} else {
				stopDev();
			}
		} else if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}

	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		// Set before the thread starts, so a second tap on the button stops the search instead of
		// starting another.
		isSearching = true;
		new Thread() {
			public void run() {
				try {
					// Discovery reports each found device and the end of the search through the
					// listener; the callbacks only post messages and leave list changes to the
					// handler.
					AppContext.controller.discovery(10, new BluetoothController.BluetoothSearchListener() {

						@Override
						public void onSearchDevice(MposDevice device) {

							// 得到设备名称和设备地址，显示蓝牙信息
							if (device != null && !TextUtils.isEmpty(device.getAddress())
									&& !TextUtils.isEmpty(device.getName())) {
								MeA.i("dralero search bt:" + device.getName() + "address:"
										+ device.getAddress());
								if (device.getName().startsWith("C821")) {
									LsyBtSearchDralero.this.newDevice = new MeDevizeInfo(
											MeDevizeType.C821, MeDevizeMode.BLUETOOTH);
									LsyBtSearchDralero.this.newDevice.id = device.getAddress();
									LsyBtSearchDralero.this.newDevice.name = device.getName();
									UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE);
								}

							}
						}

						@Override
						public void onStopSearch() {

							UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
						}
					});
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					// A failure to start discovery resets the button and also the whole screen
					// through showFailed.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":F00"));
				}
			}
		}.start();

	}

	private void stopDev() {

		// Does nothing unless a search is running, so onItemClick and the back key can call it
		// unconditionally; isSearching is cleared even when stopDiscovery throws, and that throw
		// is reported as OPEN_DEVICE_FAILED with code F01.
		if (isSearching) {// 正在搜索
			MeA.i("停止搜索..");

			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			try {
				AppContext.controller.stopDiscovery();
			} catch (Exception e) {
				MeA.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":F01"));
			}
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stops any running search before connecting and shows the progress dialog that the
		// handler's success and failure cases close.
		if (!isLinking) {// 如果当前不在连接状态，则可以进行连接操作，否则为防止用户多次点击，拒绝连接
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:"
					+ chooseDevice.id);
			MeTools.showDialog(this);
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(MeDevizeInfo dev) {
		MeA.i("start open device..." + dev.name + "," + "address:" + dev.id);
		String address = dev.id;

		// Connects on a worker thread; isLinking is set there and cleared here only if connect
		// itself throws, otherwise the state callback or the SN step clears it.
		new Thread() {
			public void run() {
				try {
					isLinking = true;
					openDev(address);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":F02");
				}
			}
		}.start();
	}

	/**
	 * 打开设备
	 * 
	 * @param address
	 */
	private void openDev(String address) {

		// Connection progress arrives through onStateChange. State 3 counts as connected and moves
		// on to onDevOpen via OPEN_DEVICE_SUCCESS. States 0 and 4 are reported as failures and end
		// linking, and any other state is ignored while waiting.
		AppContext.controller
				.connect(
						address,
						new BluetoothController.BluetoothStateListener() {

							@Override
							public void onStateChange(int oldStatus) {
								MeA.i("conn state:" + oldStatus);
								if (oldStatus == 0) {
									UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
											getString(R.string.search_bt_none));
									isLinking = false;
								} else {
									switch (oldStatus) {
									case 3: {
										// 【连接设备成功】
										UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);

									}
										break;
									case 4: {
										UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
												getString(R.string.search_bt_none));
										isLinking = false;
									}
										break;

									default:
										break;
									}
								}
							}
						});
	}

	private void onDevOpen() {

		// Maps the caller's request code onto the range 200–206; a code in that range only needs
		// the device reconnected, so the screen returns RESULT_OK and closes without reading the SN
		// or running initialisation.
		int devRequestCode = requestCode - JUST_RECONN_DEV;
		// Example: with no REQUEST_CODE extra, requestCode is 0 and devRequestCode is -200, so the
		// SN path runs; requestCode 203 gives 3 and the screen closes at once.
		if (devRequestCode == 0
				|| devRequestCode == 1
				|| devRequestCode == 2
				|| devRequestCode == 3
				|| devRequestCode == 4
				|| devRequestCode == 5
				|| devRequestCode == 6) {
			setResult(Activity.RESULT_OK);
			MeA.i("InitializationDralero---->JUST_RECONN_DEV..success");
			isLinking = false;
			this.finish();

		} else {
			// Reading the SN runs off the main thread; if getMPOSVerion throws, this is reported
			// as NEXT_STEP_FAILED with code E04.
			new Thread() {
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
		}

	}

	private void getSn() {
		AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

			@Override
			public void onGetMPOSVersionSuc(MPOSVersion mposVersion) {

				String originalSn = mposVersion.getCMPOSSN();
				MeA.i("get the cmpossn:" + originalSn);
				boolean snSame = true;
				String realSn = "";
				try {
					// Only the first 13 characters count as the SN; for a shorter value the toast
					// is shown, realSn stays empty and the code below still runs with it.
					realSn = originalSn.substring(0, 13);

					MeA.i("get the sn succ:" + realSn);
				} catch (Exception e) {
					MeTools.showToast(LsyBtSearchDralero.this,
							getString(R.string.error_illegal_sn, originalSn));
				}

				// For these two request codes the screen only reports the SN, with no
				// initialisation: it is saved, put in the "sn" extra of the starting intent and
				// returned with RESULT_CODE.
				if (requestCode == 83474
						|| requestCode == 90483) {

					AppContext.setSn(LsyBtSearchDralero.this, realSn);

					Intent resultData = LsyBtSearchDralero.this.getIntent();
					resultData.putExtra("sn", realSn);
					LsyBtSearchDralero.this.setResult(RESULT_CODE, resultData);
					MeA.i("InitializationDralero---->BtSearch..");
					isLinking = false;
					LsyBtSearchDralero.this.finish();
				} else {
					// snSame ends true only when a stored SN exists, equals the new one and a
					// previous initialisation succeeded; every other case runs startInit.
					if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(realSn)) {
						snSame = false;
					}

					if (snSame && AppContext.isLsyInitSuccess()) {
					} else {
						snSame = false;
					}

					// The new SN is saved before startInit so that updateArgs sends it to the
					// backend through AppContext.getSn.
					AppContext.setSn(LsyBtSearchDralero.this, realSn);
					if (!snSame) {// SN不相同,未初始化或sn不同
						isLinking = false;
						startInit();
					} else {// SN相同且已经初始化
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
						getString(R.string.error_call_dev, ":F05")
								+ AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
				isLinking = false;
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search and closes the device if a connection is in progress; for request
		// code 83474 it returns RESULT_CODE without data. The key is consumed, so the default back
		// handling does not also run.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}

			if (requestCode == 83474) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			LsyBtSearchDralero.this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void closeDev() {
		new Thread() {
			public void run() {
				MeA.i("controller.stop()..");
				// Runs on a new thread, so callers on the main thread or in the handler return
				// without waiting for the device to stop.
				AppContext.controller.stop();
			}
		}.start();
	}

	/** *******************初始化终端流程******************************** */
	/***********************************************************************/
	private void startInit() {
		new Thread() {
			public void run() {
				try {
					// 检查设备参数是否更新
					if (!AppContext.isLsyUpdateArgsSucc()) {// 参数还没有更新
						needUpdateMasterKey = "1";
						updateArgs();
					} else {// 只签到
						startSignIn();
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":F07"));
				}
			}
		}.start();

	}

	/*
	 * 参数初始化
	 */
	private void updateArgs() {
		try {
			// Sends the device unique id, SN and master-key flag to the backend and branches on
			// the response code. "00" stores the master key message, terminal code, store code and
			// merchant name, then continues. "02", "03"/"04" and any other code close the device
			// and show a message via -402, as do time-outs, MAC check failures and other
			// exceptions, each with its own code.
			RequestIshuaAPIParamInitBean request = new RequestIshuaAPIParamInitBean();
			request.field5 = AppContext.getDevUniqueID();
			request.setData(AppContext.getSn(), needUpdateMasterKey);
			MeA.i("debug-2" + request.toString());

			// Response Bean
			ResponseIshuaAPIParamInitBean responseBean = new BusinessIshuaAPIParamInitImpl()
					.send(request);

			if ("00".equals(responseBean.responseCode)) {
				encMasterMsg = responseBean.masterKeyValue;
				AppContext.setLsyTerminalCode(this, responseBean.terminalCode);
				AppContext.setLsyStoreCode(this, responseBean.shopCode);
				AppContext.setMerchantName(this, responseBean.customerName);

				MeA.i("参数更新成功----");
				// Set before the key steps run; within this file only the UPDATE_ARGS_FAILED case
				// clears it again.
				AppContext.setLsyUpdateArgsSucc(LsyBtSearchDralero.this, true);
				processUpdateArgs();
			} else if ("02".equals(responseBean.responseCode)) {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
			} else if ("03".equals(responseBean.responseCode)
					|| "04".equals(responseBean.responseCode)) {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");
			} else {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-"
						+ responseBean.responseCode);
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");

		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
		}

	}

	private void processUpdateArgs() {
		// Picks the next step from needUpdateMasterKey on a new thread: "1" signs in directly, and
		// any other value first injects encMasterMsg into the device.
		new Thread() {
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {// 只签到
						startSignIn();
					} else {
						injectMasterKey();
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":F08"));
				}
			}
		}.start();
	}

	private void startSignIn() {
		// Reads the stored batch and trace numbers from the device's user-defined data slot, where
		// writeBatchNoSysNo saves them as one concatenated string.
		AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

			@Override
			public void onGetDataOneSuc(String SysNow) {
				MeA.i("读取批次号流水号成功" + SysNow);
				if (TextUtils.isEmpty(SysNow)) {
					// The 12-character fallback splits at 6 into batch "000001" and trace
					// "000001"; for an odd length such as 13 the offset is 6 and the trace gets
					// the remaining 7 characters.
					SysNow = "000001000001";
				}
				int offset = (SysNow.length() / 2);
				AppContext.batchNo = SysNow.substring(0, offset);
				AppContext.systemTrackingNumber = SysNow.substring(offset, SysNow.length());
				new Thread() {
					public void run() {
						MeA.i("debug-6");
						buildSigninData();
					}

				}.start();

			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":F16")
								+ AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});

	}

	/**
	 * Builds an ISO 8583 sign-in message from the trace number, terminal and store codes and batch
	 * number, sends it through the trans API and decodes the reply. Both the outer responseCode
	 * and the decoded response code must be "00" for sign-in to go on.
	 */
	public void buildSigninData() {
		new Thread() {
			public void run() {
				try {
					ExtendPayBean e = new ExtendPayBean();
					UnionPayBean unionpay = new UnionPayBean();
					// 签到交易
					e.setTransType(TransType.SIGN_IN);
					unionpay.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
					unionpay.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
					unionpay.setCardAcceptorId(AppContext.getLsyStoreCode());
					unionpay.setMsgTypeCode("00");
					unionpay.setBatchNo(AppContext.batchNo);
					unionpay.setNetMngInfoCode("001");
					unionpay.setOperator("01 ");
					e.setUnionPayBean(unionpay);
					// 接口编码
					byte[] temp = PosMessageEncoder.encoding(e, null);
					// 网络请求

					LsyBusinessIshuaAPITransImpl transImpl = new LsyBusinessIshuaAPITransImpl();
					RequestTransBean request = new RequestTransBean();
					request.field5 = AppContext.getDevUniqueID();
					request.setData(temp, null, null);

					// Response Bean
					final ResponseTransBean responseBean = transImpl
							.send(request);

					// 报文解析
					if ("00".equals(responseBean.responseCode)) {
						byte[] resData = responseBean.msg8583;
						UnionPayBean unionPayBeanNew;
						MeA.i("resData:" + ISO8583Utile.bytesToHexString(resData));

						unionPayBeanNew = PosMessageDecoder.decoding(resData, null);


						if ("00".equals(unionPayBeanNew.getResponseCode())) {
							responseBatchNo = unionPayBeanNew.getBatchNo();
							String signData = unionPayBeanNew.getSwitchingData();
							MeA.i("switchData received");
							// The switching data holds both working keys, PIN key first and MAC
							// key second; for 64 characters each key gets 32.
							int off = (signData.length() / 2);
							pinKey = signData.substring(0, off).toString();
							macKey = signData.substring(off, signData.length());

							startProcessSignIn();
						} else if ("97".equals(unionPayBeanNew.getResponseCode())
								|| "96".equals(unionPayBeanNew.getResponseCode())) {
							// "96" and "97" lead to a master-key retry unless injectMkNum has
							// already reached 3, in which case sign-in ends here.
							if (injectMkNum == 3) {// 重试次数已用完，签到失败
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
							} else {// 重新下载主密钥和签到
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
							}
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#"
									+ unionPayBeanNew.getResponseCode());
						}
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#"
								+ responseBean.responseCode);
					}
				} catch (TimeOutException e) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败,超时 E21");
				} catch (MacCheckException e) {
					MeA.e("Initialization failed-2", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");
				} catch (Exception e) {
					MeA.e("sign failed", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
				}
			}
		}.start();

	}

	private void startProcessSignIn() {
		// Runs processSignIn on its own thread; an exception from it becomes OPERATE_FAILED with
		// code F09.
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":F09"));
				}
			}
		}.start();
	}

	protected void processSignIn() {

		byte[] hexMKey = null;
		byte[] hexWKeyMAC = StringUtil.hexStr2Bytes(macKey);
		byte[] hexWKeyPIN = StringUtil.hexStr2Bytes(pinKey);
		// Loads the PIN and MAC working keys into the device with no master key bytes; success
		// moves to processBatchNo.
		AppContext.controller.disperseWKey(0, hexMKey, hexWKeyMAC,
				hexWKeyPIN, new MPOSControllerCallback() {

					@Override
					public void onDisperseWKSuc() {
						MeA.i("导入工作密钥成功");
						if (initing)
							processBatchNo();

					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("导入工作密钥失败:" + errCode + "," + errDesc);
						// 这些错误码需要重新下载主密钥后再签到
						if (1 == errCode

								|| 3 == errCode

								|| 4 == errCode

								|| 7 == errCode) {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									getString(R.string.error_call_dev, ":F10")
											+ AppContext.mEMsgCodeMap.getByCode(errCode,
													CodeType.ST));
						}

					}
				});

	}

	public void processBatchNo() {
		// Compares the batch number from the sign-in reply with the one read from the device.
		// Example: local "000001" and reply "000002" reset the trace to "000001" and adopt
		// "000002". With equal batches the batch is kept and the trace is raised: "000041" parses
		// as 41 and becomes 42 before formatting.
		if (!AppContext.batchNo.equals(responseBatchNo)) {// 批次号和本地不一样就修改本地的批次号
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
		} else {
			AppContext.systemTrackingNumber = MeTools
					.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
		}
		// startSignIn splits this concatenation in half on the next run, so batch and trace must
		// keep equal lengths for both to read back correctly.
		writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
	}

	private void writeBatchNoSysNo(String data) {
		// Saving to the device is the last initialisation step; its success callback is the only
		// place in this file that sends OPERATE_SUCCESS.
		AppContext.controller.setUserDefinedDataOne(data, new MPOSControllerCallback() {

			@Override
			public void onSetDataOneSuc() {
				MeA.i("更新批次号+流水号，成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":F14")
								+ AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});

	}

	/**
	 * 下载主密钥
	 */
	public void injectMasterKey() {
		// Decodes the hex master key message from updateArgs and injects it into the device. On
		// success, sign-in starts again from reading the batch and trace numbers; on failure,
		// UPDATE_ARGS_FAILED clears the update and init flags.
		AppContext.controller.disperseTMK(0,
				StringUtil.hexStr2Bytes(encMasterMsg), new MPOSControllerCallback() {

					@Override
					public void onDisperseTMKSuc() {
						if (initing)
							startSignIn();
						MeA.i("下载主密钥成功");

					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
						UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
								getString(R.string.error_call_dev, ":F15")
										+ AppContext.mEMsgCodeMap.getByCode(errCode,
												CodeType.ST));
					}
				});

	}

	/**
	 * 签到失败重新签到流程
	 */
	private void redoUpdateArgs() {
		new Thread() {
			public void run() {
				// Setting "0" before updateArgs makes processUpdateArgs inject the freshly fetched
				// master key before signing in again.
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}

	@Override
	protected void onPause() {
		if (this != null) {
			MeTools.closeDialog();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
		super.onDestroy();

	}

	public void closeCenter() {

		// Closes Bluetooth on a new thread and skips the call when no controller exists;
		// showFailed calls it before resetting the screen.
		new Thread() {
			public void run() {
				if (AppContext.controller != null)
					AppContext.controller.closeBluetooth();
			}
		}.start();

	}

}
