/*
 * Runs the one-time setup of a Bluetooth BBPOS device: it sends the device serial number with
 * customer and operator data to the server and stores the store and terminal codes that come back.
 * onCreate either opens BtSearchBTbbpos and resumes in onActivityResult, or calls startInit
 * directly, which starts a worker thread in initialise. The worker posts each outcome to the
 * handler, which shows it through initResultStatus on the main thread. The initing flag is cleared
 * by the back button, the back key and the result paths, and it gates whether startInit may begin
 * the request.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.util.HashMap;
import java.util.Map;

public class InitializationBBPOS_BT extends Activity {

	/**
	 * Handler message codes; OPERATE_FAILED arrives either with a string from startInit or with no
	 * object from the worker thread, and both show the same toast.
	 */
	private final static int OPERATE_SUCCESS = 100;
	private final static int OPERATE_FAILED = -100;
	private final static int DEVICE_NOT_CONNCT = -200;

	/**
	 * Sent both as the request code and as an extra to the search screen, and matched again in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE = 83474;

	/**
	 * 是否正在初始化.
	 */
	private boolean initing = true;

	private TextView initLabel;
	private Button backBtn; 
	private String ksn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();

		// A missing connection or an empty serial number sends the user to the search screen
		// first; the request then starts only from onActivityResult.
		if (!AppContext.btBbposConnectState || "".equals(AppContext.getSn())) {
			// 1.跳转蓝牙设备搜索
			MeA.i("! AppContext.btBbposConnectState ||.equals(AppContext.getSn()");
			Intent intent = new Intent(this, BtSearchBTbbpos.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		} else {
			startInit();
		}
	}

	private void setupViews() {
		ImageView title = (ImageView) findViewById(com.jf.ocr.sdk.R.id.title);
		title.setImageResource(R.drawable.dev_m188);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing initing before finishing stops startInit from starting the server
				// request if it is reached afterwards.
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Swaps in the result layout, so the views found in setupViews no longer belong to the screen
	 * and the back button and label must be looked up again; this back button only finishes.
	 */
	private void initResultStatus(boolean success, String errMsg) {
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		ImageView title = (ImageView) findViewById(com.jf.ocr.sdk.R.id.title);
		title.setImageResource(R.drawable.dev_m188);

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(errMsg);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void startInit() {

		// Only a connected device with a non-empty serial and initing still set leads to the
		// request; both failure paths post their message and close the screen one second later.
		if (AppContext.btBbposConnectState) {
			if (initing) {

				if (!TextUtils.isEmpty(AppContext.getSn())) {
					initialise();
				} else {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.connect_device_tips));
					closeThisDelay();
				}
			}
		} else {
			UIHelper.sendMsgToHandler(handler, DEVICE_NOT_CONNCT,
					getString(R.string.connect_device_tips));
			closeThisDelay();
		}

	}

	private void closeThisDelay() {
		// Posted on the same handler, so the finish runs on the main thread 1000 ms after the
		// message queued just before it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InitializationBBPOS_BT.this.finish();
			}
		}, 1000);

	}

	/**
	 * All results from the worker thread come through here so views are touched only on the main
	 * thread. HANDLE_ERR carries a WSError, OPERATE_SUCCESS carries the parsed result, and
	 * DEVICE_NOT_CONNCT carries a message string.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPERATE_FAILED:
				MeTools.showToast(InitializationBBPOS_BT.this, "请求失败");
				break;
			case OPERATE_SUCCESS:
				BBPOSInitializationResult mBBPOSInitializationResult = (BBPOSInitializationResult) msg.obj;
				MeA.i("-初始化成功返回resultCode--OPERATE_SUCCESS---"
								+ mBBPOSInitializationResult.resultCode);
				// Only resultCode "00" counts as success: shopNo becomes the store code, posCati
				// the terminal code, and the device type is recorded as M188.
				if ("00".equals(mBBPOSInitializationResult.resultCode)) {
					AppContext.setStoreCode(InitializationBBPOS_BT.this,
							mBBPOSInitializationResult.shopNo);
					AppContext.setTerminalCode(InitializationBBPOS_BT.this,
							mBBPOSInitializationResult.posCati);
					initResultStatus(true,
							getString(R.string.init_success));

					AppContext.setInitSuccess(InitializationBBPOS_BT.this,
							true);
					AppContext.updateOrders = true;
					AppContext.setMeCurrDevizeType(
							InitializationBBPOS_BT.this, MeDevizeType.M188);
					initing = false;
				} else {
					String errMsg = mBBPOSInitializationResult.resultMsg;
					initResultStatus(false, getString(
							R.string.init_failed, errMsg));
					AppContext.setInitSuccess(InitializationBBPOS_BT.this,
							false);
					initing = false;
				}
				break;
			case DEVICE_NOT_CONNCT:
				String errMsg2 = (String) msg.obj;
				initResultStatus(false,
						getString(R.string.init_failed, errMsg2));
				AppContext.setInitSuccess(InitializationBBPOS_BT.this, false);
				initing = false;
				break;
			// Error code 1106 with one particular message opens UILogin, and with any other
			// message goes to UIHelper.commErrProcess; other codes try MeTools.showCommonErr and
			// fall back to a toast of the error text.
			case MeA.HANDLE_ERR:
				WSError error = (WSError) msg.obj;
				MeA.i("bbpos初始化错误------" + error.getErrCode()); 
				if (error != null) {
					if (error.getErrCode() == 1106) {
						if ("123".equals(error.getMessage())) {
							Intent intent = new Intent(
									InitializationBBPOS_BT.this, UILogin.class);
							startActivity(intent);
						} else {
							UIHelper.commErrProcess(
									InitializationBBPOS_BT.this, error);
						}
					} else {
						if (!MeTools.showCommonErr(
								InitializationBBPOS_BT.this, error)) {
							MeTools.showToast(InitializationBBPOS_BT.this,
									error.getMessage());
						}
					}
				} else {
					MeTools.showToast(InitializationBBPOS_BT.this, "后台服务异常");
				}
				break;
			default:
				break;
			}

		}

	};

	private void initialise() {
		new Thread() {
			public void run() {
				try {
					// Parameters are the serial number, customer number, operator code, device
					// unique id and login key, all read from AppContext when the thread runs.
					Map<String, String> params = new HashMap<String, String>();
					params.put("s", AppContext.getSn());
					params.put("c", AppContext.getCustomerNo());
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());

					// Blocking POST, which is why it runs off the main thread; the reply is parsed
					// before it is handed to the handler.
					String ret = Caller.doPost1(params, "",
								MeA.LEFU_MES + "bb/si");
						MeA.i("--BBpos参数更新初始化--" + ret);
						BBPOSInitializationResult mBBPOSInitializationResult = LefuTMsgParser
								.parseBBPOSInitializationResult(ret);
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS,
								mBBPOSInitializationResult);
				} catch (WSError e) {
					// A WSError is forwarded with its object so the handler can inspect the code;
					// any other exception only sends OPERATE_FAILED with no message object.
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
				}
			}
		}.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code together with the result code 904352 is handled here; any other
		// reply just reaches the superclass.
		if (requestCode == REQUEST_CODE
				&& resultCode == 904352) {

			MeA.i("data:" + data);
			// A null data Intent is treated as failure: the failure view is shown and the screen
			// closes after a second.
			if (data == null) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {

				// With data present but the device still not connected, the failure view stays
				// open without the delayed close.
				if (!AppContext.btBbposConnectState) {
					initResultStatus(false,
							getString(R.string.conn_bt_divice_tips));
				} else {
					MeA.i("onActivityResult...from BtSearchDralero, sn:"
									+ data.getStringExtra("sn"));
					startInit();
				}

			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			initing = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clears the handler field, which the worker thread reads only when it sends its result.
		handler = null;
		super.onDestroy();
	}

}
