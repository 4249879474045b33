/*
 * Service that, on each start, asks the server once whether the app or the page bundle needs an
 * update, then stops itself. It sends the installed versionName, the stored page version and a
 * fresh random UUID key. A reply counts only when success is "true" and its key equals a value
 * derived from that UUID through ISO8583Utile's hexStringToByte and getXorString. Type F opens the
 * Update activity as forced and resets the stored update time to 0, O opens it as optional, and N
 * does nothing. An unsuccessful reply shows the server's reason, or a default string, as a Toast.
 */
package com.rennemex.kdbib.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.Update;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.UUID;

/**
 * 检测APP是否需要更新的service
 */

public class CheckUpdateService extends Service {

    private Handler mHandler = new Handler();
    /**
     * Key of the latest request. A second start overwrites it, so only the newest request's reply
     * can pass the check in handleUpdateResult.
     */
    private String uuKey;
    private int count;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The check runs once per start command; there is no repeat, and the service stops when it ends.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        });

        // With START_NOT_STICKY, the system does not recreate the service for this one-shot check
        // if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending checkUpdate post if the service ends before that post runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public CheckUpdateService() {
    }

    public void checkUpdate() {
        String currentAppVersion = getAppVersion();
        String currentPageVersion = AppContext.getPageVersion();
        uuKey = UUID.randomUUID().toString();
        MobileExtraserverModel.getInstance().checkUpdate(currentAppVersion,
                currentPageVersion, uuKey, new SimpleObserver<AppUpdate>() {

                    @Override
                    public void onParse(AppUpdate result) {
                        if (result == null) {
                            return;
                        }
                        if (TextUtils.equals("true", result.success)) {
                            handleUpdateResult(result);
                        } else {
                            String errorMsg;
                            if (!TextUtils.isEmpty(result.reason)) {
                                errorMsg = result.reason;
                            } else {
                                errorMsg = getResources().getString(
                                        R.string.ui_update_fail);
                            }
                            Toast.makeText(CheckUpdateService.this, errorMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // Stopping in both onCompleted and onError ends the service whichever way
                        // the request finishes.
                        stopSelf();
                    }

                    @Override
                    public void onError(Throwable e) {
                        stopSelf();
                    }

                });
    }

    private String getAppVersion() {
        // If the package lookup fails, "NULL" is sent as the version and the request still goes
        // out.
        String version = "NULL";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            AppConfig2.logError("version--------->" + version);
        } catch (Exception e) {
            AppConfig2.logError("AppServiceUpdate-5", e);
        }
        return version;
    }

    /*
     * 处理网盟解析完成的结果信息
     */
    private void handleUpdateResult(AppUpdate result) {

        // Without a stored key there is nothing to compare the reply with, so the reply is
        // ignored.
        if (result == null || TextUtils.isEmpty(uuKey)) {
            return;
        }
        // The reply is acted on only if its key equals this value derived from uuKey. A missing or
        // different key drops it silently, unlike an unsuccessful reply, which shows a Toast.
        String uuKey2 = ISO8583Utile.getXorString(ISO8583Utile
                .hexStringToByte(uuKey));
        if (TextUtils.isEmpty(result.key)
                || !TextUtils.equals(uuKey2, result.key)) {
            return;
        }
        if ("F".equals(result.appUpdateType)) {
            // 强制更新
            AppContext.setAppUpdateTime(this, 0);
            Intent updateIntent = new Intent();
            updateIntent.putExtra("result", result);
            updateIntent.putExtra("isForce", true);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context, which has no task of its own.
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateIntent.setClass(this, Update.class);
            startActivity(updateIntent);
        } else if ("O".equals(result.appUpdateType)) {
            // 可选升级
            Intent updateIntent = new Intent();
            updateIntent.putExtra("result", result);
            updateIntent.putExtra("isForce", false);
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateIntent.setClass(this, Update.class);
            startActivity(updateIntent);
        } else if ("N".equals(result.appUpdateType)) {
            // 无需升级
        }
    }

}
