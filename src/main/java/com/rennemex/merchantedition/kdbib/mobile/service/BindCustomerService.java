/*
 * Polls the userInfoSet endpoint every ten seconds with the stored user name, device ID, login key
 * and NFC key until the server returns result code 0000. On that reply it saves the customer
 * number, operator code and operator type, clears the auditing flag and stops itself. Starting the
 * service posts a self-rescheduling runnable on a Handler. Stopping it, from the success path or
 * from outside, ends the loop because onDestroy clears every pending message.
 */
package com.rennemex.merchantedition.kdbib.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.rennemex.kdbib.AppContext;
import com.rennemex.merchantedition.kdb.mobile.Entity.ReturnEntity;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;

public class BindCustomerService extends Service{
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the service.
     */
    final Handler mHandler = new Handler();


    @Override public void onCreate() {
        AppConfig2.logInfo("ExampleService-onCreate");
        super.onCreate();

    }

    @Override public void onStart(Intent intent, int startId) {
        AppConfig2.logInfo("ExampleService-onStart");
        super.onStart(intent, startId);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        AppConfig2.logInfo("ExampleService-onStartCommand");
        // Each onStartCommand call posts its own repeating runnable, so two starts run two polling
        // loops until destroy.
        mHandler.post(new Runnable() {
            @Override public void run() {
                getUserInfo(AppContext.getUserName(),AppContext.getDevUniqueID(),
                        AppContext.getLoginKey(), AppContext.getnfcPK(), getUserInfoCall);
                // Reschedules this same runnable 10,000 ms later without waiting for the response.
                mHandler.postDelayed(this, 1000*10);
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override public IBinder onBind(Intent intent) {
        AppConfig2.logInfo("ExampleService-onBind");
        // Returning null means clients cannot bind; the service runs only through start requests.
        return null;
    }

    @Override public void onDestroy() {
        AppConfig2.logInfo("ExampleService-onDestroy");
        super.onDestroy();
        // Removing all callbacks and messages is what ends the polling; without it the runnable
        // keeps firing after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void getUserInfo(String username, String phoneMAC, String loginKey, String pinKey, GenericsCallback2<ReturnEntity> callback) {
        OkHttpUtils.post()//
                .url(AppConfig2.LEFU_MOBILELR+ "userInfoSet")//
                .addParams("username", username)//
                .addParams("phoneMAC", phoneMAC)//
                .addParams("loginKey", loginKey)//
                .addParams("pinKey", pinKey)//
                .build()//
                .execute(callback);
    }

    private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {

        @Override public void onResponse(ReturnEntity response,int id) {
            // Any other result code is ignored, and the next poll retries.
            if ("0000".equals(response.getResultCode())) {
                AppContext.setCustomerNo(BindCustomerService.this,response.getCn());
                AppConfig2.logInfo("完善个人信息后获取用户信息成功"+response.getCn());
                AppContext.setOperatorCode(BindCustomerService.this,response.getOc());
                AppContext.setOperatorType(BindCustomerService.this,response.getOt());
                AppContext.isAuditing = false;
                BindCustomerService.this.stopSelf();
            }
        }
    };
}
