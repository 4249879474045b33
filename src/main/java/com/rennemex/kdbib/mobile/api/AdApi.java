/*
 * Declares Retrofit calls for ad traffic, each returned as an RxJava Observable that runs the
 * request when subscribed.
 */
package com.rennemex.kdbib.mobile.api;

import com.rennemex.kdbib.okhttp.requestBean.AdRequest;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface AdApi {
    /**
     * Sends a GET to a full URL with a User-Agent chosen by the caller and discards the response
     * body.
     */
    @GET
    Observable<Void> send(@Url String url, @Header("User-Agent") String agent);

    @GET
    Observable<String> send1(@Url String s);

    @POST("apis/ssp/opening")
    Observable<String> getAd(@Body AdRequest adRequest);

    @GET
    Observable<ResponseBody> downLoadFile(@Url String downUrl);
}
