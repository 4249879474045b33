/*
 * Base RxJava observer that receives a raw response string and calls Tools.closeDialog. It turns
 * timeout markers into a local timeout broadcast; otherwise it parses the string with Gson into
 * the subclass's type argument T and hands the result to onParse. Parse failures and null results
 * go to onError, which subclasses may override. T is read by reflection from the subclass
 * declaration, so a subclass must name it concretely, as in new SimpleObserver<TradeBean>() { ...
 * }.
 */
package com.rennemex.kdbib.okhttp.retrofit;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;

public abstract class SimpleObserver<T> implements Observer<String> {
    private static final String TAG = "SimpleObserver";

    public abstract void onParse(T t);

    @Override
    public void onCompleted() {
        Tools.closeDialog();
    }

    @Override
    public void onError(Throwable e) {
        Tools.closeDialog();
    }

    @Override
    public void onNext(String s) {
        A.e(s);
        Tools.closeDialog();
        //解析数据
        if ("E0".equalsIgnoreCase(s)) {
            sentTimeoutBroadcast();
            return;
        }

        // Only bodies that contain errCode are read as JSON here. An errCode of "23", or "E0" in
        // any case, sends the same broadcast; any other code falls through to normal Gson parsing.
        if (null != s && s.contains("errCode")) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                String errCode = jsonObject.optString("errCode");
                if ("23".equals(errCode) || "E0".equalsIgnoreCase(errCode)) {
                    sentTimeoutBroadcast();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onError(e);
                return;
            }
        }
        try {
            // Throws ClassCastException when the runtime class's superclass carries no type
            // argument, as with a raw subclass; the catch below turns that into onError.
            ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
            Type actualTypeArgument = parameterizedType.getActualTypeArguments()[0];
            Object o = new Gson().fromJson(s, actualTypeArgument);
            // Gson returns null for a null or empty body, which is reported as a WSError with code
            // 1024.
            if (null == o) {
                onError(new WSError(1024, "Response is null"));
                return;
            }

            // Unchecked cast; it holds because o was built from T's own reflected type.
            onParse((T) o);
        } catch (Exception e) {
            Log.d(TAG, "onNext: " + e.getMessage());
            onError(e);
        }

    }

    /**
     * 发送超时全局广播
     */
    protected void sentTimeoutBroadcast() {
        Intent filter = new Intent("com.rennemex.kdbib.mobile.timeout_broadcast");
        // Reaches only receivers registered with LocalBroadcastManager in this process for this
        // exact action string.
        LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(filter);//发送全局广播
    }


    /**
     * 获取版本号
     *
     * @return 版本名，获取失败时为空串
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageManager packageManager = AppContext.appContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.appContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            A.e("AppServiceUpdate-5", e);
        }
        return version;
    }


}
