/*
 * Retrofit declaration of a single POST call that sends login key, user number and app as query
 * parameters and returns the raw response as an Observable of String.
 */
package com.rennemex.merchantedition.kdbib.mobile.api;

import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface MeCustomerAppAPI {

    // 查询未读消息
    @POST("mc/countGroupUnread")
    Observable<String> countGroupUnread(
            @Query("loginKey") String loginKey, @Query("user_no") String user_no, @Query("app") String app);

}
