/*
 * IntentService that reports device and app details to the server for the current customer. For
 * each intent it gathers the app version, customer number, device model and id, OS version, page
 * version and screen resolution. It returns without sending if any of these strings other than the
 * fixed OS name and the resolution is empty, and otherwise posts them all through
 * MobileExtraserverModel.updateDevOwner. A reply with no error fields is only logged, while an
 * error code or message shows that message, or a generic one, as a Toast.
 */
package com.rennemex.kdbib.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.okhttp.responseBean.ResponseMerchantBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * 更新设备，手机等信息（添加到服务器的设备拥有者）
 */
public class DevStatcSrvc extends IntentService {
	private SimpleObserver<ResponseMerchantBean> observer = new SimpleObserver<ResponseMerchantBean>() {
		@Override
		public void onParse(ResponseMerchantBean result) {
			// Both error fields empty means the server handled the call; the success field then
			// decides which log line is written.
			if (TextUtils.isEmpty(result.errCode) && TextUtils.isEmpty(result.errMsg)) {
				if (result.success.trim().equals("true")){
				     AppConfig2.logError("dev merchant bind success:");
				}
				else {
					AppConfig2.logError("StateInfo,failed:");
				}
			 }else{
				String msgString;
				if (!TextUtils.isEmpty(result.errMsg)) {
					msgString = result.errMsg;
				}
				else {
					// Generic text for a reply that carries only an error code.
					msgString = "系统异常!";
				} 
				Toast.makeText(DevStatcSrvc.this, msgString,
						Toast.LENGTH_LONG).show();
			 }
		}
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			// Timeouts and other failures are only logged, under different tags, and nothing is
			// retried.
			if (e instanceof TimeOutException) {
				AppConfig2.logError(
						"DevStatcSrvc-3,TimeOutException", e);
			}
			else {				
				AppConfig2.logError(
						"DevStatcSrvc-4", e);				
			}
		}
	};

	public DevStatcSrvc() {
		super("DevStatcSrvc");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
		     String appVer = loadVersion();
		     String customerNo = AppContext.getCustomerNo();
		     String devModel = android.os.Build.MODEL; 
		     String devId = AppContext.getDevUniqueID();
		     String osVer = android.os.Build.VERSION.RELEASE; 
		     String pageVer = AppContext.getPageVersion();
		     String operSys = "ANDROID"; 
		     int w = AppContext.getDisplayWidth();
		     int h = AppContext.getDisplayHeight();
		     String resolution = w + "x" + h;
		     AppConfig2.logError("appVer>>"+appVer+"customerNo>>"+customerNo+"devModel>>"+devModel+
		    		 "devId>>"+devId+"operSys>>"+operSys+"osVer>>"+osVer+"pageVer>>"+pageVer+"resolution>>" + resolution);
		     // Any empty value aborts the upload. The "NULL" fallback from loadVersion is not
		     // empty, so it passes this check and is sent as the version.
		     if (TextUtils.isEmpty(appVer) || 
		    	 TextUtils.isEmpty(customerNo) ||
		    	 TextUtils.isEmpty(devModel) ||
		    	 TextUtils.isEmpty(devId) ||
		    	 TextUtils.isEmpty(osVer) || 
			     TextUtils.isEmpty(pageVer)) return;   
			//APP运行状态上传
			Map<String, String> params = new HashMap<String, String>();  
			params.put("appVer", appVer);
			params.put("customerNo", customerNo);
			params.put("devModel", devModel);
			params.put("devId", devId);
			params.put("operSys", operSys);
			params.put("osVer", osVer);
			params.put("pageVer", pageVer);
			params.put("resolution", resolution); 
			MobileExtraserverModel.getInstance().updateDevOwner(
	        		params, observer);
			stopSelf();
		} catch (Exception ex) {
			// Any exception while gathering or sending the details is only logged, so that report
			// is dropped.
			AppConfig2.logError("update--error" + ex);
		}
	}

	/*
	 * 获取版本号
	 */
	private String loadVersion() {

		String version = "NULL";
		try {
			version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (Exception e) {
			AppConfig2.logError("DevStatcSrvc-5", e);
		}
		return version;
	}

}
