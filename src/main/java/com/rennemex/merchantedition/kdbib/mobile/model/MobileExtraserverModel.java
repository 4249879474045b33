/*
 * Groups the requests used by the debit-card rights, thaw and merchant registration screens. Area
 * data is read from and saved to a local CommonManager. Registration, bank-lookup and user-info
 * checks are OkHttpUtils posts that deliver results to a GenericsCallback2. Card, thaw,
 * province/city and subbranch calls go through the Rx API returned by AppContext.getMeForMesAPI();
 * each is subscribed on the IO scheduler and observed on the Android main thread. No request state
 * is kept between calls: login keys come either from the caller or from AppContext at call time.
 */
package com.rennemex.merchantedition.kdbib.mobile.model;

import android.content.Context;
import android.text.TextUtils;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;
import com.rennemex.merchantedition.kdb.mobile.Entity.BankInfoEntity;
import com.rennemex.kdbib.okhttp.responseBean.BankName;
import com.rennemex.merchantedition.kdb.mobile.Entity.ReturnEntity;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.addsection.CustomerThaw.CommitFileRes;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.CommiteCarsRes;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.DebCars;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.MyDebitCardRes;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ProviceRes;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.SubbranchRes;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawData;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawScheduleData;
import com.rennemex.merchantedition.kdbib.mobile.db.CommonManager;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.City;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 功能：    借记卡获取权益 需要的数据的请求 model
 */

public class MobileExtraserverModel {
    /**
     * Local area store created from the constructor's context; only getCityByCode and saveAreaList
     * use it.
     */
    private CommonManager manager = null;

    public MobileExtraserverModel(Context context) {
        this.manager = new CommonManager(context);
    }

    /**
     * 展示
     *
     * @param parentNo 父级id
     * @return
     */
    public List<City.DataBean> getCityByCode(String parentNo) {
        // Served from the local store without a network call; returns the children of parentNo.
        return manager.showAreaListByCode(parentNo);
    }

    /*
     *请求我的权益金额数据
     *
     * */
    public void getMyDebits(SimpleObserver<MyDebitCardRes> observer, String loginkey) {
        // The caller supplies the login key here, unlike the callback methods, which read it from
        // AppContext.
        AppContext.getMeForMesAPI().getMyDebits(loginkey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /*
     *请求解冻资料
     * */
    public void getThawData(SimpleObserver<ThawData> observer, String loginkey, int type) {
        // type is forwarded unchanged to getThawdata along with the login key.
        AppContext.getMeForMesAPI().getThawdata(loginkey, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void saveAreaList(List<City.DataBean> list) {
        // Stores the list locally so that getCityByCode can answer from it later.
        manager.addArea(list);
    }

    /**
     * 注册完善：发送验证码
     */
    public void regSendIdencode(String phone, GenericsCallback2<JSONEntity<Object>> callback) {
        // Posts to the LEFU_MES base with a register/ path, a different endpoint from
        // CustomerAppModel's method of the same name.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES + "register/regSendIdencode")
                .addParams("phone", phone)//手机号
                .build()
                .execute(callback);
    }

    /**
     * 注册完善通刷验证码
     */
    public void registe(String phone, String passWord, String yzcode,
                        GenericsCallback2<JSONEntity<Object>> callback) {
        // The password is sent as entered; CustomerAppModel.setPassword, by contrast, hashes it
        // with md5 first.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES + "register/saveUser")
                .addParams("phone", phone)//手机号
                .addParams("passWord", passWord)//密码
                .addParams("yzcode", yzcode)//验证码
                .build()
                .execute(callback);
    }


    /**
     * 完成商户信息
     */
    public void perfectInformation(String shopName, String idNo,
                                   String accountName, String idcardAddress, String province,
                                   String city, String cityCode, String branchesBank,
                                   String cnapsNo, String bankCardNo, String typeNo,
                                   String bankCode, String cardImage1Name, File cardImage1, String cardImage2Name,
                                   File cardImage2, String cardImage3Name, File cardImage3, GenericsCallback2<JSONEntity<Object>> callback) {
        // Multipart post to the LEFU_MES_NEW base: text fields plus three image files, each under
        // its own part name with the file name given. The login key is taken from AppContext, and
        // typeNo carries the ID document type.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES_NEW + "register/completeCustomerInfo")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("shopName", shopName)
                .addParams("idNo", idNo)
                .addParams("accountName", accountName)
                .addParams("idcardAddress", idcardAddress)
                .addParams("province", province)
                .addParams("city", city)
                .addParams("cityCode", cityCode)
                .addParams("branchesBank", branchesBank)
                .addParams("cnapsNo", cnapsNo)
                .addParams("bankCardNo", bankCardNo)
                .addParams("typeNo", typeNo)//证件类型
                .addParams("bankCode", bankCode)
                .addFile("cardImage1", cardImage1Name, cardImage1)
                .addFile("cardImage2", cardImage2Name, cardImage2)
                .addFile("cardImage3", cardImage3Name, cardImage3)
                .build()
                .execute(callback);

    }

    /**
     * 检查用户信息是否已被注册
     * checkIdCard 校验身份证
     * checkBankCard 校验银行卡
     * checkArea 校验城市
     */
    public void checkIdCard(String idNo, GenericsCallback2<JSONEntity<Object>> callback) {
        // checkIdCard, checkBankCard and checkArea all post to the same register/checkUserInfo
        // endpoint. The value being checked is told apart only by which single field travels with
        // the login key.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES_NEW + "register/checkUserInfo")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("idNo", idNo)//身份证号
                .build()
                .execute(callback);
    }

    public void checkBankCard(String bankCardNo, GenericsCallback2<JSONEntity<Object>> callback) {
        OkHttpUtils.post()
                .url(MeA.LEFU_MES_NEW + "register/checkUserInfo")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("bankCardNo", bankCardNo)//银行卡号
                .build()
                .execute(callback);
    }

    public void checkArea(String cityCode, GenericsCallback2<JSONEntity<Object>> callback) {
        OkHttpUtils.post()
                .url(MeA.LEFU_MES_NEW + "register/checkUserInfo")
                .addParams("loginKey", AppContext.getLoginKey())
                .addParams("cityCode", cityCode)//城市
                .build()
                .execute(callback);
    }

    /**
     * 选择银行名称
     */
    public void getBankList(GenericsCallback2<JSONEntity<ArrayList<BankName>>> callback) {
        // No request parameters; the callback receives the whole bank list as an ArrayList of
        // BankName.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES + "bankcard/bankList")
                .build()
                .execute(callback);
    }

    /**
     * 选择支行
     */
    public void getBranch(String bankName, String areaCode,
                          String typeNo, GenericsCallback2<ReturnEntity<ArrayList<BankName>>> callback) {

        // Autocomplete lookup on the LEFU_MES_NEW base. Its callback expects a ReturnEntity
        // wrapper rather than the JSONEntity used by the other callbacks in this class.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES_NEW + "bankcard/bankAutoComplete")
                .addParams("bankName", bankName)
                .addParams("bankCode", areaCode)
                .addParams("areaCode", typeNo)
                .build()
                .execute(callback);

    }

    /*
     *上传文件
     * */
    public void commitFile(SimpleObserver<CommitFileRes> observer, List<byte[]> bitmasList, String orderId, String loginkey) {
        // Every byte array in bitmasList goes in a single request with the order id; the two
        // trailing literals are the same on every upload.
        AppContext.getMeForMesAPI().commitFile(
                loginkey, orderId, bitmasList, "LFT", "ANDROID")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 卡号识别接口
     *
     * @param bankCardNo
     * @param callback
     */
    public void getBankCardInfo(String businessType, String bankCardNo,
                                GenericsCallback2<BankInfoEntity<BankInfoBean>> callback) {
        // Posts the business type and card number; the card details come back to the callback as
        // BankInfoEntity<BankInfoBean>.
        OkHttpUtils.post()
                .url(MeA.LEFU_MES_NEW + "bankcard/bankCardInfoforAndroid")
                .addParams("businessType", businessType)
                .addParams("bankCardNo", bankCardNo)
                .build()
                .execute(callback);
    }


    /*
     *请求省/市数据
     * cityCode为空则请求省code
     * */
    public void reqProvinceOrCitys(SimpleObserver<ProviceRes> observer, String cityCode) {

        // TextUtils.isEmpty treats null and "" alike, so either one fetches the province list. Any
        // other value is taken as the code whose cities are wanted, and both branches deliver to
        // the same ProviceRes observer.
        if (TextUtils.isEmpty(cityCode)) {
            AppContext.getMeForMesAPI().reqProvince()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            AppContext.getMeForMesAPI().reqCitys(cityCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

    }

    /*
     *请求支行
     * */
    public void ReqSubbranch(SimpleObserver<SubbranchRes> observer, String bankNo, String province, String city) {

        // Bank number, province and city are forwarded as given; the result arrives on the main
        // thread.
        AppContext.getMeForMesAPI().ReqSubbranch(bankNo, province, city)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /*
     *提交新卡
     * */
    public void reqCommiteCard(SimpleObserver<CommiteCarsRes> observer, ArrayList<DebCars> cardsList, int indext) {
        // Only the entry at indext is submitted. An index outside the list throws
        // IndexOutOfBoundsException before any request is made. The customer number comes from
        // AppContext, and every other value is copied field by field from that DebCars.
        DebCars cars = cardsList.get(indext);
        AppContext.getMeForMesAPI().reqCommiteCard(AppContext.getCustomerNo(),
                cars.cardholder, cars.idCardNo,
                cars.accountType, cars.bankName,
                cars.bankNo, cars.cardType,
                cars.province, cars.city,
                cars.subbranch, cars.subbranchCode,
                cars.clearingBankCode, cars.id,
                cars.group, cars.cardNo, "LFT",
                "ANDROID")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /*
     *请求借记卡解冻进度
     * */
    public void getThawScheduleData(SimpleObserver<ThawScheduleData> observer, String loginkey) {

        // The caller supplies the login key; progress data is delivered to the observer on the
        // main thread.
        AppContext.getMeForMesAPI().getThawScheduledata(loginkey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
