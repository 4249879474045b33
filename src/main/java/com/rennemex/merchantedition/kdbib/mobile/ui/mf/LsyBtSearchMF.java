/*
 * Lets the user find an MF Bluetooth card reader, open it, and then either hand it back to the
 * caller or run terminal initialisation on it. Searching, opening and each device or network step
 * run on background threads or SDK callbacks, which post results to the main-thread handler. The
 * handler updates views and starts the next step. After the SN is read, initialisation fetches
 * terminal parameters, may load a master key, and signs in. It then loads the MAC and PIN keys and
 * writes the batch and trace numbers back to the device. Progress is shared through instance
 * fields and static AppContext state.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.SetUserDataListener;

/**
 * One activity is both the click listener for the search button and back image and the item
 * listener for the device list.
 */
public class LsyBtSearchMF extends Activity implements OnClickListener, OnItemClickListener
{

	/**
	 * Base value for requestCode: codes 200 to 205 only save the chosen device and return, without
	 * initialisation.
	 */
	public static final int JUST_RECONN_DEV = 200;
	
	/**
	 * Handler message codes from the search callbacks; these are distinct from the requestCode
	 * constant that shares the value 200.
	 */
	private static final int FIND_ONE_DEVICE = 100;// 找到一个蓝牙设备
	private static final int FIND_DEVICE_FAILED = -100;// 搜索过程出现异常，停止搜索
	private static final int FIND_DEVICE_FINISH = 200;// 蓝牙搜索结束，用户没有点击停止搜索

	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int OPEN_DEVICE_SUCCESS = 300;


	private static final int NEXT_STEP_FAILED = -400;
	private static final int NEXT_STEP_SUCCESS = 400;

	private static final int OPERATE_SUCCESS = 500;
	private static final int OPERATE_FAILED = -200;

	/**
	 * 更新参数失败
	 */
	private static final int UPDATE_ARGS_FAILED = -1;
	/**
	 * Sign-in failures that cannot be retried are shown as a toast only.
	 */
	private static final int SIGN_IN_FAILED = -2;
	/**
	 * Asks the handler to fetch parameters again and reload the master key before signing in
	 * again; injectMkNum limits how often this happens.
	 */
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	/**
	 * Result code used when the device SN is returned to the caller in the "sn" extra.
	 */
	public static final int RESULT_CODE = 904833;
	private TextView toLinkBt;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private ImageView waitingForLink;
	/**
	 * Chooses what happens after the device opens; it is 0 when the caller sent no "REQUEST_CODE"
	 * extra.
	 */
	private int requestCode;
	/**
	 * Makes the search button toggle between starting and stopping a search.
	 */
	private boolean isSearching = false;
	/**
	 * Set while a device is being opened or initialised; taps on the list are ignored and Back
	 * closes the device.
	 */
	private boolean isLinking = false;
	/**
	 * Checked before each chained device step runs.
	 */
	private boolean initing = true;
	/**内部变量**/
	private BtAdapter bluetoothAdapter;
	/**
	 * Starts as the stored MF Bluetooth device and is replaced by whichever list entry the user
	 * taps.
	 */
	private MeDevizeInfo chooseDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be called before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_lsy_search_bt_conn);
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_btsearch);
		((ImageView) findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back))
				.setOnClickListener(this);
		 toLinkBt=(TextView) findViewById(R.id.to_link_bt);
		 lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		 progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		 startSearch = (Button) findViewById(R.id.choose_blue_start);
		 waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		 // Every later branch in onDevOpen and getSn depends on this value.
		 requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);		
		 // Preloaded so that the device info saved later is never unset, even before a tap.
		 chooseDevice = AppContext.getMeDevizeInfo(LsyBtSearchMF.this,MeDevizeType.MF,MeDevizeMode.BLUETOOTH);
		
		//下面为初始化蓝牙
		 waitingForLink.setVisibility(View.GONE);
		 lvBluetooth.setVisibility(View.VISIBLE);
		 progressBar.setVisibility(View.INVISIBLE);
		 startSearch.setVisibility(View.VISIBLE);
		 
		 // Discovered devices are appended to this adapter by the handler, and taps read them back
		 // by position.
		 bluetoothAdapter = new BtAdapter(this);
		 lvBluetooth.setAdapter(bluetoothAdapter);
		 lvBluetooth.setOnItemClickListener(this);
		 startSearch.setOnClickListener(this);
	}

	/**
	 * Replaces the search UI with an orange error message and hides the list, progress bar, button
	 * and link animation, so the user can only go back.
	 */
	private void showFailed(String msg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(msg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable, which runs only while the
		// window has focus.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onClick(View v) {
		// The same button starts a search or stops the one in progress, depending on isSearching.
		if(v.getId()==R.id.choose_blue_start){
			if(!isSearching){
				searchDevice();
			}else{
				stopDev();
			}
		} else if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}
	
	/**
	 * Switches the button to its stop label first, so a second press during the search calls
	 * stopDev.
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread() {
			public void run() {
				try {
					// The SDK search call runs off the main thread; its callbacks only post
					// messages, so every view change happens in the handler.
					AppContext.mfapi.MfstartSearchDev(new DeviceSearchListener() {
						@Override
						public void discoverOneDevice(DeviceInfo arg0) {
							if (arg0 != null && arg0.getName() != null) {
								
								MeA.i(arg0.getName());
								
								// 只显示MF设备
								if (arg0.getName().startsWith("MF")) {
									MeDevizeInfo newDevice = new MeDevizeInfo(MeDevizeType.MF,
											MeDevizeMode.BLUETOOTH);
									newDevice.id = arg0
											.getIdentifier();
									newDevice.name = arg0.getName();
									// The device identifier is stored as the MeDevizeInfo id and
									// later copied back into a DeviceInfo for opening.
									UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, newDevice);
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
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}
	
	/**
	 * Does nothing unless a search is running; the UI is reset at once, and the SDK stop call runs
	 * on its own thread.
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			new Thread() {
				@Override
				public void run() {
					try {
						AppContext.mfapi.MfstopSearchDev();
					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev,":E01"));
					}
				}
			}.start();
			// Cleared as soon as the stop thread starts, without waiting for the SDK, so the next
			// press starts a new search.
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// While a link is in progress, further taps are ignored so that only one open attempt runs
		// at a time.
		if (!this.isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(arg2);
			MeA.i("index" + arg2 + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
			MeTools.showDialog(LsyBtSearchMF.this);
			// Any running search is stopped before opening, and a progress dialog stays up until a
			// handler branch closes it.
			this.stopDev();
			startOpenDev(chooseDevice);
		}
	}

	/**
	 * Builds an SDK DeviceInfo from the stored id and name and opens it on a worker thread.
	 */
	private void startOpenDev(MeDevizeInfo info) {
		final DeviceInfo device = new DeviceInfo();
		device.setIdentifier(info.id);
		device.setName(info.name);
		new Thread() {
			@Override
			public void run() {
				try {
					// Set on the worker just before the open call; it is cleared again by the
					// catch, the error callback, or the end of later steps.
					isLinking = true;
					openDev(device);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	/**
	 * The success and error callbacks only post to the handler; OPEN_DEVICE_SUCCESS then runs
	 * onDevOpen on the main thread.
	 */
	private void openDev(DeviceInfo deviceInfo) {
		MeA.i("open device..." + deviceInfo.getName());
		
		AppContext.mfapi.MfopenDevice(deviceInfo, new OpenDeviceListener() {
			
			@Override
			public void openSucc() {
				MeA.i("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				isLinking = false;
				MeA.i("open device failed");
				MeA.i("open device failed  arg0"+ errCode);
				MeA.i("open device failed  arg1" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
			}
		});
	}
	
	private void onDevOpen() {
		// Cases 0 to 5 fall through to one branch. For example, requestCode 203 gives 3, so the
		// device is saved and the activity finishes with RESULT_OK. requestCode 0 gives -200, so
		// the default branch reads the SN.
		switch (requestCode - JUST_RECONN_DEV) {
		case 0:
		case 1:
		case 2:
			
		case 3:
			
		case 4:
			
		case 5:
			AppContext.setMeDeviceInfo(false,chooseDevice,LsyBtSearchMF.this);
			setResult(Activity.RESULT_OK);
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			LsyBtSearchMF.this.finish();
			break;
		default:
			new Thread() {
				@Override
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
			break;
		}
	}
	
	/**
	 * 获取SN，并进行比较，决定是否初始化
	 * */
	private void getSn() {
		
		// Reads user-data slot 1 from the device, which the success path treats as the SN; the
		// same slot is written as the trace number in writeSystemNo.
		AppContext.mfapi.MfgetUserData(1, new GetUserDataListener()
		{
			
			@Override
			public void onGetUserDataSucc(String data) {
				final String sn = data;
				MeA.i("get the sn succ:" + sn);
				// These two request codes want only the SN: it is stored, returned in the result
				// intent under "sn", and no initialisation runs.
				if (requestCode == 904830
						|| requestCode == 90483) {
					MeA.e("SN=========" + sn);
					AppContext.setSn(LsyBtSearchMF.this, sn);
					AppContext.setMeDeviceInfo(false,chooseDevice,LsyBtSearchMF.this);
					final Intent dataIntent = getIntent();
					dataIntent.putExtra("sn", sn);
					setResult(RESULT_CODE, dataIntent);
					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					LsyBtSearchMF.this.finish();
				} else {
					boolean needInit = false;
					// Initialisation is needed if no SN is stored, the stored SN differs from the
					// device's, or the last initialisation did not succeed. If none of these
					// holds, the reader goes straight to the next screen.
					if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(sn) || !AppContext.isInitSuccess()) {
						needInit = true;
					}
					AppContext.setSn(LsyBtSearchMF.this, sn);
					AppContext.setMeDeviceInfo(false,chooseDevice,LsyBtSearchMF.this);
					// The new SN is saved before startInit, because updateArgs sends
					// AppContext.getSn() in its request.
					if (needInit) {
						isLinking = false;
						startInit();
					} else {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("get sn ,errCode:" + errCode + ",:errDesc" +errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev,":E05#") + errCode);
				isLinking = false;
				
			}
		}
	,6000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search and closes a device that is still linking. For request 904830 it
		// also sets RESULT_CODE without data, so the caller can tell that no SN came back.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				MeA.i("InitializationMF---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			LsyBtSearchMF.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Closing runs on its own thread; close errors are ignored and success is only logged.
	 */
	private void closeDev() {
		new Thread() {
			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
					
					@Override
					public void onError(int errCode, String errDesc) {

					}
					@Override
					public void closeSucc() {
						MeA.i("close the MF bluetooth --");
					}
				});
			}
		}.start();
	}
	
	/**
	 * Counts master-key retries, starting at 1; the handler gives up once it passes 3, and
	 * buildSigninData stops when it reaches 3.
	 */
	private int injectMkNum = 1;
	/**
	 * Fetches parameters only if they have not been fetched successfully before; otherwise it goes
	 * straight to sign-in with the existing terminal and store codes.
	 */
	private void startInit() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (!AppContext.isUpdateArgsSucc()) {
						// "1" makes processUpdateArgs go straight to sign-in after the fetch.
						// redoUpdateArgs sets "0" to load the returned master key first.
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}
	
	/**
	 * Encrypted master key taken from the parameter response, and consumed by injectMasterKey via
	 * keyProcess.
	 */
	private String encMasterMsg;
	private String needUpdateMasterKey = "1";

	/**
	 * Blocking network call, so it runs only on worker threads. It sends the device ID, the SN and
	 * the master-key flag, and stores the terminal, store and merchant values on "00".
	 */
	private void updateArgs() {
		try {
			RequestIshuaAPIParamInitBean requestIshuaAPIParamInitBean = new RequestIshuaAPIParamInitBean();
			requestIshuaAPIParamInitBean.field5 = AppContext.getDevUniqueID();// 设备唯一标识
			MeA.i("AppContext.getDevUniqueID()"+AppContext.getDevUniqueID());
			requestIshuaAPIParamInitBean.setData(AppContext.getSn(), needUpdateMasterKey);
			MeA.i("debug-2"+requestIshuaAPIParamInitBean.toString());
			ResponseIshuaAPIParamInitBean responseIshuaAPIParamInitBean = new BusinessIshuaAPIParamInitImpl().send(requestIshuaAPIParamInitBean);
			if ("00".equals(responseIshuaAPIParamInitBean.responseCode)) {
				encMasterMsg = responseIshuaAPIParamInitBean.masterKeyValue;

				AppContext.setTerminalCode(LsyBtSearchMF.this, responseIshuaAPIParamInitBean.terminalCode);
				AppContext.setStoreCode(LsyBtSearchMF.this, responseIshuaAPIParamInitBean.shopCode);
				AppContext.setMerchantName(LsyBtSearchMF.this, responseIshuaAPIParamInitBean.customerName);
				
				MeA.i("参数更新成功----");
				
				// Marked only after all three codes are stored, so a later startInit skips this
				// fetch and relies on them.
				AppContext.setUpdateArgsSucc(LsyBtSearchMF.this, true);
				processUpdateArgs();
			} else if ("02".equals(responseIshuaAPIParamInitBean.responseCode)) {
				// Each failure path closes the device and posts -402, which only shows a toast.
				// The dialog stays open and isLinking is not reset here.
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402,"数据错误H22");
			} else if ("03".equals(responseIshuaAPIParamInitBean.responseCode)
					|| "04".equals(responseIshuaAPIParamInitBean.responseCode)) {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402,"设备未注册H23");
			} else {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402,"参数更新失败E1#-" + responseIshuaAPIParamInitBean.responseCode);
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402,"参数更新失败E010");
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402,"参数更新失败E011");
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402,"参数更新失败E012");
		}
	}
	
	/**
	 * Runs on a new thread because the callers may be a worker thread or, through the handler
	 * retry, a chain started from the main thread.
	 */
	private void processUpdateArgs() {
		new Thread() {
			@Override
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
			}
		}.start();
	}
	
	/**
	 * Reads user-data slot 0 as the batch number followed by the trace number, then builds the
	 * sign-in request on a new thread.
	 */
	private void startSignIn() {
		// 读取批次号和流水号
		AppContext.mfapi.MfgetUserData(0,
				new GetUserDataListener() {
					@Override
					public void onGetUserDataSucc(String data) {
						
						MeA.i("读取批次号流水号成功" + data);
						String dataStr = data;
						// A device with no stored data starts at batch 000001 and trace 000001.
						if (TextUtils.isEmpty(dataStr)) {
							dataStr = "000001000001";
						}
						// The string is split into two equal halves. For example, "000001000001"
						// has length 12, so both batchNo and systemTrackingNumber become "000001".
						int length = dataStr.length() / 2;
						AppContext.batchNo = dataStr.substring(0, length);
						AppContext.systemTrackingNumber = dataStr.substring(length, dataStr.length());
						new Thread() {
							public void run() {
								MeA.i("debug-6");
								if (initing) {
									buildSigninData();
								}
							};
						}.start();
					}
					
					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("读取批次号失败" + "errCode:" +errCode+",errDesc:" +errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
					}
				}, 6000);
	}
	
	/**
	 * Builds a SIGN_IN ISO 8583 message from the terminal code, store code, batch and trace
	 * numbers, sends it, and decodes the reply. The network work runs on its own thread.
	 */
	public void buildSigninData() {
		new Thread() {
			public void run() {
				try {
					ExtendPayBean extendPayBean = new ExtendPayBean();
					UnionPayBean unionPayBean = new UnionPayBean();
					extendPayBean.setTransType(TransType.SIGN_IN);// 交易类型
					unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
					unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
					unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号MID
					unionPayBean.setMsgTypeCode("00");// 消息类型码
					unionPayBean.setBatchNo(AppContext.batchNo);
					unionPayBean.setNetMngInfoCode("001");
					unionPayBean.setOperator("01 ");

					extendPayBean.setUnionPayBean(unionPayBean);

					// The null second argument to the encoder and decoder is passed as is; the
					// result bytes go into the request together with the device ID.
					byte[] messageBytes = PosMessageEncoder.encoding(extendPayBean, null);
					LsyBusinessIshuaAPITransImpl business = new LsyBusinessIshuaAPITransImpl();
					final RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();// 设备唯一标识
					requestTransBean.setData(messageBytes, null,null);
					ResponseTransBean responseTransBean = business.send(requestTransBean);
					// Two checks are made: the outer transport response code and then the ISO 8583
					// response code inside msg8583. Both must be "00".
					if ("00".equals(responseTransBean.responseCode)) {
						byte[] resData = responseTransBean.msg8583;
						MeA.i("resData length:" + (resData == null ? 0 : resData.length));
						UnionPayBean unionPayBeanRes = PosMessageDecoder.decoding(resData, null);
						if ("00".equals(unionPayBeanRes.getResponseCode())) {
							// The reply's batch number is kept so that processBatchNo can compare
							// it with the batch read from the device.
							resBatchNo = unionPayBeanRes.getBatchNo();
							String switchData = unionPayBeanRes.getSwitchingData();
							int switchDataLength = switchData.length();
							MeA.i("switchData length:" + switchDataLength);
							// The switching data holds both working keys. For a 64-character
							// value, the first 32 characters become pinKey and the last 32 become
							// macKey.
							pinKey = switchData.substring(0, switchDataLength / 2).toString();
							macKey = switchData.substring(switchDataLength / 2, switchDataLength);
							startProcessSignIn();
						} else if ("97".equals(unionPayBeanRes.getResponseCode()) || "96".equals(unionPayBeanRes.getResponseCode())) {// 需重新注入主密钥后签到
							// On the third attempt, codes 97 and 96 fail with E20 instead of
							// asking for another master-key reload.
							if (injectMkNum == 3) {
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
								return;
							}
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#" + unionPayBeanRes.getResponseCode());
						}
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#" + responseTransBean.responseCode);
					}
				} catch (TimeOutException e) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,4, "签到失败,超时 E21");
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
	
	private String pinKey;
	private String macKey;
	/**
	 * processSignIn calls the SDK, so it is started on a worker thread and any exception there is
	 * reported as E09.
	 */
	private void startProcessSignIn() {
		new Thread() {
			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}
	
	/**
	 * Loads the MAC key first. Only its success callback loads the PIN key, and only the PIN key's
	 * success updates the batch and trace numbers.
	 */
	protected void processSignIn() {
		byte[] macKeyByte = keyProcess(macKey);
		
		AppContext.mfapi.MfloadMacKey((byte) 0, macKeyByte, new LoadMacKeyListener(){
			
			@Override
			public void onLoadMacKeySucc() {
				MeA.i("导入mac密钥成功");
				
				if (initing) {
					injectPinkey();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				
				MeA.i("导入mac密钥失败:" + errCode + "," +errDesc);
				// These three SDK error codes trigger the master-key retry; any other code fails
				// sign-in with E10 and the code.
				if(51717 == errCode || 51714 == errCode || 36357 == errCode){
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_call_dev, ":E10#") + errCode);
					
				}
			}
		});
	}
	
	/**
	 * Same error routing as the MAC key load, but with E11 for other codes.
	 */
	protected void injectPinkey() {
		byte[] pinKeyByte = keyProcess(pinKey);
		
		AppContext.mfapi.MfloadPinKey((byte) 0, pinKeyByte, new LoadPinKeyListener() {

			@Override
			public void onLoadPinKeySucc() {
				MeA.i("导入Pin密钥成功");
				if (initing) {
					processBatchNo();
				}
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("导入Pin密钥失败:" + errCode + "," +errDesc);
				if(51717 == errCode || 51714 == errCode || 36357 == errCode){
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_call_dev, ":E11#") + errCode);
					
				}
			}
		});
	}
	
	private String resBatchNo;
	
	/**
	 * Called after both keys are loaded; it writes the batch and trace numbers back to the device,
	 * and the last write posts OPERATE_SUCCESS.
	 */
	public void processBatchNo() {
		// A new batch from the host resets the trace number to 000001 and writes the batch first,
		// then the trace.
		if (!AppContext.batchNo.equals(resBatchNo)) {// 批次号发生变化
			// 流水号重置
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = resBatchNo;
			writeBatchNo(resBatchNo); // 写批次号
		} else {
			// 流水号累加1
			String systemNo = AppContext.systemTrackingNumber;

			// For an unchanged batch the trace is parsed and incremented: "000041" becomes 42,
			// formatted by MeTools, and then written to slot 1.
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(systemNo) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);// 写入最新的流水号
		}
	}
	
	/**
	 * Writes the batch to slot 0 and only then chains writeSystemNo, so the trace is never written
	 * before its batch.
	 */
	private void writeBatchNo(String data) {
		AppContext.mfapi.MfsetUserData(0, data, new SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				MeA.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("12保存流水号失败"+ "errCode:" +errCode+",errDesc:" +errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, 6000);
	}
	
	/**
	 * Writes the trace to slot 1; this is the last step of initialisation and its success opens
	 * the next screen.
	 */
	private void writeSystemNo(String data) {
		AppContext.mfapi.MfsetUserData(1, data, new SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				MeA.i("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("保存批次号失败"+ "errCode:" +errCode+",errDesc:" +errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, 6000);
	}
	
	/**
	 * Loads the master key returned by the last parameter fetch, then signs in again on success. A
	 * failure clears the stored parameters and device through UPDATE_ARGS_FAILED.
	 */
	public void injectMasterKey() {
		byte[] encbyte = keyProcess(encMasterMsg);
		
		AppContext.mfapi.MfloadMasterKey((byte) 0, encbyte,  new LoadMasterKeyListener() {

			@Override
			public void onLoadMasterKeySucc() {
				if(initing){
					startSignIn();
					}
				}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("下载主密钥失败:" + errCode + "," +errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_call_dev, ":E15#") + errCode);
			}
		});

}
	

	/**
	 * Inserts sixteen '0' hex characters after the first sixteen characters and converts the
	 * result to bytes. A 32-character key becomes 48 characters, or 24 bytes. The input must have
	 * at least 16 characters.
	 */
	private byte[] keyProcess(String data) {
		String key1 = data.substring(0, 16);
		String key5 = data.substring(16, data.length());
		String keySource = key1 + "0000000000000000" + key5;
		return MeTools.hexString2ByteArray(keySource);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it handles all posted
	 * results there. This is the only place where views and dialogs are changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// Each discovery is appended as it arrives.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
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
				// A missing message shows as empty text rather than failing the cast.
				String tipF = msg.obj == null ? "" : (String)msg.obj;
				showFailed(tipF);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				String tipOF = msg.obj == null ? "" : (String)msg.obj;
				showFailed(tipOF);
				break;
			
			// Reached when the SN matches and initialisation has already succeeded. It copies the
			// incoming intent's extras onto a new intent for MFSwipAndPIN with businessType 91.
			case NEXT_STEP_SUCCESS:
				MeTools.closeDialog();
				MeTools.showToast(LsyBtSearchMF.this, getString(R.string.search_conn_succ));
				AppContext.setInitSuccess(LsyBtSearchMF.this, true);
				AppContext.updateOrders = true;
				Intent intent = new Intent(getIntent());
				intent.setClass(LsyBtSearchMF.this, MFSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("searchflag", "yes");
				startActivity(intent);
				LsyBtSearchMF.this.finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				String tipN = msg.obj == null ? "" : (String)msg.obj;
				showFailed(tipN);
				break;
			// Initialisation is marked as failed, so the next SN check forces a new
			// initialisation; the screen stays open with a toast.
			case OPERATE_FAILED:
				MeTools.closeDialog();
				final String tipO = (String)msg.obj;
				AppContext.setInitSuccess(LsyBtSearchMF.this, false);
				MeA.i("初始化失败-----");
				MeTools.showToast(LsyBtSearchMF.this, tipO);
				break;
			// Same hand-off as NEXT_STEP_SUCCESS, but it also passes the amount from AppContext as
			// "money".
			case OPERATE_SUCCESS:
				MeTools.closeDialog();
				AppContext.setInitSuccess(LsyBtSearchMF.this, true);
				MeA.i("终端初始化成功－－－");
				AppContext.setInitSuccess(LsyBtSearchMF.this, true);
				AppContext.updateOrders = true;
				Intent updateIntent = new Intent(getIntent());
				updateIntent.setClass(LsyBtSearchMF.this, MFSwipAndPIN.class);
				updateIntent.putExtra("businessType", 91);
				updateIntent.putExtra("money", AppContext.lsyAmountForShow);
				updateIntent.putExtra("searchflag", "yes");
				startActivity(updateIntent);
				LsyBtSearchMF.this.finish();
				break;
			// Counts this retry. With the counter starting at 1, the first two requests refetch
			// parameters and reload the master key. The third makes the counter 4 and posts
			// SIGN_IN_FAILED with "R1".
			case SIGN_IN_FAILED_NEED_MK:
				injectMkNum++;
				if (injectMkNum > 3) {
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message failedMsg = new Message();
					failedMsg.what = SIGN_IN_FAILED;
					failedMsg.obj = "R1";
					handler.sendMessage(failedMsg);
				} else {
					redoUpdateArgs();
				}
				break;
			case SIGN_IN_FAILED:
				MeTools.closeDialog();
				String tipS = (String)msg.obj;
				AppContext.setInitSuccess(LsyBtSearchMF.this, false);
				MeTools.showToast(LsyBtSearchMF.this, tipS);
				break;
			// Clears the stored parameters and initialisation flags and replaces the stored device
			// with an empty MF Bluetooth entry, so the next run starts from scratch; then it
			// closes the device.
			case UPDATE_ARGS_FAILED:
				MeTools.closeDialog();
				final String tipU = (String)msg.obj;
				AppContext.setUpdateArgsSucc(LsyBtSearchMF.this, false);
				AppContext.setInitSuccess(LsyBtSearchMF.this, false);
				AppContext.setMeDeviceInfo(true,new MeDevizeInfo(MeDevizeType.MF,MeDevizeMode.BLUETOOTH),LsyBtSearchMF.this);
				MeTools.showToast(LsyBtSearchMF.this,tipU);
				closeDev();
				break;
			// Posted by updateArgs failures; only a toast is shown and the stored state is left as
			// it was.
			case -402:
				// 参数更新出错，仅提示
				String tipT = (String)msg.obj;
				MeTools.showToast(LsyBtSearchMF.this, tipT);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on a new thread because it is called from the handler and updateArgs makes a blocking
	 * network call. "0" makes processUpdateArgs load the master key before signing in.
	 */
	private void redoUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}
	
	/**
	 * Closes any progress dialog so it does not outlive the visible activity.
	 */
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}
	/**
	 * Drops the handler reference and sets the current device type to NULL in AppContext when the
	 * activity is destroyed.
	 */
	protected void onDestroy() {
		handler = null;
	AppContext.setMeCurrDevizeType(this,MeDevizeType.NULL);
		super.onDestroy();
	}
}
