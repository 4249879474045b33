/*
 * Finds and connects a Bluetooth card reader through AppContext.landiMPOS. On start it reuses a
 * stored device of the current type if there is one and opens it at once; otherwise the user
 * starts a search, matching devices fill the list, and tapping one stops the search and opens it.
 * Worker threads and library callbacks mostly report back by posting message codes to the handler,
 * which updates the views on the main thread. Once a device opens, requestCode picks the next
 * step: return at once, return the SN, or read the SN and either finish or start
 * InitializationLandi. isSearching and isLinking keep the button and list taps from starting a
 * second search or open.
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
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

public class BtSearchLandi extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Used as a request code, not a message code, even though it has the same value as
	 * FIND_DEVICE_FINISH.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Returned to the caller with an "sn" extra from getSn, and with no data on back when
	 * requestCode is 904830.
	 */
	public static final int RESULT_CODE = 904831;// landi BT RESULT StatusCode

	private BtAdapter bluetoothAdapter;// 适配器
	private boolean isSearching = false;// 是否处于搜索的状态
	private boolean isLinking = false;// 是否处于连接的状态
	private ListView lvBluetooth;// listView
	private ProgressBar progressBar;// 进度条
	private Button startSearch;// 搜索/停止搜索按钮
	/**
	 * Written on the search callback thread just before FIND_ONE_DEVICE is posted, so it holds
	 * only the most recent match.
	 */
	private MeDevizeInfo newDevice;// 刚刚搜到的设备,通过handler 发送过来
	private TextView toLinkBt;// 显示连接的蓝牙信息
	/**
	 * Comes from the stored device in onCreate or from a list tap, and is saved through
	 * setMeDeviceInfo once the device opens.
	 */
	private MeDevizeInfo chooseDevice;// 点击到的蓝牙信息

	private ImageView waitingForLink;
	/**
	 * Read from the REQUEST_CODE extra, or 0 if it is absent, and decides the path after opening
	 * and on back.
	 */
	private int requestCode;

	/**
	 * Message codes for the handler: positive values mean success, negative values mean failure,
	 * and failure messages may carry display text in msg.obj.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// bluetoothAdapter exists only in the search branch of onCreate, which is also the
				// only branch that can start a search.
				bluetoothAdapter.addDevize(newDevice);
				// 表示已经找到新设备,就把新设备加入到集合中
				break;
			case FIND_DEVICE_FAILED:// error
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A failure without text shows an empty message.
				String msg_fail = msg.obj == null ? "" : (String) msg.obj;
				showFailed(msg_fail);
				break;
			case FIND_DEVICE_FINISH:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case OPEN_DEVICE_SUCCESS:
				// Runs on the main thread; the SN path hands off to another worker.
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case NEXT_STEP_SUCCESS:
				// 搜索成功,进行下一步
				MeTools.closeDialog();
				MeTools.showToast(BtSearchLandi.this,
						getString(R.string.search_conn_succ));
				// Reached only when the SN read matches the stored one and an earlier init
				// succeeded.
				AppContext.setMeCurrDevizeType(BtSearchLandi.this,
						MeDevizeType.M35);
				finish();
				break;
			case NEXT_STEP_FAILED:
				// 搜索失败
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MeA.i("初始化界面！");
		setContentView(R.layout.me_search_bt_conn);
		TextView titleView = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		/*
		 * 判断之前是否有连接过蓝牙，如果有，则默认显示，并直接连接
		 */
		MeDevizeInfo storeDevice = null;
		// A stored Bluetooth device is looked up only for the M35 and LD18 types; any other type
		// falls through to the search screen.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35) {
			storeDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.M35,
					MeDevizeMode.BLUETOOTH);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			storeDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.LD18,
					MeDevizeMode.BLUETOOTH);
		}
		if (storeDevice != null) {
			chooseDevice = storeDevice;// 找到了之前的设备
			titleView.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(storeDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);

			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			// Connects without user input. The list, button and adapter stay unused in this
			// branch.
			startOpenDev(storeDevice);
		} else {
			titleView.setText(R.string.search_and_conn);
			waitingForLink.setVisibility(View.GONE);
			lvBluetooth.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the bar's layout space until a search makes it visible.
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}

	/*
	 * 设备连接失败
	 */
	private void showFailed(String msg_fail) {
		toLinkBt.setVisibility(View.VISIBLE);
		// The failure screen hides the list, progress bar, button and animation, leaving only the
		// message in orange.
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(msg_fail);

		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting animation runs only while the window has focus.
		AnimationDrawable animDraw = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			animDraw.start();
		} else {
			animDraw.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// 点击搜索与停止
	@Override
	public void onClick(View v) {
		// The single button toggles between starting and stopping a search, based on isSearching.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	/*
	 * 搜索设备，
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		// The search runs on a worker; results come back through the listener and the handler.
		new Thread() {
			@Override
			public void run() {
				try {
					// The listener reports each device found and then completion; the last
					// argument passed is 10 * 1000.
					AppContext.landiMPOS.startSearchDev(
							new CommunicationManagerBase.DeviceSearchListener() {
								@Override
								public void discoverOneDevice(DeviceInfo device) {
									// Only names starting with "M35" or "LD18" are listed, and
									// both are recorded with type M35.
									if (null != device
											&& null != device.getName()) {
										MeA.i(device.getName());
										// 这2个识别不同的pos机
										if (device.getName()
												.startsWith("M35")
												|| device.getName()
														.startsWith(
																"LD18")) {
											// a newDevice is found
											newDevice = new MeDevizeInfo(
													MeDevizeType.M35,
													MeDevizeMode.BLUETOOTH);
											newDevice.id = device
													.getIdentifier();
											newDevice.name = device.getName();
											UIHelper.sendMsgToHandler(handler,
													FIND_ONE_DEVICE);
										}
									}
								}

								@Override
								public void discoverComplete() {
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}

							}, false, true, 10 * 1000);
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					// A search that throws is shown with code E00.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	/*
	 * 停止搜索
	 */
	private void stopDev() {
		// Does nothing when no search is running, so the tap and back paths can call it freely.
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					try {
						AppContext.landiMPOS.stopSearchDev();
					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						// A failed stop is shown on the same failure screen as a failed open, with
						// code E01.
						UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_FAILED,getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			// The flag is cleared right away on the main thread, without waiting for the worker's
			// stop call.
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 仅仅当未开始连接的时候,才能连接相关信息
		if (!isLinking) {
			// The tapped position indexes the adapter's device list.
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			// Stores "0" as the Ld18 tag for LD18 names and "1" for all others.
			if (chooseDevice.name.startsWith("LD18")) {
				AppContext.setLd18tag(this, "0");
			} else {
				AppContext.setLd18tag(this, "1");
			}
			MeA.i("index" + position + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);
			MeTools.showDialog(this);
			// The search is stopped before the open starts.
			stopDev();// 停止搜索
			startOpenDev(chooseDevice);// 开始连接
		}
	}

	private void startOpenDev(final MeDevizeInfo info) {
		// Rebuilds a reader DeviceInfo from the stored id and name, on the Bluetooth channel.
		final DeviceInfo device = new DeviceInfo();
		device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		device.setIdentifier(info.id);
		device.setName(info.name);
		new Thread() {
			public void run() {
				try {
					// While set, onItemClick ignores taps and back closes the device.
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
		// The outcome arrives through the listener: success posts OPEN_DEVICE_SUCCESS, and failure
		// posts E03. An exception thrown by the call itself is caught in startOpenDev as E02.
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

	// open成功后,进行初始化
	private void onDevOpen() {
		// requestCode values JUST_RECONN_DEV (200) to 206 connect and return RESULT_OK without
		// reading the SN. Every other code, including the default 0 when no REQUEST_CODE extra was
		// passed, goes on to read the SN.
		switch (requestCode - JUST_RECONN_DEV) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// Saves the chosen device and reports RESULT_OK without touching the SN.
			AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchLandi.this);
			setResult(Activity.RESULT_OK);
			MeA.i("连接蓝牙后的处理！");
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(this, MeDevizeType.M35);
			finish();
			break;
		default:
			// Reading the SN blocks on the reader, so it runs off the main thread; an exception is
			// shown with code E04.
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
			break;
		}
	}

	/*
	 * 读取设备sn,并决定后续流程
	 */
	private void getSn() {
		// The SN arrives in onGetUserDataSucc or the failure in onError; 1 and 6000 are passed as
		// given.
		AppContext.landiMPOS.getUserData(1, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(String sn) {
				MeA.i("获取sn succ:" + sn);
				// These two request codes only want the SN back: save it, attach it as "sn" and
				// return RESULT_CODE.
				if (requestCode == 904830 || requestCode == 90483) {
					/*
					 * 返回,保存sn,并返回
					 */
					AppContext.setSn(BtSearchLandi.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice,
							BtSearchLandi.this);
					Intent intent = getIntent();
					intent.putExtra("sn", sn);
					setResult(RESULT_CODE, intent);
					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
				} else {
					/*
					 * 后续步骤
					 */
					boolean needInit = true;
					// Init is skipped only when the stored SN is not empty, equals the SN just
					// read and the last init succeeded. For example, stored "A" and read "A" after
					// a successful init gives NEXT_STEP_SUCCESS, while read "B" starts
					// InitializationLandi.
					if (!("".equals(AppContext.getSn()))
							&& AppContext.getSn().equals(sn)
							&& AppContext.isInitSuccess()) {
						needInit = false;// 如果不为空,并且等于之前的sn,就不需要init
					}
					// The SN is saved either way, so the next connection compares against this
					// reader.
					AppContext.setSn(BtSearchLandi.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice,
							BtSearchLandi.this);
					if (needInit) {
						isLinking = false;
						MeTools.closeDialog();
						Intent intent = new Intent(BtSearchLandi.this,
								InitializationLandi.class);// 如果之前连接的蓝牙跟现在的不一样,则重新初始化
						startActivity(intent);
						finish();
					} else {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
						return;
					}
				}
			}

			@Override
			public void onError(int errCode, String desc) {
				MeA.i("获取 sn ,errCode:" + errCode + ",:errDesc" + desc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
						getString(R.string.error_call_dev, ":E05#") + errCode);
				isLinking = false;
			}
		}, 6000);

	}

	/*
	 * 点击手机返回按钮处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, any search is stopped and a device being opened is closed. Only requestCode
		// 904830 gets RESULT_CODE; every other caller gets the default result.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			MeA.i("停止搜索！");
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The device is closed on a worker, and only success is logged.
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
			}
		}.start();

	}

	@Override
	protected void onPause() {
		if (this != null) {
			// Closes any progress dialog so it does not outlive the screen.
			MeTools.closeDialog();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The handler is cleared when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

}
