/*
 * Finds and connects a Bluetooth device of type DL through AppContext.dlController. If a DL
 * Bluetooth device is already saved, it opens that one at once; otherwise the user starts a scan,
 * matching devices are added to the list, and tapping one opens it. Library callbacks report back
 * by posting codes to the handler, which changes the views on the thread that owns them. Once the
 * device is open, onDevOpen either saves it and finishes, or reads the serial number in getSn and
 * then returns it, finishes, or starts InitializationDL. The flags isSearching and isLinking stop
 * a scan or a connection from being started twice.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.OpenDeviceListener;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

public class BtSearchDL extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Created with no looper argument, so it runs on the thread that built the activity. Callbacks
	 * from the device library post codes here instead of touching views. For failure codes,
	 * msg.obj carries the error text, and a null obj is shown as an empty string.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// The message carries no device; it adds whatever discoverOneDevice last stored in
				// newDevice.
				bluetoothAdapter.addDevize(newDevice);
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case OPEN_DEVICE_FAILED:
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case NEXT_STEP_FAILED:
				// The waiting dialog is closed first so the error text is not hidden behind it.
				closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case NEXT_STEP_SUCCESS:
				// The serial number matched an initialised session, so the connection counts as
				// complete: DL is recorded as the current device type and the screen closes.
				closeDialog();
				MeTools.showToast(BtSearchDL.this,
						getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchDL.this,
						MeDevizeType.DL);
				finish();
				break;
			}
		}
	};

	/**
	 * Turns the device-name text view into an orange error line. It hides the list, progress bar,
	 * search button and waiting animation, so only the message stays visible.
	 */
	private void showFailed(String excep) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(excep);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	/**
	 * Message codes for the handler: positive values mean progress or success, and the negative
	 * value of the same size is the matching failure.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;

	private BtAdapter bluetoothAdapter;
	private ListView lvBluetooth;
	private boolean isSearching = false;
	private Button startSearch;
	private ProgressBar progressBar;
	/**
	 * Static, so all instances of this activity share it. getWaitingDialog replaces it, and
	 * closeDialog cancels and clears it.
	 */
	private static volatile ProgressDialog waitingDialog;
	private MeDevizeInfo newDevice, chooseDevice;
	private boolean isLinking = false;
	/**
	 * Read from the REQUEST_CODE extra, defaulting to 0. It picks the path taken in onDevOpen,
	 * getSn and onKeyDown.
	 */
	private int requestCode;
	/**
	 * Read from the REQUEST_CODE_TEMP extra. Only the value 1000 changes how InitializationDL is
	 * started.
	 */
	private int requestCode1;

	
	private TextView toLinkBt;
	private ImageView waitingForLink;
	// 需要重连，重连的标记
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Passed to setResult when the serial number is handed back, or when Back is pressed with
	 * requestCode 904830. JUST_RECONN_DEV is compared with requestCode, not with handler messages,
	 * so it does not clash with FIND_DEVICE_FINISH, which also has the value 200.
	 */
	public static final int RESULT_CODE = 906666;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);

		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

		Intent intent = getIntent();
		requestCode = intent.getIntExtra("REQUEST_CODE", 0);
		requestCode1 = intent.getIntExtra("REQUEST_CODE_TEMP", 0);

		// A saved device skips scanning entirely. In that branch bluetoothAdapter stays null and
		// no click listeners are set, so the list and button are inert.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.DL,
				MeDevizeMode.BLUETOOTH);
		if (chooseDevice != null) {
			title.setText(R.string.search_conn_ing);

			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);

			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);

			startOpenDev(chooseDevice);
		} else {
			title.setText(R.string.search_and_conn);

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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Expects the waiting image's background to be an AnimationDrawable. It runs in both
		// branches and plays the animation only while the window has focus.
		AnimationDrawable animDrawable = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			animDrawable.start();
		} else {
			animDrawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choose_blue_start) {
			// The same button starts a scan when idle and stops the running one otherwise.
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		try {
			// The scan ends through discoverComplete, which posts FIND_DEVICE_FINISH so the
			// handler clears isSearching and resets the button.
			AppContext.dlController.startSearchDev(new DeviceSearchListener() {
				@Override
				public void discoverOneDevice(DeviceInfo info) {
					if (info != null && info.getName() != null) {
						MeA.i(info.getName());
						// 只保留 P27 或 L0 前缀的设备
						if (info.getName().startsWith("P27")
								|| info.getName().startsWith("L0")) {
							newDevice = new MeDevizeInfo(MeDevizeType.DL,
									MeDevizeMode.BLUETOOTH);
							newDevice.id = info.getIdentifier();
							newDevice.name = info.getName();
							MeA.i("蓝牙名==========" + newDevice.name);
							UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE);
						}
					}
				}

				@Override
				public void discoverComplete() {
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
				}
			}, false, true, 6000L);
		} catch (Exception e1) {
			MeA.e("searchDevice,error:", e1);
			UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
					getString(R.string.error_call_dev, ":E00"));
		}

	}

	/**
	 * Does nothing unless a scan is running, so onItemClick and Back can call it without checking
	 * first. A failure to stop is reported with tag E01, and isSearching is cleared either way.
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.dlController.stopSearchDev();
			} catch (Exception e) {
				MeA.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":E01"));
			}
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While a connection attempt is in progress, further taps are ignored. isLinking is
		// cleared when that attempt ends in success or failure.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index" + position + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);
			// The dialog is shown before stopping the scan and opening the device. closeDialog,
			// called from NEXT_STEP results, getSn or onPause, removes it.
			getWaitingDialog().show();
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	/**
	 * Builds a new dialog on each call and stores it in the static field. Back cancels it, but a
	 * touch outside does not.
	 */
	private ProgressDialog getWaitingDialog() {
		if (waitingDialog != null) {
			waitingDialog = null;
		}
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setMessage(getString(R.string.waiting));
		waitingDialog.setIndeterminate(false);
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);

		return waitingDialog;
	}

	/**
	 * Cancels only a dialog that is showing, then clears the field, so calling it again does
	 * nothing.
	 */
	private void closeDialog() {
		if (waitingDialog != null) {
			if (waitingDialog.isShowing()) {
				waitingDialog.cancel();
			}
			waitingDialog = null;
		}
	}

	/**
	 * Copies the id and name into the library's DeviceInfo. isLinking is set before openDev so
	 * that an exception thrown while opening resets it and reports tag E02.
	 */
	private void startOpenDev(MeDevizeInfo chooseDevice) {
		DeviceInfo device = new DeviceInfo();
		device.setIdentifier(chooseDevice.id);
		device.setName(chooseDevice.name);
		try {
			isLinking = true;
			openDev(device);
		} catch (Exception e) {
			isLinking = false;
			MeA.e("openDev ,err:", e);
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
					getString(R.string.bt_conn_fail) + ":E02");
		}
	}

	private void openDev(DeviceInfo deviceInfo) {
		// Start time passed to timeAnalysis once the open succeeds.
		final long temp = System.currentTimeMillis();
		MeA.i("open device..." + deviceInfo.getName());
		AppContext.dlController.openDevice(deviceInfo, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				MeA.i("open device success");

				timeAnalysis("openDevice", temp);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void onError(int code, String msg) {
				isLinking = false;
				MeA.i("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.bt_conn_fail) + ":E03");
			}
		});
	}

	/**
	 * Logs the milliseconds elapsed since temp; for example, a temp of 1000 and a current time of
	 * 1450 log 450.
	 */
	private void timeAnalysis(String tag, long temp) {
		Log.i("++++++++++++++++",
				"++++++++++++++++  " + tag + "  "
						+ (System.currentTimeMillis() - temp));
	}

	private void onDevOpen() {
		// Request codes 200 through 205 mean reconnect only: the device is saved, RESULT_OK is set
		// and the activity finishes without reading the serial. Any other code, including the
		// default 0, goes on to getSn.
		switch (requestCode) {
		case JUST_RECONN_DEV:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
			AppContext.setMeDeviceInfo(false, chooseDevice, this);
			setResult(RESULT_OK);

			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(BtSearchDL.this, MeDevizeType.DL);
			finish();
			break;
		default:
			try {
				getSn();
			} catch (Exception e2) {
				isLinking = false;
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
						getString(R.string.error_call_dev, ":E04"));
			}
			break;
		}
	}

	private void getSn() {
		final long temp = System.currentTimeMillis();
		// Reads the serial number from the opened device. Failures report through NEXT_STEP_FAILED
		// with tag E05# followed by the library's error code.
		AppContext.dlController.getUserData(1, new GetUserDataListener() {
			@Override
			public void onError(int code, String msg) {
				MeA.i("get sn ,errCode:" + code + ",:errDesc" + msg);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
						getString(R.string.error_call_dev, ":E05#") + code);
				isLinking = false;
			}

			@Override
			public void onGetUserDataSucc(final String sn) {
				MeA.i("get the sn succ:" + sn);

				// For these two request codes, the serial number is stored and returned to the
				// caller in the sn extra of the launching intent, with RESULT_CODE.
				if (requestCode == 904830
						|| requestCode == 90483) {
					AppContext.setSn(BtSearchDL.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDL.this);

					Intent intent = getIntent();
					intent.putExtra("sn", sn);
					setResult(RESULT_CODE, intent);

					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
				} else {
					String tempSn = AppContext.getSn();
					// True when no serial was stored, the stored serial differs, or initialisation
					// has not succeeded. It is computed before setSn overwrites the stored value,
					// so the comparison uses the old serial; for example, stored A1 and new A2
					// gives true.
					boolean is = "".equals(tempSn) || !(tempSn.equals(sn))
							|| !AppContext.isInitSuccess();
					AppContext.setSn(BtSearchDL.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice,
							BtSearchDL.this);

					if (is) {
						isLinking = false;
						closeDialog();
						Log.i("===============",
								"============  getUserData "
										+ (System.currentTimeMillis() - temp));

						// With 1000, InitializationDL is started for a result, tagged with
						// REQUEST_CODE_TEMP 1001, and this activity stays open. Otherwise it is
						// started plainly and this activity finishes.
						if (requestCode1 == 1000) {
							Intent intent = new Intent(BtSearchDL.this,
									InitializationDL.class);
							intent.putExtra("REQUEST_CODE_TEMP",
									1001);
							startActivityForResult(intent,
									4096);
						} else {
							Intent intent = new Intent(BtSearchDL.this,
									InitializationDL.class);
							startActivity(intent);
							finish();
						}
					} else {
						// Same serial and already initialised: the handler closes the dialog,
						// shows a toast and finishes.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}
			}
		}, 6000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any scan and closes the device if a connection attempt is in progress. It
		// sets RESULT_CODE with no data only for requestCode 904830, and the key is consumed.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void closeDev() {
		AppContext.dlController.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
				MeA.i("close the MF bluetooth --");
			}
		});
	}

	@Override
	protected void onPause() {
		// Closes the waiting dialog so it is not left attached to a paused window.
		closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
