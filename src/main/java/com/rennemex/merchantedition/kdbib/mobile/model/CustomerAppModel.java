/*
 * Wraps the customer-side server calls for the merchant app. Area lookups go to a local
 * CommonManager store, while verification-code, password, rights, user-info and face-recognition
 * requests go to the network. Most requests are asynchronous OkHttpUtils posts that hand the
 * response to the caller's GenericsCallback2. countGroupUnread and getposCustLimit use Rx
 * observers instead, and setPassword is the one call that blocks and returns a parsed JSONEntity.
 * Session values such as the login key and customer number are read from AppContext when each call
 * is made, not stored here.
 */
package com.rennemex.merchantedition.kdbib.mobile.model;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.mobile.model.CommonModel;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdb.mobile.Entity.ReturnEntity;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.db.CommonManager;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.City;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CustomerLimitBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.FaceInfoBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RightsSwitchBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CustomerAppModel extends CommonModel {
    /**
     * One Gson instance, reused by setPassword to turn the raw response string into a JSONEntity.
     */
    Gson mGson = new Gson();
    /**
     * Local area store built from the constructor's context. destory sets it to null, so
     * getCityByCode and saveAreaList may only be used before that.
     */
    private CommonManager manager = null;

    public CustomerAppModel(Context context) {
        this.manager = new CommonManager(context);
    }

    /**
     * Overrides CommonModel's hook for choosing an API. The params are ignored, and the app-wide
     * customer-app API from AppContext is always returned.
     */
    @Override
    public CommonAPI getCommonApi(String... params) {
        return AppContext.getCaAPI();
    }

    /**
     * 获取市
     *
     * @param parentNo 省code父级code
     * @return List<City.DataBean>
     */
    public List<City.DataBean> getCityByCode(String parentNo) {
        // Answered from the local store with no network request; returns the areas whose parent
        // code is parentNo.
        return manager.showAreaListByCode(parentNo);
    }

    public void saveAreaList(List<City.DataBean> list) {
        // Persists a fetched area list so that later getCityByCode lookups can be answered
        // locally.
        manager.addArea(list);
    }

    /**
     * 注册完善：发送验证码
     */
    public void regSendIdencode(String phone, GenericsCallback2<?> callback) {
        OkHttpUtils.post()
                .url(MeA.LEFU_CUSTOMERAPP_NEW + "/regSendIdencode")
                .addParams("phone", phone)//手机号
                .build()
                .execute(callback);
    }

    /**
     * 商户版忘记密码：校验验证码
     */
    public void getpasswordNext(String phone, String yzcode, GenericsCallback2<?> callback) {
        // Only checks the code against the phone number; the new password is sent separately by
        // setPassword.
        OkHttpUtils.post()
                .url(MeA.LEFU_CUSTOMERAPP_NEW + "/getpasswordNext")
                .addParams("phone", phone)//手机号
                .addParams("yzcode", yzcode)//验证码
                .build()
                .execute(callback);

    }

    /**
     * 商户版忘记密码：提交新密码
     */
    public JSONEntity setPassword(String phone, String password, String customerNo,
                                  String customerIdentityNo, String bankCardNo) throws WSError {
        // Unlike the callback methods here, this waits for Caller.doPost1 to return the response
        // text and throws WSError when that call fails.
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // Only the password is hashed with MeTools.md5 before sending; the identity and card
        // fields are sent as entered.
        params.put("password", MeTools.md5(password));
        params.put("customerNo", customerNo);
        params.put("customerIdentityNo", customerIdentityNo);
        params.put("bankCardNo", bankCardNo);
        // The current session's login key is passed to Caller.doPost1 beside the form params, not
        // inside them.
        String loginKey = AppContext.getLoginKey();
        String result = Caller.doPost1(params,loginKey, MeA.LEFU_CUSTOMERAPP_NEW + "/setPassword");
        // Gson parses into the raw JSONEntity type, so the generic data field holds whatever JSON
        // type the server returns.
        JSONEntity<String> mJSONEntity = mGson.fromJson(result, new TypeToken<JSONEntity>() {
        }.getType());
        return mJSONEntity;
    }

    /**
     * 我的权益包列表
     */
    public void myRights(String phone, GenericsCallback2<?> callback) {
        // Sends the given phone together with the session's customer number, which is read from
        // AppContext at call time.
        OkHttpUtils.post()
                .url(MeA.LEFU_CUSTOMERAPP + "/userWithinPower/myPower")
                .addParams("phone", phone)//手机号
                .addParams("customerCode", AppContext.getCustomerNo())//用户编号
                .build()
                .execute(callback);
    }

    /**
     * 权益开关
     */
    public void getRightSwitch(GenericsCallback2<RightsSwitchBean> callback) {
        OkHttpUtils.post()
                .url(MeA.LEFU_CUSTOMERAPP + "posCustAutenticateSwitch")
                .build()
                .execute(callback);
    }

    /**
     * 查询用户拥有哪些权益
     */
    public void checkCreditQualificationStatus(String phone, GenericsCallback2<JSONEntity <ReturnEntity> > callback) {
        // The phone argument is sent under the customerNo key.
        OkHttpUtils.post()
                .url(MeA.LEFU_CUSTOMERAPP + "userWithinPower/myCreditQualificationStatus")
                .addParams("customerNo", phone)
                .build()
                .execute(callback);
    }


    /* 清除
           * */
    public void destory() {
        // Drops the local store reference; call this only when the area methods will no longer be
        // used.
        manager = null;
    }

    /**
     * 请求用户信息
     *
     * @param username
     * @param phoneMAC
     * @param loginKey
     * @param pinKey
     */
    public void getUserInfo(final String username, String phoneMAC, String loginKey,
                            String pinKey, GenericsCallback2<ReturnEntity> callback) {
        // Uses the mobile login base URL. All four values come from the caller, not from
        // AppContext.
        OkHttpUtils.post().url(MeA.LEFU_MOBILELR + "userInfoSet")
                .addParams("username", username)
                .addParams("phoneMAC", phoneMAC)
                .addParams("loginKey", loginKey)
                .addParams("pinKey", pinKey)
                .build()
                .execute(callback);
    }

    /**
     * 获取消息中心未读的信息
     *
     * @param observer
     */
    public void countGroupUnread(SimpleObserver<MsgCenterGroupUnreadBean> observer) {
        // The request runs on the IO scheduler and the observer is notified on the Android main
        // thread, so it can update the UI directly. The login key and customer number come from
        // AppContext, and the third argument is a fixed literal.
        AppContext.getMeForCustomerAppAPI().countGroupUnread(AppContext.getLoginKey(), AppContext.getCustomerNo(), "LFT")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 查询我的权益
     *
     * @param projectCode
     * @param observer
     */
    public void getposCustLimit(String projectCode, SimpleObserver<JSONEntity<CustomerLimitBean>> observer) {
        // Builds the query for the inherited doGet. projectCode is sent under the phone key, along
        // with the session's customer number and login key.
        Map<String, String> params = new HashMap<>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("phone", projectCode);
        params.put("loginKey", AppContext.getLoginKey());
        doGet("userWithinPower/posCustMyLimit", params, observer);
    }

    /***
     * 人脸识别接口(二)获取身份证号
     */
    public void getIdCardNo(GenericsCallback2<JSONEntity<FaceInfoBean>> callback) {
        // Fetches identity info for the logged-in customer, using the session's login key and
        // customer number.
        OkHttpUtils.post()
                .url(A.LEFU_CUSTOMERAPP + "posCustFaceRecAuth/getCustomerInfo")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("customerNo", AppContext.getCustomerNo())
                .build()
                .execute(callback);
    }

    /***
     * 人脸识别接口(三)选项1:用户选择拍照进行人脸识别
     */
    public void faceRecogntionoption1(byte[] imgdata, GenericsCallback2<JSONEntity<FaceInfoBean>> callback) {
        // NO_WRAP keeps the Base64 text on a single line, so the whole photo is sent as one form
        // value with no embedded newlines.
        String encodeToString = Base64.encodeToString(imgdata, Base64.NO_WRAP);
        OkHttpUtils.post()
                .url(A.LEFU_CUSTOMERAPP + "posCustFaceRecAuth/verification/option1")
                .addParams("queryImagePackage",encodeToString)
                .addParams("source","示例应用(商户版)")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("customerNo", AppContext.getCustomerNo())
                .build()
                .execute(callback);
    }

    /***
     * 人脸识别接口(四)选项2:用户手动输入身份证号进行人脸识别
     */
    public void faceRecogntionoption2(byte[] imgdata, byte[] idCardImage, GenericsCallback2<JSONEntity<FaceInfoBean>> callback) {
        // The face photo and the ID card image are encoded the same way and sent as two separate
        // fields.
        String encodeToString = Base64.encodeToString(imgdata, Base64.NO_WRAP);
        String encodeToString1 = Base64.encodeToString(idCardImage, Base64.NO_WRAP);
        OkHttpUtils.post()
                .url(A.LEFU_CUSTOMERAPP + "posCustFaceRecAuth/verification/option2")
                .addParams("queryImagePackage",encodeToString)
                .addParams("idCardImage",encodeToString1)
                .addParams("source","示例应用(商户版)")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("customerNo", AppContext.getCustomerNo())
                .build()
                .execute(callback);
    }

    /***
     * 人脸识别接口(五)选项3:用户选择上传照片进行人脸识别
     */
    public void faceRecogntionoption3(byte[] imgdata, GenericsCallback2<JSONEntity<FaceInfoBean>> callback) {
        // Same request shape as option1; only the endpoint path differs.
        String encodeToString = Base64.encodeToString(imgdata, Base64.NO_WRAP);
        OkHttpUtils.post()
                .url(A.LEFU_CUSTOMERAPP + "posCustFaceRecAuth/verification/option3")
                .addParams("queryImagePackage",encodeToString)
                .addParams("source","示例应用(商户版)")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("customerNo", AppContext.getCustomerNo())
                .build()
                .execute(callback);
    }
}
