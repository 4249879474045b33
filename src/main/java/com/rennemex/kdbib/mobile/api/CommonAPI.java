/*
 * Declares generic Retrofit calls whose target URL, headers and parameters are all supplied per
 * call. Each returns an RxJava Observable of the response body as a string.
 */
package com.rennemex.kdbib.mobile.api;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface CommonAPI {

    /**
     * A form-encoded POST in which each params entry becomes one form field and the given headers
     * are added to the request.
     */
    @FormUrlEncoded
    @POST
    Observable<String> doPost(@Url String url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<String> doPost2(@Url String url, @FieldMap Map<String, String> params);

    @GET
    Observable<String> doGet(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);

    /**
     * Sends a prebuilt body, such as a multipart upload, as it is given.
     */
    @POST
    Observable<String> fileUpload(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody builder);

}
