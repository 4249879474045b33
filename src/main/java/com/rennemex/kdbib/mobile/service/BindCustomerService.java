/*
 * Background service that polls the user-info endpoint every 10 seconds until the account's review
 * outcome lets it stop. On result code 0000 it stores the customer number and the operator code
 * and type, clears any rejection message, and registers the JPush id with the message center. A
 * successful registration triggers a sendmsg call, and the parse callback of that call stops the
 * service. Codes 0001/0002 store the server message and stop at once, while 0003/0004 store it,
 * set AppContext.isAuditing and keep polling. Any other code, and a failed registration, leave the
 * loop running.
 */
package com.rennemex.kdbib.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.model.MobilelrModel;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.rennemex.kdbib.okhttp.responseBean.ReturnEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * 绑定商户号、消息中心(注册jpush)的服务
 */
public class BindCustomerService extends Service {
	private MobilelrModel mMlrModel = new MobilelrModel();
	private CustomerAppModel mCaModel;
	/**
	 * Created on the main thread with the service; it runs the polling Runnable and is cleared in
	 * onDestroy.
	 */
	final Handler mHandler = new Handler();

	private SimpleObserver<ReturnEntity> getUserInfoCall = new SimpleObserver<ReturnEntity>() {

		@Override
		public void onParse(ReturnEntity returnEntity) {
			AppConfig2.logInfo("getUserInfoCall--BindCustomerService--" + returnEntity.getResultCode());
			// Code 0000 means the profile is approved, but nothing here stops the service; polling
			// continues until the message-center chain ends in stopSelf, so this branch can run
			// again on the next tick.
			if ("0000".equals(returnEntity.getResultCode())) {
				AppConfig2.logInfo("完善个人信息后获取用户信息成功" + returnEntity.getCn());
				Log.e("lefu", "完善个人信息后获取用户信息成功" + returnEntity.getCn());
				AppContext.setCustomerNo(BindCustomerService.this,
						returnEntity.getCn());
				AppContext
						.setOperatorCode(BindCustomerService.this, returnEntity.getOc());
				AppContext
						.setOperatorType(BindCustomerService.this, returnEntity.getOt());
				AppContext.isAuditing = false;
				// 注册jpush
				MessageModel.getInstance().register(
						AppContext.getJpushRegistionId(), mRegisterObserver);
				// 清除信息审核不通过的提示信息
				AppContext.setPerfectInformationErrorData(BindCustomerService.this, "");
			} else if ("0001".equals(returnEntity.getResultCode())
					|| "0002".equals(returnEntity.getResultCode())) {
				if (!TextUtils.isEmpty(returnEntity.getResultMsg())) {
					AppContext.setPerfectInformationErrorData(
							BindCustomerService.this, returnEntity.getResultMsg());
				}
				AppContext.isAuditing = false;
				// Rejected outcome: polling ends here, because the resulting onDestroy removes the
				// pending Runnable.
				stopSelf();
			} else if ("0003".equals(returnEntity.getResultCode())
					|| "0004".equals(returnEntity.getResultCode())) {
				if (!TextUtils.isEmpty(returnEntity.getResultMsg())) {
					AppContext.setPerfectInformationErrorData(
							BindCustomerService.this, returnEntity.getResultMsg());
				}
				// Still under review: there is no stopSelf, so the 10-second loop keeps asking.
				AppContext.isAuditing = true;
			}
		}
	};

	/**
	 * 消息中心注册jpush
	 */
	private SimpleObserver<MsgCenterRegisterJPushBean> mRegisterObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
		@Override
		public void onParse(MsgCenterRegisterJPushBean result) {
			// code 0000 表示成功
			if (result != null && !TextUtils.isEmpty(result.code)) {
				if (TextUtils.equals(result.code, "0000")) {
					AppConfig2.logInfo("msg center register Jpush success");
					Log.e("lefu", "msg center register Jpush success");
					AppContext.setMsgCenterRegisterJpushState(
							BindCustomerService.this, "success");
					// sendmsg is sent only after registration succeeds, and its observer is what
					// stops the service.
					mCaModel.sendmsg(msendmsgObserver);
				} else {
					AppConfig2.logError("msg center register Jpush fail");
					Log.e("lefu", "msg center register Jpush fail");
					// An empty state marks registration as not done; the service keeps running, so
					// the next 0000 poll registers again.
					AppContext
							.setMsgCenterRegisterJpushState(BindCustomerService.this, "");
				}
			}
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			if (!TextUtils.isEmpty(e.toString())) {
				AppConfig2.logError("msg center register,failed:", e);
				Log.e("lefu", "msg center register,failed");
			}
		}
	};
	private SimpleObserver<MsgCenterRegisterJPushBean> msendmsgObserver = new SimpleObserver<MsgCenterRegisterJPushBean>() {
		@Override
		public void onParse(MsgCenterRegisterJPushBean result) {
			Log.e("lefu", "send_msg_suc");
			// Any parsed sendmsg reply ends the service, whatever it contains.
			stopSelf();
		}

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			if (!TextUtils.isEmpty(e.toString())) {
				AppConfig2.logError("msg center registersendmsgfailed:", e);
				Log.e("lefu", "msg center registersendmsgfailed");
			}
		}
	};

	@Override
	public void onCreate() {
		AppConfig2.logInfo("ExampleService-onCreate");
		mCaModel = CustomerAppModel.getInstance();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AppConfig2.logInfo("ExampleService-onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppConfig2.logInfo("ExampleService-onStartCommand");
		// Each start command posts another self-rescheduling Runnable, so repeated starts run
		// several polling loops side by side until stopSelf leads to onDestroy.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMlrModel.getUserInfo(
						AppContext.getUserName(),
						AppContext.getDevUniqueID(),
						AppContext.getLoginKey(), AppContext.getnfcPK(),
						getUserInfoCall);
				// Rescheduled unconditionally right after the request is issued, so calls go out
				// every 10000 ms whether or not the previous reply has arrived.
				mHandler.postDelayed(this, 10000);
			}
		});
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		AppConfig2.logInfo("ExampleService-onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		AppConfig2.logInfo("ExampleService-onDestroy");
		super.onDestroy();
		// A null token removes every callback and message, which ends the polling loop; without it
		// the Runnable would keep issuing requests after the service is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
}
