/*
 * Wraps each endpoint of one backend as a method that builds a String-to-String parameter map and
 * hands it, with the caller's SimpleObserver, to the inherited doGet, doPost or fileUpload helper
 * along with a relative path. The backend is picked by getCommonApi, which returns
 * AppContext.getMobileEsAPI() whatever urls are passed. Many methods fill parameters from session
 * values in AppContext, such as operator code, login key, customer number, user name and device
 * id, so those must be set before the call. One shared instance is reached through getInstance,
 * and results reach the caller only through the observer.
 */
package com.rennemex.kdbib.mobile.model;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBPOSTransResult;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.kdbib.okhttp.responseBean.ArticleListBean;
import com.rennemex.kdbib.okhttp.responseBean.ArticleShareInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.BankName;
import com.rennemex.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.BusinesssCodeBean;
import com.rennemex.kdbib.okhttp.responseBean.City;
import com.rennemex.kdbib.okhttp.responseBean.ConsumeCategoryBean;
import com.rennemex.kdbib.okhttp.responseBean.CreditActivityDetailBean;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardInfo;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardsActivitySearch;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardsData;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.ExpressDetailBean;
import com.rennemex.kdbib.okhttp.responseBean.InvitePermissionBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.LeFuPayReq;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;
import com.rennemex.kdbib.okhttp.responseBean.NewBaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.PartnerBean;
import com.rennemex.kdbib.okhttp.responseBean.PerfectBillBean;
import com.rennemex.kdbib.okhttp.responseBean.ProductTypeBean;
import com.rennemex.kdbib.okhttp.responseBean.RecommendListBean;
import com.rennemex.kdbib.okhttp.responseBean.RepayHistoryBean;
import com.rennemex.kdbib.okhttp.responseBean.RepealCheckBean;
import com.rennemex.kdbib.okhttp.responseBean.ResponseMerchantBean;
import com.rennemex.kdbib.okhttp.responseBean.ShareConfirmBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeManagerBean;
import com.rennemex.kdbib.okhttp.responseBean.UserInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.VIPWrapper;
import com.rennemex.kdbib.okhttp.responseBean.VIPWrapperBean;
import com.rennemex.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileExtraserverModel extends CommonModel {

    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static MobileExtraserverModel INSTANCE;

    /**
     * Ignores urls and always returns the API object held by AppContext, so every request in this
     * class goes to that one backend.
     */
    @Override
    public CommonAPI getCommonApi(String... urls) {
        return AppContext.getMobileEsAPI();
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private MobileExtraserverModel() {
    }

    public static MobileExtraserverModel getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (INSTANCE == null) {
            INSTANCE = new MobileExtraserverModel();
        }
        return INSTANCE;
    }

    /**
     * 获取交易记录流水
     */
    public void loadTradeManageData(String orderNo, SimpleObserver<TradeManagerBean> subscriber) {
        // Product type is read from AppContext at call time rather than taken from the caller,
        // orderNo is passed through as given, and size is sent with an empty value.
        Map<String, String> map = new HashMap<>();
        map.put("productType", AppContext.getProductType());
        map.put("orderNo", orderNo);
        map.put("size", "");
        doGet("order/getYearOrderList", map, subscriber);
    }

    /**
     * 注册
     */

    public void sendRegister(Map<String, String> map, SimpleObserver<BaseResponseBean> subscriber) {
        // Passes the caller's map through untouched, so the caller must supply every registration
        // field.
        doPost("register/submitRegister", map, subscriber);
    }

    /**
     * 注册-请求验证码
     */
    public void regSendIdencode(String phone, SimpleObserver<JSONEntity<Object>> subscriber) {
        // Only the phone number is sent; the code it triggers is later posted as yzcode by registe
        // or saveUserAndLogin.
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        doPost("register/regSendIdencode", map, subscriber);
    }



    /**
     * 请求手机短信验证码
     */

    public void getPhoneSmsCode(String phone, SimpleObserver<BusinesssCodeBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        // Same phone-only parameter as regSendIdencode, but a different path and a
        // BusinesssCodeBean result.
        doPost("verifycode", map, subscriber);
    }

    /**
     * 获取城市
     *
     * @param code 参数
     */
    public void getCity(String code, SimpleObserver<City> subscriber) {
        // Builds exactly the same request as findCitysByCode: the province code under
        // provinceCode, posted to checkCity/findCitysByCode.
        Map<String, String> map = new HashMap<>();
        map.put("provinceCode", code);
        doPost("checkCity/findCitysByCode", map, subscriber);
    }

    /**
     * 获取银行列表
     */

    public void getBankList(SimpleObserver<JSONEntity<ArrayList<BankName>>> subscriber) {
        // Posts with a null map; how an absent parameter map is sent is decided by the inherited
        // doPost.
        doPost("bankcard/bankList", null, subscriber);
    }

    /**
     * 注册
     */

    public void registe(String phone, String password , String yzCode, SimpleObserver<JSONEntity<Object>> subscriber) {
        // The server sees these exact keys, including the spellings passWord and yzcode.
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("passWord", password);
        map.put("yzcode", yzCode);
        doPost("register/saveUser", map, subscriber);
    }

    /**
     * 注册后登录
     */

    public void saveUserAndLogin(String phone, String password , String yzCode, SimpleObserver<JSONEntity<LoginBean>> subscriber) {
        // Same three fields as registe plus the device id from AppContext as phoneMac; the result
        // carries a LoginBean.
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("passWord", password);
        map.put("yzcode", yzCode);
        map.put("phoneMac", AppContext.getDevUniqueID());
        doPost("register/saveUserAndLogin", map, subscriber);
    }

    /**
     * 设备绑定
     */

    public void updateDevice(String sn, String customerNo , String uuid, String posName, SimpleObserver<BaseResponseBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("customerNo", customerNo);
        map.put("uuid", uuid);
        map.put("posName", posName);
        // appType is fixed to ANDROID; the other four values come straight from the caller.
        map.put("appType", "ANDROID");
        doPost("machineBind/updateUUidAndName", map, subscriber);
    }

    /**
     * 获取服务电话号码
     */

    public void getAgentPhone(String noParam, SimpleObserver<JSONEntity<Map<String, String>>> subscriber) {
        // The GET carries a null map whatever noParam holds, so only the path selects the data.
        doGet("machineBind/getCustomerAgentPhoneNo", null, subscriber);
    }

    /**
     * 上传图像
     */
    public void upLoadHeadImage(String path, SimpleObserver<JSONEntity<Object>> subscriber) {
        // The phone comes from the stored user name, not from the caller. The second map names the
        // file part headImg and holds the local path, and fileUpload receives it apart from the
        // text fields.
        Map<String, String> map = new HashMap<>();
        map.put("phone", AppContext.getUserName());
        Map<String, String> imageMap = new HashMap<>();
        imageMap.put("headImg", path);
        fileUpload("user/uploadHeadImg", map, imageMap, subscriber);
    }

    /**
     * 文章公告列表
     */

    public void getArticleList(String page, String size, SimpleObserver<ArticleListBean> subscriber) {
        // Paging values are strings passed through unchanged; no range check is made here.
        Map<String, String> map = new HashMap<>();
        map.put("page", page);
        map.put("size", size);
        doPost("article/articleList", map, subscriber);
    }

    /**
     * 文章公告详情
     *
     * @param articleId 文章ID
     */

    public void getArticleInfo(String articleId, SimpleObserver<String> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("id", articleId);
        // Fetched by GET with the id under key id, and the result is delivered as a raw String
        // rather than a bean.
        doGet("article/articleInfo", map, subscriber);
    }

    /**
     * 分享出去的文章url
     *
     * @param id 文章Id
     */

    public void getArticleShareInfo(String id, SimpleObserver<ArticleShareInfoBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id);
        doPost("article/articleShareInfo", map, subscriber);
    }

    /**
     * 获取业务类型
     *
     * @param customerNo 商户号
     */
    public void getProductType(SimpleObserver<ProductTypeBean> subscriber, String customerNo) {
        // The observer comes first in the argument list here, unlike most methods in this class.
        Map<String, String> map = new HashMap<>();
        map.put("customerNo", customerNo);
        doPost("user/getProductType", map, subscriber);
    }

    /**
     * 设备管理(获取设备,补刷,非固定码,标准pos设备)
     */

    public void findDeviceInfo(String noParam, SimpleObserver<DeviceInfoListBean> subscriber) {
        // Posts with a null map; the request depends only on the path and session.
        doPost("pos/getshopposinfonew", null, subscriber);
    }

    /**
     * 注册登录后刷新用户信息
     */

    public void loadUserInfo(String noParam, SimpleObserver<JSONEntity<UserInfoBean>> subscriber) {
        doPost("register/loadUserInfo", null, subscriber);
    }

    /**
     * 获取城市
     */
    public void findCitysByCode(String code, SimpleObserver<City> subscriber) {
        // Same request as getCity.
        Map<String, String> map = new HashMap<>();
        map.put("provinceCode", code);
        doPost("checkCity/findCitysByCode", map, subscriber);
    }

    /**
     * 校验信用卡信息
     */


    public void checkCreditCardInfo(String cardNo, SimpleObserver<CreditCardInfo> subscriber) {
        // The card number goes under bankCardNo, and the path has no folder prefix.
        Map<String, String> map = new HashMap<>();
        map.put("bankCardNo", cardNo);
        doPost("paybackBankInfo", map, subscriber);
    }

    /**
     * 获取推荐的信用卡银行列表
     */

    public void recommendCreditBankList(SimpleObserver<JSONEntity<List<BankInfoBean>>> subscriber) {
        doPost("bankcard/recommendCreditBankList", null, subscriber);
    }

    /**
     * 获取绑定信用卡的列表
     */
    public void getCardBindList(SimpleObserver<CreditCardListInfo> subscriber) {
        // Posts with a null map; the list returned is decided by the server.
        doPost("cardbind/listNew", null, subscriber);
    }

    /**
     * 获取推荐卡列表
     */
    public void getRecommendList(SimpleObserver<RecommendListBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        // appType LFT is also sent by the credit-card activity methods below.
        map.put("appType", "LFT");
        doPost("creditCardActivity/getRecommendActivitys", map, subscriber);
    }

    /**
     * 获取支持信用卡还款的银行列表
     */

    public void getCreditBankList(SimpleObserver<JSONEntity<ArrayList<BankInfoBean>>> subscriber) {
        doPost("paybackSupportBankList", null, subscriber);
    }

    /**
     * 加载信用卡 还款纪录
     */

    public void loadRepayHistoryData(String bankCardNo, SimpleObserver<RepayHistoryBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        // The customer number from AppContext is sent under the key paybackRecord, with the stored
        // login key and the caller's card number, by GET.
        map.put("paybackRecord", AppContext.getCustomerNo());
        map.put("loginKey", AppContext.getLoginKey());
        map.put("bankCardNo", bankCardNo);
        doGet("paybackRecord", map, subscriber);
    }

    /**
     * 信用卡绑定
     */

    public void creditCardBind(Map<String, String> map, SimpleObserver<JSONEntity> subscriber) {
        // Sends the caller's map unchanged; startRe and closeRe post to this same path, so only
        // the map contents tell the three requests apart.
        doPost("cardbind/bind", map, subscriber);
    }

    /**
     * 删除卡
     */


    public void deleteMyCreditCard(SimpleObserver<BaseResponseBean> subscriber, String bankCardNo) {
        // The observer comes before the card number, and deletion is requested by GET.
        Map<String, String> map = new HashMap<>();
        map.put("bankCardNo", bankCardNo);
        doGet("cardbind/delete", map, subscriber);
    }

    /**
     * 信用卡还款
     */


    public void startRe(Map<String, String> map, SimpleObserver<JSONEntity> subscriber) {
        // Same path and handling as creditCardBind; the map decides what the server does.
        doPost("cardbind/bind", map, subscriber);
    }

    /**
     * 关闭信用卡还款定时提醒还款
     */


    public void closeRe(Map<String, String> map, SimpleObserver<JSONEntity> subscriber) {
        // Same path and handling as creditCardBind and startRe.
        doPost("cardbind/bind", map, subscriber);
    }


    /**
     * 获取卡片信息
     */


    public void getCreditActivityData(String currPage, String bankId, String prizeTypeId, SimpleObserver<JSONEntity<CreditCardsData>> subscriber) {
        // The page and both filters are strings passed as given, with appType LFT added.
        Map<String, String> map = new HashMap<>();
        map.put("appType", "LFT");
        map.put("currPage", currPage);
        map.put("bankId", bankId);
        map.put("prizeTypeId", prizeTypeId);
        doGet("creditCardActivity/getAllActivitys", map, subscriber);
    }

    /**
     * 获取信用卡 筛选的条件
     */

    public void getCreditActivitySearch(SimpleObserver<JSONEntity<CreditCardsActivitySearch>> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("appType", "LFT");
        doGet("creditCardActivity/getActivityLabels", map, subscriber);
    }

    /**
     * 获取信用卡活动详情
     */

    public void getCreditActivityDetailData(Map<String, String> map, SimpleObserver<CreditActivityDetailBean> subscriber) {
        // Writes appType into the caller's own map before sending, so the map must be mutable, the
        // caller sees the added key afterwards, and an existing appType entry is overwritten.
        map.put("appType", "LFT");
        doGet("creditCardActivity/getActivityInfo", map, subscriber);
    }

    /**
     * 修改活动详情弹窗提醒状态
     */

    public void changeCreditActivityDetailAlertData(String id, String updateType, SimpleObserver<BaseResponseBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("appType", "LFT");
        // The caller's id is sent under the key activityId, with updateType passed unchanged.
        map.put("activityId", id);
        map.put("updateType", updateType);
        doGet("creditCardActivity/activityAlertUpdate", map, subscriber);
    }


    /**
     * 外拓激活检测（商户登录时）
     */

    public void checkInvitePermissionNormal(SimpleObserver<InvitePermissionBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        // The operator code is put as returned, even when AppContext returns null, unlike the
        // visitor variant.
        map.put("operatorCode", AppContext.getOperatorCode());
        map.put("version", AppContext.versionName);
        doGet("activity/checkOutActivity", map, subscriber);
    }

    /**
     * 游客登录时获取邀请信息
     */

    public void checkInvitePermissionVistor(SimpleObserver<InvitePermissionBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        // A null operator code becomes an empty string, so the key always carries a non-null
        // value; the phone number comes from the stored user name. Both invite checks share the
        // same path.
        if (AppContext.getOperatorCode() == null) {
            map.put("operatorCode", "");
        } else {
            map.put("operatorCode", AppContext.getOperatorCode());
        }
        map.put("phoneNo", AppContext.getUserName());
        map.put("version", AppContext.versionName);
        doGet("activity/checkOutActivity", map, subscriber);
    }

    /**
     * 活动报单
     */

    public void posSale(Map<String, String> map, SimpleObserver<JSONEntity<LeFuPayReq>> subscriber) {
        // Adds operator code and user name to the caller's map, overwriting any entries under
        // those keys, so the map must be mutable.
        map.put("operatorCode", AppContext.getOperatorCode());
        map.put("lPhone", AppContext.getUserName());
        doPost("activity/posSale", map, subscriber);
    }

    /**
     * 物流单号
     */

    public void expressDetail(Map<String, String> map, SimpleObserver<ExpressDetailBean> subscriber) {
        // Sends the caller's map unchanged, with no session values added.
        doPost("activity/posSalesDetailPageJson", map, subscriber);
    }

    /**
     * 微信支付检测
     */

    public void weixinPayCheck(Map<String, String> map, SimpleObserver<JSONEntity<LeFuPayReq>> subscriber) {
        // Adds the operator code to the caller's map, overwriting any existing operatorCode entry.
        map.put("operatorCode", AppContext.getOperatorCode());
        doPost("activity/weixinPayCheck", map, subscriber);
    }

    /**
     * 获取用户信息
     *
     * @param cleanUserAgent 是否清除被管理的信息（切换账号时要清空）
     * @param username       登入账号
     */
    @Deprecated
    public void getCustomerByUsername(boolean cleanUserAgent, String username, SimpleObserver<Map<String, Map<String, String>>> subscriber) {
        // Clearing runs before the request is built, so the previous account's API state is gone
        // even if this lookup then fails.
        if (cleanUserAgent) {
            AppContext.clearApiModel();
        }
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        doPost("getCustomerByUsername", map, subscriber);
    }

    /**
     * 版本更新
     */

    public void checkUpdate(String appVersion, String localeVersion, String resKey, SimpleObserver<AppUpdate> subscriber) {
        // osType and resName are fixed; the three version values come from the caller.
        Map<String, String> map = new HashMap<>();
        map.put("osType", "ANDROID");
        map.put("resName", "KAIDIANBAO");
        map.put("appVer", appVersion);//这个是商户的版本号appVersion
        map.put("pageVer", localeVersion);//apk内部的版本号
        map.put("key", resKey);//额外参数，自定义
        doPost("res/update", map, subscriber);
    }

    /**
     * 交易记录列表更多接口
     */

    public void moreOrder(String orderId, SimpleObserver<queryOrdersDealerBan> subscriber) {
        Map<String, String> map = new HashMap<>();
        // Apart from orderId, the merchant, terminal and operator codes are all read from
        // AppContext at call time.
        map.put("orderId", orderId);
        map.put("merchantCode", AppContext.getCustomerNo());
        map.put("terminalNO", AppContext.getTerminalCode());
        map.put("operatorCode", AppContext.getOperatorCode());
        doGet("queryOrdersMore?orderId", map, subscriber);
    }

    /**
     * VIP服务校验
     */
    public void checkCustomer(Map<String, String> map, SimpleObserver<VIPWrapper> subscriber) {
        // Passes the caller's map straight through.
        doPost("excellentCustomer/checkCustomer", map, subscriber);
    }

    /**
     * VIP校验接口
     *
     */
    public void checkCustomerNew(Map<String, String> map , SimpleObserver<VIPWrapperBean> subscriber){
        // Passes the caller's map straight through, to a different path and result type than
        // checkCustomer.
        doPost("excellentCustomer/checkActivityMCC",map,subscriber);
    }

    /**
     * 获取消费分类列表
     *
     * @param cityCode 地区ID
     */

    public void consumeCategory(String cityCode, SimpleObserver<JSONEntity<ConsumeCategoryBean>> subscriber) {
        Map<String, String> map = new HashMap<>();
        // The city code is the only parameter sent.
        map.put("cityCode", cityCode);
        doPost("consumeCategory", map, subscriber);
    }

    /**
     * 小贝交易
     */
    public void transaction(String da, SimpleObserver<JSONEntity<BBPOSTransResult>> subscriber) {
        Map<String, String> map = new HashMap<>();
        // The operator code goes under oc, the device id under pm, and the stored login key under
        // both lk and loginKey; da is the only value taken from the caller.
        map.put("oc", AppContext.getOperatorCode());
        map.put("pm", AppContext.getDevUniqueID());
        map.put("lk", AppContext.getLoginKey());
        map.put("loginKey", AppContext.getLoginKey());
        map.put("da", da);
        doPost("bb/tr", map, subscriber);
    }

    /**
     * 修改密码
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */

    public void changePassword(String oldPassword, String newPassword, SimpleObserver<Map<String, String>> subscriber) {
        Map<String, String> map = new HashMap<>();
        // Both passwords are sent as given; no check is made on them here.
        map.put("oldPassword", oldPassword);
        map.put("newPassword", newPassword);
        doPost("user/resetpassword", map, subscriber);
    }

    /**
     * 更改设备绑定商户
     */

    public void updateDevOwner(Map<String, String> map, SimpleObserver<ResponseMerchantBean> subscriber) {
        // Passes the caller's map straight through.
        doPost("devmanager/updateDevOwner", map, subscriber);
    }

    /**
     * 查询交易单列表
     */

    public void queryOrders(Map<String, String> map, SimpleObserver<queryOrdersDealerBan> subscriber) {
        // Passes the caller's filter map straight through by POST.
        doPost("order/queryOrders", map, subscriber);
    }

    /**
     * 撤销确认
     */

    public void revokeCheck(Map<String, String> map, SimpleObserver<RepealCheckBean> subscriber) {
        // Passes the caller's map straight through.
        doPost("revokeCheck", map, subscriber);
    }

    /**
     * 反馈意见
     */

    public void feedback(Map<String, String> map, SimpleObserver<NewBaseResponseBean> subscriber) {
        // Passes the caller's map straight through.
        doPost("user/feedback", map, subscriber);
    }

    /**
     * 小贝签名
     */

    public void bbPosSign(Map<String, String> map, SimpleObserver<JSONEntity> subscriber) {
        // Passes the caller's map straight through.
        doPost("bb/sign", map, subscriber);
    }

    /**
     * 完美账单授权
     */
    public void perfectBillAuth(SimpleObserver<JSONEntity<Map<String, String>>> subscriber) {
        // Posts with a null map; the session identifies the user.
        doPost("bill/perfectBillAuth", null, subscriber);
    }

    /**
     * 完美账单的获取Unique接口
     */
    public void perfectBillQuestion(SimpleObserver<JSONEntity<PerfectBillBean>> subscriber) {
        Map<String, String> map = new HashMap<>();
        // The customer number comes from AppContext, not from the caller.
        map.put("customerNo", AppContext.getCustomerNo());
        doPost("bill/perfectBillQuestion", map, subscriber);
    }

    /**
     * 校验合伙人信息
     */

    public void checkOutPartner(SimpleObserver<JSONEntity<PartnerBean>> subscriber) {
        Map<String, String> map = new HashMap<>();
        map.put("phoneNo", AppContext.getUserName());
        // operatorCode is left out entirely when null, whereas checkInvitePermissionVistor sends
        // an empty string.
        if (AppContext.getOperatorCode() != null) {
            map.put("operatorCode", AppContext.getOperatorCode());
        }
        doPost("partner/checkOutPartner", map, subscriber);
    }

    /**
     * 获取分享成功后显示的页面
     */

    public void getShareConfirm(SimpleObserver<ShareConfirmBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        // Sends only session values: operator code, login key, device id under phoneMAC and
        // customer number.
        map.put("operatorCode", AppContext.getOperatorCode());
        map.put("loginKey", AppContext.getLoginKey());
        map.put("phoneMAC", AppContext.getDevUniqueID());
        map.put("customerNo", AppContext.getCustomerNo());
        doPost("activity/confirmShare", map, subscriber);
    }

    /**
     * 确认分享成功后调用，通知服务
     */

    public void shareConfirmFinish(String shareRule, SimpleObserver<BaseResponseBean> subscriber) {
        Map<String, String> map = new HashMap<>();
        // Sends the same four session values as getShareConfirm plus the caller's shareRule, so
        // both calls identify the same session.
        map.put("shareRule", shareRule);
        map.put("operatorCode", AppContext.getOperatorCode());
        map.put("loginKey", AppContext.getLoginKey());
        map.put("phoneMAC", AppContext.getDevUniqueID());
        map.put("customerNo", AppContext.getCustomerNo());
        doPost("activity/confirmFinish", map, subscriber);
    }

}
