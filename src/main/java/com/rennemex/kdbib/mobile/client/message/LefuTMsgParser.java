/*
 * Turns JSON reply strings from the server into result beans, using the org.json classes, with one
 * static method per reply type and no shared state between calls. Most parsers follow the same
 * path: checkMsg runs first, and a non-null BusErr becomes a WSError with a method-specific code.
 * The object is then read, and any parse failure becomes WSError(SERVER_ERR, "E000") or a close
 * variant. parseBBbtUndoTransResult and parseMsgCenterData skip that check and swallow
 * JSONException instead, returning whatever they filled in. formatAmount is a standalone
 * formatting helper that parses no reply.
 */
package com.rennemex.kdbib.mobile.client.message;

import android.text.TextUtils;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.mobile.client.bean.lefut.AutoCompletBean;
import com.rennemex.kdbib.mobile.client.bean.lefut.AutoCompletList;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBPOSTransResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.BBbtUndoTransResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;
import com.rennemex.kdbib.mobile.client.bean.lefut.HistorylistResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbAtRollinResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbCancelOrderResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbGetBuyResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbMainScreenResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProtocolResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollInResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbRollOutResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbSellResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KJCardVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.KcRecorderResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjfkPayResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskSetOderResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskTransRecorderResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.NoticeResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.NoticeVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.OwnDevResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.OwnDeviceVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.PlayerTransferBean;
import com.rennemex.kdbib.mobile.client.bean.lefut.UploadPicResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.Yhktype;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.plug.TokenBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseKcBean;
import com.rennemex.kdbib.mobile.http.facade.BusErr;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, only static methods, so each call works on its own input and no call order is
 * needed.
 */
public class LefuTMsgParser {
    /**
     * 解析活期宝转出信息
     * @param jsonData
     * @return 活期宝转出结果
     * @throws WSError
     */
    public static HqbRollOutResult parseHQBRollOutData(String jsonData)
            throws WSError {
        HqbRollOutResult data = new HqbRollOutResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Unlike the other parsers here, this one passes the server's errMsg as the WSError
            // message, not errCode, under code 848.
            throw new WSError(848, busErr.errMsg);
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            // getString throws JSONException when "result" is absent, so a reply lacking it ends
            // in WSError(SERVER_ERR, "E000") below.
            data.result = root.getString("result");
            // Three outcomes: "ERROR" also requires a "reason" key; "23" is reported as
            // WSError(1113, "23") instead of being returned; any other value returns the bean with
            // reason null.
            if ("ERROR".equals(data.result)){
                data.reason = root.getString("reason");
            }else if ("23".equals(data.result)){
                throw new WSError(1113,data.result);
            }else{
                data.reason = null;
            }
            return data;
        } catch (JSONException e) {
            // Text that is not JSON was already rejected by checkMsg, so this catch is reached by
            // a valid object missing "result", an "ERROR" reply missing "reason", or a JSON array,
            // which passes checkMsg but fails the JSONObject constructor above.
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }


    public static HqbRollInResult parseHQBRollInData(String jsonData)
            throws WSError {
        HqbRollInResult data = new HqbRollInResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Same three-way result handling as the roll-out parser, but business errors carry
            // errCode under 840, and parse failures are logged before being rethrown.
            throw new WSError(840, busErr.errCode);
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            //"result": "SUCCESS", //里面有字段ERROR : 失败；SUCCESS: 成功
            data.result = root.getString("result");
            //"reason":"活期额度不足"
            if ("ERROR".equals(data.result)){
                data.reason = root.getString("reason");
            }else if ("23".equals(data.result)){
                throw new WSError(1113,data.result);
            }else{
                data.reason = null;
            }
            return data;
        } catch (JSONException e) {
            A.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }

    public static HqbMainScreenResult parseHQBMainScreenData(String jsonData)
            throws WSError {
        HqbMainScreenResult data = new HqbMainScreenResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Business errors from this reply use code 838.
            throw new WSError(838, busErr.errCode);
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            // "totalAmount": "1000",
            data.totalAmount = root.getString("totalAmount");
            // "totalInterest":"100",
            data.totalInterest = root.getString("totalInterest");
            // "yestodayInterest":"10",
            data.yestodayInterest = root.getString("yestodayInterest");
            // "tenThousandToday":"1",
            data.tenThousandToday = root.getString("tenThousandToday");
            //"incomeThisWeek":"0.19",
            data.incomeThisWeek = root.getString("incomeThisWeek");
            //"incomeThisMonth":"1.72",
            data.incomeThisMonth = root.getString("incomeThisMonth");
            //"availableTransitBalance":"500"（可转入金额）
            data.transitBalance = root.getString("availableTransitBalance");
            //"投资金额":"600"
            data.investAmount = root.getString("investAmount");
            //（计息时间："起息时间&复利时间"）
            data.earningsTime = root.getString("earningsTime");

            //{"autoStatus":"1"}
            data.autoStatus = root.getString("autoStatus");
            return data;
        } catch (JSONException e) {
            A.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
    public static UploadPicResult parseUploadPic(String jsonData)
            throws WSError {
        UploadPicResult data = new UploadPicResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(825, busErr.errCode);
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            // The reply's "msg" key is stored in resultMsg; if it is absent the call fails with
            // E000.
            data.resultMsg = root.getString("msg");
            return data;
        } catch (JSONException e) {
            A.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }


    public static OwnDevResult parseOwnDevData(String jsonData)
            throws WSError {
        OwnDevResult data = new OwnDevResult();
        // The list is built up here and attached to data only after every element has been read,
        // so a failure partway through never returns a partial list.
        ArrayList<OwnDeviceVO> devList = new ArrayList<OwnDeviceVO>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(817, busErr.errCode);
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            // A missing "posList" fails with E000; an empty array yields a non-null, empty
            // devList.
            JSONArray ownDevList = root.getJSONArray("posList");
            for (int i = 0; i < ownDevList.length(); i++) {
                // opt returns a plain Object; the cast throws ClassCastException for a non-object
                // element, and the JSONException catch below does not take it.
                JSONObject ownDev = (JSONObject) ownDevList.opt(i);
                OwnDeviceVO ownDevVo = new OwnDeviceVO();
                ownDevVo.setPosId(ownDev.getString("posId"));
                // The serial is stored with an "S/N:" prefix, so a posSn of "12345" becomes
                // "S/N:12345"; callers receive this display form, not the raw serial.
                ownDevVo.setPosSn("S/N:" + ownDev.getString("posSn"));
                ownDevVo.setType(ownDev.getString("type"));
                // bindPhoneNo is the only optional key per device; when it is absent the field is
                // set to the empty string rather than left null.
                if (ownDev.has("bindPhoneNo")){
                	ownDevVo.setBindPhoneNo(ownDev.getString("bindPhoneNo"));
                }else{
                	ownDevVo.setBindPhoneNo("");
                }
                
                devList.add(ownDevVo);
            }
            data.devList = devList;
            return data;
        } catch (JSONException e) {
            A.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }

    public  static  NoticeResult parseNoticeData(String jsonData)
            throws WSError{
        NoticeResult data=new NoticeResult();
        ArrayList<NoticeVO> bulletinList=new ArrayList<NoticeVO>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Business errors from the bulletin reply use code 776.
            throw new WSError(776,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            JSONArray  arr=root.getJSONArray("bulletinList");
            for (int i=0;i<arr.length();i++){
                JSONObject Notice=(JSONObject)arr.opt(i);
                NoticeVO noticeVO=new NoticeVO();
                noticeVO.bulletinId=Notice.getString("bulletinId");
                noticeVO.title=Notice.getString("title");
                noticeVO.effTime=Notice.getString("effTime");
                noticeVO.extTime=Notice.getString("extTime");
                // showSeq does not come from the server; it is the 1-based position in the array,
                // so the third bulletin gets "3".
                noticeVO.showSeq=String.valueOf(i+1);
                bulletinList.add(noticeVO);
            }
            data.bulletinList=bulletinList;
            return  data;
        }catch (JSONException e){
            A.e("json parse err,",e);
            throw new WSError(A.SERVER_ERR,"E000");
        }
    }

    /**
     * Returns "0.00" for a null amount. Otherwise it formats the value Tools.parse returns to two
     * decimals, e.g. a parsed 12.5 gives "12.50". String.format without a Locale uses the default
     * locale, so the decimal separator follows the device settings.
     */
    public static String formatAmount(String amount)
    {
        String result="0.00";
        if (amount!=null){
            result=String.format("%.2f",Tools.parse(amount));
        }
        return result;
    }
    /**
     * Returns true only when "msg" equals "SUCCESS"; any other value throws WSError(SERVER_ERR,
     * "E001"), and a missing "msg" gives "E002", so this method never returns false.
     */
    public static boolean parseChgPwd(String jsonData)
            throws WSError {
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(792,busErr.errCode);
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            // The cast throws ClassCastException, which the JSONException catch does not take, if
            // "msg" holds a non-string value such as a number.
            String msg = (String) root.get("msg");
            if(!"SUCCESS".equals(msg)){
                throw new WSError(A.SERVER_ERR,"E001");
            }
            return true;
        } catch (JSONException e) {
            A.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E002");
        }
    }
    /**
     * Shared pre-check run by every parser except parseBBbtUndoTransResult and parseMsgCenterData.
     * Returns a BusErr when the top-level object carries "errCode", which then also requires
     * "errMsg" or a JSONException follows. Returns null when no "errCode" key exists or when the
     * text is a JSON array. Any text that is neither an object nor an array becomes
     * WSError(SERVER_ERR, "E000").
     */
    private static BusErr checkMsg(String json) throws WSError {
        try{
            JSONObject msg=new JSONObject(json);
            if (!msg.has("errCode")){
                return null;
            }
            String errCode=msg.getString("errCode");
            // An object with "errCode" but no "errMsg" makes getString throw; the catch then tries
            // the same text as an array, which fails, so that reply ends as WSError(SERVER_ERR,
            // "E000") rather than a BusErr.
            String errMsg=msg.getString("errMsg");
            return new BusErr(errCode,errMsg);
        } catch (JSONException e) {
            A.e("json err,", e);
            try
            {
                // a JSON array carries no error fields
                JSONArray array = new JSONArray(json);
                return null;
            } catch (JSONException e2) {
                A.e("json err,", e);
                throw new WSError(A.SERVER_ERR, "E000");
            }

        }
    }

    /**
     * 取消购买
     * @param jsonData
     * @return
     * @throws WSError
     */
    public static HqbCancelOrderResult praseHQBCancelOrder(String jsonData) throws WSError{
        // Business errors use code 1030; there is no "23" branch here, and reason is left
        // untouched for any result other than "ERROR".
        HqbCancelOrderResult data=new HqbCancelOrderResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1030,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.result=root.getString("result");
            if ("ERROR".equals(data.result)){
                data.reason=root.getString("reason");
            }
            return data;
        }catch (JSONException e){
            A.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
    /**
     * 活期宝签约
     * @param jsonData
     * @return
     */
    public static HqbProtocolResult praseHqbProtocolResult(String jsonData) throws WSError{
        HqbProtocolResult data=new HqbProtocolResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Code 1042 is shared with the automatic and immediate roll-in parsers, so callers
            // cannot tell these three replies apart by code alone.
            throw  new WSError(1042,busErr.errCode);
        }
        try {
            JSONObject root=new JSONObject(jsonData);
            data.result=root.getString("result");
            if ("ERROR".equals(data.result)){
                data.reason=root.getString("reason");
            }
            return  data;
        }catch (JSONException e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
    /**
     * 自动转入
     * @param jsonData
     * @return
     */
    public  static  HqbAutomaticRollinResult praseHqbAutomaticRollinResult(String jsonData)throws WSError{
        HqbAutomaticRollinResult data=new HqbAutomaticRollinResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1042,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.result=root.getString("result");
            // autoStatus is required for every result, including "ERROR", so an error reply
            // without it fails with E000 before reason is read.
            data.autoStatus=root.getString("autoStatus");
            if ("ERROR".equals(data.result)){
                data.reason=root.getString("reason");
            }
            return  data;
        }catch (JSONException e){
            A.e("json err,",e);
            throw new WSError(A.SERVER_ERR,"E000");
        }
    }
    /**
       立即转入
     */
    public  static HqbAtRollinResult praseHqbAtRollinResult(String jsonData) throws WSError{
        HqbAtRollinResult data=new HqbAtRollinResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1042,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.result=root.getString("result");
            // getString either returns a value or throws, so result is non-null when equals is
            // called on it.
            if (data.result.equals("ERROR")){
                data.reason=root.getString("reason");
            }
            return  data;
        }catch (JSONException e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }

    }

    /**
     *获取活期宝预计金额以及转入转出时间
     * @param jsonData
     * @return
     */
    public static HqbGetBuyResult parseHQGetBuyResult(String jsonData) throws WSError{
        HqbGetBuyResult data=new HqbGetBuyResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Business errors from this reply use code 1074.
            throw new WSError(1074,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.availableTransitBalance=root.getString("availableTransitBalance");
            data.earningsTime=root.getString("earningsTime");
            return  data;
        }catch (Exception e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
    /**
     * 活期宝卖出结果
     * @param jsonData
     * @return
     */
    public static HqbSellResult parseHqbSellResult(String jsonData) throws WSError{
        HqbSellResult data=new HqbSellResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Business errors use code 1076; both accountTime and investAmount are required keys.
            throw new WSError(1076,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.accountTime = root.getString("accountTime");
            data.investAmount=root.getString("investAmount");
            return  data;
        }catch (Exception e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
    /**
     * KJFK查询银行卡列表
     *
     * @param jsonData
     */
    public static String parseKjfkBankCardListResult(String jsonData) throws WSError {
        // Returns the raw JSON text of "cardList" instead of parsed objects, and null when the
        // array is empty, so callers receive null for "no cards" and must parse the text
        // themselves.
        String str=null;
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1078,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            // getJSONArray requires "cardList" to exist and be an array; otherwise the call fails
            // with E000 instead of returning null.
            JSONArray array=root.getJSONArray("cardList");
            if(array.length()>0){
                // optString on an array value returns its serialized JSON text, which is why the
                // same key is read twice: once to test the length and once to obtain the text.
                str=root.optString("cardList");
            }
        }catch (JSONException e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return str;
    }

    /**
     * 快捷结算产生订单信息
     *@param jsonData
     */
    public static KjskSetOderResult parseKjskSetOderResult(String jsonData) throws WSError {
        KjskSetOderResult result = new KjskSetOderResult();
        BusErr busErr = checkMsg(jsonData);
        if (busErr != null) {
            throw new WSError(1090, busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            // optString returns "" for a missing key, so a reply without "handlerResult" matches
            // neither branch and comes back with only handlerResult set to "".
            result.handlerResult = root.optString("handlerResult");
            if ("SUCCESS".equals(result.handlerResult)) {
                result.outOrderId = root.optString("outOrderId");
                result.tradeOrderCode = root.optString("tradeOrderCode");
            } else if ("FAILED".equals(result.handlerResult)) {
                result.responseMsg = root.optString("responseMsg");
                result.errorMsg = root.optString("errorMsg");
            }
        }catch (JSONException e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return result;
    }


    /**
     * 获取单key的值
     * @param jsonData
     * @return
     * @throws WSError
     */
    public  static String paraseObjectKey(String jsonData,String key) throws WSError{
        // Reads one caller-chosen key; optString yields "" when the key is absent and the string
        // form of non-string values, so after a successful parse the result is never null.
        String str=null;
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1092,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            str=root.optString(key);
        }catch (JSONException e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return str;
    }
    /**
     * 快捷付款结算产生订单信息
     *@param jsonData
     */
    public  static KjfkPayResult parseKjfkPayResult(String jsonData)throws WSError{
        KjfkPayResult result=new KjfkPayResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Code 1080 is shared by several parsers in this class, including the order-list,
            // bank-name, payer, history, autocomplete and token parsers.
            throw new WSError(1080,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            result.handlerResult=root.optString("handlerResult");
            if ("FAILED".equals(result.handlerResult)) {
                result.responseMsg = root.optString("responseMsg");
                result.errorMsg = root.optString("errorMsg");
            }
        }catch (Exception e){
            A.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return  result;
    }

    /**
     * KJFK 获取银行卡信息
     * @param jsonData
     * @return
     * @throws WSError
     */
    public  static KJCardVO parseKJCardVO(String jsonData)throws WSError{
        // Business errors use code 1096; both bank fields are optional and default to "" when
        // absent.
        KJCardVO returnData=new KJCardVO();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1096,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            returnData.bankCode=root.optString("bankCode");
            returnData.bankName=root.optString("bankName");
        }catch (Exception e){
            // This catch rethrows without logging, so the original exception is lost.
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return returnData;
    }

    /**
     * KJFK 查询订单信息
     * @param jsonData
     * @return
     * @throws WSError
     */
    public  static KjskTransRecorderResult parseKjskTransRecorderResult(String jsonData)throws WSError{
        KjskTransRecorderResult returnData=new KjskTransRecorderResult();
        ArrayList<KjskTransRecorderVO> list=new ArrayList<>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1080,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            // "page" is optional and defaults to ""; "orderList" is required, and its absence
            // fails with E000.
            returnData.page=root.optString("page");
            JSONArray orderList=root.getJSONArray("orderList");
            for (int i = 0; i < orderList.length(); i++) {
                // Because the catch below takes every Exception, a non-object element's
                // ClassCastException also ends as E000.
                JSONObject rechagreList = (JSONObject) orderList.opt(i);
                KjskTransRecorderVO vo=new KjskTransRecorderVO();
                vo.amount=rechagreList.optString("amount");
                vo.bankCardNo=rechagreList.optString("bankCardNo");
                vo.createTime=rechagreList.optString("createTime");
                vo.status=rechagreList.optString("status");
                list.add(vo);
            }
            returnData.list=list;
        }catch (Exception e){
            throw new WSError(A.SERVER_ERR, "E000");

        }
        return returnData;
    }

    /**
     *  KC的充值提现解析
     * @param jsonData
     * @return
     * @throws WSError
     */
    public  static ResponseKcBean parseResponseKcBean(String jsonData)throws WSError{
        ResponseKcBean returnData=new ResponseKcBean();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1104,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            // All three values are optional and default to "", so apart from a business error this
            // fails only when the text is not a JSON object, for example a JSON array.
            returnData.resultCode=root.optString("resultCode");
            returnData.resultMsg=root.optString("resultMsg");
            returnData.resultValue=root.optString("resultValue");
        }catch (Exception e){
            throw new WSError(A.SERVER_ERR, "E000");

        }
        return returnData;
    }

    /**
     * 信用卡还款界面查询订单记录kcp
     * @param jsonData
     * @return
     */
    public static KcRecorderResult parseCCPBResultKCP(String jsonData)  throws  WSError{
        // Differs from parseCCPBResultKCA only in the per-item keys: here the card number comes
        // from "phone" and the amount from "parValue".
        KcRecorderResult returnData=new KcRecorderResult();
        ArrayList<CCPBVO> list=new ArrayList<>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1104,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);

            returnData.resultCode=root.optString("resultCode");
            returnData.resultMsg=root.optString("resultMsg");
            // "resultValue" must be an object holding a "totalObject" array; if either is missing
            // the exception discards the bean even though resultCode and resultMsg were already
            // read.
            JSONObject valueObject=root.getJSONObject("resultValue");
            returnData.totalNum=valueObject.optString("totalNum");
            JSONArray totalObject=valueObject.getJSONArray("totalObject");

            for (int i = 0; i < totalObject.length(); i++) {
                JSONObject rechagreList = (JSONObject) totalObject.opt(i);
                CCPBVO ccpbvo=new CCPBVO();
                // The item key is "createDate", stored in the createTime field.
                ccpbvo.createTime=rechagreList.optString("createDate");
                // creditCardNo is filled from the "phone" key in this KCP variant.
                ccpbvo.creditCardNo=rechagreList.optString("phone");
                ccpbvo.paybackAmount=rechagreList.optString("parValue");
                // The key is "Status" with a capital S; optString matches keys case-sensitively,
                // so an item with "status" would give "".
                ccpbvo.status=rechagreList.optString("Status");
                list.add(ccpbvo);
            }
            returnData.ccpbList=list;
        }catch (Exception e){
            throw new WSError(A.SERVER_ERR, "E000");

        }
        return returnData;
    }
    /**
     * 信用卡还款界面查询订单记录kca
     * @param jsonData
     * @return
     */
    public static KcRecorderResult parseCCPBResultKCA(String jsonData)  throws  WSError{
        KcRecorderResult returnData=new KcRecorderResult();
        ArrayList<CCPBVO> list=new ArrayList<>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1104,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);

            returnData.resultCode=root.optString("resultCode");
            returnData.resultMsg=root.optString("resultMsg");
            JSONObject valueObject=root.getJSONObject("resultValue");
            returnData.totalNum=valueObject.optString("totalNum");
            JSONArray totalObject=valueObject.getJSONArray("totalObject");

            for (int i = 0; i < totalObject.length(); i++) {
                JSONObject rechagreList = (JSONObject) totalObject.opt(i);
                CCPBVO ccpbvo=new CCPBVO();
                ccpbvo.createTime=rechagreList.optString("createDate");
                // In this KCA variant the card number comes from "bankCard" and the amount from
                // "amount"; the rest of the mapping matches the KCP parser.
                ccpbvo.creditCardNo=rechagreList.optString("bankCard");
                ccpbvo.paybackAmount=rechagreList.optString("amount");
                ccpbvo.status=rechagreList.optString("Status");
                list.add(ccpbvo);
            }
            returnData.ccpbList=list;
        }catch (Exception e){
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return returnData;
    }

    /**
     * 解析bbpos 调动刷卡信息
     * @param   jsonData
     * @return   BBPOSTransResult
     */
    public static BBPOSTransResult parseBBPOSTransResult(String jsonData)throws WSError{
        BBPOSTransResult data=new BBPOSTransResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            // Code 1106 is shared with the BBPOS initialization parser.
            throw new WSError(1106,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.resultcode=root.optString("resultCode");
            data.resultMsg=root.optString("resultMsg");
            // Transaction details are read only when resultCode is "00"; then "result" is
            // required, since getJSONObject throws when it is absent, and that fails with E000.
            // Other codes return just the code and message.
            if ("00".equals(data.resultcode)){
                JSONObject valueObject=root.getJSONObject("result");
                data.externalId=valueObject.optString("externalId");
                data.responseCode=valueObject.optString("responseCode");
                data.TLV=valueObject.optString("TLV");
                // The server key "settleData" fills the dateSettlement field.
                data.dateSettlement=valueObject.optString("settleData");
                data.exCode=valueObject.optString("exCode");
            }
        }catch (Exception e){
            A.e("json err,",e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return data;
    }

    /**
     * 解析BBPOS 初始化信息
     * @param jsonData
     * @return
     */
    public static BBPOSInitializationResult parseBBPOSInitializationResult(String jsonData)throws WSError{
        BBPOSInitializationResult data=new BBPOSInitializationResult();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1106,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            data.resultCode=root.optString("resultCode");
            data.resultMsg=root.optString("resultMsg");
            if ("00".equals(data.resultCode)){
                // Unlike the transaction parser, a missing "result" is tolerated here:
                // optJSONObject returns null and posCati and shopNo are left unset.
                JSONObject valueObject=root.optJSONObject("result");
                if (valueObject!=null){
                    data.posCati=valueObject.optString("posCati");
                    data.shopNo=valueObject.optString("shopNo");
                }
            }
        }catch (Exception e){
            A.e("json err,",e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return  data;
    }

    /**
     * Never throws: a reply carrying errCode is read like any other, and malformed text is only
     * logged. The returned bean may have no fields set at all when the constructor fails.
     */
    public static BBbtUndoTransResult parseBBbtUndoTransResult( String jsonData){
        BBbtUndoTransResult data=new BBbtUndoTransResult();
        A.i("BBpos-json撤销进来了");
        try{
            JSONObject root=new JSONObject(jsonData);
            data.resultCode=root.optString("resultCode");
            JSONObject valueObject=root.optJSONObject("result");
            // optJSONObject returns null when "result" is absent, and responseCode then stays
            // unset.
            if (valueObject!=null){
                data.responseCode=valueObject.optString("responseCode");
            }
            // Logs the whole parsed reply after the fields are read.
            A.i("--jsonObject bbpos--"+root);
        }catch (JSONException e){
            A.e("-bb撤销-parseBBbtUndoTransResult--"+e);
        }
        return  data;
    }

    /**
     * 解析 Yhktype
     */

    public static Yhktype parseResponseYhktype(String jsonData)throws WSError{
        // Business errors use code 1080; "receiverBankName" is required, and the catch rethrows
        // E000 without logging.
        Yhktype yhktype=new Yhktype();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1080,busErr.errCode);
        }
        try {
            JSONObject root=new JSONObject(jsonData);
            yhktype.receiverBankName=root.getString("receiverBankName");
        }catch (Exception e){
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return yhktype;
    }
    public static PlayerTransferBean parseResponsePlayer(String jsonData)throws  WSError{
        PlayerTransferBean playerTransferBean=new PlayerTransferBean();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1080,busErr.errCode);
        }
        try {
            JSONObject root=new JSONObject(jsonData);
            playerTransferBean.resultCode=root.optString("resultCode");
            playerTransferBean.resultMsg=root.optString("resultMsg");
            // The whole reply is written both to standard output and through A.i.
            System.out.println(root+"付款人信息返回参数");
            A.i(root+"付款人信息返回参数");
        }
        catch (Exception e){
            throw new WSError(A.SERVER_ERR, "E000");
        }
        return playerTransferBean;
    }

    /**
     * 查询历史记录
     */

    public static HistorylistResult historyResponseYHlstype(String jsonData)throws WSError {
        // totalNum and resultCode default to "" when absent, while "totalObject" is required.
        // Unlike the credit-card parsers, this array sits at the top level, not inside
        // "resultValue".
        HistorylistResult historylistResult=new HistorylistResult();
        ArrayList<HistoryBean> list=new ArrayList<>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1080,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            historylistResult.totalNum=root.optString("totalNum");
            historylistResult.resultCode=root.optString("resultCode");
            JSONArray resultValue=root.getJSONArray("totalObject");
            for (int i = 0; i < resultValue.length(); i++) {
                JSONObject object = (JSONObject) resultValue.opt(i);
                HistoryBean historyBean=new HistoryBean();
                // Each item's five fields are optional and default to "" when absent.
                historyBean.amount=object.optString("amount");
                historyBean.result=object.optString("result");
                historyBean.payerBankcardNo=object.optString("payerBankcardNo");
                historyBean.receiverBankcardNo=object.optString("receiverBankcardNo");
                historyBean.time=object.optString("time");
                list.add(historyBean);
            }
            historylistResult.historylist=list;
            return historylistResult;
        }catch (Exception e){
            A.e("json err,",e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }

    public static AutoCompletList AutoComple(String jsonData)throws  WSError{
        AutoCompletList autoCompletList=new AutoCompletList();
        ArrayList<AutoCompletBean> list=new ArrayList<>();
        BusErr busErr=checkMsg(jsonData);
        if (busErr!=null){
            throw new WSError(1080,busErr.errCode);
        }
        try{
            JSONObject root=new JSONObject(jsonData);
            autoCompletList.totalNum=root.optString("totalNum");
            autoCompletList.resultCode=root.optString("resultCode");
            // Same layout as the history reply: a required top-level "totalObject" array whose
            // items supply receiverName and receiverBankCard, each defaulting to "".
            JSONArray resultValue=root.getJSONArray("totalObject");
            for (int i = 0; i < resultValue.length(); i++) {
                JSONObject object = (JSONObject) resultValue.opt(i);
                AutoCompletBean autoCompletBean=new AutoCompletBean();
                autoCompletBean.receiverName=object.optString("receiverName");
                autoCompletBean.receiverBankCard=object.optString("receiverBankCard");
                list.add(autoCompletBean);
            }
            autoCompletList.autoCompletlist=list;
            return autoCompletList;
        }catch (Exception e){
            A.e("json err,",e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }


   public static TokenBean parseToken(String jsonData) throws WSError{
       TokenBean bean = new TokenBean();
       BusErr busErr = checkMsg(jsonData);
       if(busErr != null){
           throw new WSError(1080,busErr.errCode);
       }
       try{
           JSONObject root = new JSONObject(jsonData);
           // All three values default to "" when absent; the server key "customerNo" is stored
           // through setCustomerCode.
           bean.setToken(root.optString("token"));
           bean.setCode(root.optString("code"));
           bean.setCustomerCode(root.optString("customerNo"));


       }catch (Exception e){

           A.e("json err,",e);
           throw new WSError(A.SERVER_ERR, "E000");

       }

       return bean;

   }

    public static AppUpdate parseAppUpdateRev(String jsonData) throws WSError {
        AppUpdate appUpdate = new AppUpdate();
        try {
            // The check sits inside the try whose catch takes every Exception. The business-error
            // WSError is therefore caught and rethrown as WSError(SERVER_ERR, "E00"), and
            // busErr.errCode never reaches the caller.
            BusErr busErr = checkMsg(jsonData);
            if (busErr != null) {
                throw new WSError(A.SERVER_ERR, busErr.errCode);
            }

            JSONObject root = new JSONObject(jsonData);
            // All ten fields are optional and default to "", so a reply containing none of them
            // still returns a bean whose fields are all empty strings.
            appUpdate.appMD5 = root.optString("appMD5");
            appUpdate.appNewVer = root.optString("appNewVer");
            appUpdate.appUpdateContent = root.optString("appUpdateContent");
            appUpdate.appUpdateType = root.optString("appUpdateType");
            appUpdate.appUpdateURL = root.optString("appUpdateURL");
            appUpdate.key = root.optString("key");
            appUpdate.pageMD5 = root.optString("pageMD5");
            appUpdate.pageURL = root.optString("pageURL");
            appUpdate.pageVer = root.optString("pageVer");
            appUpdate.success = root.optString("success");
            return appUpdate;
        } catch (Exception e) {
            A.e("json parse err,", e);
            // The message here is "E00", not the "E000" used by the other parsers, so callers
            // comparing messages see a different string for this reply.
            throw new WSError(A.SERVER_ERR, "E00");
        }
    }

	/**
	 * 消息中心
	 * @param jsonData
	 * @return
	 */
	public static MsgCenterLCXMSBean parseMsgCenterData(String jsonData){
		// Does not call checkMsg and never throws a WSError. The bean is created before the text
		// is parsed, so a JSONException is only printed and a non-null bean returns with code and
		// msg unset.
		MsgCenterLCXMSBean msgCenterLCXMSBean = null;
		try {
			 msgCenterLCXMSBean = new MsgCenterLCXMSBean();
			JSONObject root = new JSONObject(jsonData);
			String code = root.optString("code");
			String msg = root.optString("msg");
			msgCenterLCXMSBean.code = code;
			msgCenterLCXMSBean.msg = msg;
			// Items are read only when code is exactly "0000"; any other code, including a missing
			// one, which optString turns into "", returns just code and msg.
			if (!TextUtils.isEmpty(code) && TextUtils.equals(code,"0000")){
				JSONArray content = root.optJSONArray("content");
				List<MsgCenterListVO> msgList = new ArrayList<>();
				// content is assigned only when the array exists and has at least one item;
				// otherwise the field is not set at all, rather than being set to an empty list.
				if (content != null && content.length() > 0){
					for (int i = 0; i < content.length(); i++) {
						MsgCenterListVO msgCenterListVO = new MsgCenterListVO();
						JSONObject  msg_object= (JSONObject) content.opt(i);
						// optInt gives 0 for a missing or unconvertible id; the same holds for
						// announceId and userRead below, while the string fields default to "".
						msgCenterListVO.id = msg_object.optInt("id");
						msgCenterListVO.userNo = msg_object.optString("userNo");
						msgCenterListVO.contentTxt = msg_object.optString("contentTxt");
						msgCenterListVO.title = msg_object.optString("title");
						msgCenterListVO.summary = msg_object.optString("summary");
						msgCenterListVO.sendTime = msg_object.optString("sendTime");
						msgCenterListVO.msgGroup = msg_object.optString("msgGroup");
						msgCenterListVO.announceId = msg_object.optInt("announceId");
						msgCenterListVO.createTime = msg_object.optString("createTime");
						msgCenterListVO.url = msg_object.optString("url");
						msgCenterListVO.userRead = msg_object.optInt("userRead");
						msgCenterListVO.redirectParams = msg_object.optString("redirectParams");
						msgList.add(msgCenterListVO);
					}
					msgCenterLCXMSBean.content = msgList;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msgCenterLCXMSBean;
	}
}
