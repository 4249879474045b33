/*
 * Builds request parameters for a set of server endpoints of a customer-facing app. Each set is
 * handed to an inherited doGet, doPost, doPost2 or fileUpload helper, together with a
 * SimpleObserver that receives the parsed reply. getInstance creates one instance lazily, and
 * getCommonApi always answers with the object from AppContext.getCaAPI(). Every request method
 * builds a fresh HashMap, so calls share no state except values read from AppContext when the call
 * runs, such as the login key, customer number, operator code and device ID. Request methods
 * return void, so results reach callers only through observers.
 */
package com.rennemex.kdbib.mobile.model;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.mobile.client.bean.ishua.MerchantInfoBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.QueryIsSupportBean;
import com.rennemex.kdbib.mobile.client.bean.lefut.FindUsrNameResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbMainScreenResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProfitListResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProtocolResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutListResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollinListResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbSellResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.NoticeResult;
import com.rennemex.kdbib.mobile.client.bean.request.ImageBean;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.AmountBean;
import com.rennemex.kdbib.okhttp.responseBean.BankInfo;
import com.rennemex.kdbib.okhttp.responseBean.BankName;
import com.rennemex.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.CashBalanceBean;
import com.rennemex.kdbib.okhttp.responseBean.CashFeeBean;
import com.rennemex.kdbib.okhttp.responseBean.CashHistoryBean;
import com.rennemex.kdbib.okhttp.responseBean.CashRecordDataBean;
import com.rennemex.kdbib.okhttp.responseBean.ChangeSettleCardRecordResponse;
import com.rennemex.kdbib.okhttp.responseBean.CheckCustomerBean;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;
import com.rennemex.kdbib.okhttp.responseBean.DeviceBindBean;
import com.rennemex.kdbib.okhttp.responseBean.FaceWayBean;
import com.rennemex.kdbib.okhttp.responseBean.ImageAuthenticationBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.JumpInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.responseBean.MethodBean;
import com.rennemex.kdbib.okhttp.responseBean.MinePageDataBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.rennemex.kdbib.okhttp.responseBean.MyLimitBaseInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.MyLimitNewBean;
import com.rennemex.kdbib.okhttp.responseBean.MyRightsBean;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBackBean;
import com.rennemex.kdbib.okhttp.responseBean.RechargeHistoryDataBean;
import com.rennemex.kdbib.okhttp.responseBean.RegistBankInfo;
import com.rennemex.kdbib.okhttp.responseBean.ReturnEntity;
import com.rennemex.kdbib.okhttp.responseBean.SettleAccountInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.SignBean;
import com.rennemex.kdbib.okhttp.responseBean.SwipInfoShowBean;
import com.rennemex.kdbib.okhttp.responseBean.SwitchBean;
import com.rennemex.kdbib.okhttp.responseBean.TodayOrderTotalBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeBean;
import com.rennemex.kdbib.okhttp.responseBean.UserInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.YunPiaoBean;
import com.rennemex.kdbib.okhttp.responseBean.qrTradeEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends CommonModel, whose request helpers do all the network work here. The constructor is
 * private, so the only way to get an instance is getInstance.
 */
public class CustomerAppModel extends CommonModel {

    /**
     * The shared instance; it is null until the first getInstance call.
     */
    private static CustomerAppModel INSTANCE;

    @Override
    public CommonAPI getCommonApi(String ... domainName) {
        A.i("getCommonApi---" + AppContext.getCaAPI());
        return AppContext.getCaAPI();
    }

    public static CustomerAppModel getInstance(){
        // The first call creates the instance, and every later call returns that same object.
        if(INSTANCE == null){
            INSTANCE = new CustomerAppModel();
        }
        return INSTANCE;
    }

    /**
     * Sent as a GET whose only field is the operator code held in AppContext.
     */
    public void balanceAvailable(SimpleObserver<JSONEntity> observer){
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("operatorCode", AppContext.getOperatorCode());
        doGet("userWithinPower/balanceInquiryAvailable", paramMap, observer);
    }

    private CustomerAppModel(){
    }

    /**
     * Only the phone is sent. The reply is parsed as a JSONEntity with an untyped Object payload.
     */
    public void regSendIdencodeforForget(String userPhone, SimpleObserver<JSONEntity<Object>> observer){
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        doPost("regSendIdencode",paramMap,observer);
    }


    /**
     * The code the user entered goes under the key yzcode. The reply's data is parsed as a list of
     * CustomBean.
     */
    public void getpasswordNext(String userPhone, String code, SimpleObserver<JSONEntity<ArrayList<CustomBean>>> observer){
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        paramMap.put("yzcode",code);
        doPost("getpasswordNext",paramMap,observer);
    }

    /**
     * Sends the same two fields and uses the same reply type as getpasswordNext, but posts to the
     * getpasswordNextNew endpoint.
     */
    public void getpasswordNextNew(String userPhone, String code, SimpleObserver<JSONEntity<ArrayList<CustomBean>>> observer){
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        paramMap.put("yzcode",code);
        doPost("getpasswordNextNew",paramMap,observer);
    }

    /**
     * 旧版
     * @param userPhone
     * @param password
     * @param customerNo
     * @param customerIdentityNo
     * @param bankCardNo
     * @param observer
     */
    @Deprecated
    public void setPassword(String userPhone, String password, String customerNo, String customerIdentityNo, String bankCardNo, SimpleObserver<JSONEntity> observer) {
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        // The password is passed through Tools.md5 before it goes into the map. The other fields
        // are sent unchanged.
        paramMap.put("password", Tools.md5(password));
        paramMap.put("customerNo",customerNo);
        paramMap.put("customerIdentityNo",customerIdentityNo);
        paramMap.put("bankCardNo",bankCardNo);
        doPost("setPassword",paramMap,observer);
    }

    /**
     * 忘记密码接口-新接口
     * @param userPhone 用户手机号
     * @param password 密码
     * @param confirmPwd 确认密码
     * @param customerNo 用户编号
     * @param customerIdentityNo 身份证号
     * @param bankCardNo 银行卡号
     * @param isPerson 是否个体户
     * @param observer
     */
    public void setPasswordNew(String userPhone, String password, String confirmPwd, String customerNo, String customerIdentityNo, String bankCardNo, String isPerson, SimpleObserver<JSONEntity> observer) {
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        // The password and its confirmation are each passed through Tools.md5 on their own, so two
        // transformed values are sent rather than the typed text.
        paramMap.put("password", Tools.md5(password));
        paramMap.put("confirmPassword", Tools.md5(confirmPwd));
        paramMap.put("customerNo",customerNo);
        paramMap.put("customerIdentityNo",customerIdentityNo);
        paramMap.put("bankCardNo",bankCardNo);
        // isPerson is stored exactly as given. HashMap accepts a null value, so a null here is not
        // rejected at this point.
        paramMap.put("isPerson", isPerson);
        doPost("setPasswordNew",paramMap,observer);
    }

    /**
     * Adds the session login key, device unique ID and customer number from AppContext to the
     * caller's phone. The device key here is spelled phoneMAC, while the limit requests below use
     * phoneMac. Each spelling is what its endpoint receives, so renaming either changes the
     * request.
     */
    public void myRights(String userPhone, SimpleObserver<JSONEntity<MyRightsBean>> observer) {
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        paramMap.put("loginKey", AppContext.getLoginKey());
        paramMap.put("phoneMAC", AppContext.getDevUniqueID());
        paramMap.put("customerCode",AppContext.getCustomerNo());
        doPost("userWithinPower/myPowerNew",paramMap,observer);
    }

    /**
     * A GET that adds a fixed tag of "1" and the operator code to the session fields.
     * myLimitBaseInfo sends the same fields without the tag.
     */
    public void myLimit_new(String userPhone, SimpleObserver<JSONEntity<MyLimitNewBean>> observer) {
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        paramMap.put("customerNo",AppContext.getCustomerNo());
        paramMap.put("loginKey", AppContext.getLoginKey());
        paramMap.put("phoneMac", AppContext.getDevUniqueID());
        paramMap.put("tag", "1");
        paramMap.put("operatorCode", AppContext.getOperatorCode());
        doGet("userWithinPower/myLimit_new",paramMap,observer);
    }

    public void myLimitBaseInfo(String userPhone, SimpleObserver<JSONEntity<MyLimitBaseInfoBean>> observer) {
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("phone",userPhone);
        paramMap.put("customerNo",AppContext.getCustomerNo());
        paramMap.put("loginKey", AppContext.getLoginKey());
        paramMap.put("phoneMac", AppContext.getDevUniqueID());
        paramMap.put("operatorCode", AppContext.getOperatorCode());
        doGet("userWithinPower/myLimitBaseInfo",paramMap,observer);
    }

    /**
     * Passes a null parameter map, as getFaceWay does, so no fields are added here.
     */
    public void myAuthMethods(SimpleObserver<JSONEntity<ArrayList<MethodBean>>> observer) {
        doGet("increaseLimit/authMethods", null,observer);
    }


    public void getFaceWay(SimpleObserver<JSONEntity<FaceWayBean>> observer){
        doGet("increaseLimit/faceRecAuth/option", null, observer);
    }

    /**
     * The amount string is sent exactly as given. No parsing, rounding or range check happens
     * here, so callers must pass the form the server accepts.
     */
    public void getCashFee(String amount, SimpleObserver<CashFeeBean> observer){
        Map<String,String> paramMap =new HashMap<>();
        paramMap.put("amount", amount);
        doPost("zztx/queryProductAmount", paramMap, observer);
    }

    /**
     * The reply is parsed as CheckCustomerBean, the same type that checkBalance and
     * checkCashableAmount use.
     */
    public void sendCashData(String amount, SimpleObserver<CheckCustomerBean> observer){
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("amount", amount);
        doPost("zztx/selfHelpMoney", paramMap, observer);
    }

    public void queryCashRule(SimpleObserver<CashBalanceBean> observer){
        doPost("zztx/detailedBalance", null, observer);
    }

    /**
     * checkCashableAmount posts to this same endpoint with the same null body and the same reply
     * type, so the two calls produce identical requests.
     */
    public void checkBalance(SimpleObserver<CheckCustomerBean> observer){
        doPost("zztx/selAccountState", null, observer);
    }

    /**
     * The customer number comes from the caller, while the login key is read from AppContext at
     * call time.
     */
    public void checkCreditQualificationStatus(String customerNo, SimpleObserver<JSONEntity<ReturnEntity>> observer){
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("customerNo", customerNo);
        paramMap.put("loginKey", AppContext.getLoginKey());
        doPost("userWithinPower/myCreditQualificationStatus", paramMap, observer);
    }

    /**
     * The reply data is a plain string-to-string map, so each field must be read by key, and a
     * missing key yields null.
     */
    public void myPowerLevel(String customerNo, String phone, SimpleObserver<JSONEntity<Map<String, String>>> observer){
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("customerNo", customerNo);
        paramMap.put("phone", phone);
        paramMap.put("loginKey", AppContext.getLoginKey());
        doGet("user/myPowerLevel", paramMap, observer);
    }

    /**
     * Posts with no parameters. The reply is parsed as MsgCenterRegisterJPushBean rather than a
     * JSONEntity.
     */
    public void sendmsg(SimpleObserver<MsgCenterRegisterJPushBean> observer){
        doPost("register/sendmsg", null, observer);
    }

    /**
     *
     * @param url 一个完整的url,直接触发接口
     * @param observer
     */
    public void getAdInfo(String url, SimpleObserver<List<ImageBean>> observer){
        // The string goes to doGet in the slot where other methods pass a relative endpoint. The
        // reply is parsed as a bare list of ImageBean, without a JSONEntity wrapper.
        doGet(url, null, observer);
    }

    /**
     * getBranch and completeInfoOfBank post identical fields to bankcard/bankAutoComplete. They
     * differ only in how the reply is parsed: here as a list of BankName inside a JSONEntity, and
     * there as a BankInfo.
     */
    public void getBranch(String bankName, String bankCode, String areaCode, SimpleObserver<JSONEntity<ArrayList<BankName>>> observer){
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("bankName", bankName);
        paramMap.put("bankCode", bankCode);
        paramMap.put("areaCode", areaCode);
        doPost("bankcard/bankAutoComplete", paramMap, observer);
    }

    public void getRegistBankCardInfo(String bankCardNo, SimpleObserver<JSONEntity<RegistBankInfo>> observer){
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("bankCardNo", bankCardNo);
        doPost("bankcard/registBankCardInfo", paramMap, observer);
    }


    /**
     * The phone number from AppContext.getUserName is always sent. When the stored customer number
     * is null or empty, customerNo is sent as an empty string. When a customer number exists, the
     * key is left out entirely rather than filled with that number.
     */
    public void loadData(SimpleObserver<MinePageDataBean> clientObserver) {
        Map<String ,String> paramMap = new HashMap<>();
        paramMap.put("phoneNo",AppContext.getUserName());
        if(TextUtils.isEmpty(AppContext.getCustomerNo())){
            paramMap.put("customerNo","");
        }
        doGet("user/getAccountInfo",paramMap,clientObserver);
    }

    /**
     *全天交易统计
     **/
    public void getTodayOrderTotal(String productType, String customerNo, SimpleObserver<TodayOrderTotalBean> observer) {
        // The customer number comes from the caller, not from AppContext. Only the login key is
        // read from the session.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("productType", productType);
        paramMap.put("customerNo", customerNo);
        paramMap.put("loginKey", AppContext.getLoginKey());
        doGet("order/getTodayOrderTotal", paramMap, observer);
    }

    public void completeInfoOfBank(String bankName, String bankCode, String areaCode, SimpleObserver<BankInfo> observer) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("bankName", bankName);
        paramMap.put("bankCode", bankCode);
        paramMap.put("areaCode", areaCode);
        doPost("bankcard/bankAutoComplete", paramMap, observer);
    }

    /**
     * A GET carrying only the login key; no customer number is added.
     */
    public void loadSettleCard(SimpleObserver<MySettleCardBackBean> observer) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("loginKey", AppContext.getLoginKey());
        doGet("settle/settleCardInfo", paramMap, observer);
    }

    /**
     * loadCashHistoryData and getCashRecordList call the same withdrawal-list endpoint with the
     * same page field. This one uses GET and parses a CashHistoryBean, while getCashRecordList
     * uses POST and parses a CashRecordDataBean.
     */
    public void loadCashHistoryData(String page, SimpleObserver<CashHistoryBean> observer) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("page", page);
        doGet("zztx/queryWithdrawList", paramMap, observer);
    }

    public void cloudBillInfo(SimpleObserver<YunPiaoBean> observer) {
        doPost("cloudBill/info", null, observer);
    }

    public void reUploadCardImg(String certImgHand, String certImgPositive, String certImgReverse, SimpleObserver<JSONEntity> observer) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("cardImage1", certImgHand);
        paramMap.put("cardImage2",  certImgPositive);
        paramMap.put("cardImage3",  certImgReverse);
        // The images go in the argument that the other uploads here fill with their file map, and
        // the plain-field argument is null. The keys cardImage1 to cardImage3 match those used by
        // savePersonInfo and modifyPersonInfo.
        fileUpload("register/reUploadCardImg", null, paramMap, observer);
    }


    /**
     * The caller supplies the whole parameter map, and in findUserNameStep the endpoint too.
     * Nothing is added or checked here.
     */
    public void getListrecharge(Map<String, String> paramMap, SimpleObserver<RechargeHistoryDataBean> observer) {
        doPost("vas/getPhoneDataPlanHistory", paramMap, observer);
    }

    public void findUserNameStep(String url, Map<String, String> paramMap, SimpleObserver<FindUsrNameResult> observer) {
        doPost(url, paramMap, observer);
    }

    /**
     * This is the POST counterpart of loadCashHistoryData, sending the same page field.
     */
    public void getCashRecordList(String pageIndex, SimpleObserver<CashRecordDataBean> observer) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("page", pageIndex);
        doPost("zztx/queryWithdrawList", paramMap, observer);
    }

    public void exposureAd(String url) {
        // The reply is discarded because the anonymous observer's onParse does nothing, so callers
        // get no parsed result back. It uses the raw SimpleObserver type, with no reply class.
        doGet(url, null, new SimpleObserver() {
            @Override
            public void onParse(Object t) {

            }
        });
    }

    public void getBulletInList(SimpleObserver<NoticeResult> observer){
        doPost("notice/getbulletinlist",null,observer);
    }


    public void ctImageAuthentication(final String verifyType, String cardNo, String image, SimpleObserver<JSONEntity<ImageAuthenticationBean>> observer) {

        // The card number travels as a plain form field, while the image string goes in the file
        // map under ocrCardImg. fileUpload then sends both in one request.
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("ocrCardNo",cardNo);

        Map<String ,String> fileMap =new HashMap<>();
        fileMap.put("ocrCardImg",image);

        fileUpload("creditCardAuth/submitCTCardOCRAuth", paramMap, fileMap, observer);
    }

    /**
     * Like validVirtualOperator and getCustomerInfo, this posts a map built entirely by the
     * caller.
     */
    public void validCreditCard(Map<String,String> paramMap, SimpleObserver<QueryIsSupportBean> observer){
        doPost("validCreditCard",paramMap,observer);
    }

    public void validVirtualOperator() {

    }

    public void validVirtualOperator(Map<String, String> paramMap, SimpleObserver<JSONEntity> clientObserver) {
        doPost("validVirtualOperator", paramMap, clientObserver);
    }

    /**
     * The reply is parsed as a bare string map, not a JSONEntity.
     */
    public void sendValidNum(String phone, SimpleObserver<Map<String,String>> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("phone",phone);
        doPost("sendValidNum",paramMap,observer);
    }

    public void getCustomerInfo(Map<String, String> paramMap, SimpleObserver<MerchantInfoBean> observer){
        doPost("getCustomerInfo",paramMap,observer);
    }

    /**
     * Several fee queries here share the reply type SwipInfoShowBean but differ in endpoint and
     * fields. This one sends only productType, while getFeeByQuickPay adds isYSF to the same
     * endpoint. getCustomerFeeInfo_pos adds the session and operator fields, and getFeeCommon
     * sends customerNo to the V2 endpoint.
     */
    public void getCustomerFeeInfo(String productType,SimpleObserver<SwipInfoShowBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productType",productType);
        doPost("getCustomerFeeInfo",paramMap,observer);
    }

    @Deprecated
    public void getCustomerFeeInfoNew(String productType,SimpleObserver<SwipInfoShowBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productType",productType);
        doPost("getCustomerFeeInfoNew",paramMap,observer);
    }

    /**
     * Adds the customer number, login key, device ID and operator code from AppContext, all read
     * when the call runs.
     */
    public void getCustomerFeeInfo_pos(String productType, SimpleObserver<SwipInfoShowBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productType",productType);
        paramMap.put("customerNo", AppContext.getCustomerNo());
        paramMap.put("loginKey",AppContext.getLoginKey());
        paramMap.put("phoneMac",AppContext.getDevUniqueID());
        paramMap.put("operatorCode",AppContext.getOperatorCode());
        doPost("getCustomerFeeInfo_pos",paramMap,observer);
    }

    /**
     * Uses the same endpoint and productType field as getCustomerFeeInfo. The fixed isYSF value
     * "Y" is the only difference in the request.
     */
    public void getFeeByQuickPay(String productType,SimpleObserver<SwipInfoShowBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productType",productType);
        paramMap.put("isYSF","Y");
        doPost("getCustomerFeeInfo",paramMap,observer);
    }

    /**
     * The customer number is read from AppContext, not passed by the caller.
     */
    public void getFeeCommon(String productType,SimpleObserver<SwipInfoShowBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productType",productType);
        paramMap.put("customerNo",AppContext.getCustomerNo());
        doPost("getCustomerFeeInfoNewV2",paramMap,observer);
    }

    /**
     * The password goes into the map unchanged, unlike setPassword and setPasswordNew, which pass
     * it through Tools.md5. The phone argument is sent under the key customerNo.
     */
    public void setNewPassword(String password, String phone, SimpleObserver<FindUsrNameResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("password",password);
        paramMap.put("loginKey",AppContext.getLoginKey());
        paramMap.put("customerNo",phone);
        doPost("setnewpassword", paramMap, observer);
    }

    public void getIncomeList(String orderCode, SimpleObserver<HqbRollinListResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        // The page size is fixed: String.valueOf(10) sends the string "10". For orderCode "-1",
        // the map holds only length, productCode and loginKey. For any other value, such as "A1",
        // it also holds orderCode=A1.
        paramMap.put("length", String.valueOf(10));
        paramMap.put("productCode", AppConfig.productCode);
        //-1 表示首次请求，不传orderCode
        if(!"-1".equals(orderCode)) {
            paramMap.put("orderCode", orderCode);
        }
        paramMap.put("loginKey",AppContext.getLoginKey());
        doPost("fund/getincomelist", paramMap, observer);
    }

    /**
     * Uses the same ten-row paging as getIncomeList, but the cursor key is sellOrderCode.
     */
    public void getSellList(String orderCode, SimpleObserver<HqbRollOutListResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("length", String.valueOf(10));
        //-1 表示首次请求，不传sellOrderCode
        if(!"-1".equals(orderCode)) {
            paramMap.put("sellOrderCode", orderCode);
        }
        paramMap.put("productCode", AppConfig.productCode);
        paramMap.put("loginKey",AppContext.getLoginKey());
        doPost("fund/getselllist", paramMap, observer);
    }

    /**
     * The only field is the login key.
     */
    public void fundOpen(SimpleObserver<HqbProtocolResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("loginKey",AppContext.getLoginKey());
        doPost("fund/open", paramMap, observer);
    }

    /**
     * The amount string is sent unchanged with the configured product code. No login key is added
     * here, unlike fundOpen and getFundCustomerInfo.
     */
    public void fundSell(String amount, SimpleObserver<HqbRollOutResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productCode",AppConfig.productCode);
        paramMap.put("sellAmount", amount);
        doPost("fund/tosell", paramMap, observer);
    }

    /**
     * Sends only the configured product code.
     */
    public void getSellInfo(SimpleObserver<HqbSellResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productCode",AppConfig.productCode);
        doPost("fund/getsellinfo", paramMap, observer);
    }

    public void getFundCustomerInfo(SimpleObserver<HqbMainScreenResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productCode",AppConfig.productCode);
        paramMap.put("loginKey",AppContext.getLoginKey());
        doPost("fund/getcustomerinfo", paramMap, observer);
    }

    /**
     * Pages by date, ten rows at a time, and sends no login key. Any value other than "-1" is sent
     * as startDate exactly as the caller formatted it.
     */
    public void userProfitList(String pageDate, SimpleObserver<HqbProfitListResult> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("length", String.valueOf(10));
        paramMap.put("productCode",AppConfig.productCode);
        //-1 表示首次请求，不传startDate
        if(!"-1".equals(pageDate)) {
            paramMap.put("startDate", pageDate);
        }
        doPost("fund/userprofitlist", paramMap, observer);
    }

    public void getSettleAccountInfo(String scene, SimpleObserver<SettleAccountInfoBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("productType",scene);
        // The caller's scene value is sent under productType. This is the only call here that uses
        // the doPost overload with a trailing string argument, passing "false".
        doPost("settle/settleAccountInfo_new", paramMap, observer, "false");
    }

    /**
     * Builds two maps for one upload. The text map holds the login key, device ID, and the pin and
     * mac keys read from AppContext, a fixed typeNo, and the name and ID number. The file map
     * holds the front, back and bank images under cardImage1 to cardImage3, in that order.
     */
    public void savePersonInfo(String accountName, String idNo, String frontImg, String backImg, String bankImg, SimpleObserver<JSONEntity<LoginBean>>  observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("loginKey",AppContext.getLoginKey());
        paramMap.put("phoneMAC",AppContext.getDevUniqueID());
        paramMap.put("pinKey",AppContext.getnfcPK());
        paramMap.put("accountName",accountName);
        paramMap.put("macKey",AppContext.getMacKey());
        paramMap.put("idNo",idNo);
        paramMap.put("typeNo","_singleFixed");


        Map<String ,String> fileMap =new HashMap<>();
        fileMap.put("cardImage1",frontImg);
        fileMap.put("cardImage2",backImg);
        fileMap.put("cardImage3",bankImg);

        fileUpload("register/submitIdentityInfo",paramMap,fileMap,observer);
    }

    /**
     * psamId is sent as sn and customerNo as merchantCode. No session fields are added.
     */
    public void bindDevice(String psamId, String customerNo, SimpleObserver<DeviceBindBean>  observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("sn",psamId);
        paramMap.put("merchantCode",customerNo);
        doPost("machineBind/bindding",paramMap,observer);
    }


    /**
     * Sends a smaller text map than savePersonInfo: the login key and customer number from
     * AppContext, plus the name and ID number. The same three image keys are used.
     */
    public void modifyPersonInfo(String accountName, String idNo, String frontImg, String backImg, String bankImg, SimpleObserver<JSONEntity<LoginBean>>  observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("loginKey",AppContext.getLoginKey());
        paramMap.put("customerNo",AppContext.getCustomerNo());
        paramMap.put("accountName",accountName);
        paramMap.put("idNo",idNo);

        Map<String ,String> fileMap =new HashMap<>();
        fileMap.put("cardImage1",frontImg);
        fileMap.put("cardImage2",backImg);
        fileMap.put("cardImage3",bankImg);

        fileUpload("register/modifyIndentityInfo",paramMap,fileMap,observer);

    }

    /**
     * Identifies the customer only through the session customer number and login key.
     */
    public void findUserInfo(SimpleObserver<JSONEntity<UserInfoBean>> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("customerNo",AppContext.getCustomerNo());
        paramMap.put("loginKey",AppContext.getLoginKey());
        doPost("register/queryIndentityInfo",paramMap,observer);
    }


    /**
     * cityId is sent as cityCode and branch as branchesBank, and source is always the fixed value
     * "LFT". No session fields are added here.
     */
    public void submitSetttlementCard(String bankCardNum, String province, String city, String cityId, String bankCode, String branch, String cnapsNo, SimpleObserver<JSONEntity<LoginBean>> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("bankCardNo",bankCardNum);
        paramMap.put("province",province);
        paramMap.put("city",city);
        paramMap.put("cityCode",cityId);
        paramMap.put("bankCode",bankCode);
        paramMap.put("branchesBank",branch);
        paramMap.put("cnapsNo",cnapsNo);
        paramMap.put("source","LFT");
        doPost("register/submitSettleInfo",paramMap,observer);
    }

    /**
     * Sends thirteen caller values plus the session login key and customer number. Several keys
     * differ from their parameter names: accName becomes bankAccountName, bankName becomes branch,
     * city_code becomes cityCode, tag becomes clearNo, and type becomes phoneNo. Callers pass
     * values by position, so the argument order decides which key each lands under.
     */
    public void changeSetttlementCard(String idNo, String accName, String cardId, String cardNo, String bankCode, String bankName, String city, String city_code, String province, String cnapsNo, String tag, String type, String validCode, SimpleObserver<JSONEntity<Object>> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("loginKey",AppContext.getLoginKey());
        paramMap.put("customerNo",AppContext.getCustomerNo());
        paramMap.put("idNo",idNo);
        paramMap.put("bankAccountName",accName);
        paramMap.put("cardId",cardId);
        paramMap.put("cardNo",cardNo);
        paramMap.put("bankCode",bankCode);
        paramMap.put("branch",bankName);
        paramMap.put("city",city);
        paramMap.put("cityCode",city_code);
        paramMap.put("province",province);
        paramMap.put("cnapsNo",cnapsNo);
        paramMap.put("clearNo",tag);
        paramMap.put("phoneNo",type);
        paramMap.put("validCode",validCode);
        doPost("settle/updateSettleCard",paramMap,observer);
    }

    /**
     * Sends the card number with the session login key and customer number. The reply is parsed as
     * MySettleCardBackBean inside a JSONEntity.
     */
    public void isModifySetttlementCard(String cardNo, SimpleObserver<JSONEntity<MySettleCardBackBean>> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("loginKey",AppContext.getLoginKey());
        paramMap.put("customerNo",AppContext.getCustomerNo());
        paramMap.put("cardNo",cardNo);
        doPost("settle/ifCanModifyCard",paramMap,observer);
    }

    public void checkCashableAmount(SimpleObserver<CheckCustomerBean> observer){
        doPost("zztx/selAccountState",null,observer);
    }

    /**
     * The observer comes first in the argument list here, unlike every other method in this class.
     */
    public void getTradeDetail(SimpleObserver<TradeBean> observer,String orderType,String orderNo) {
        Map<String,String> paramsMap=new HashMap<>();
        paramsMap.put("orderType",orderType);
        paramsMap.put("orderNo",orderNo);
        doPost("order/getYearOrderInfo", paramsMap, observer);
    }

    public void checkSign(SimpleObserver<SignBean> observer) {
        doPost("user/isSign",null,observer);
    }

    /**
     * Sent through doPost2 rather than doPost. strValue is sent as amount, and the session
     * customer number goes under partner.
     */
    public void getTradeResult(String strValue, String authCode, SimpleObserver<qrTradeEntity> observer) {
        Map<String, String> paramMap =new HashMap<>();
        paramMap.put("amount", strValue);
        paramMap.put("partner", AppContext.getCustomerNo());
        paramMap.put("authCode", authCode);
        paramMap.put("loginKey", AppContext.getLoginKey());
        doPost2("trade", paramMap, observer);
    }

    /**
     * Sent through doPost2. logType goes under loginTime and loginFlag under loginResult. The OS
     * release and device model fall back to "" when TextUtils.isEmpty reports them null or empty,
     * so those two keys never carry null. Lng, Lat and failReason are sent as given, null
     * included.
     */
    public void pushLoginMessage(String logType, String userPhone, String loginFlag, String Lng, String Lat, String failReason, SimpleObserver<BaseResponseBean> observer) {
        Map<String, String> paramMap =new HashMap<>();
        paramMap.put("loginTime", logType);
        paramMap.put("loginPhoneNumber", userPhone);
        paramMap.put("customerNo", AppContext.getCustomerNo());
        paramMap.put("loginResult", loginFlag);
        paramMap.put("uniqueSign", AppContext.getDevUniqueID());
        paramMap.put("Lng", Lng);
        paramMap.put("Lat", Lat);
        paramMap.put("mobileOS", TextUtils.isEmpty(Build.VERSION.RELEASE) ? "" : Build.VERSION.RELEASE);
        paramMap.put("mobileBrand", TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
        paramMap.put("failureCase",failReason);//失败原因
        paramMap.put("bizType","I_Swipe");
        doPost2("userlogin/pushloginmessage", paramMap, observer);

    }

    /**
     * 人脸识别验证，分别对应 option1 / option2 / option3 三种方式
     */
    public void faceRecogntionWay1(byte[] photo, SimpleObserver<JSONEntity<AmountBean>> observer) {
        Map<String, String> paramsMap =new HashMap<>();
        // Base64.NO_WRAP produces one line with no newline characters, so the photo bytes fit in a
        // single form field. The source field is the same fixed label in all three face methods.
        paramsMap.put("queryImagePackage", Base64.encodeToString(photo, Base64.NO_WRAP));
        paramsMap.put("source", "\u5f00\u5e97\u5b9d(i\u7248)");
        doPost("faceRecAuth/verification/option1", paramsMap, observer);
    }

    /**
     * Option 2 is the only face method that also sends a second image, encoded the same way under
     * idCardImage.
     */
    public void faceRecogntionWay2(byte[] photo, byte[] bitmap, SimpleObserver<JSONEntity<AmountBean>> observer) {
        Map<String, String> paramsMap =new HashMap<>();
        paramsMap.put("queryImagePackage", Base64.encodeToString(photo, Base64.NO_WRAP));
        paramsMap.put("source", "\u5f00\u5e97\u5b9d(i\u7248)");
        paramsMap.put("idCardImage", Base64.encodeToString(bitmap, Base64.NO_WRAP));
        doPost("faceRecAuth/verification/option2", paramsMap, observer);
    }


    public void faceRecogntionWay3(byte[] photo, SimpleObserver<JSONEntity<AmountBean>> observer) {
        Map<String, String> paramsMap =new HashMap<>();
        paramsMap.put("queryImagePackage", Base64.encodeToString(photo, Base64.NO_WRAP));
        paramsMap.put("source", "\u5f00\u5e97\u5b9d(i\u7248)");
        doPost("faceRecAuth/verification/option3", paramsMap, observer);
    }

    /**
     * Posts with no parameters and parses the reply as a SwitchBean.
     */
    public void switchSwipCard(SimpleObserver<JSONEntity<SwitchBean>> observer) {
        doPost("cfg/getSwitchConfigs", null,observer);
    }

    public void posCustvalidCreditCard_new(String bankCode, String bankCardNum, String cardNum, String country, String userId, String merchantNo, String code, String customerNo, SimpleObserver<JSONEntity<Object>> observer){
        // Keys do not follow parameter names: bankCode goes as bankName, bankCardNum as phone,
        // cardNum as cardNo, country as identityCard, userId as customerName, and merchantNo as
        // tag. The code and customerNo keys do match their parameters.
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("bankName",bankCode);
        paramMap.put("phone",bankCardNum);
        paramMap.put("cardNo",cardNum);
        paramMap.put("identityCard",country);
        paramMap.put("customerName",userId);
        paramMap.put("tag",merchantNo);
        paramMap.put("customerNo",customerNo);

        paramMap.put("code",code);
        doPost("posCustvalidCreditCard_new",paramMap,observer);
    }

    public void sendValidNum_new(String bankCardNum, String bankCode, String cardNum, SimpleObserver<JSONEntity<Object>> observer) {
        // Keys differ from names here too: bankCardNum is sent as customerNo, cardNum as phone,
        // and bankCode as tailCardNo.
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("customerNo", bankCardNum);
        paramMap.put("phone",cardNum);
        paramMap.put("tailCardNo",bankCode);
        doPost("sendValidNum_new",paramMap,observer);
    }

    /**
     * The customer number comes from the caller, and no session fields are added.
     */
    public void getoptionalInfo(String customerNo, SimpleObserver<JumpInfoBean> observer){
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("customerNo",customerNo);
        doPost("jump/getJumpInfo",paramMap,observer);
    }

    /**
     * The customer number comes from the caller, and the login key from AppContext.
     */
    public void getSettleCardChangeList(String customerNo, SimpleObserver<ChangeSettleCardRecordResponse> observer) {
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("customerNo",customerNo);
        paramMap.put("loginKey", AppContext.getLoginKey());
        doPost("settle/findSettleCardChangeRecordByCustomerNo",paramMap,observer);
    }

    public void sendSetttleValidNum_new(String phone, SimpleObserver<JSONEntity<Object>> observer) {
        // The phone goes under the key mobile, whereas sendValidNum uses phone.
        Map<String ,String> paramMap =new HashMap<>();
        paramMap.put("mobile", phone);
        doPost("settle/sendVarifyCode",paramMap,observer);
    }
}
