/*
 * Retrofit endpoint declarations that each return an RxJava Observable of the raw response body as
 * a String, leaving parsing to the caller. Every argument is sent as a URL query parameter,
 * including on the POST calls, and Retrofit leaves out any query parameter whose value is null.
 */
package com.rennemex.merchantedition.kdbib.mobile.api;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit expands the list argument drawImgs of commitFile into one drawImgs query parameter per
 * element; reqProvince and reqCitys call the same getDistrict path, the first without an areaCode.
 */
public interface MesAPI {

    // 申请重新激活/解冻
    @POST("accountThaw/applyAccountThaw")
    Observable<String> commitFile(
            @Query("code") String code,
            @Query("customerNo") String customerNo,
            @Query("drawImgs") List<byte[]> drawImgs,
            @Query("channel") String channel,
            @Query("deviceType") String deviceType);

    // 获取所有记录
    @GET("accountThaw/getRistList")
    Observable<String> getThawdata(@Query("customerNo") String customerNo,
                                   @Query("currentPage") int currentPage);

    // 获取记录详情
    @GET("accountThaw/getAccountThawProcess")
    Observable<String> getThawScheduledata(@Query("processInstanceId") String processInstanceId);

    /**
     * Posts seventeen string fields of a debit card, all as query parameters, so the values travel
     * in the request URL rather than in a body.
     */
    @POST("debitCard/updateDebitCard")
    Observable<String> reqCommiteCard(
            @Query("customerNo") String customerNo,
            @Query("cardholder") String cardholder,
            @Query("idCardNo") String idCardNo,
            @Query("accountType") String accountType,
            @Query("bankName") String bankName,
            @Query("bankNo") String bankNo,
            @Query("cardType") String cardType,
            @Query("province") String province,
            @Query("city") String city,
            @Query("subbranch") String subbranch,
            @Query("subbranchCode") String subbranchCode,
            @Query("clearingBankCode") String clearingBankCode,
            @Query("id") String id,
            @Query("group") String group,
            @Query("cardNo") String cardNo,
            @Query("channel") String channel,
            @Query("deviceType") String deviceType);

    // 查询是否有已提交的结算卡信息
    @GET("debitCard/getMyDebitCard")
    Observable<String> getMyDebits(@Query("customerNo") String customerNo);

    // 查询省级地区接口
    @GET("debitCard/getDistrict")
    Observable<String> reqProvince();

    // 查询市区地区接口
    @GET("debitCard/getDistrict")
    Observable<String> reqCitys(@Query("areaCode") String areaCode);

    // 查询支行接口
    @GET("debitCard/getSubbranch")
    Observable<String> ReqSubbranch(@Query("bankCode") String bankCode, @Query("keyWord") String keyWord, @Query("areaCode") String areaCode);
}
