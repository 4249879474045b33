/*
 * Sends the login request and the user lookups around it for the merchant app. login normalizes
 * the customer number and sends the installed app's version name along with the credentials.
 * getCustomerByUsername is a GET on the customer-app base, and getUserInfo posts the username,
 * device id and keys the caller holds. All three are asynchronous and hand their results to the
 * callback they are given.
 */
package com.rennemex.merchantedition.kdbib.mobile.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.LoginBean;

import java.util.Map;

public class MobilelrModel {
   /**
    * Kept for the PackageManager lookup in login; the model holds this context for as long as the
    * model itself exists.
    */
   private Context mContext;

    public MobilelrModel(Context context) {
        mContext = context;
    }

    public void login(String cardNo,String pwd,String uniqueId,String customerNo,GenericsCallback2<LoginBean> callback) {
        String newCustomerNo = customerNo;
        // The literal "noCustomerNo" marks a missing customer number and is sent as an empty
        // string. Any other value, null included, is sent unchanged.
        if ("noCustomerNo".equals(customerNo)) {
            newCustomerNo = "";
        }
        // Stays empty if the package lookup fails, so the login request is still sent, with a
        // blank version.
        String versionCode="";
        PackageManager packageManager =  mContext.getPackageManager();
        try {
            // Looks up this app's own package. The value sent as version is versionName, not the
            // numeric version code the variable name suggests.
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            versionCode = versionName;//获取版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        OkHttpUtils.post()
                .url(MeA.LEFU_MOBILELR + "login.json")//登录时上送当前版本
                .addParams("username", cardNo)
                .addParams("password", pwd)
                .addParams("phoneMAC", uniqueId)
                .addParams("customerNo", newCustomerNo)
                .addParams("appName", "ishua")
                .addParams("phoneType", "ANDROID")
                .addParams("version", versionCode)
                .build()
                .execute(callback);
    }
    public void getCustomerByUsername(String username,GenericsCallback2<Map<String,Map<String,String>>> callback) {

        // A GET rather than a post; the callback parses the body as a map of maps of strings.
        OkHttpUtils.get()
                .url(MeA.LEFU_CUSTOMERAPP_NEW + "/getCustomerByUsername")
                .addParams("username",username)
                .build()
                .execute(callback);
    }

    /**
     * 登录成功后请求用户信息
     * @param username
     * @param phoneMAC
     * @param loginKey
     * @param pinKey
     */
    public void getUserInfo(final String username, String phoneMAC, String loginKey,
                            String pinKey, GenericsCallback2<JSONEntity<Object>> callback){
        // Same endpoint and parameters as CustomerAppModel.getUserInfo, but the callback takes a
        // JSONEntity<Object>.
        OkHttpUtils.post().url(MeA.LEFU_MOBILELR + "userInfoSet")
                .addParams("username", username)
                .addParams("phoneMAC", phoneMAC)
                .addParams("loginKey", loginKey)
                .addParams("pinKey", pinKey)
                .build()
                .execute(callback);
    }
}
