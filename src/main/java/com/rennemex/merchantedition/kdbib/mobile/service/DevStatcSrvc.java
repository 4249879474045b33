/*
 * Reports the app version, customer number, device model, device ID, OS version, page version and
 * screen resolution to LEFU_MES plus devmanager/updateDevOwner. The work runs in onHandleIntent on
 * the IntentService worker thread. It logs the values and sends the POST only when six of them are
 * non-empty. An anonymous callback then logs the bind outcome or shows a Toast with the server's
 * error. Exceptions thrown while collecting the values or building and sending the request are
 * caught and logged.
 */
package com.rennemex.merchantedition.kdbib.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.ResponseMerchantBean;

import okhttp3.Call;

/**
 *
 * 业代与商户终端绑定
 */
public class DevStatcSrvc extends IntentService {

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public DevStatcSrvc() {
        super("DevStatcSrvc");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String appVersion = loadVersion();
            AppConfig2.logError("appVer>>" + appVersion+ "customerNo>>"+ AppContext.getCustomerNo()+"devModel>>"+android.os.Build.MODEL
                    + "devId>>"+ AppContext.getDevUniqueID() + "operSys>>ANDROID" + "osVer>>"+ android.os.Build.VERSION.RELEASE+ "pageVer>>"+ AppContext.getPageVersion()+ "resolution>>" + AppContext.getDisplayWidth()+"x"+ AppContext.getDisplayHeight());
            String url = AppConfig2.LEFU_MES+"devmanager/updateDevOwner";
            // Resolution is not checked because it always contains at least the x separator. If
            // the version lookup fails, loadVersion returns the literal NULL, which is non-empty
            // and passes this test.
            if(!TextUtils.isEmpty(loadVersion())&&!TextUtils.isEmpty(AppContext.getCustomerNo())&&!TextUtils.isEmpty(android.os.Build.MODEL)
                    &&!TextUtils.isEmpty(AppContext.getDevUniqueID())&&!TextUtils.isEmpty(android.os.Build.VERSION.RELEASE)&&!TextUtils.isEmpty(AppContext.getPageVersion())){
                OkHttpUtils.post().url(url)
                        .addParams("appVer", loadVersion()).addParams("customerNo", AppContext.getCustomerNo()).addParams("devModel", android.os.Build.MODEL)
                        .addParams("devId", AppContext.getDevUniqueID()).addParams("operSys", "ANDROID").addParams("osVer", android.os.Build.VERSION.RELEASE)
                        .addParams("pageVer", AppContext.getPageVersion()).addParams("resolution", AppContext.getDisplayWidth()+"x"+ AppContext.getDisplayHeight() )
                        .build().execute(new GenericsCallback<ResponseMerchantBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A timeout gets its own log tag so it can be told apart from other
                        // request errors.
                        if (e instanceof TimeOutException) {
                            AppConfig2.logErrorWithThrowable("DevStatcSrvc-3,TimeOutException", e);
                        } else {
                            AppConfig2.logErrorWithThrowable("DevStatcSrvc-4", e);
                        }

                    }
                    @Override
                    public void onResponse(ResponseMerchantBean response, int id) {
                        // Both error fields empty means the call itself worked; the trimmed
                        // success text must then equal true for the binding to count.
                        if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg))
                        {
                            //判断是否绑定成功
                            if(response.success.trim().equals("true")){
                                AppConfig2.logError("dev merchant bind success:");
                            }else{
                                AppConfig2.logError("StateInfo,failed:");

                            }
                        }
                        else {
                            // Default message, used only when errCode is set but errMsg is empty.
                            String content = "系统异常!";
                            if (!TextUtils.isEmpty(response.errMsg)) {
                                content = response.errMsg;
                            }
                            Toast.makeText(DevStatcSrvc.this, content,Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Only reached when the request was sent; if a required field is empty, the method
                // returns without calling it.
                stopSelf();
            }
        } catch (Exception e) {
            AppConfig2.logError("update--error"+e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    /**
     * Reads versionName from this package's PackageInfo; on lookup failure it logs and returns the
     * text NULL rather than null. It is called again for the log, the check and the parameter, so
     * each call repeats the lookup.
     */
    private String loadVersion() {
        String appVer = "NULL";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
            appVer = packInfo.versionName;// 版本名
        } catch (Exception e) {
            AppConfig2.logErrorWithThrowable("DevStatcSrvc-5", e);
        }
        return appVer;
    }

}
