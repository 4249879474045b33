/*
 * Lets the user search for M35 or LD18 card readers over Bluetooth and open the chosen one, then
 * either returns to the caller or runs terminal initialization. Initialization reads the reader's
 * serial, fetches parameters and an encrypted master key from the server, signs in, loads the MAC
 * and PIN keys into the reader, and writes the batch and trace numbers back to it. Work runs on
 * background threads and in reader listener callbacks, which report only by posting the int codes
 * below to handler; handler updates the views and starts the next step or ends the activity. Steps
 * share fields such as encMasterMsg, pinKey, macKey and injectMkNum, and static AppContext values
 * such as batchNo and systemTrackingNumber, so each step is started only from the success callback
 * of the one before.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

/**
 * Activity that lists discovered readers and drives the open and initialize sequence; it is both
 * the list's item listener and the click listener for the start button and the header back icon.
 */
public class LsyBtSearchLandi extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Message codes for handler: failures are negative and successes positive, and each is matched
	 * by a case in handleMessage. -402 is also posted, as a literal, by updateArgs.
	 */
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	private static final int OPERATE_FAILED = -200;
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	private static final int OPERATE_SUCCESS = 500;
	private BtAdapter bluetoothAdapter;

	/**
	 * Result code returned to the caller when the serial is handed back, or on back press when
	 * requestCode is 904830.
	 */
	public static final int RESULT_CODE = 904831;
	/**
	 * Base for the requestCode range 200..206, which onDevOpen treats as "only reconnect": for
	 * example 203 - 200 = 3 hits a case, finishes with RESULT_OK and skips initialization.
	 */
	public static final int JUST_RECONN_DEV = 200;

	/**
	 * Taken from the "REQUEST_CODE" extra with default 0; it decides whether onDevOpen finishes at
	 * once, getSn returns the serial, or full initialization runs.
	 */
	private int requestCode;
	private TextView toLinkBt;
	private Button startSearch;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	/**
	 * Last reader found by discoverOneDevice; handler reads it on FIND_ONE_DEVICE to add it to the
	 * list.
	 */
	private MeDevizeInfo newDevice;
	private ImageView waitingForLink;
	private MeDevizeInfo chooseDevice;

	/**
	 * Counts sign-in attempts that asked for a new master key. It starts at 1 and is raised on
	 * each SIGN_IN_FAILED_NEED_MK; past 3 the retry turns into a plain sign-in failure.
	 */
	private int injectMkNum = 1;
	private String responseBatchNo;
	private String pinKey;
	private String macKey;
	private String encMasterMsg;
	/**
	 * Flag sent to the server in updateArgs. With "1" processUpdateArgs goes straight to sign-in;
	 * with "0", set only by redoUpdateArgs, it loads the new master key before signing in.
	 */
	private String needUpdateMasterKey = "1";

	/**
	 * Guards against starting a second search; cleared by stopDev, FIND_DEVICE_FINISH and
	 * FIND_DEVICE_FAILED.
	 */
	private boolean isSearching = false;
	/**
	 * True while a reader is being opened or queried; list clicks are ignored while set, and a
	 * back press closes the device while set.
	 */
	private boolean isLinking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, so it comes ahead of the
		// layout setup below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MeA.i("初始化界面！");
		this.setContentView(R.layout.me_lsy_search_bt_conn);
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
		requestCode = this.getIntent().getIntExtra("REQUEST_CODE", 0);
		// Preloads the stored M35 Bluetooth device; onItemClick replaces it with the device the
		// user taps.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.M35,
				MeDevizeMode.BLUETOOTH);
		// Initial state: list and start button shown, progress bar and waiting animation hidden
		// until a search or a failure.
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
	 * Replaces the list UI with an orange error text; used for the search, open and next-step
	 * failures, and nothing here restores the list afterwards.
	 */
	private void showFailed(String msg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(this.getResources().getColor(R.color.orange));
		toLinkBt.setText(msg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The background of waitingForLink is cast to AnimationDrawable, so the layout must give
		// it an animation-list drawable. The animation runs only while the window has focus.
		AnimationDrawable animationDrawable = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus)
			animationDrawable.start();
		else
			animationDrawable.stop();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		// The same button starts or stops a search, depending on isSearching.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();
			} else {
				this.stopDev();
			}
		} else if (v.getId() == R.id.main_head_back) {
			this.finish();
		}
	}

	/**
	 * Switches the button to its stop label, then runs the reader search on a new thread so the
	 * blocking SDK call stays off the UI thread.
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread() {
			public void run() {
				try {
					AppContext.landiMPOS.startSearchDev(
							new CommunicationManagerBase.DeviceSearchListener() {
								@Override
								public void discoverOneDevice(DeviceInfo info) {
									// Only names beginning with "M35" or "LD18" are listed. The
									// tag is first set to "1" and then overwritten with "0" for
									// LD18 names, so an M35 name ends with "1" and an LD18 name
									// with "0".
									if (info != null && info.getName() != null) {
										MeA.i(info.getName());
										if (info.getName().startsWith("M35")
												|| info.getName().startsWith(
														"LD18")) {
											AppContext.setLd18tag(
													LsyBtSearchLandi.this, "1");
											newDevice = new MeDevizeInfo(
													MeDevizeType.M35,
													MeDevizeMode.BLUETOOTH);
											// M35：固件版本为LD18
											if (info.getName().startsWith(
													"LD18")) {
												AppContext.setLd18tag(
														LsyBtSearchLandi.this,
														"0");
											}
											// The device identifier is kept in id, which
											// startOpenDev later passes back as the DeviceInfo
											// identifier.
											newDevice.id = info.getIdentifier();
											newDevice.name = info.getName();
											UIHelper.sendMsgToHandler(handler,
													FIND_ONE_DEVICE);
										}
									}
								}

								@Override
								public void discoverComplete() {
									// End of discovery resets the button and progress bar through
									// FIND_DEVICE_FINISH.
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							}, false, true, 10000);
				} catch (Exception e) {
					// An exception from starting the search is reported as FIND_DEVICE_FAILED with
					// suffix ":E00", which shows the failure text in place of the list.
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	/**
	 * Does nothing unless a search is running. The UI is reset and isSearching cleared right away,
	 * while the SDK stop call runs on its own thread; a stop error is shown as an open failure
	 * with ":E01".
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			new Thread() {
				public void run() {
					try {
						AppContext.landiMPOS.stopSearchDev();
					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while a device is being opened or queried, so only one open runs at a
		// time.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index" + position + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);
			// The dialog shown here stays up until a handler case calls MeTools.closeDialog.
			MeTools.showDialog(this);
			stopDev();
			this.startOpenDev(chooseDevice);
		}
	}

	/**
	 * Builds a Bluetooth DeviceInfo from the chosen entry and opens it on a background thread;
	 * isLinking is set there and cleared on every failure path.
	 */
	private void startOpenDev(MeDevizeInfo chooseDevice) {
		final DeviceInfo device = new DeviceInfo();
		device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		device.setIdentifier(chooseDevice.id);
		device.setName(chooseDevice.name);
		new Thread() {
			public void run() {
				try {
					isLinking = true;
					MeA.i("打开设备！");
					openDev(device);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	private void openDev(DeviceInfo device) {
		MeA.i("open device..." + device.getName());
		// Opening is asynchronous: openSucc posts OPEN_DEVICE_SUCCESS, whose handler case calls
		// onDevOpen on the handler's thread, and openFail clears isLinking and posts ":E03".
		AppContext.landiMPOS.openDevice(device, new BasicReaderListeners.OpenDeviceListener() {

			@Override
			public void openSucc() {
				MeA.i("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void openFail() {
				isLinking = false;
				MeA.i("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.bt_conn_fail) + ":E03");
			}
		});
	}

	private void onDevOpen() {
		// requestCode 200..206 gives 0..6 and ends here with RESULT_OK. Any other value, including
		// the default 0 (0 - 200 = -200), goes on to read the serial on a new thread.
		switch (requestCode - JUST_RECONN_DEV) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			this.setResult(Activity.RESULT_OK);
			MeA.i("连接蓝牙后的处理！");
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			finish();
			break;
		default:
			new Thread() {
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(
								handler,
								NEXT_STEP_FAILED,
								LsyBtSearchLandi.this.getString(
										R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
		}
	}

	/**
	 * Reads reader user-data slot 1 with a 6000 ms timeout and treats the result as the serial;
	 * errors are shown with ":E05#" plus the code.
	 */
	private void getSn() {
		AppContext.landiMPOS.getUserData(1,
				new BasicReaderListeners.GetUserDataListener() {
					@Override
					public void onError(int code, String data) {
						MeA.i("获取 sn ,errCode:" + code + ",:errDesc"
								+ data);
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E05#")
										+ code);
						isLinking = false;
					}

					@Override
					public void onGetUserDataSucc(String data) {
						MeA.i("获取sn succ:" + data);
						// For requestCode 904830 or 90483 the serial is only saved and returned in
						// the intent extra "sn" with RESULT_CODE. Any other code checks whether
						// initialization is needed.
						if (requestCode != 904830 && requestCode != 90483) {
							// Initialization is needed when no serial is stored, when the stored
							// serial differs (for example stored "A" and read "B"), or when the
							// last initialization was not marked successful. needInit is computed
							// before setSn overwrites the stored value.
							boolean needInit = ("".equals(AppContext.getSn()) || !AppContext
									                                                  .getSn()
									                                                  .equals(data))
									               || !AppContext.isLsyInitSuccess();
							AppContext.setSn(LsyBtSearchLandi.this, data);
							if (needInit) {
								isLinking = false;
								startInit();
							} else {
								UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
								isLinking = false;
							}
						} else {
							AppContext.setSn(LsyBtSearchLandi.this, data);
							Intent intent = LsyBtSearchLandi.this.getIntent();
							intent.putExtra("sn", data);
							LsyBtSearchLandi.this.setResult(RESULT_CODE, intent);
							MeA.i("InitializationLandi---->BtSearch..");
							isLinking = false;
							LsyBtSearchLandi.this.finish();
						}
					}
				}, 6 * 1000);
	}

	// 处理返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopDev();
			MeA.i("停止搜索！");
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				this.setResult(RESULT_CODE, null);
			}
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Closes the reader on a background thread; only the success callback is handled, and it just
	 * logs.
	 */
	private void closeDev() {
		new Thread() {
			public void run() {
				AppContext.landiMPOS
						.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
							@Override
							public void closeSucc() {
								MeA.i("close the M35 bluetooth --");
							}
						});
			};
		}.start();
	}

	/**
	 * Skips the parameter download when an earlier one succeeded and goes straight to sign-in.
	 * Otherwise the master-key flag is reset to "1" before updateArgs.
	 */
	private void startInit() {
		new Thread() {
			public void run() {
				try {
					if (!AppContext.isLsyUpdateArgsSucc()) {
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * Sends the device unique ID, the stored serial and needUpdateMasterKey to the server in one
	 * blocking call, so it must run off the UI thread. Callers are startInit and redoUpdateArgs.
	 */
	private void updateArgs() {
		try {
			RequestIshuaAPIParamInitBean request = new RequestIshuaAPIParamInitBean();
			request.field5 = AppContext.getDevUniqueID();
			request.setData(AppContext.getSn(), needUpdateMasterKey);
			MeA.i("debug-2" + request.toString());
			ResponseIshuaAPIParamInitBean resData = new BusinessIshuaAPIParamInitImpl()
					.send(request);
			// Only "00" stores the encrypted master key and terminal data and continues. Every
			// other outcome closes the device and reports through message -402, which clears the
			// dialog and shows a toast.
			if ("00".equals(resData.responseCode)) {
				// The encrypted master key is kept in a field until injectMasterKey passes it
				// through keyProcess.
				this.encMasterMsg = resData.masterKeyValue;
				AppContext.setLsyTerminalCode(this, resData.terminalCode);
				AppContext.setLsyStoreCode(this, resData.shopCode);
				AppContext.setMerchantName(this, resData.customerName);
				MeA.i("参数更新成功----");
				AppContext.setLsyUpdateArgsSucc(this, true);
				processUpdateArgs();
			} else if ("02".equals(resData.responseCode)) {
				this.closeDev();
				UIHelper.sendMsgToHandler(handler,
						-402, "数据错误H22");
			} else if ("03".equals(resData.responseCode)
					|| "04".equals(resData.responseCode)) {
				this.closeDev();
				UIHelper.sendMsgToHandler(handler,
						-402, "设备未注册H23");
			} else {
				this.closeDev();
				UIHelper.sendMsgToHandler(handler,
						-402, "参数更新失败E1#-"
								                + resData.responseCode);
			}
		} catch (TimeOutException e) {
			// Timeout, MAC check failure and any other exception each close the device and get a
			// distinct message: E010, E011 and E012.
			MeA.e("Initialization-1", e);
			this.closeDev();
			UIHelper.sendMsgToHandler(handler,
					-402, "参数更新失败E010");
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			this.closeDev();
			UIHelper.sendMsgToHandler(handler,
					-402, "参数更新失败E011");
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			this.closeDev();
			UIHelper.sendMsgToHandler(handler,
					-402, "参数更新失败E012");
		}
	}

	/**
	 * Runs on a new thread: with flag "1" it goes straight to sign-in; with "0" (set by
	 * redoUpdateArgs) it loads the new master key first, whose success callback then starts
	 * sign-in.
	 */
	private void processUpdateArgs() {
		new Thread() {
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							OPERATE_FAILED, "处理参数更新失败E013");
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Reads user-data slot 0, which holds the batch number followed by the trace number, in equal
	 * halves. For example "000001000023" gives batchNo "000001" and trace "000023"; with an odd
	 * length the first half is one character shorter.
	 */
	private void startSignIn() {
		AppContext.landiMPOS.getUserData(0,
				new BasicReaderListeners.GetUserDataListener() {
					@Override
					public void onError(int code, String data) {
						MeA.i("读取批次号失败errCode:" + code + ",errDesc:"
								+ data);
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED, "签到失败E4#--" + code);
					}

					@Override
					public void onGetUserDataSucc(String data) {
						MeA.i("读取批次号流水号成功" + data);
						int halfIndex = data.length() / 2;
						AppContext.batchNo = data.substring(0, halfIndex);
						AppContext.systemTrackingNumber = data.substring(
								halfIndex, data.length());
						buildSigninData();
					}
				}, 6 * 1000);
	}

	/**
	 * Loads the master key from encMasterMsg into key index 0, then signs in on success; a failure
	 * posts UPDATE_ARGS_FAILED, which clears the stored update and init flags and closes the
	 * device.
	 */
	public void injectMasterKey() {
		byte[] masterKey = keyProcess(encMasterMsg);
		AppContext.landiMPOS.loadMasterKey((byte) 0,
				masterKey, new BasicReaderListeners.LoadMasterKeyListener() {

					@Override
					public void onError(int code, String data) {
						MeA.i("下载主密钥失败:" + code + "," + data);
						UIHelper.sendMsgToHandler(handler,
								UPDATE_ARGS_FAILED, "下载主密钥失败E3--" + code);
					}

					@Override
					public void onLoadMasterKeySucc() {
						startSignIn();
					}
				});
	}

	/**
	 * Builds an ISO 8583 sign-in message from the stored trace, terminal code, store code and
	 * batch, encodes it, and sends it to the server. Two response codes are checked: the outer one
	 * from the transport and the inner one from the decoded 8583 reply.
	 */
	public void buildSigninData() {
		new Thread() {
			public void run() {
				try {
					ExtendPayBean bean = new ExtendPayBean();
					UnionPayBean unionPayBean = new UnionPayBean();
					bean.setTransType(TransType.SIGN_IN);
					unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
					unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
					unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
					unionPayBean.setMsgTypeCode("00");
					unionPayBean.setBatchNo(AppContext.batchNo);
					unionPayBean.setNetMngInfoCode("001");
					unionPayBean.setOperator("01 ");
					bean.setUnionPayBean(unionPayBean);
					byte[] signdata = PosMessageEncoder.encoding(bean, null);
					LsyBusinessIshuaAPITransImpl dataSender = new LsyBusinessIshuaAPITransImpl();
					RequestTransBean reqData = new RequestTransBean();
					reqData.field5 = AppContext.getDevUniqueID();
					reqData.setData(signdata, null, null);
					ResponseTransBean responseData = dataSender.send(reqData);
					if ("00".equals(responseData.responseCode)) {
						byte[] resData = responseData.msg8583;
						MeA.i("resData:"
								+ ISO8583Utile.bytesToHexString(resData));
						UnionPayBean payBeanRes = PosMessageDecoder.decoding(
								resData, null);
						if ("00".equals(payBeanRes.getResponseCode())) {
							responseBatchNo = payBeanRes.getBatchNo();
							String switchData = payBeanRes.getSwitchingData();
							MeA.i("switchData length:" + switchData.length());
							// The switching data is split in half: the first half is the PIN key
							// and the second the MAC key. For example 80 characters give 40 for
							// each.
							int index = switchData.length() / 2;
							pinKey = switchData.substring(0, index).toString();
							macKey = switchData.substring(index,
									switchData.length());
							startProcessSignIn();
						} else if ("97".equals(payBeanRes.getResponseCode())
								           || "96".equals(payBeanRes
										                                  .getResponseCode())) {
							// Response 96 or 97 asks for a new master key. Trace with injectMkNum
							// starting at 1: the first and second such replies post
							// SIGN_IN_FAILED_NEED_MK and raise it to 2 and then 3, each re-running
							// updateArgs; the third reply sees 3 and fails with E20.
							if (injectMkNum == 3) {
								UIHelper.sendMsgToHandler(handler,
										SIGN_IN_FAILED, "签到失败E20");
							} else {
								UIHelper.sendMsgToHandler(handler,
										SIGN_IN_FAILED_NEED_MK);
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED, "签到失败E5#"
											                + payBeanRes
											                          .getResponseCode());
						}
					} else {
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED, "签到失败E6#"
										                + responseData.responseCode);
					}
				} catch (TimeOutException te) {
					// The timeout case uses a sendMsgToHandler overload with an extra int
					// argument, 4.
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							4, "签到失败,超时 E21");
				} catch (MacCheckException e) {
					MeA.e("Initialization failed-2", e);
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, "签到失败E014");
				} catch (Exception e) {
					MeA.e("sign failed", e);
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, "签到失败E015");
				}
			}
		}.start();
	}

	/**
	 * Wraps processSignIn so that a failure before the reader call, such as a key string shorter
	 * than 16 characters in keyProcess, is shown as E016 instead of escaping the thread.
	 */
	private void startProcessSignIn() {
		try {
			processSignIn();
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler,
					OPERATE_FAILED, "处理签到数据失败E016");
		}
	}

	/**
	 * Re-runs the parameter download with flag "0", so the server reply leads to a master key load
	 * before the next sign-in.
	 */
	private void redoUpdateArgs() {
		new Thread() {
			public void run() {
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}

	/**
	 * Loads the MAC key at index 0, then the PIN key from its success callback, so the PIN key is
	 * never loaded unless the MAC key succeeded. The three listed error codes lead to the
	 * master-key retry; any other code is a plain sign-in failure.
	 */
	protected void processSignIn() {
		byte[] macKey2 = keyProcess(macKey);
		AppContext.landiMPOS.loadMacKey((byte) 0,
				macKey2, new BasicReaderListeners.LoadMacKeyListener() {

					@Override
					public void onError(int code, String data) {
						MeA.i("导入mac密钥失败:" + code + "," + data);
						if (51717 == code
								    || 51714 == code
								    || 36357 == code) {
							MeA.e("导入mac密钥失败" + data);
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED, "注入主密钥失败E2" + code);
						}
					}

					@Override
					public void onLoadMacKeySucc() {
						MeA.i("导入mac密钥成功");
						injectPinkey();
					}
				});
	}

	/**
	 * Loads the PIN key at index 0 with the same error-code split as processSignIn; success moves
	 * on to the batch and trace update.
	 */
	protected void injectPinkey() {
		byte[] pinKey2 = keyProcess(pinKey);
		AppContext.landiMPOS.loadPinKey((byte) 0,
				pinKey2, new BasicReaderListeners.LoadPinKeyListener() {

					@Override
					public void onError(int code, String data) {
						MeA.i("导入Pin密钥失败:" + code + "," + data);
						if (51717 == code
								    || 51714 == code
								    || 36357 == code) {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED, "注入PIN密钥失败E7#" + code);
						}
					}

					@Override
					public void onLoadPinKeySucc() {
						MeA.i("导入Pin密钥成功");
						processBatchNo();
					}
				});
	}

	/**
	 * If the server's batch differs from the stored one, the trace restarts at "000001" and the
	 * batch is written before the trace. Otherwise the trace is incremented, for example "000023"
	 * parsed to 23 becomes 24, formatted by MeTools, and only the trace is written.
	 */
	public void processBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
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

	/**
	 * Writes the batch to slot 0 and, on success, the trace to slot 1, so both are saved before
	 * OPERATE_SUCCESS is posted.
	 */
	private void writeBatchNo(String data) {
		AppContext.landiMPOS.setUserData(0,
				data, new BasicReaderListeners.SetUserDataListener() {

					@Override
					public void onError(int code, String data) {
						MeA.i("保存批次号失败errCode:" + code
								                   + ",errDesc:" + data);
						UIHelper.sendMsgToHandler(handler,
								OPERATE_FAILED, "批次号更新失败E8#" + code);
					}

					@Override
					public void onSetUserDataSucc() {
						MeA.i("保存批次号成功");
						writeSystemNo(AppContext.systemTrackingNumber);
					}
				}, 6 * 1000);
	}

	/**
	 * Last step of initialization: writes the trace to slot 1 and posts OPERATE_SUCCESS on
	 * success.
	 */
	private void writeSystemNo(String data) {
		AppContext.landiMPOS.setUserData(1, data,
				new BasicReaderListeners.SetUserDataListener() {
					@Override
					public void onError(int code, String msg) {
						MeA.i("12保存流水号失败errCode:" + code
								                   + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler,
								OPERATE_FAILED, "保存流水号失败E9#" + code);
					}

					@Override
					public void onSetUserDataSucc() {
						MeA.i("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}
				}, 6 * 1000);
	}

	// 在前16位与其余部分之间插入16个0
	private byte[] keyProcess(String encMasterMsg2) {
		// Needs at least 16 characters or substring throws. For example a 40-character key becomes
		// 16 + 16 zeros + 24 = 56 hex characters, which hexString2ByteArray turns into 28 bytes.
		String encData = encMasterMsg2.substring(0, 16);
		String checkValue = "0000000000000000";
		String encMasterValue2 = encMasterMsg2.substring(16,
				encMasterMsg2.length());
		String result = encData + checkValue + encMasterValue2;
		MeA.i("rawKey length:" + result.length());
		return MeTools.hexString2ByteArray(result);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The handler field is set to null so that later posts from still-running threads no
		// longer reach this activity; the current device type is also reset.
		handler = null;
		AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
		super.onDestroy();
	}

	/**
	 * Created at field init on the thread that builds the activity, so handleMessage runs there
	 * and can touch the views that the worker threads and reader callbacks must not touch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// Adds the device stored in newDevice when this message is handled.
				bluetoothAdapter.addDevize(newDevice);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case NEXT_STEP_SUCCESS:
				// Serial check passed and no initialization was needed. This case marks init
				// success and opens LDSwipAndPIN with a copy of this intent, businessType 91 and
				// the amount to show.
				MeTools.closeDialog();
				MeTools.showToast(LsyBtSearchLandi.this,LsyBtSearchLandi.this.getString(R.string.search_conn_succ));
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, true);
				AppContext.updateOrders = true;

				Intent intent = new Intent(LsyBtSearchLandi.this.getIntent());
				intent.setClass(LsyBtSearchLandi.this, LDSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("money",AppContext.lsyAmountForShow);
				intent.putExtra("searchflag", "yes");
				startActivity(intent);
				LsyBtSearchLandi.this.finish();
				break;
			// Full initialization finished. This case matches NEXT_STEP_SUCCESS but shows no toast
			// and adds no "money" extra.
			case OPERATE_SUCCESS:
				MeTools.closeDialog();
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, true);
				MeA.i("终端初始化成功－－－");
				AppContext.updateOrders = true;

				Intent intent2 = new Intent(LsyBtSearchLandi.this.getIntent());
				intent2.setClass(LsyBtSearchLandi.this, LDSwipAndPIN.class);
				intent2.putExtra("businessType", 91);
				intent2.putExtra("searchflag", "yes");
				startActivity(intent2);
				LsyBtSearchLandi.this.finish();
				break;
			case SIGN_IN_FAILED:
				MeTools.closeDialog();
				String warnMsg = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
				MeTools.showToast(LsyBtSearchLandi.this, warnMsg);
				break;
			case OPERATE_FAILED:
				MeTools.closeDialog();
				String msg1 = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
				MeA.i("初始化失败-----");
				MeTools.showToast(LsyBtSearchLandi.this, msg1);
				break;
			case UPDATE_ARGS_FAILED:
				MeTools.closeDialog();
				String msg2 = (String) msg.obj;
				AppContext.setLsyUpdateArgsSucc(LsyBtSearchLandi.this, false);
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
				AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.M35, MeDevizeMode.BLUETOOTH),
						LsyBtSearchLandi.this);
				closeDev();
				break;
			// Counts the retry and either re-runs updateArgs, or once the count passes 3 drops
			// pending retries and posts SIGN_IN_FAILED with text "R1".
			case SIGN_IN_FAILED_NEED_MK:
				injectMkNum++;
				if (injectMkNum > 3) {
					this.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg3 = new Message();
					msg3.what = SIGN_IN_FAILED;
					msg3.obj = "R1";
					this.sendMessage(msg3);
				} else {
					redoUpdateArgs();
				}
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			// Posted by updateArgs after it has already closed the device; this case only clears
			// the dialog and shows the text as a toast.
			case -402:
				MeTools.closeDialog();
				String msgf = (String) msg.obj;
				MeTools.showToast(LsyBtSearchLandi.this, msgf);
				break;
			default:
				break;
			}
		};
	};
}
