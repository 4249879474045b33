/*
 * Runs a dialog that checks for a card reader plugged into the headset jack. Headset-state
 * callbacks from the device DAO become handler messages, and the handler moves the dialog through
 * its showing, result and closing states. When a reader is found, the code registers a customer
 * code and reads the reader's SN. It then compares the SN with the stored one and either opens
 * InitializationN38 or reads the batch and tracking numbers from the terminal. The enable flag,
 * set by enable(Activity) and cleared by disable(), gates the dialog updates. Results are kept in
 * static AppContext fields.
 */
package com.rennemex.kdbib.mobile.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

public class CheckDialog{
	private Activity activity;

	private MyDialog dialog;

	/**
	 * 耳机口接入刷卡设备
	 */
	private static final int DEVICE_PLUGIN = 0;

	/**
	 * 耳机口取出刷卡设备
	 */
	private static final int DEVICE_PLUGOUT = -1;

	/**
	 * 检测超时
	 */
	private static final int CHECKED_TIMEOUT = -2;

	/**
	 * 检测到刷卡设备
	 */
	private static final int CHECKED_DEVICE = 1;

	/**
	 * 检测成功
	 */
	private static final int CHECK_SUCCESS = 10;

	/**
	 * 检测失败
	 */
	private static final int CHECK_FAILED = -10;

	/**
	 * 顾客标示确认
	 */
	private static final int CUSTOMER_ID_MATCHED = 20;

	/**
	 * 需要初始化
	 */
	private static final int NEED_INIT = 30;

	/**
	 * 关闭对话框
	 */
	private static final int CLOSE_DIALOG = -100;

	/**
	 * A Handler built without a Looper binds to the thread that creates CheckDialog, so every
	 * listener callback hands its work to that thread through messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEVICE_PLUGIN:
				if(enable)
					dialog.show();
				break;
			case DEVICE_PLUGOUT:
				A.i("debug-handle device_plugout");
				// posExist is cleared even when disabled, so later readers of AppContext see that
				// no device is present.
				AppContext.posExist = false;
				if(enable)
					dialog.closeAndInit();
				break;

			case CHECKED_TIMEOUT:
				A.i("debug-handle checked_timeout");
				AppContext.posExist = false;
				if(enable){
					dialog.showFailed();
					// The result screen stays up for 1000 ms before CLOSE_DIALOG hides and resets
					// the dialog.
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;

			case CHECKED_DEVICE:
				A.i("检测到刷卡器");
				// This case is not gated by enable: registration always starts, and only the
				// messages sent from its outcome are gated.
				checkedDevice();
				break;

			case CHECK_SUCCESS:
				A.i("debug-handle check success!");
				if(enable){
					dialog.showSuccess();
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;

			case CHECK_FAILED:
				if(enable){
					dialog.showFailed();
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;

			case CUSTOMER_ID_MATCHED:
				A.i("debug-handle customer_id_matched");
				if(enable)
					fetchSn();
				break;

			case NEED_INIT:
				A.i("debug-handle init");
				if(enable){
					dialog.showSuccess();
					// The runnable checks enable again because disable() may run during the
					// one-second delay.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!enable)
								return;
							Intent service = new Intent(activity,InitializationN38.class);
							activity.startActivity(service);
							dialog.closeAndInit();
						}
					}, 1000);
				}
				break;

			case CLOSE_DIALOG:
				if(enable)
					dialog.closeAndInit();
				break;
			}
		}
	};
	/**
	 * When false, the handler skips every dialog call, which also keeps it from touching the
	 * dialog that disable() set to null.
	 */
	private boolean enable = false;

	public CheckDialog(Context context) {
		AppContext.deviceDao = new DeviceImpl(context);
		// States 0 and -1 are forwarded only while enabled; states 1 and 2 are always forwarded,
		// and the handler decides what to do with them.
		AppContext.deviceDao.getHeadSetStateListener(new EventListener.HeadSetStateListener() {
			@Override
			public void getHeadSetState(int state) {
				switch (state) {
				case 0:
					if(enable){
						A.i("插针插入耳机口");
						handler.sendEmptyMessage(DEVICE_PLUGIN);
					}
					break;
				case -1:
					if(enable){
						A.i("debug-checked_timeout");
						handler.sendEmptyMessage(CHECKED_TIMEOUT);
					}
					break;
				case 1:
					A.i("debug-device_plugout");
					handler.sendEmptyMessage(DEVICE_PLUGOUT);
					break;
				case 2:
					A.i("已检测到刷卡器");
					handler.sendEmptyMessage(CHECKED_DEVICE);
					break;
				}
			}
		});
	}

	private void checkedDevice() {
		// The callback always stores the result in AppContext.posExist, but it only moves on to
		// the SN read or to CHECK_FAILED while enabled.
		AppContext.deviceDao.registerCustomerCode("0004", new EventListener.RegisterCustomerListener() {
			@Override
			public void isChecked(boolean posExist) {
				AppContext.posExist = posExist;
				A.i("debug-checkDialog 01 enable:" + enable);
				if(enable){
					A.i("debug-checkDialog 01 arg0:" + enable);
					if (posExist) {
						handler.sendEmptyMessage(CUSTOMER_ID_MATCHED);
					} else {
						handler.sendEmptyMessage(CHECK_FAILED);
					}
				}
				// The reset runs whether or not the dialog is enabled, and it is skipped only when
				// offlineConsume is set.
				if(!AppContext.offlineConsume){
					boolean resetDevice = Tools.resetDevice(DevizeType.N38);
					A.i("check-device reset:" + resetDevice);
				}
			}
		});
	}


	private void fetchSn(){
		AppContext.deviceDao.getSnListener(new EventListener.SnListener() {
			public void getSnTimeout(boolean timeout) {
				if (timeout) {
					handler.sendEmptyMessage(CHECK_FAILED);
					A.e("CheckDialog-getSnTimeout");
				}
			}
			public void getSN(String sn) {
				A.e("========N38机具绑定状态========="+AppContext.isBinding);
				//绑定检测不走sn校验
				if(AppContext.isBinding){
					// In binding mode the SN is not compared: it is broadcast under action
					// check_ok_action with extra "g-s", and success is reported at once.
					Intent intent = new Intent();
					intent.putExtra("g-s", sn);
					intent.setAction("check_ok_action");
					activity.sendBroadcast(intent);
					handler.sendEmptyMessage(CHECK_SUCCESS);
					A.i("CheckDialog绑定检测sn:"+sn);
				}else{
					checkSn(sn);
				}
			}
		});

	}

	private void checkSn(String sn){
		// For example, a stored "X" and a read "X" with init done lead to fetchBatchNo. A stored
		// "X" and a read "Y" clear the configured flag, save "Y" and send NEED_INIT.
		boolean snEmpty = "".equals(AppContext.getSn());
		boolean snMatched = !snEmpty && AppContext.getSn().equals(sn);
		if(snEmpty || !snMatched){
			//刷卡器有变化，需重新配置
			AppContext.setDeviceIsConfiged(activity, false);
		}
		boolean needInit = snEmpty || !snMatched|| !AppContext.isInitSuccess();
		if (needInit)
		{
			// The new SN is saved before initialization, so the next check matches unless the
			// reader changes again.
			AppContext.setSn(activity, sn);
			handler.sendEmptyMessage(NEED_INIT);
		}else
			fetchBatchNo();
	}

	private void fetchBatchNo(){
		AppContext.deviceDao.readDataFromTerminal(0x00, 0x06, new EventListener.ReadDataListener() {
			public void isTimeout(boolean timeout) {
				if(timeout){
					A.i("debug-isTimeout");
					handler.sendEmptyMessage(CHECK_FAILED);
				}
			}
			public void readData(int length, String data) {
				// data must have at least 12 characters: chars 0-5 become the batch number, and
				// chars 6-11 are parsed as an integer tracking number. A null data sends no
				// message, so the dialog stays in its checking state.
				if (data != null) {
					//初始批次号
					AppContext.batchNo = data.substring(0, 6);
					//获取流水号
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(data.substring(6, 12)));
					handler.sendEmptyMessage(CHECK_SUCCESS);
				}
			}
		});
	}

	/**
	 * A new dialog is created on each call and bound to the given activity, but it is not shown
	 * here; DEVICE_PLUGIN shows it.
	 */
	public void enable(Activity activity){
		this.activity = activity;
		dialog = new MyDialog(activity, R.style.check_device_dialog);
		enable = true;
	}

	/**
	 * Once enable is false, pending delayed messages find no enabled dialog and do nothing.
	 */
	public void disable(){
		if(dialog != null && dialog.isShowing())
			dialog.closeAndInit();
		dialog = null;
		enable = false;
	}
	/**
	 * Two layouts swap: the checking layout while detecting, and the result layout with an icon
	 * and label afterward.
	 */
	private class MyDialog extends Dialog{
		private RelativeLayout checkingLayout;
		private RelativeLayout checkedResultLayout;
		private ImageView checkStatus;
		private TextView statusLabel;

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.check_device_dialog);
			//透明度
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.alpha = 1f;
			getWindow().setAttributes(attributes);

			checkingLayout = (RelativeLayout) findViewById(R.id.checking_layout);
			checkedResultLayout = (RelativeLayout) findViewById(R.id.checked_result_layout);
			checkStatus = (ImageView) findViewById(R.id.checked_result_status);
			statusLabel = (TextView) findViewById(R.id.checked_result_label);
		}

		public void showSuccess(){
			// The views are found in onCreate, which runs on the first show, so the isShowing
			// check keeps calls from reaching them before that.
			if(isShowing()){
				checkingLayout.setVisibility(android.view.View.GONE);
				checkedResultLayout.setVisibility(android.view.View.VISIBLE);
				statusLabel.setText(R.string.check_device_success);
				checkStatus.setImageResource(R.drawable.success);
			}
		}

		public void showFailed(){
			if(isShowing()){
				checkingLayout.setVisibility(android.view.View.GONE);
				checkedResultLayout.setVisibility(android.view.View.VISIBLE);
				// The same timeout text is used both for timeouts and for failed checks.
				statusLabel.setText(R.string.check_device_timeout);
				checkStatus.setImageResource(R.drawable.wrong);
			}
		}

		public void closeAndInit(){
			if(isShowing()){
				// The checking layout is restored before cancel so that the next show starts in
				// the checking state.
				checkingLayout.setVisibility(android.view.View.VISIBLE);
				checkedResultLayout.setVisibility(android.view.View.GONE);
				cancel();
			}
		}
	}
}
