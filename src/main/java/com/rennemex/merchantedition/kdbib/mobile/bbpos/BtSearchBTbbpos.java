/*
 * Lets the user pick a Bluetooth card reader and connect to it, or reconnects at once to a reader
 * already saved for this device type and mode. Scanning, connecting and reading device info all go
 * through the shared AppContext.mEBTbbposCaller on worker threads. Their callbacks post codes to
 * the handler, and only the handler updates the views. After a connection, onDevOpen either saves
 * the device and returns RESULT_OK, or calls getSn to read the serial number. getSn then returns
 * the number, opens the initialization screen or reports success. The flags isSearching and
 * isLinking are shared between the UI thread and these workers.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import com.bbpos.wisepad.WisePadController;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.Hashtable;
import java.util.List;

public class BtSearchBTbbpos extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Lowest of the request codes 200 to 205 that onDevOpen handles as a plain reconnect.
	 */
	public static final int JUST_RECONN_DEV = 200;// 请求码：是否进来只是重新连接下设备
	private TextView toLinkBt;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private ImageView waitingForLink;
	private BtAdapter bluetoothAdapter;

	/**
	 * Taken from the "REQUEST_CODE" intent extra, with 0 when it is absent. onDevOpen, getSn and
	 * onKeyDown use it to choose how the screen finishes.
	 */
	private int requestCode;
	/**
	 * True from the Start tap until the scan ends, fails or is stopped. It picks whether the
	 * button starts a search or stops one.
	 */
	private boolean isSearching = false;
	/**
	 * Set on the connect worker thread and cleared by every failure callback and finish path.
	 * While it is true, list taps are ignored and Back also disconnects the reader.
	 */
	private boolean isLinking = false;
	/**
	 * Result code used instead of RESULT_OK when the serial number is handed back, and on Back for
	 * request code 83474.
	 */
	public static final int RESULT_CODE = 904352;
	/**
	 * Overwritten for each device in the scan callback; each posted message carries its own
	 * instance.
	 */
	private MeDevizeInfo newDevice;// 新发现设备
	/**
	 * Either the device saved earlier (found in onCreate) or the row the user tapped; onDevOpen
	 * and getSn store it back into AppContext.
	 */
	private MeDevizeInfo chooseDevice;// 选中设备

	/**
	 * Codes posted to the handler; the negative codes carry an error string in obj.
	 */
	private static final int FIND_ONE_DEVICE = 100;// 发现设备
	private static final int FIND_DEVICE_FAILED = -100;// 发现设备-失败

	private static final int FIND_DEVICE_FINISH = 200;// 搜索完成
	private static final int OPEN_DEVICE_SUCCESS = 300;// 打开设备-s
	private static final int OPEN_DEVICE_FAILED = -300;// 打开设备-f
	private static final int NEXT_STEP_SUCCESS = 400;// 下一步
	private static final int NEXT_STEP_FAILED = -400;// 下一步--f

	/**
	 * Created on the UI thread, so handleMessage runs there even though the worker callbacks post
	 * from other threads. Codes it does not match are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_DEVICE_SUCCESS:// 打开设备success
				onDevOpen();
				break;
			case NEXT_STEP_SUCCESS:// 下一步success
				MeTools.closeDialog();
				MeTools.showToast(BtSearchBTbbpos.this,
						getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchBTbbpos.this,
						MeDevizeType.M188);
				finish();
				break;
			case NEXT_STEP_FAILED:// 下一步-f
				MeTools.closeDialog();
				// A null obj shows an empty error text.
				String errmsg = msg.obj == null ? "" : ((String) msg.obj);
				showFailed(errmsg);
				break;
			case OPEN_DEVICE_FAILED:// 打開設備-f
				MeTools.closeDialog();
				errmsg = msg.obj == null ? "" : ((String) msg.obj);
				showFailed(errmsg);
				break;
			case FIND_ONE_DEVICE:// 发现设备
				// Each message carries its own found device in msg.obj, so several devices
				// reported in one callback are all added.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FAILED:// 设备查找异常结束
				// Ends the search state and resets the button text, then shows the error.
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				errmsg = msg.obj == null ? "" : ((String) msg.obj);
				showFailed(errmsg);
				break;
			// A normal end keeps the list on screen so a found device can be tapped.
			case FIND_DEVICE_FINISH:// 设备查找正常结束
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before the content view is set, or Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MeA.i("初始化界面M188");
		setContentView(R.layout.me_search_bt_conn);
		TextView tvTitle = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		// 判断当前是否连接设备
		chooseDevice = AppContext.getMeDevizeInfo(BtSearchBTbbpos.this,
				MeDevizeType.M188, MeDevizeMode.BLUETOOTH);
		if (chooseDevice != null) {
			tvTitle.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);

			// 直接去连接
			startOpenDev(chooseDevice);// 开启设备

		} else {
			tvTitle.setText(R.string.search_and_conn);
			waitingForLink.setVisibility(View.GONE);
			lvBluetooth.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);

			startSearch.setOnClickListener(this);
		}

	}

	/**
	 * Hides the list, progress bar, button and animation and shows the message in orange. After
	 * this, only Back leaves the screen.
	 */
	private void showFailed(String errmsg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(errmsg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Assumes the waitingForLink background is an AnimationDrawable; the animation runs only
		// while the window has focus.
		AnimationDrawable animation = (AnimationDrawable) this.waitingForLink
				.getBackground();
		if (hasFocus) {
			animation.start();
		} else {
			animation.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The one button toggles between starting and stopping a search, depending on isSearching.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.choose_blue_start:
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
			break;
		}
	}

	/**
	 * Updates the UI on the calling thread, then starts the scan on a worker. The three callbacks
	 * report found devices, errors and the end of the scan period through the handler.
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		MeA.i("开始搜索设备");
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.mEBTbbposCaller.searchDevice(
							new onBTv2DeviceListRefreshCallback() {

								@Override
								public void callback(int result,
										List<BluetoothDevice> devices) {
									// The device list is logged before the result is checked.
									MeA.i("searchDevice -- SUCC"
											+ devices.toString());
									// Only result 0 is used. A nonzero result posts nothing, and
									// devices are dropped when bluetoothAdapter is null.
									if (result == 0) {
										if (bluetoothAdapter != null) {
											for (int i = 0; i < devices.size(); i++) {
												newDevice = new MeDevizeInfo(
														MeDevizeType.M188,
														MeDevizeMode.BLUETOOTH);
												newDevice.name = devices.get(i)
														.getName();
												newDevice.id = devices.get(i)
														.getAddress();
												// 发送消息
												handler.obtainMessage(FIND_ONE_DEVICE,
														newDevice).sendToTarget();
											}
										}
									}
								}

							}, new onErrorCallback() {

								@Override
								public void callback(int code, WisePadController.Error error,
										String message) {
									// Each of these eight error kinds posts FIND_DEVICE_FAILED
									// with its own text. Any other kind posts nothing, so the
									// search state stays on until the scan period ends.
									if (error == WisePadController.Error.TIMEOUT) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10设备没有回复");
									} else if (error == WisePadController.Error.UNKNOWN) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10未知错误");
									} else if (error == WisePadController.Error.DEVICE_BUSY) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10装置忙碌");
									} else if (error == WisePadController.Error.COMM_ERROR) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10通讯错误");
									} else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10开启蓝牙失败");
									} else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10蓝牙未连接");
									} else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10蓝牙已经开启");
									} else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10设备不支持");
									}
								}
							}, new onBTv2ScanTimeoutCallback() {

								@Override
								public void callback(int code) {
									// The end of the scan period finishes the search normally.
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							});
				} catch (Exception e) {
					// A failure to start the scan is reported like a scan error, with the F00
					// suffix.
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":F00"));
				}
			}
		}.start();

	}

	/**
	 * Does nothing unless a search is running, so onItemClick and onKeyDown can call it freely.
	 * isSearching is cleared even when stopScanBTv2 throws; that failure is posted as
	 * OPEN_DEVICE_FAILED.
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.mEBTbbposCaller.stopScanBTv2();
			} catch (Exception e) {
				MeA.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":F01"));
			}
			isSearching = false;

			MeA.i("停止搜索888");
		}
	}

	/**
	 * The position indexes the BtAdapter rows. The dialog shown here is closed by the handler's
	 * failure and success cases, by getSn before it opens the initialization screen, or by
	 * onPause. The scan is stopped before the connection starts.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			// 打开设备连接
			MeTools.showDialog(this);
			stopDev();
			startOpenDev(chooseDevice);// 开启设备
		}
	}

	/**
	 * The id field holds the Bluetooth address taken from getAddress during the scan. isLinking is
	 * set inside the worker, just before openDev runs.
	 */
	private void startOpenDev(final MeDevizeInfo chooseDevice) {
		MeA.i("start open device..." + chooseDevice.name
				+ ",address:" + chooseDevice.id);
		final String address = chooseDevice.id;
		new Thread() {
			@Override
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

	private void openDev(String address) {
		// Builds the remote device from the stored address. The connect result then arrives later
		// through the callbacks, not as a return value.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);

		try {
			MeA.i("打开设备。。");
			AppContext.mEBTbbposCaller.connectBTv2(
					new onBTv2ConnectedCallback() {

						@Override
						public void callback(int result) {
							// Result 0 means connected and leads to onDevOpen on the UI thread;
							// any other value is shown as a V01 failure.
							if (result == 0) {
								MeA.i("connectBTv2---succ");
								UIHelper.sendMsgToHandler(handler,
										OPEN_DEVICE_SUCCESS);
							} else {
								UIHelper.sendMsgToHandler(handler,
										OPEN_DEVICE_FAILED, "V01设备异常");
							}
						}
					}, device, new onErrorCallback() {

						@Override
						public void callback(int code, WisePadController.Error error,
								String message) {
							MeA.i("connectBTv4----" + message);
							// Connect errors are posted with the FIND_DEVICE_FAILED code, so the
							// handler also resets the search UI before it shows the V11 message.
							isLinking = false;
							if (error == WisePadController.Error.TIMEOUT) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11设备没有回复");
							} else if (error == WisePadController.Error.UNKNOWN) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11未知错误");
							} else if (error == WisePadController.Error.DEVICE_BUSY) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11装置忙碌");
							} else if (error == WisePadController.Error.COMM_ERROR) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11通讯错误");
							} else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11开启蓝牙失败");
							} else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11蓝牙未连接");
							} else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11蓝牙已经开启");
							} else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
								UIHelper.sendMsgToHandler(handler,
										FIND_DEVICE_FAILED, "V11设备不支持");
							}
						}
					});

		} catch (Exception e) {
			MeA.e("open err");
			// A failure while starting the connect call is reported as V02.
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "V02设备异常");
		}

	}

	private void onDevOpen() {

		// Example: requestCode 203 gives flg 3 and takes the reconnect branch. The default 0 gives
		// flg -200, and 83474 gives 83274; both go on to getSn.
		int flg = requestCode - 200;
		if (flg == 0 || flg == 1 || flg == 2 || flg == 3 || flg == 4
				|| flg == 5) {// 200-205
			// 只是初始化下设备
			AppContext.setMeDeviceInfo(false, chooseDevice, this);
			// 发送消息
			setResult(RESULT_OK);
			MeA.i("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(BtSearchBTbbpos.this,
					MeDevizeType.M188);
			finish();
		} else {
			// 开启新设备则需要获取序列号并初始化
			new Thread() {
				@Override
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

	/**
	 * Asks the reader for its info and takes the first 14 characters of "emvKsn" as the serial
	 * number. What happens next depends on requestCode.
	 */
	private void getSn() {
		AppContext.mEBTbbposCaller.getDeviceInfo(
				new onReturnDeviceInfoCallback() {

					@Override
					public void callback(int result, Hashtable<String, String> deviceInfo) {
						if (result == 0) {
							// 获取SN
							String ksn = deviceInfo.get("emvKsn");
							MeA.i("getDeviceInfo--SUCEE--SN:" + ksn);
							if (!TextUtils.isEmpty(ksn)) {
								String sn = ksn.substring(0, 14);
								// 调用成功,直接退出,不管有没有绑定到其他设备,都返回SN
								if (requestCode == 83474
										|| requestCode == 90483) {
									
									// For these two request codes the serial number and device are
									// saved, and the number is returned in the "sn" extra with
									// RESULT_CODE. The SN comparison below is skipped.
									AppContext.setSn(BtSearchBTbbpos.this, sn);
									AppContext.setMeDeviceInfo(false, chooseDevice,
											BtSearchBTbbpos.this);
									
									Intent intent = getIntent();
									intent.putExtra("sn", sn);
									setResult(RESULT_CODE, intent);
									MeA.i("InitializationDralero---->BtSearch..");
									isLinking = false;
									finish();
								} else {
									// Trace: a stored SN of "" gives isInit true. A stored SN that
									// differs also gives true. A matching SN gives false only when
									// isInitSuccess reports true. The new SN is saved in every
									// case.
									boolean isInit = true;
									// 需要判断sn是否跟上一次一样，是否初始化过
									// 1)没有保存上次sn,就初始化。
									// 2)上次sn与本次不一样，初始化。
									// 3)上次sn与本次一样，未初始化。初始化
									// 4）上次sn与本次一样，已初始化。不初始化
									if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)) {
										if (AppContext.isInitSuccess()) {
											isInit = false;
										}
									}
									AppContext.setSn(BtSearchBTbbpos.this, sn);
									AppContext.setMeDeviceInfo(false, chooseDevice,
											BtSearchBTbbpos.this);
									// Closes the dialog itself before opening the initialization
									// screen, because this path finishes without going through the
									// handler.
									if (isInit) {
										isLinking = false;
										MeTools.closeDialog();
										startActivity(new Intent(
												BtSearchBTbbpos.this,
												InitializationBBPOS_BT.class));
										finish();
									} else {
										// 获取成功
										UIHelper.sendMsgToHandler(handler,
												NEXT_STEP_SUCCESS);
										isLinking = false;
									}
								}
							} else {
								// A null or empty emvKsn is reported as V05.
								UIHelper.sendMsgToHandler(handler,
										NEXT_STEP_FAILED,
										getString(R.string.error_call_dev,
												":V05设备异常"));
								isLinking = false;
							}
						} else {
							// 获取失败
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_FAILED,
									getString(R.string.error_call_dev,
											":V03设备异常"));
							isLinking = false;
						}
					}

				}, new onErrorCallback() {

					@Override
					public void callback(int code,
							com.bbpos.wisepad.WisePadController.Error error,
							String message) {
						// Includes the library's own message text after V04.
						UIHelper.sendMsgToHandler(handler,
								NEXT_STEP_FAILED,
								getString(R.string.error_call_dev,
										":V04:" + message));
						isLinking = false;
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any scan, and disconnects when a connection is in progress. For request code
		// 83474 it returns RESULT_CODE with no data, then finishes and consumes the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 83474) {
				MeA.i("Initializationbbpos-bt---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void closeDev() {
		// Disconnects on a worker thread and does nothing when the caller is null.
		new Thread() {
			@Override
			public void run() {
				MeA.i("bTbbposCaller.stop()..");
				if (AppContext.mEBTbbposCaller != null) {
					AppContext.mEBTbbposCaller.disconnectBTv2();
				}

			}
		}.start();

	}

	@Override
	protected void onPause() {
		// Closes any dialog still open, covering the paths that finish without closing it.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the handler field as the activity is destroyed.
		handler = null;
		super.onDestroy();
	}
}
