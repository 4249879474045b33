/*
 * Finds and opens a Bluetooth card reader through AppContext.AcApi, then either returns to the
 * caller or checks the reader's serial number. If an IC reader was saved earlier, onCreate opens
 * it at once; otherwise the user starts a scan, picks a device from the list, and the scan is
 * stopped before the open begins. Each device call runs on its own thread and reports back through
 * handler messages, so view changes are made in handleMessage on the main thread. The flags
 * isSearching and isLinking and the fields newDevice and chooseDevice are shared between those
 * threads and the UI. Once a device opens, requestCode decides whether the activity finishes at
 * once, returns the serial number, or compares it with the stored one.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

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

import com.elvotro.android.lib.Logger;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BtAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.dornenex.pos.DeviceInfo;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.OpenDeviceListener;

/**
 * 蓝牙搜索界面
 * 
 */
public class BtSearchIC extends Activity implements	AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Result code set when getSn returns the serial number, and set with no data when back is
	 * pressed while requestCode is 904830.
	 */
	public static final int RESULT_CODE = 904831;
	public static final int JUST_RECONN_DEV = 0xC8;

	// 蓝牙列表
	private ListView lvBluetooth;
	/**
	 * Created only when no saved device exists, so it stays null on the reconnect path, where the
	 * list and search button are hidden.
	 */
	private BtAdapter bluetoothAdapter;
	// 搜索蓝牙进度条
	private ProgressBar progressBar;
	// 开始搜索/重新搜索
	private Button startSearch;
	/**
	 * Shows the saved device name while reconnecting, and the error text once showFailed runs.
	 */
	private TextView toLinkBt;
	private ImageView waitingForLink;
	// 是否正在搜索中
	private boolean isSearching = false;
	// 是否正在连接
	private boolean isLinking = false;
	
	/**
	 * Message codes for handler; failure codes are negative and may carry the error text in
	 * msg.obj, which is shown as an empty string when null.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_FAILED = -400;
	private static final int NEXT_STEP_SUCCESS = 400;
	/**
	 * newDevice is replaced by each matching discovery and is read by the handler when the message
	 * is processed; chooseDevice is the device being opened and later saved.
	 */
	private MeDevizeInfo newDevice, chooseDevice;
	
	/**
	 * Read from the "REQUEST_CODE" extra, defaulting to 0, and used by onDevOpen, getSn and
	 * onKeyDown to pick the exit path.
	 */
	private int requestCode=0;

	/**
	 * Created with the activity on the main thread, so worker threads post here to touch views
	 * safely.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEXT_STEP_SUCCESS:
				MeTools.closeDialog();
				MeTools.showToast(BtSearchIC.this, getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchIC.this, MeDevizeType.IC);
				finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize(newDevice);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// newDevice is still null only if no device whose name starts with "AC" has been
				// found since the activity started.
				if (newDevice==null) {
					String desc = "未发现设备，请检查是否打开POS或POS电量是否充足";
					showFailed(desc);
				}
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			}
		}

		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Logger.getInstance(BtSearchIC.class).setDebug(true);
		setContentView(R.layout.me_search_bt_conn);
		
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar)findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView)findViewById(R.id.waiting_link_bt);
		
		requestCode=getIntent().getIntExtra("REQUEST_CODE", 0);
		MeA.e("requestCode----------"+requestCode);

		// 检查是否已经连接过，如果连接过直接连接
		chooseDevice = AppContext.getMeDevizeInfo(BtSearchIC.this, MeDevizeType.IC, MeDevizeMode.BLUETOOTH);
		// A saved device skips the list entirely and goes straight to opening it.
		if (chooseDevice != null) {
			//已连接过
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
			
			bluetoothAdapter = new BtAdapter(BtSearchIC.this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}

	}

	/**
	 * Hides the list, progress bar, search button and animation, so after a failure only the
	 * message stays and the user leaves with back.
	 */
	private void showFailed(String desc) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(desc);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The view's background must be an AnimationDrawable; it is started here rather than in
		// onCreate because it is tied to window focus.
		AnimationDrawable drawable = (AnimationDrawable) waitingForLink.getBackground();
		if (hasFocus) {
			drawable.start();
		} else {
			drawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		// The same button toggles between starting and stopping a search, based on isSearching.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();// 搜索设备
			} else {
				stopDev();
			}
		} 
	}

	/**
	 * 开始搜索设备
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		
		// The search call runs off the main thread; results arrive through the listener and are
		// forwarded to handler.
		new Thread() {
	    	public void run() {
	    		try {
	    			AppContext.AcApi.acI21bStartSearchDev(new DeviceSearchListener() {
	    				
	    				@Override
	    				public void discoverOneDevice(DeviceInfo info) {
	    					if (info!=null && info.getName()!=null) {
	    						MeA.i(info.getName());
		    					// Only devices whose name starts with "AC" are added; all others
		    					// are logged and dropped.
		    					if (info.getName().startsWith("AC")) {
		    						newDevice = new MeDevizeInfo(MeDevizeType.IC, MeDevizeMode.BLUETOOTH);
									newDevice.id = info.getIdentifier();
									newDevice.name = info.getName();
									UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE);
								} 
	    					}
	    				}
	    				
	    				@Override
	    				public void discoverComplete() {
	    					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
	    				}
	    			}, false, true, 6000L);
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, "请尝试重新启动POS:E00"));
				}
	    	}
	    }.start();
	}
	
	/**
	 * 停止搜索设备
	 */
	private void stopDev() {
		// The flag and views are updated at once, while the stop call itself runs on a worker
		// thread; its failure is reported as an open failure, which shows the error.
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			
			new Thread() {
				public void run() {
					try {
						AppContext.AcApi.acI21bStopSearchDev();
					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
					}
				}
    		}.start();
			
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while an open is in progress, so a second device cannot be opened at
		// the same time.
		if (isLinking) {
			return;
		}
		chooseDevice = bluetoothAdapter.getDevizeInfo(position);
		MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
		// The progress dialog opened here is closed later by handler or by the InitializationIC
		// branch of getSn.
		MeTools.showDialog(BtSearchIC.this);
		
		// The scan is stopped before opening the chosen device.
		stopDev();
		
		startOpenDev(chooseDevice);
	}
	
	private void startOpenDev(MeDevizeInfo chooseDevice){
		DeviceInfo device=new DeviceInfo();
		device.setIdentifier(chooseDevice.id);
		device.setName(chooseDevice.name);
		
		new Thread() {
	    	public void run() {
	    		try {
	    			// isLinking is set on the worker thread; an exception from openDev clears it
	    			// and shows the failure.
	    			isLinking = true;
					openDev(device);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) +":E02");
				}
	    	}
	    }.start();
	}
	
	private void openDev(DeviceInfo deviceInfo) {
		MeA.i("open device..." + deviceInfo.getName());
		
		// onError clears isLinking, while openSucc leaves it set until onDevOpen or getSn
		// finishes.
		AppContext.AcApi.acI21bOpenDevice(deviceInfo, new OpenDeviceListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				isLinking = false;
				MeA.i("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + errCode +" ： " +errDesc);
			}
			
			@Override
			public void openSucc() {
				MeA.i("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}
		});
	}
	
	/**
	 * 连接成功
	 */
	private void onDevOpen() {
		// Codes 200 to 205 give 0 to 5: the device is saved and the activity ends with RESULT_OK.
		// Any other code, such as the default 0 giving -200, goes on to read the serial number.
		switch (requestCode-200) {
			case 0:
				case 1:
					case 2:
						case 3:
							case 4:
								case 5:
								AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchIC.this);
								setResult(RESULT_OK);
								MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
								isLinking = false;
								AppContext.setMeCurrDevizeType(BtSearchIC.this, MeDevizeType.IC);
								finish();
									break;
			default:
				new Thread() {
					public void run() {
						try {
							getSn();
						} catch (Exception e) {
							isLinking = false;
							UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
						}
					}
				}.start();
		}
	}
	
	/**
	 * 获取sn
	 */
	private void getSn() {
		AppContext.AcApi.acI21bGetUserData(1, new GetUserDataListener() {
			
			@Override
			public void onGetUserDataSucc(String sn) {
				MeA.i("get the sn succ:"+sn);
				boolean sameSn = false;
				// These two codes store the serial and device, return the serial as the "sn" extra
				// with RESULT_CODE, and skip the match check.
				if (requestCode==904830 || requestCode==90483) {
					AppContext.setSn(BtSearchIC.this,sn);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchIC.this);
					Intent data=getIntent();
					data.putExtra("sn", sn);
					setResult(RESULT_CODE, data);
					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
					return;
				}else{
					// True only when a stored serial exists, equals the one read, and
					// initialization succeeded: stored "A1", read "A1" and init done gives true;
					// an empty stored serial gives false.
					sameSn = AppContext.getSn().equals("") ? false : AppContext.getSn().equals(sn) && AppContext.isInitSuccess();// 本地sn是否匹配
				}
				// 更新sn
				MeA.e("更新本地sn配置-------------" + sn);
				// The stored serial is overwritten after sameSn is computed, so the comparison
				// above must stay first.
				AppContext.setSn(BtSearchIC.this,sn);
				AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchIC.this);
				// 检查sn是否匹配，如果不匹配去初始化sn
				if (!sameSn) {
					isLinking = false;
					startActivity(new Intent(BtSearchIC.this, InitializationIC.class));
					MeTools.closeDialog();
					MeA.e("跳转到初始化界面");
					finish();
				} else {
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
					isLinking = false;
				}
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("get sn ,errCode:" +errCode +",:errDesc" +errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode + " : " + errDesc);
				isLinking = false;
			}
		}, 6000);
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search, closes the device if an open is in progress, and for 904830 sets
		// RESULT_CODE without data before finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			// 关闭已经连接上的设备
			if (isLinking) {
				closeDev();
			}
			
			if (requestCode == 904830) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * 关闭设备连接
	 */
	private void closeDev() {
		// Closing runs on a worker thread; its callback only logs.
		new Thread() {
			public void run() {
				AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
					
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
		// Closes any progress dialog when the activity leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
