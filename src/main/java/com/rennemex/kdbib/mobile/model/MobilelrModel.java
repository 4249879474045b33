/*
 * Sends login, account-switch, user-info and logout requests through the inherited doPost helper,
 * each building a String map and passing it with the caller's observer. getCommonApi returns
 * AppContext.getMobileLRAPI(), so every call here targets that backend. Unlike
 * MobileExtraserverModel, it has no shared-instance accessor, so callers create their own
 * instances.
 */
package com.rennemex.kdbib.mobile.model;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.responseBean.ReturnEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MobilelrModel extends CommonModel {

    /**
     * Ignores urls and always returns the login API from AppContext.
     */
    @Override
    public CommonAPI getCommonApi(String... urls) {
        return AppContext.getMobileLRAPI();
    }

    /**
     * 登入
     * @deprecated 请使用loginNew()接口
     */
    @Deprecated
    public void login(String username, String password, String imei, String terminalNum, SimpleObserver<LoginBean> subscriber) {
        // The exact value noCustomerNo is replaced by an empty string before it is sent as
        // customerNo; any other value, including null, is sent as given.
        if ("noCustomerNo".equals(terminalNum)) {
            terminalNum = "";
        }

        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("phoneMAC", imei);// 设备标识
        map.put("customerNo", terminalNum);
        map.put("appName", "ishua");
        map.put("phoneType", "ANDROID");
        map.put("version", AppContext.versionName);
        doPost("login.json", map, subscriber);
    }

    /**
     * 登入
     */

    public void loginNew(boolean cleanUserAgent, String username, String password, SimpleObserver<JSONEntity<ArrayList<LoginBean>>> subscriber) {
        // AppContext's API model is cleared before the request is built, so this happens even if
        // the login then fails; unlike login, the device id is read from AppContext.
        if (cleanUserAgent) {
            AppContext.clearApiModel();
        }

        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("phoneMAC", AppContext.getDevUniqueID());// 设备标识
        map.put("appName", "ishua");
        map.put("phoneType", "ANDROID");
        map.put("version", AppContext.versionName);
        doPost("loginNew.json", map, subscriber);
    }



    /**
     * 多个商户号登录
     */

    public void loginMultiple(LoginBean loginBean, SimpleObserver<LoginBean> subscriber) {

        // Copies the chosen LoginBean's fields, sending cn as customerNo and oc as operatorCode; a
        // null loginBean throws NullPointerException here.
        Map<String, String> map = new HashMap<>();
        map.put("ot", loginBean.ot);
        map.put("customerNo", loginBean.cn);
        map.put("operatorCode", loginBean.oc);
        map.put("userName", loginBean.userName);
        map.put("isRegister", loginBean.isRegister);
        map.put("customerName", loginBean.customerName);
        map.put("phoneMAC", AppContext.getDevUniqueID());
        doPost("loginMultiple.json", map, subscriber);
    }

    /**
     * 设置用户信息
     */
    public void getUserInfo(String pinphone, String devId, String loginKey, String psamPinKey, SimpleObserver<ReturnEntity> subscriber) {
        // pinphone is sent as username and psamPinKey as pinKey.
        Map<String, String> map = new HashMap<>();
        map.put("username", pinphone);
        map.put("phoneMAC", devId);
        map.put("loginKey", loginKey);
        map.put("pinKey", psamPinKey);
        doPost("userInfoSet", map, subscriber);
    }

    /**
     * 退出
     *
     * @param map 参数
     */
    public void logout(Map<String, String> map, SimpleObserver<JSONEntity> subscriber) {
        // Passes the caller's map straight through.
        doPost("logout.json", map, subscriber);
    }


}
