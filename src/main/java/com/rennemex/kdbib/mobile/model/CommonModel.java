/*
 * Base for models that call a backend through a CommonAPI supplied by a subclass. Each request
 * method merges shared query parameters into the caller's map and attaches shared HTTP headers. It
 * then runs the call on the IO scheduler and delivers the result on the Android main thread.
 * Device headers are filled once per instance in the constructor. Login key, GPS and app version
 * are written into that same map on every request through getHeaders. doPost2 is the exception: it
 * sends the caller's map without the shared parameters or the headers.
 */
package com.rennemex.kdbib.mobile.model;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 项目公用model
 */
public abstract class CommonModel {
    /**
     * 每次调用接口,http header公用的参数
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Spaces are stripped from the OS release and device model, so a model of "Pixel 4" is sent as
     * "Pixel4". These four entries are set only here and are not removed by this class.
     */
    public CommonModel() {
        String osVersion = Build.VERSION.RELEASE.replaceAll("[ ]*", "");
        String model = Build.MODEL.replaceAll("[ ]*", "");
        headers.put("OS_VERSION", osVersion);
        headers.put("OS_NAME", "ANDROID");
        headers.put("DEV_MODEL", model);
        headers.put("APP_NAME", "KAIDIANBAO");
    }

    /**
     * GET请求, 异步
     *
     * @param apiName    请求的url接口
     * @param apiParams  请求的参数
     * @param observer   响应回调
     * @param <T>
     */
    protected <T> void doGet(String apiName, Map<String, String> apiParams, SimpleObserver<T> observer, String... serverUrl) {
        // serverUrl is passed on to the subclass, which may choose a base URL from it. When the
        // caller gives none, the varargs array is empty.
        Map<String, String> params = setPublicParams(apiParams);
        Observable<String> observable = getCommonApi(serverUrl)
                .doGet(apiName, this.getHeaders(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // A null observer still subscribes, so the request is sent and its result discarded.
        if (observer != null)
            observable.subscribe(observer);
        else
            observable.subscribe();
    }

    /**
     * POST请求, 异步
     *
     * @param apiName    请求的url接口
     * @param apiParams  请求的参数
     * @param observer   响应回调
     * @param <T>
     */
    protected <T> void doPost(String apiName, Map<String, String> apiParams, SimpleObserver<T> observer, String... serverUrl) {
        Map<String, String> params = setPublicParams(apiParams);
        Observable<String> observable = getCommonApi(serverUrl)
                .doPost(apiName, this.getHeaders(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (observer != null)
            observable.subscribe(observer);
        else
            observable.subscribe();
    }

    /**
     * POST请求, 异步
     *
     * @param apiName    请求的url接口
     * @param apiParams  请求的参数
     * @param observer   响应回调
     * @param <T>
     */
    protected <T> void doPost2(String apiName, Map<String, String> apiParams, SimpleObserver<T> observer) {
        // Unlike doPost, apiParams goes out exactly as given. No customerNo or phoneMAC is added,
        // and no shared headers are attached.
        Observable<String> observable = getCommonApi()
                .doPost2(apiName, apiParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (observer != null)
            observable.subscribe(observer);
        else
            observable.subscribe();
    }

    /**
     * 上传文件
     *
     * @param apiName    请求的url接口
     * @param apiParams  请求的参数
     * @param fileFields 需要上传的文件, 为Map结构。
     *                   Map的key为该文件信息的映射关系
     *                   Map的value为文件的绝对路径
     * @param observer   响应回调
     * @param <T>
     */
    protected <T> void fileUpload(String apiName, Map<String, String> apiParams, Map<String, String> fileFields, SimpleObserver<T> observer) {
        // The merged parameters become text form fields in the same multipart body as the files.
        // That body is built before the observable exists.
        Map<String, String> params = setPublicParams(apiParams);
        Observable<String> observable = getCommonApi()
                .fileUpload(apiName, getHeaders(), filesToMultipartBodyParts(fileFields, params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (observer != null)
            observable.subscribe(observer);
        else
            observable.subscribe();
    }

    /**
     * 上传文件参数封装
     * fileFields 文件Map
     * params 其它参数
     */
    @NonNull
    private MultipartBody filesToMultipartBodyParts(Map<String, String> fileFields, Map<String, String> params) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        if (params != null && !params.isEmpty()) {
            for (String param : params.keySet()) {
                bodyBuilder.addFormDataPart(param, params.get(param));
            }
        }
        if (fileFields != null && !fileFields.isEmpty()) {
            for (String key : fileFields.keySet()) {
                File file = new File(fileFields.get(key));
                // A missing file throws here, synchronously on the caller's thread, before any
                // request is created. The observer is therefore never told about it.
                if (!file.exists())
                    throw new RuntimeException(String.format("File not found : %s.", fileFields.get(key)));
                // Every file is labelled image/png whatever its real type. Its form field name is
                // the fileFields key, and the file's own name is used as the filename.
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), file);
                bodyBuilder.addFormDataPart(key, file.getName(), requestFile);
            }
        }
        // FORM makes the body multipart/form-data; without it the OkHttp builder would use
        // multipart/mixed.
        bodyBuilder.setType(MultipartBody.FORM);
        return bodyBuilder.build();
    }

    /**
     * 设置公用的参数
     *
     * @param apiParams
     * @return
     */
    private Map<String, String> setPublicParams(Map<String, String> apiParams) {
        // A map passed in is changed in place, so the caller's own map holds the added entries
        // afterwards.
        if (apiParams == null)
            apiParams = new HashMap<>();
        // A customerNo already in the caller's map is kept. phoneMAC, by contrast, is overwritten
        // whenever a device ID is known.
        if (!TextUtils.isEmpty(AppContext.getCustomerNo()) && !apiParams.containsKey("customerNo"))
            apiParams.put("customerNo", AppContext.getCustomerNo());
        if (!TextUtils.isEmpty(AppContext.getDevUniqueID()))
            apiParams.put("phoneMAC", AppContext.getDevUniqueID());
        return apiParams;
    }

    /**
     * 获取公用的http header
     *
     * @return
     */
    private Map<String, String> getHeaders() {
        // loginKey is written only when present and never removed here, so a value from an earlier
        // call stays in the shared map.
        if (AppContext.getLoginKey() != null)
            headers.put("loginKey", AppContext.getLoginKey());

        // GPS data and app version are rewritten on each call, so they hold the values current at
        // request time.
        headers.put("LOCATION_GPS", AppContext.getHeaderLocateData());
        headers.put("APP_VERSION", AppContext.versionName);
        return headers;
    }

    /**
     * 获取子类实现的CommonAPI对象
     *
     * @return
     */
    public abstract CommonAPI getCommonApi(String... serverUrl);
}
