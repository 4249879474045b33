/*
 * Runs a terminal check and shows its progress and result in a dialog. The constructor puts a new
 * DeviceImpl into the shared AppContext.deviceDao and turns headset state callbacks into Handler
 * messages. On the success path a checked device leads to customer-code registration, then reading
 * the sn, then either a broadcast (when binding), an initialization screen (sn changed or never
 * initialized), or a batch/tracking number read. Each outcome ends in a success or failure view
 * that closes after 1000 ms. enable(Activity) must be called before any dialog appears, and
 * results also land in static AppContext fields.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

/**
 * 设备检测对话框
 */
public class MeCheckDialog{
	/**
	 * Set only by enable(); it starts activities and sends broadcasts, and stays null until
	 * enable() is first called.
	 */
	private Activity activity;
	private MyDialog dialog;
	/**
	 * Values for Message.what; device callbacks post these codes to the handler instead of
	 * touching views directly.
	 */
	private static final int CHECK_SUCCESS = 10;
	private static final int CHECK_FAILED = -10;
	private static final int CHECKED_DEVICE = 1;
	private static final int CHECKED_TIMEOUT = -2;
	private static final int DEVICE_PLUGOUT = -1;
	private static final int CUSTOMER_ID_MATCHED = 20;
	private static final int DEVICE_PLUGIN = 0;
	private static final int CLOSE_DIALOG = -100;
	private static final int NEED_INIT = 30;
	/**
	 * Gates every dialog update; while false, incoming messages still update AppContext fields but
	 * never touch the dialog.
	 */
	private boolean enable = false;
	
	public MeCheckDialog(Context context){
		// Replaces the shared static device object, so all later uses of AppContext.deviceDao go
		// through this instance.
		AppContext.deviceDao = new DeviceImpl(context);
		AppContext.deviceDao.getHeadSetStateListener(new EventListener.HeadSetStateListener() {
			@Override
			public void getHeadSetState(int state) {
				// Plug-out (1) and checked (2) are always forwarded, while plug-in (0) and timeout
				// (-1) are forwarded only while enabled.
				switch (state) {
				case 1:
					//设备拔出
					AppConfig2.logInfo("debug-device_plugout");
					handler.sendEmptyMessage(DEVICE_PLUGOUT);
					break;
				case 2:
					//设备检测成功
					AppConfig2.logInfo("debug-checked_device");
					handler.sendEmptyMessage(CHECKED_DEVICE);
					break;
				case 0:
					if (enable){
						AppConfig2.logInfo("debug-device_plugin");
						handler.sendEmptyMessage(DEVICE_PLUGIN);
					}
					break;
				case -1: //超时
					if (enable){
						AppConfig2.logInfo("debug-checked_timeout");
						handler.sendEmptyMessage(CHECKED_TIMEOUT);
					}
					break;
				}
			}
		});
	}
	
	/**
	 * 启用检测对话框
	 */
	public void enable(Activity activity) {
		this.activity = activity;
		// Each call builds a new dialog bound to the given activity's window with the check-device
		// theme.
		dialog = new MyDialog(activity, R.style.check_device_dialog);
		enable = true;
	}

	public void disable(){
		// The dialog is cancelled only if it is showing; the reference is then dropped so the next
		// enable() creates a new one.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.closeAndInit();
			}
		}
		this.dialog = null;
		enable = false;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * all dialog changes happen on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_SUCCESS:
				AppConfig2.logInfo("debug-handle check success!");
				if (enable) {
					dialog.showSuccess();
					// The result stays visible for 1000 ms before CLOSE_DIALOG resets and cancels
					// the dialog.
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			case CHECK_FAILED:
				if (enable) {
					dialog.showFailed();
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			case CHECKED_DEVICE:
				//检测终端状态完毕
				AppConfig2.logInfo("debug-handle checked_device");
				// Not gated by enable, so customer-code registration runs even when no dialog is
				// active.
				checkedDevice();
				break;
			case CUSTOMER_ID_MATCHED:
				AppConfig2.logInfo("debug-handle customer_id_matched");
				if (enable){
					fetchSn();
				}
				break;
			case CHECKED_TIMEOUT:
				AppConfig2.logInfo("debug-handle checked_timeout");
				// posExist is cleared before the enable check, so the shared flag is updated even
				// without a dialog.
				AppContext.posExist = false;
				if (enable) {
					dialog.showFailed();
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			case DEVICE_PLUGOUT:
				AppConfig2.logInfo("debug-handle device_plugout");
				AppContext.posExist = false;
				if (enable){
					dialog.closeAndInit();
				}
				break;
			case DEVICE_PLUGIN:
				if (enable){
					dialog.show();
				}
				break;
			case CLOSE_DIALOG:
				if (enable){
					dialog.closeAndInit();
				}
				break;
			case NEED_INIT:
				AppConfig2.logInfo("debug-handle init");
				if (enable){
					dialog.showSuccess();
					// The 1000 ms delay lets the success view show first; run() rechecks enable
					// because disable() may have cleared the dialog in the meantime.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!enable)
								return;
							Intent intent = new Intent().setClassName(activity, "com.rennemex.merchantedition.kdbib.mobile.ui.n38.InitializationN38");
							activity.startActivity(intent);
							dialog.closeAndInit();
						}
					}, 1000);
				}
				break;
			}
		}
	};
	
	private void checkedDevice(){
		// posExist is set before the enable check; when enabled, true continues to fetchSn and
		// false ends in the failure view.
		AppContext.deviceDao.registerCustomerCode("0004", new EventListener.RegisterCustomerListener() {
			@Override
			public void isChecked(boolean checked) {
				//检测posId结果
				AppContext.posExist = checked;
				AppConfig2.logInfo("debug-checkDialog 01 enable:"+enable);
				if (enable) {
					if (checked) {
						handler.sendEmptyMessage(CUSTOMER_ID_MATCHED);
					} else {
						handler.sendEmptyMessage(CHECK_FAILED);
					}
				}
				// The reset runs whenever offlineConsume is false, whether or not the check
				// passed, and its return value is only logged.
				if (!AppContext.offlineConsume){
					//冲正
					AppConfig2.logInfo("check-device reset:" + MeTools.resetDevice(MeDevizeType.N38));
				}
			}
		});
	}
	
	private void fetchSn() {
		// A timeout reports failure. Otherwise, when AppContext.isBinding is set, the sn is
		// broadcast as extra "g-s" with action "check_ok_action" and success is shown; if not,
		// checkSn decides.
		AppContext.deviceDao.getSnListener(new EventListener.SnListener() {
			@Override
			public void getSnTimeout(boolean isTimeOut) {
				if (isTimeOut){
					handler.sendEmptyMessage(CHECK_FAILED);
					AppConfig2.logError("CheckDialog-getSnTimeout");
				}
			}

			@Override
			public void getSN(String sn) {
				if (AppContext.isBinding){
					Intent intent = new Intent();
					intent.putExtra("g-s",sn);
					intent.setAction("check_ok_action");
					activity.sendBroadcast(intent);
					handler.sendEmptyMessage(CHECK_SUCCESS);
					AppConfig2.logInfo("CheckDialog绑定检测sn:" + sn);
				}else{
					checkSn(sn);
				}
			}
		});
	}
	/**
	 * 判断sn是否修改
	 * @param sn
	 */
	private void checkSn(String sn) {
		// Example: if the stored sn is "A" and the one read is "B", initialization is needed and
		// the device is marked unconfigured; if both are "A" and a previous init succeeded, only
		// the batch number is read.
		boolean needInit = false;
		if ("".equals(AppContext.getSn())||!AppContext.getSn().equals(sn)){
			needInit = true;
			// The device is marked unconfigured only on an sn mismatch, not when the sn matches
			// but init never succeeded.
			AppContext.setDeviceIsConfiged(activity, false);
		}else{
			if (!AppContext.isInitSuccess()){
				needInit = true;
			}
		}

		if (needInit){
			//sn存在变更或未成功初始化过，需重新初始化
			AppContext.setSn(activity, sn);
			handler.sendEmptyMessage(NEED_INIT);
		}else{
			//sn未变更且成功初始化过，读取批次号及流水号
			fetchBatchNo();
		}
	}

	/**
	 * 获取批次号及流水号
	 */
	private void fetchBatchNo(){
		int type = 0;
		int secType = 6;
		// The reply must hold at least 12 characters: the first 6 become batchNo, and characters 6
		// to 11 are parsed as an int tracking number. For example, "000123000045" gives batchNo
		// "000123" and 45 for formatting. A null reply sends no message.
		AppContext.deviceDao.readDataFromTerminal(type, secType, new EventListener.ReadDataListener() {
			public void readData(int secType, String readData) {
				if (readData != null){
					AppContext.batchNo = readData.substring(0,6);
					AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(readData.substring(6,12)));
					handler.sendEmptyMessage(CHECK_SUCCESS);
				}
			}
			@Override
			public void isTimeout(boolean isTimeOut) {
				if (isTimeOut){//超时
					AppConfig2.logInfo("debug-isTimeout");
					handler.sendEmptyMessage(CHECK_FAILED);
				}
			}
		});
	}

	/**
	 * Has two panes: a checking pane and a result pane. showSuccess and showFailed swap to the
	 * result pane only while the dialog is showing, and closeAndInit restores the checking pane
	 * before cancel so the next show starts on it.
	 */
	private class MyDialog extends Dialog{
		private RelativeLayout checkingLayout;
		private RelativeLayout checkedResultLayout;
		private TextView statusLabel;
		private ImageView checkStatus;

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.me_check_device_dialog);
			
			// An alpha of 1 keeps the dialog window fully opaque, whatever the theme sets.
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes(); 
			lp.alpha = 1f;                                  
			getWindow().setAttributes(lp);  
			
			// These views are bound in onCreate, which runs on the first show; the isShowing
			// guards in the methods below keep them from being used earlier.
			checkingLayout = (RelativeLayout) findViewById(R.id.checking_layout);
			checkedResultLayout = (RelativeLayout) findViewById(R.id.checked_result_layout);
			checkStatus = (ImageView) findViewById(R.id.checked_result_status);
			statusLabel = (TextView) findViewById(R.id.checked_result_label);
		}
		
		public void showSuccess(){
			if (isShowing()) {
				checkingLayout.setVisibility(View.GONE);
				checkedResultLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(R.string.check_device_success);
				checkStatus.setImageResource(R.drawable.success);
			}			
		}
		
		public void showFailed(){
			if (isShowing()) {
				checkingLayout.setVisibility(View.GONE);
				checkedResultLayout.setVisibility(View.VISIBLE);
				// Every failure, including a failed customer-code or sn check, shows the timeout
				// text and the wrong icon.
				statusLabel.setText(R.string.check_device_timeout);
				checkStatus.setImageResource(R.drawable.wrong);
			}
		}
		
		public void closeAndInit(){
			if (isShowing()) {
				checkingLayout.setVisibility(View.VISIBLE);
				checkedResultLayout.setVisibility(View.GONE);
				cancel();
			}			
		}
	}

}
