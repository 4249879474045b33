/*
 * Wraps calls on the ad API held by AppContext. getAd runs its request on the IO scheduler and
 * delivers the result on the Android main thread. The other methods hand back the API's
 * observables as they are, leaving scheduling and subscribing to the caller.
 */
package com.rennemex.kdbib.mobile.model;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.okhttp.requestBean.AdRequest;
import com.rennemex.kdbib.okhttp.responseBean.AdResponse;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AdMoudel {
    public void getAd(AdRequest loginRequest, SimpleObserver<AdResponse> observer) {
        Observable<String> observable = AppContext.getAdApi()
                .getAd(loginRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // With no observer, no-op handlers still subscribe, so the request is sent and any result
        // or error is dropped silently.
        if (observer != null)
            observable.subscribe(observer);
        else
            observable.subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                }
            });
    }


    /**
     * No schedulers are applied here, so whoever subscribes decides which threads run the
     * download.
     */
    public Observable<ResponseBody> downLoadFile(String fileUrl) {
        return AppContext.getAdApi()
                .downLoadFile(fileUrl);
    }

    public Observable<Void> send(String bikeCode) {
        return AppContext.getAdApi().send(bikeCode, AppContext.getWebus());
    }

    public Observable<String> getOutIp(String url) {
        return AppContext.getAdApi().send1(url);
    }
}
