/*
 * Turns server reply text into result beans, one static method per reply type. Most methods first
 * pass the text to checkMsg, which reports a top-level "errCode" as a BusErr. A method then throws
 * that as a WSError with its own numeric code, or, in the credit, T0, limit, merchant-info and
 * support parsers, returns null instead. Otherwise the method builds a JSONObject from the same
 * text and copies named keys into a new bean: getString and getJSONArray make a key required, and
 * optString makes it optional with an empty-string default. Parse failures become
 * WSError(MeA.SERVER_ERR, "E000") in most methods, "E002" in the password and logout parsers and
 * "E00" in parseTransFee, while the picture, banner, image-path, TY and undo parsers skip
 * checkMsg.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.rennemex.kdbib.mobile.widget.ADInfo;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditRzFirstData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MerchantInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.QueryIsSupportBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.T0ProgressData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.TransLimitData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.TransLimitRzData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.AppUpdateResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.AutoCompletBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.AutoCompletList;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBPOSTransResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBbtUndoTransResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.CCPBResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.DevStatcResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.DroiderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.FindUsrNameResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.GetSignPicResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistorylistResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbAtRollinResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbCancelOrderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbGetBuyResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbMainScreenResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbProfitListResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbProfitVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbProtocolResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollInResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollOutListResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollOutResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollOutVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollinListResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollinVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbSellResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KJCardVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KcRecorderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjfkPayResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskSetOderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskTransRecorderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.LoginResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.MainScreenResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.NoticeResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.NoticeVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.OwnDevResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.OwnDeviceVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.PayResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.PaymentVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.PlayerTransferBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.QuestionVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.SettleCardResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.SettleCardVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TYResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransDetailResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransOrderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransOrderVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransSumResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransSumVO;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.UploadPicResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.Yhktype;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.plug.TokenBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.Imagepath;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseKcBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.rennemex.kdbib.mobile.http.facade.BusErr;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.LefuTUtils;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.widget.MeADInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing the server's data package
 */
public class LefuTMsgParser {
    /**
     * 最近一次解析出的图片地址
     **/
    private static Imagepath path;

    /**
     * Parses a roll-out reply whose "result" decides the rest. "ERROR" requires a "reason". "23"
     * is raised as WSError(1113, "23"). Any other value sets reason to null.
     */
    public static HqbRollOutResult parseHQBRollOutData(String jsonString) throws WSError {
        HqbRollOutResult result = new HqbRollOutResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            // This parser passes err.errMsg, the server's message text, into its WSError. The
            // other parsers in this class pass err.errCode.
            throw new WSError(848, err.errMsg);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // "result" is required, so a reply without it throws JSONException and ends as
            // WSError(MeA.SERVER_ERR, "E000").
            result.result = jsonObject.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            } else if ("23".equals(result.result)) {
                throw new WSError(1113,
                        result.result);
            } else {
                // reason is set to null explicitly, so a caller can test it to tell an ERROR reply
                // from any other outcome.
                result.reason = null;
            }
            return result;
        } catch (JSONException e) {
            // Any missing key or malformed value in the body ends as this one generic code. The
            // JSONException is neither passed on nor handed to MeA.e here.
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }


    /**
     * Uses the same result handling as parseHQBRollOutData: "ERROR" reads reason, "23" raises
     * 1113, and anything else sets reason to null. The differences are that a checkMsg error is
     * raised as code 840 with err.errCode, and a parse failure is handed to MeA.e before E000 is
     * thrown.
     */
    public static HqbRollInResult parseHQBRollInData(String jsonString) throws WSError {
        HqbRollInResult result = new HqbRollInResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(840, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.result = jsonObject.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            } else if ("23".equals(result.result)) {
                throw new WSError(1113,
                        result.result);
            } else {
                result.reason = null;
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Copies ten required string fields from a flat object. If any one is missing, JSONException
     * is thrown, so the caller gets either a fully filled result or WSError(SERVER_ERR, "E000"),
     * never a partial one.
     */
    public static HqbMainScreenResult parseHQBMainScreenData(String jsonString)
            throws WSError {
        HqbMainScreenResult result = new HqbMainScreenResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(838, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.totalAmount = jsonObject.getString("totalAmount");
            result.totalInterest = jsonObject.getString("totalInterest");
            result.yestodayInterest = jsonObject.getString("yestodayInterest");
            result.tenThousandToday = jsonObject.getString("tenThousandToday");
            result.incomeThisWeek = jsonObject.getString("incomeThisWeek");
            result.incomeThisMonth = jsonObject.getString("incomeThisMonth");
            // The server key is "availableTransitBalance" but the bean field is transitBalance.
            // parseHQGetBuyResult reads the same key into a field named availableTransitBalance.
            result.transitBalance = jsonObject.getString("availableTransitBalance");
            result.investAmount = jsonObject.getString("investAmount");
            result.earningsTime = jsonObject.getString("earningsTime");
            result.autoStatus = jsonObject.getString("autoStatus");
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * upload pic
     */
    public static UploadPicResult parseUploadPic(String jsonString) throws WSError {
        // Only "msg" is read, and it is required. Its text is returned unchanged, with no check of
        // its value.
        UploadPicResult result = new UploadPicResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(825, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.resultMsg = jsonObject.getString("msg");
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * the result of find user name
     */
    public static FindUsrNameResult parseFindUsrName(String jsonString) throws WSError {
        // Both "returnKey" and "returnMsg" are required. They are stored as resultCode and
        // resultMsg without any check of their values.
        FindUsrNameResult result = new FindUsrNameResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(823, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.resultCode = jsonObject.getString("returnKey");
            result.resultMsg = jsonObject.getString("returnMsg");
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * the result of own device
     */
    public static OwnDevResult parseOwnDevData(String jsonString) throws WSError {
        // Builds the device list from the required "posList" array. If any entry lacks posId,
        // posSn or type, the whole call fails. devList is attached to result only after the loop,
        // so no partial list is ever returned.
        OwnDevResult result = new OwnDevResult();
        List<OwnDeviceVO> devList = new ArrayList<OwnDeviceVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(817, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("posList");

            JSONObject obj;
            OwnDeviceVO vo;
            // An empty "posList" gives an empty, non-null devList.
            for (int i = 0; i < array.length(); i++) {
                // opt(i) returns the raw element, and the cast expects every list entry to be a
                // JSON object.
                obj = (JSONObject) array.opt(i);
                vo = new OwnDeviceVO();
                vo.posId = obj.getString("posId");
                // The serial is stored with a "S/N:" prefix for display, so a posSn of "ABC123"
                // becomes "S/N:ABC123". Code that needs the bare serial must strip those four
                // characters.
                vo.posSn = "S/N:" + obj.getString("posSn");
                vo.type = obj.getString("type");
                // bindPhoneNo is optional and defaults to an empty string, so the field is never
                // null after this loop.
                if (obj.has("bindPhoneNo")) {
                    vo.bindPhoneNo = obj.getString("bindPhoneNo");
                } else {
                    vo.bindPhoneNo = "";
                }
                devList.add(vo);
            }
            result.devList = devList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get signing picture
     */
    public static GetSignPicResult parseSignPicData(InputStream is) throws WSError {
        // Reads a raw byte stream rather than JSON, so checkMsg is not used. A null stream is
        // rejected up front with E000, and any exception from reading or decoding is also mapped
        // to E000.
        GetSignPicResult result = new GetSignPicResult();
        if (is == null) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        try {
            // streamToBytes drains the whole stream into memory before the size test below.
            byte[] data = LefuTUtils.streamToBytes(is);
            MeA.i("imagedata size:" + (data == null ? 0 : data.length));
            // Payloads shorter than 50 bytes are taken as error text rather than an image. A
            // 12-byte body becomes errCode with bitmap null, while 50 bytes or more are handed to
            // BitmapFactory.
            if (data.length < 50) {
                // new String(data) decodes the bytes with the platform's default charset.
                result.errCode = new String(data);
                result.bitmap = null;
            } else {
                result.bitmap = null;
                // decodeByteArray returns null for bytes it cannot decode, and errCode is still
                // set to "succ" in that case. Callers must therefore check bitmap for null as well
                // as errCode.
                result.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                        new BitmapFactory.Options());
                result.errCode = "succ";
            }
            return result;
        } catch (Exception e) {
            MeA.e("sign pic parse failed:", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get the list which include all bankcards distract to settlement
     */
    public static SettleCardResult parseSettleCardData(String jsonString) throws WSError {
        // Reads the required "settleAccountList", sorts the cards by priority, and then numbers
        // them from 1 in that sorted order.
        SettleCardResult result = new SettleCardResult();
        List<SettleCardVO> cardList = new ArrayList<SettleCardVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(805, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("settleAccountList");

            JSONObject obj;
            SettleCardVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new SettleCardVO();
                vo.bankAccountNo = obj.getString("bankAccountNo");
                vo.openBankName = obj.getString("openBankName");
                // priority comes from getString, so it is never null and the comparator below
                // never calls compareTo on a null.
                vo.priority = obj.getString("priority");
                // startSettleAmount is optional. Unlike bindPhoneNo in parseOwnDevData, it is left
                // unset when absent rather than set to an empty string.
                if (obj.has("startSettleAmount")) {
                    vo.startSettleAmount = obj.getString("startSettleAmount");
                }
                cardList.add(vo);
            }
            // sort the bankcard list
            Collections.sort(cardList, new Comparator<SettleCardVO>() {
                @Override
                public int compare(SettleCardVO a, SettleCardVO b) {
                    // String.compareTo orders priorities as text, not as numbers. For example,
                    // priorities "2", "1" and "10" sort to "1", "10", "2".
                    return a.priority.compareTo(b.priority);
                }
            });
            // seq follows the sorted order. In the example above, priority "1" gets seq "1", "10"
            // gets "2" and "2" gets "3". Collections.sort is stable, so cards with equal
            // priorities keep their server order.
            for (int i = 0; i < cardList.size(); i++) {
                cardList.get(i).seq = String.valueOf(i + 1);
            }
            // cardList is never null after a successful parse. An empty "settleAccountList" gives
            // an empty list, and the sort and numbering steps then do nothing.
            result.cardList = cardList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get the list of trading summary
     */
    public static TransSumResult parseTransSumData(String jsonString) throws WSError {
        // Reads the required "tradeList", where all five fields of each entry are required. Only
        // transAmount goes through LefuTUtils.formatAmount; the other four are copied as sent.
        TransSumResult result = new TransSumResult();
        ArrayList<TransSumVO> sumList = new ArrayList<TransSumVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(807, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("tradeList");

            JSONObject obj;
            TransSumVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new TransSumVO();
                vo.customerNo = obj.getString("customerNo");
                vo.transAmount = LefuTUtils.formatAmount(obj.getString("transAmount"));
                vo.transNum = obj.getString("transNum");
                vo.orderTime = obj.getString("orderTime");
                vo.customerName = obj.getString("customerName");
                sumList.add(vo);
            }
            result.sumList = sumList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get the notice list
     */
    public static NoticeResult parseNoticeData(String jsonString) throws WSError {
        // Reads the required "bulletinList" and numbers notices in server order. No sort is
        // applied, unlike the settle card list.
        NoticeResult result = new NoticeResult();
        List<NoticeVO> noticeList = new ArrayList<NoticeVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(776, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("bulletinList");

            JSONObject obj;
            NoticeVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new NoticeVO();
                vo.bulletinId = obj.getString("bulletinId");
                vo.title = obj.getString("title");
                vo.effTime = obj.getString("effTime");
                vo.extTime = obj.getString("extTime");
                // showSeq is the 1-based position as text, so three bulletins get "1", "2" and
                // "3". Each value matches the entry's list index plus one.
                vo.showSeq = String.valueOf(i + 1);
                noticeList.add(vo);
            }
            result.noticeList = noticeList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Get Settlement list
     */
    public static PayResult parsePayOrderData(String jsonString) throws WSError {
        // Reads the required "settleList". Three amounts (settleAmount, settleFee and remitAmount)
        // go through LefuTUtils.formatAmount. The server's settleStatus lands in status, and
        // remitAmount lands in payAmount.
        PayResult result = new PayResult();
        ArrayList<PaymentVO> orderList = new ArrayList<PaymentVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(788, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("settleList");

            JSONObject obj;
            PaymentVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new PaymentVO();
                vo.settleId = obj.getString("settleId");
                vo.settleDate = obj.getString("settleDate");
                vo.settleAmount = LefuTUtils.formatAmount(obj.getString("settleAmount"));
                vo.settleFee = LefuTUtils.formatAmount(obj.getString("settleFee"));
                vo.status = obj.getString("settleStatus");
                vo.payAmount = LefuTUtils.formatAmount(obj.getString("remitAmount"));
                // failMessage is optional and stays unset when absent.
                if (obj.has("failMessage")) {
                    vo.failMessage = obj.getString("failMessage");
                }
                orderList.add(vo);
            }
            result.orderList = orderList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Reads the required "paybackList" into CCPBVO items, formatting paybackAmount with
     * LefuTUtils.formatAmount. A checkMsg error uses code 788, the same code as parsePayOrderData.
     */
    public static CCPBResult parseCCPBData(String jsonString) throws WSError {
        CCPBResult result = new CCPBResult();
        ArrayList<CCPBVO> ccpbList = new ArrayList<CCPBVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(788, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("paybackList");

            JSONObject obj;
            CCPBVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new CCPBVO();
                vo.id = obj.getString("id");
                vo.creditCardNo = obj.getString("creditCardNo");
                vo.paybackAmount = LefuTUtils.formatAmount(obj.getString("paybackAmount"));
                vo.createTime = obj.getString("createTime");
                vo.status = obj.getString("status");
                ccpbList.add(vo);
            }
            result.ccpbList = ccpbList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get transaction list
     */
    public static TransOrderResult parseTransOrderData(String jsonString) throws WSError {
        // Reads the required "orderList". The first eight fields of each entry are required.
        // institutionBrandCode, contactType and cloudPay use optString and become empty strings
        // when absent, so replies without them still parse.
        TransOrderResult result = new TransOrderResult();
        ArrayList<TransOrderVO> orderList = new ArrayList<TransOrderVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(786, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("orderList");

            JSONObject obj;
            TransOrderVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new TransOrderVO();
                vo.orderId = obj.getString("orderId");
                vo.externalId = obj.getString("externalId");
                vo.amount = obj.getString("amount");
                vo.pan = obj.getString("pan");
                vo.createTime = obj.getString("createTime");
                vo.status = obj.getString("status");
                vo.customerNo = obj.getString("customerNo");
                // haveSignPic is read as a boolean here, whereas parseTransDetailData reads a key
                // of the same name as a string.
                vo.haveSignPic = obj.getBoolean("haveSignPic");
                vo.institutionBrandCode = obj.optString("institutionBrandCode");
                vo.contactType = obj.optString("contactType");
                vo.cloudPay = obj.optString("cloudPay");
                orderList.add(vo);
            }
            result.orderList = orderList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * security questions
     */
    public static DroiderResult parseDroiderData(String jsonString) throws WSError {
        // Reads the required "questionList". Each entry needs qId, question and answer, and the
        // answers are stored exactly as sent.
        DroiderResult result = new DroiderResult();
        ArrayList<QuestionVO> qstnList = new ArrayList<QuestionVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(833, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("questionList");

            JSONObject obj;
            QuestionVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new QuestionVO();
                vo.qId = obj.getString("qId");
                vo.question = obj.getString("question");
                vo.answer = obj.getString("answer");
                qstnList.add(vo);
            }
            result.qstnList = qstnList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get transaction details
     */
    public static TransDetailResult parseTransDetailData(String jsonString) throws WSError {
        // Every field except authorizationCode is required, and "customerFee" fills fee. A missing
        // authorizationCode defaults to an empty string instead of failing the call.
        TransDetailResult result = new TransDetailResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(801, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            result.amount = jsonObject.getString("amount");
            result.pan = jsonObject.getString("pan");
            result.createTime = jsonObject.getString("createTime");
            result.status = jsonObject.getString("status");
            result.customerNo = jsonObject.getString("customerNo");
            result.transType = jsonObject.getString("transType");
            result.issuer = jsonObject.getString("issuer");

            result.posCati = jsonObject.getString("posCati");
            result.posBatch = jsonObject.getString("posBatch");
            result.cardType = jsonObject.getString("cardType");
            result.externalId = jsonObject.getString("externalId");
            result.customerOrderCode = jsonObject.getString("customerOrderCode");
            result.posRequestId = jsonObject.getString("posRequestId");
            result.creditStatus = jsonObject.getString("creditStatus");
            result.haveSignPic = jsonObject.getString("haveSignPic");
            result.uploadSignPicType = jsonObject.getString("uploadSignPicType");
            result.fee = jsonObject.getString("customerFee");
            result.responseCode = jsonObject.getString("responseCode");
            result.responseMessage = jsonObject.getString("responseMessage");
            // has() is checked first because getString would throw on the missing key and fail the
            // whole detail parse.
            if (jsonObject.has("authorizationCode")) {
                result.authorizationCode = jsonObject.getString("authorizationCode");
            } else {
                result.authorizationCode = "";
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * get merchants main screen data package
     */
    public static MainScreenResult parseMainScreenData(String jsonString) throws WSError {
        // Reads nine required summary strings from the top level, then the required "orderList"
        // array.
        MainScreenResult result = new MainScreenResult();
        ArrayList<TransOrderVO> orderList = new ArrayList<TransOrderVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(774, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.customerShortName = jsonObject.getString("customerShortName");
            result.customerNo = jsonObject.getString("customerNo");
            result.unsettledAmount = jsonObject.getString("unsettledAmount");
            result.transAmount = jsonObject.getString("transAmount");
            result.transNum = jsonObject.getString("transNum");
            result.settleInfo = jsonObject.getString("settleInfo");
            result.settleDate = jsonObject.getString("settleDate");
            result.totalAmount = jsonObject.getString("totalAmount");
            result.lsyFeeAmount = jsonObject.getString("lsyFeeAmount");

            JSONArray array;
            // The list is read after the summary fields, so a reply with a summary but no
            // "orderList" still fails as a whole with E000.
            array = jsonObject.getJSONArray("orderList");

            JSONObject obj;
            TransOrderVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new TransOrderVO();
                // Only amount (from "orderAmount"), createTime and status are filled for each
                // entry. The other TransOrderVO fields are not set here.
                vo.amount = obj.getString("orderAmount");
                vo.createTime = obj.getString("createTime");
                vo.status = obj.getString("status");
                orderList.add(vo);
            }
            result.orderList = orderList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Returns true only when "msg" is exactly "SUCCESS". Any other string raises E001, and a
     * missing msg or bad JSON raises E002, so the method returns true or throws and never returns
     * false.
     */
    public static boolean parseChgPwd(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(792, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // get() returns the raw JSON value, and the cast expects that value to be a string.
            String msg = (String) jsonObject.get("msg");
            if (!"SUCCESS".equals(msg)) {
                throw new WSError(MeA.SERVER_ERR, "E001");
            }
            return true;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E002");
        }
    }

    /**
     * Same contract as parseChgPwd, with checkMsg error code 772: it returns true or throws, never
     * false.
     */
    public static boolean parseFindPwd(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(772, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String msg = (String) jsonObject.get("msg");
            if (!"SUCCESS".equals(msg)) {
                throw new WSError(MeA.SERVER_ERR, "E001");
            }
            return true;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E002");
        }
    }

    /**
     * Same contract as parseChgPwd, with checkMsg error code 790.
     */
    public static boolean parseLogout(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(790, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String msg = (String) jsonObject.get("msg");
            if (!"SUCCESS".equals(msg)) {
                throw new WSError(MeA.SERVER_ERR, "E001");
            }
            return true;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E002");
        }
    }

    /**
     * Both customerNo and loginKey are required. A reply missing either one ends in E000 rather
     * than producing a result with an empty key.
     */
    public static LoginResult parseLogin(String jsonString) throws WSError {
        LoginResult result = new LoginResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(770, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.customerNo = jsonObject.getString("customerNo");
            result.loginKey = jsonObject.getString("loginKey");
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * updateType is read as an int and "updateURL" (capital URL) fills updateUrl. Both keys are
     * required.
     */
    public static AppUpdateResult parseAppUpdate(String jsonString) throws WSError {
        AppUpdateResult result = new AppUpdateResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(803, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getInt throws when "updateType" is missing or cannot be read as an int, and that
            // ends in E000.
            result.updateType = jsonObject.getInt("updateType");
            result.updateUrl = jsonObject.getString("updateURL");
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * "result" is required and stored as resultCode. "reason" is optional and defaults to an empty
     * string, so errMsg is never null.
     */
    public static DevStatcResult parseDevStatc(String jsonString) throws WSError {
        DevStatcResult result = new DevStatcResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(835, err.errCode);
        }
        try {
            JSONObject obj = new JSONObject(jsonString);
            result.resultCode = obj.getString("result");
            if (obj.has("reason")) {
                result.errMsg = obj.getString("reason");
            } else {
                result.errMsg = "";
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * check message is valid(JSON). use to check if server response error
     * information
     * 
     * @param jsonString
     * @return BusErr: error information( if null ,then valid. otherwise, error
     *         information )
     * @throws WSError
     */
    private static BusErr checkMsg(String jsonString) throws WSError {
        // Returns a BusErr only when the text is a JSON object with a top-level "errCode". It
        // returns null for an object without that key and for any JSON array, and throws
        // WSError(SERVER_ERR, "E000") for anything else. Examples: {"errCode":"X1","errMsg":"m"}
        // gives BusErr("X1","m"); {"list":[]} and [1,2] both give null; plain text throws. Callers
        // then parse the text again, so an array accepted here still fails once they build a
        // JSONObject from it.
        String errCode = null;
        String errMsg = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            // Only the presence of "errCode" is tested, not its value, so the key with any value
            // is reported as an error.
            if (obj.has("errCode")) {
                errCode = obj.getString("errCode");
                // "errMsg" is read with getString, so an error payload with "errCode" but no
                // "errMsg" throws JSONException. That exception is caught by the catch below, the
                // text then fails the array parse, and the call ends in WSError(SERVER_ERR, "E000")
                // instead of returning a BusErr.
                errMsg = obj.getString("errMsg");
                // The BusErr carries both strings, but the callers in this class pass only one of
                // them into their WSError.
                return new BusErr(errCode, errMsg);
            }
            // Reaching this line means the text is a valid object with no "errCode", whatever
            // other keys it holds, such as "result":"ERROR". Those replies are judged by each
            // caller's own checks.
            return null;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            // Text that is not a JSON object is tried as a JSON array, and an array is accepted as
            // error-free.
            try {
                @SuppressWarnings("unused")
                JSONArray array = new JSONArray(jsonString);
                // The parsed array is discarded; all that matters here is that the text parsed.
                return null;
            } catch (JSONException e1) {
                MeA.e("json err,", e);
                // Text that is neither a JSON object nor an array, such as an HTML error page or
                // an empty body, ends here with the shared E000 code.
                throw new WSError(MeA.SERVER_ERR, "E000");
            }
        }
    }

    /**
     * Reads the required "incomeList". All five fields of each entry are required, including
     * allowCancel and orderStatus, which are kept as strings.
     */
    public static HqbRollinListResult praseHqbRollinListResult(String jsonString)
            throws WSError {
        HqbRollinListResult result = new HqbRollinListResult();

        ArrayList<HqbRollinVO> orderList = new ArrayList<HqbRollinVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1032, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("incomeList");

            JSONObject obj;
            HqbRollinVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new HqbRollinVO();
                vo.orderCode = obj.getString("orderCode");
                vo.createTime = obj.getString("createTime");
                vo.amount = obj.getString("amount");
                vo.allowCancel = obj.getString("allowCancel");
                vo.orderStatus = obj.getString("orderStatus");
                orderList.add(vo);
            }
            result.orderList = orderList;
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

    }

    /**
     * hqb cancel order
     */
    public static HqbCancelOrderResult praseHQBCancelOrder(String jsonString)
            throws WSError {
        // Reads "result" and, only when it is "ERROR", the required "reason". Unlike the roll-in
        // and roll-out parsers, there is no "23" case, and reason is left unset for any other
        // result.
        HqbCancelOrderResult result = new HqbCancelOrderResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1030, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.result = jsonObject.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * hqb roll-out order list
     */
    public static HqbRollOutListResult praseHQBRollOutlist(String jsonString)
            throws WSError {
        // Reads the required "sellList" into HqbRollOutVO items, each with four required fields.
        // An empty array gives an empty list.
        HqbRollOutListResult result = new HqbRollOutListResult();
        ArrayList<HqbRollOutVO> orderList = new ArrayList<HqbRollOutVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1040, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("sellList");

            JSONObject obj;
            HqbRollOutVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new HqbRollOutVO();
                vo.amount = obj.getString("amount");
                vo.createTime = obj.getString("createTime");
                vo.orderCode = obj.getString("orderCode");
                vo.orderStatus = obj.getString("orderStatus");
                orderList.add(vo);
            }
            result.orderList = orderList;
            return result;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * hqb profit
     */
    public static HqbProfitListResult praseHqbProfitListResult(String jsonString)
            throws WSError {
        // Reads the required "userprofitlist" (all lower case). incomeAmount and incomeDate are
        // required for each entry.
        HqbProfitListResult result = new HqbProfitListResult();
        ArrayList<HqbProfitVO> orderList = new ArrayList<HqbProfitVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1042, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray array;

            array = jsonObject.getJSONArray("userprofitlist");

            JSONObject obj;
            HqbProfitVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new HqbProfitVO();
                vo.incomeAmount = obj.getString("incomeAmount");
                vo.incomeDate = obj.getString("incomeDate");
                orderList.add(vo);
            }
            result.orderList = orderList;
            return result;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * hqb protocol
     */
    public static HqbProtocolResult praseHqbProtocolResult(String jsonString)
            throws WSError {
        // Uses the same result and reason handling as praseHQBCancelOrder. Its checkMsg error code
        // 1042 is shared with the profit-list parser and both roll-in parsers below.
        HqbProtocolResult result = new HqbProtocolResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1042, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.result = jsonObject.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * autoStatus is required for every reply and is read before the "ERROR" check. An error reply
     * without autoStatus therefore fails with E000 instead of returning its reason.
     */
    public static HqbAutomaticRollinResult praseHqbAutomaticRollinResult(String jsonString)
            throws WSError {
        HqbAutomaticRollinResult result = new HqbAutomaticRollinResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1042, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.result = jsonObject.getString("result");
            result.autoStatus = jsonObject.getString("autoStatus");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Same handling as praseHqbProtocolResult: "result" is required, and "reason" is read only
     * when result is "ERROR".
     */
    public static HqbAtRollinResult praseHqbAtRollinResult(String jsonString)
            throws WSError {
        HqbAtRollinResult result = new HqbAtRollinResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1042, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.result = jsonObject.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Both fields are required. The catch takes any Exception, not only JSONException, and maps it
     * to E000.
     */
    public static HqbGetBuyResult parseHQGetBuyResult(String jsonString) throws WSError {
        HqbGetBuyResult result = new HqbGetBuyResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1074, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.availableTransitBalance = jsonObject.getString("availableTransitBalance");
            result.earningsTime = jsonObject.getString("earningsTime");
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    // 转出
    public static HqbSellResult parseHqbSellResult(String jsonString) throws WSError {
        // accountTime and investAmount are both required, and any failure maps to E000.
        HqbSellResult result = new HqbSellResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1076, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.accountTime = jsonObject.getString("accountTime");
            result.investAmount = jsonObject.getString("investAmount");
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    // 获取快捷付款银行卡列表
    public static String parseKjfkBankCardListResult(String jsonString) throws WSError {
        // Returns the "cardList" array as JSON text for the caller to parse, or null when the
        // array is empty.
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1078, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getJSONArray makes "cardList" required and checks that it is an array before the
            // length test. A missing or non-array value ends as E000.
            JSONArray cardList = jsonObject.getJSONArray("cardList");
            if (cardList.length() > 0) {
                // optString on an array value returns the array's JSON text, such as [{"a":1}], as
                // a string.
                return jsonObject.optString("cardList");
            }
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        // Reached only for an empty array, since every other path returns or throws inside the
        // try.
        return null;
    }

    // 快捷收款设置下单
    public static KjskSetOderResult parseKjskSetOderResult(String jsonString)
            throws WSError {
        // handlerResult decides which fields are read. "SUCCESS" fills outOrderId and
        // tradeOrderCode; "FAILED" fills responseMsg and errorMsg; any other value, including a
        // missing key, fills neither pair. All reads use optString, so absent keys give empty
        // strings.
        KjskSetOderResult result = new KjskSetOderResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1090, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.handlerResult = jsonObject.optString("handlerResult");
            if ("SUCCESS".equals(result.handlerResult)) {
                result.outOrderId = jsonObject.optString("outOrderId");
                result.tradeOrderCode = jsonObject.optString("tradeOrderCode");
            } else if ("FAILED".equals(result.handlerResult)) {
                result.responseMsg = jsonObject.optString("responseMsg");
                result.errorMsg = jsonObject.optString("errorMsg");
            }
            return result;
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    // 解析单个key值
    public static String paraseObjectKey(String jsonString, String key) throws WSError {
        // Reads one caller-chosen key as text, or returns an empty string when the key is absent.
        // Callers therefore cannot tell a missing key from an empty value.
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1092, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.optString(key);
        } catch (JSONException e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    // 快捷付款
    public static KjfkPayResult parseKjfkPayResult(String jsonString) throws WSError {
        // Only "FAILED" fills responseMsg and errorMsg. For "SUCCESS" or any other handlerResult,
        // those fields are not set.
        KjfkPayResult result = new KjfkPayResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.handlerResult = jsonObject.optString("handlerResult");
            if ("FAILED".equals(result.handlerResult)) {
                result.responseMsg = jsonObject.optString("responseMsg");
                result.errorMsg = jsonObject.optString("errorMsg");
            }
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    // 解析原银行卡名
    public static KJCardVO parseKJCardVO(String jsonString) throws WSError {
        // Both fields are optional. Any exception maps straight to E000 without being handed to
        // MeA.e.
        KJCardVO vo = new KJCardVO();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1096, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            vo.bankCode = jsonObject.optString("bankCode");
            vo.bankName = jsonObject.optString("bankName");
            return vo;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * "page" is optional but "orderList" is required, and the four fields of each entry use
     * optString. The catch takes any Exception, so an entry that is not an object also ends as
     * E000.
     */
    public static KjskTransRecorderResult parseKjskTransRecorderResult(String jsonString)
            throws WSError {
        KjskTransRecorderResult result = new KjskTransRecorderResult();
        List<KjskTransRecorderVO> recorderList = new ArrayList<KjskTransRecorderVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // "page" is copied as text with optString, so a numeric page arrives as its string
            // form, such as "2".
            result.page = jsonObject.optString("page");
            JSONArray orderList = jsonObject.getJSONArray("orderList");
            JSONObject obj;
            KjskTransRecorderVO vo;
            for (int i = 0; i < orderList.length(); i++) {
                obj = (JSONObject) orderList.opt(i);
                vo = new KjskTransRecorderVO();
                vo.amount = obj.optString("amount");
                vo.bankCardNo = obj.optString("bankCardNo");
                vo.createTime = obj.optString("createTime");
                vo.status = obj.optString("status");
                recorderList.add(vo);
            }
            result.list = recorderList;
            return result;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * All three fields are optional. resultValue is read with optString, so an object or array
     * there arrives as its JSON text.
     */
    public static ResponseKcBean parseResponseKcBean(String jsonString) throws WSError {
        ResponseKcBean vo = new ResponseKcBean();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1104, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            vo.resultCode = jsonObject.optString("resultCode");
            vo.resultMsg = jsonObject.optString("resultMsg");
            vo.resultValue = jsonObject.optString("resultValue");
            return vo;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Reads the nested "resultValue" object and maps each entry's "phone" to creditCardNo and
     * "parValue" to paybackAmount. Unlike parseCCPBData, amounts are not passed through
     * formatAmount. The status key is "Status" with a capital S.
     */
    public static KcRecorderResult parseCCPBResultKCP(String jsonString) throws WSError {
        KcRecorderResult result = new KcRecorderResult();
        ArrayList<CCPBVO> ccpbList = new ArrayList<CCPBVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1104, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            // jsonObject is reassigned to the nested object here, so the reads below see
            // "resultValue", not the top level.
            jsonObject = jsonObject.getJSONObject("resultValue");
            result.totalNum = jsonObject.optString("totalNum");
            // "totalObject" must be an array inside "resultValue", while "totalNum" beside it is
            // optional.
            JSONArray array = jsonObject.getJSONArray("totalObject");
            JSONObject obj;
            CCPBVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new CCPBVO();
                vo.createTime = obj.optString("createDate");
                vo.creditCardNo = obj.optString("phone");
                vo.paybackAmount = obj.optString("parValue");
                vo.status = obj.optString("Status");
                ccpbList.add(vo);
            }
            result.ccpbList = ccpbList;
            return result;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Has the same nested shape as parseCCPBResultKCP, but creditCardNo comes from "bankCard" and
     * paybackAmount from "amount". Both methods fill the same four CCPBVO fields.
     */
    public static KcRecorderResult parseCCPBResultKCA(String jsonString) throws WSError {
        KcRecorderResult result = new KcRecorderResult();
        ArrayList<CCPBVO> ccpbList = new ArrayList<CCPBVO>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1104, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            jsonObject = jsonObject.getJSONObject("resultValue");
            result.totalNum = jsonObject.optString("totalNum");
            JSONArray array = jsonObject.getJSONArray("totalObject");
            JSONObject obj;
            CCPBVO vo;
            for (int i = 0; i < array.length(); i++) {
                obj = (JSONObject) array.opt(i);
                vo = new CCPBVO();
                vo.createTime = obj.optString("createDate");
                vo.creditCardNo = obj.optString("bankCard");
                vo.paybackAmount = obj.optString("amount");
                vo.status = obj.optString("Status");
                ccpbList.add(vo);
            }
            result.ccpbList = ccpbList;
            return result;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * The nested "result" object is read only when resultCode is "00", and in that case it is
     * required. A "00" reply without it ends in E000.
     */
    public static BBPOSTransResult parseBBPOSTransResult(String jsonString) throws WSError {
        BBPOSTransResult result = new BBPOSTransResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1106, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject versionObj = null;
            result.resultcode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            // For any code other than "00", only resultcode and resultMsg are set, even if a full
            // "result" object is present.
            if ("00".equals(result.resultcode)) {
                versionObj = jsonObject.getJSONObject("result");
                result.externalId = versionObj.optString("externalId");
                result.responseCode = versionObj.optString("responseCode");
                result.TLV = versionObj.optString("TLV");
                // The server key is "settleData", while the bean field is dateSettlement.
                result.dateSettlement = versionObj.optString("settleData");
                result.exCode = versionObj.optString("exCode");// 撤销原文
            }
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Uses optJSONObject, so a "00" reply without "result" still returns, with posCati and shopNo
     * unset. parseBBPOSTransResult fails in that same case.
     */
    public static BBPOSInitializationResult parseBBPOSInitializationResult(String jsonString)
            throws WSError {
        BBPOSInitializationResult result = new BBPOSInitializationResult();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1106, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject versionObj = null;
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            if ("00".equals(result.resultCode)) {
                // optJSONObject returns null when "result" is absent or not an object, hence the
                // null check.
                versionObj = jsonObject.optJSONObject("result");
                if (versionObj != null) {
                    result.posCati = versionObj.optString("posCati");
                    result.shopNo = versionObj.optString("shopNo");
                }
            }
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }


    /**
     * Never throws: it skips checkMsg, hands any failure to MeA.e and returns the partly filled
     * result. A body that is not JSON gives a result with no fields set.
     */
    public static BBbtUndoTransResult parseBBbtUndoTransResult(String jsonString) {
        BBbtUndoTransResult result = new BBbtUndoTransResult();
        MeA.i("BBpos-json撤销进来了");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            result.resultCode = jsonObject.optString("resultCode");
            // optJSONObject returns null when "result" is missing, so this line throws
            // NullPointerException. The catch below logs it, and responseCode stays unset.
            result.responseCode = jsonObject.optJSONObject("result").optString("responseCode");
            // The NullPointerException on the line above skips this call, so a reply without
            // "result" never reaches MeA.i.
            MeA.i("--jsonObject bbpos--" + jsonObject);

        } catch (Exception e) {
            MeA.e("-bb撤销-parseBBbtUndoTransResult--" + e);
        }
        return result;

    }

    /**
     * receiverBankName is required via getString. Its absence, like any other failure, maps to
     * E000.
     */
    public static Yhktype parseResponseYhktype(String jsonString) throws WSError {
        Yhktype vo = new Yhktype();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            vo.receiverBankName = jsonObject.getString("receiverBankName");
            return vo;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Only resultCode and resultMsg are copied. The whole parsed object is also printed and passed
     * to MeA.i.
     */
    public static PlayerTransferBean parseResponsePlayer(String jsonString) throws WSError {
        PlayerTransferBean vo = new PlayerTransferBean();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            vo.resultCode = jsonObject.optString("resultCode");
            vo.resultMsg = jsonObject.optString("resultMsg");
            System.out.println(jsonObject + "付款人信息返回参数");
            MeA.i(jsonObject + "付款人信息返回参数");
            return vo;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Reads totalNum and resultCode from the top level with optString, then the required
     * "totalObject" array. All five fields of each entry are optional.
     */
    public static HistorylistResult historyResponseYHlstype(String jsonString) throws WSError {
        HistorylistResult result = new HistorylistResult();
        ArrayList<HistoryBean> recorderList = new ArrayList<HistoryBean>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.totalNum = jsonObject.optString("totalNum");
            result.resultCode = jsonObject.optString("resultCode");
            JSONArray orderList = jsonObject.getJSONArray("totalObject");
            JSONObject obj;
            HistoryBean vo;
            for (int i = 0; i < orderList.length(); i++) {
                obj = (JSONObject) orderList.opt(i);
                vo = new HistoryBean();
                vo.amount = obj.optString("amount");
                vo.result = obj.optString("result");
                vo.payerBankcardNo = obj.optString("payerBankcardNo");
                vo.receiverBankcardNo = obj.optString("receiverBankcardNo");
                vo.time = obj.optString("time");
                recorderList.add(vo);
            }
            result.historylist = recorderList;
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Has the same layout as historyResponseYHlstype ("totalNum", "resultCode" and a required
     * "totalObject"), but keeps only receiverName and receiverBankCard for each entry.
     */
    public static AutoCompletList AutoComple(String jsonString) throws WSError {
        AutoCompletList result = new AutoCompletList();
        ArrayList<AutoCompletBean> recorderList = new ArrayList<AutoCompletBean>();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result.totalNum = jsonObject.optString("totalNum");
            result.resultCode = jsonObject.optString("resultCode");
            JSONArray orderList = jsonObject.getJSONArray("totalObject");
            JSONObject obj;
            AutoCompletBean vo;
            for (int i = 0; i < orderList.length(); i++) {
                obj = (JSONObject) orderList.opt(i);
                vo = new AutoCompletBean();
                vo.receiverName = obj.optString("receiverName");
                vo.receiverBankCard = obj.optString("receiverBankCard");
                recorderList.add(vo);
            }
            result.autoCompletlist = recorderList;
            return result;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }


    /**
     * Here and in the five parsers after it, a checkMsg error returns null instead of throwing.
     * Callers must handle a null result as well as WSError.
     */
    public static CreditRzFirstData parseCreditRzFirstData(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            // The server's errCode and errMsg are dropped here; the caller only sees null.
            return null;
        }
        try{
            CreditRzFirstData creditRzFirstData = new CreditRzFirstData();
            JSONObject jsonObject = new JSONObject(jsonString);
            String code = jsonObject.optString("code");
            // Any code other than "00" returns a bean with only code and msg set, leaving all
            // credit fields unset.
            if (!TextUtils.equals(code,"00")){
                creditRzFirstData.code =jsonObject.optString("code");
                creditRzFirstData.msg = jsonObject.optString("msg");
                return creditRzFirstData;
            }

            // On the "00" path, code and msg are read again and the remaining fields are added.
            // All of them are optional and default to empty strings.
            creditRzFirstData.code =jsonObject.optString("code");
            creditRzFirstData.msg = jsonObject.optString("msg");
            creditRzFirstData.customerName = jsonObject.optString("customerName");
            creditRzFirstData.expectProName = jsonObject.optString("expectProName");
            creditRzFirstData.availableAmount = jsonObject.optString("availableAmount");
            creditRzFirstData.posType = jsonObject.optString("posType");
            creditRzFirstData.amount0 = jsonObject.optString("amount0");
            creditRzFirstData.amount1 = jsonObject.optString("amount1");
            creditRzFirstData.amount2 = jsonObject.optString("amount2");

            List<String> nameList = null;
            // optString returns "" when "supportbank" is absent, so supportBank stays null in that
            // case, not an empty list. If "supportbank" is present but is not an array,
            // getJSONArray throws and the call ends in WSError(SERVER_ERR, "E000").
            if (!TextUtils.isEmpty(jsonObject.optString("supportbank"))){

                JSONArray nameArr = jsonObject.getJSONArray("supportbank");
                nameList = new ArrayList<>();
                for(int i=0;i<nameArr.length();i++){
                    nameList.add(nameArr.optString(i));
                }

            }


            creditRzFirstData.supportBank = nameList;


            return creditRzFirstData;
        }catch (Exception e){
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * All five fields are optional, so any JSON object without "errCode" yields a bean. Callers
     * must inspect code and resultCode themselves.
     */
    public static T0ProgressData parseT0ProcessData(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            return null;
        }
        try{
            T0ProgressData t0ProgressData = new T0ProgressData();
            JSONObject jsonObject = new JSONObject(jsonString);
            t0ProgressData.code =jsonObject.optString("code");
            t0ProgressData.msg = jsonObject.optString("msg");
            t0ProgressData.resultCode = jsonObject.optString("resultCode");
            t0ProgressData.posType = jsonObject.optString("posType");
            t0ProgressData.hasProduct = jsonObject.optString("hasProduct");

            return t0ProgressData;
        }catch (Exception e){
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * "object" is required through getJSONObject, so a reply without it throws and ends as E000
     * rather than returning code and msg.
     */
    public static TransLimitData parseTransLimitData(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            return null;
        }
        try{
            TransLimitData transLimitData = new TransLimitData();
            JSONObject jsonObject = new JSONObject(jsonString);
            transLimitData.code =jsonObject.optString("code");
            transLimitData.msg = jsonObject.optString("msg");
            // From the top level, only "code" and "msg" are read. The limit values all come from
            // this nested object.
            JSONObject object = jsonObject.getJSONObject("object");
            transLimitData.creditCardAuthStatus = object.optString("creditCardAuthStatus");
            transLimitData.currentLimit = object.optString("currentLimit");
            transLimitData.userName = object.optString("userName");

            return transLimitData;
        }catch (Exception e){
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Requires the same nested "object" as parseTransLimitData. Inside it, every limit uses
     * optString: nine base keys with no suffix, then nine SettleW keys and nine SettleQ keys, 27
     * in all.
     */
    public static TransLimitRzData parseTransLimitRzData(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            return null;
        }
        try{
            TransLimitRzData transLimitData = new TransLimitRzData();
            JSONObject jsonObject = new JSONObject(jsonString);
            transLimitData.code =jsonObject.optString("code");
            transLimitData.msg = jsonObject.optString("msg");
            JSONObject object = jsonObject.getJSONObject("object");

            // Missing limits become empty strings rather than failing the call, so a partly filled
            // object still returns a bean.
            transLimitData.creditCardCTDay = object.optString("creditCardCTDay");
            transLimitData.creditCardCTOnce =object.optString("creditCardCTOnce");
            transLimitData.creditCardICDay = object.optString("creditCardICDay");
            transLimitData.creditCardICOnce = object.optString("creditCardICOnce");
            transLimitData.debitCardCTDay = object.optString("debitCardCTDay");
            transLimitData.debitCardCTOnce = object.optString("debitCardCTOnce");
            transLimitData.debitCardICDay = object.optString("debitCardICDay");
            transLimitData.debitCardICOnce = object.optString("debitCardICOnce");
            transLimitData.sumDay = object.optString("sumDay");
                //t+n
                transLimitData.creditCardICOnceSettleW = object.optString("creditCardICOnceSettleW");
                transLimitData.creditCardCTOnceSettleW = object.optString("creditCardCTOnceSettleW");
                transLimitData.debitCardICOnceSettleW = object.optString("debitCardICOnceSettleW");
                transLimitData.debitCardCTOnceSettleW = object.optString("debitCardCTOnceSettleW");
                transLimitData.creditCardICDaySettleW = object.optString("creditCardICDaySettleW");
                transLimitData.creditCardCTDaySettleW = object.optString("creditCardCTDaySettleW");
                transLimitData.debitCardICDaySettleW = object.optString("debitCardICDaySettleW");
                transLimitData.debitCardCTDaySettleW = object.optString("debitCardCTDaySettleW");
                transLimitData.sumDaySettleW = object.optString("sumDaySettleW");

                //t+0
                transLimitData.creditCardICOnceSettleQ = object.optString("creditCardICOnceSettleQ");
                transLimitData.creditCardCTOnceSettleQ = object.optString("creditCardCTOnceSettleQ");
                transLimitData.debitCardICOnceSettleQ = object.optString("debitCardICOnceSettleQ");
                transLimitData.debitCardCTOnceSettleQ = object.optString("debitCardCTOnceSettleQ");
                transLimitData.creditCardICDaySettleQ = object.optString("creditCardICDaySettleQ");
                transLimitData.creditCardCTDaySettleQ = object.optString("creditCardCTDaySettleQ");
                transLimitData.debitCardICDaySettleQ = object.optString("debitCardICDaySettleQ");
                transLimitData.debitCardCTDaySettleQ = object.optString("debitCardCTDaySettleQ");
                transLimitData.sumDaySettleQ = object.optString("sumDaySettleQ");



            return transLimitData;
        }catch (Exception e){
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Mirrors parseCreditRzFirstData: a code other than "00" returns just code and msg.
     */
    public static MerchantInfoBean parseT0MerchantInfo(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            return null;
        }
        try{
            MerchantInfoBean t0MerchantInfo = new MerchantInfoBean();
            JSONObject jsonObject = new JSONObject(jsonString);
            String code = jsonObject.optString("code");
            // Only "00" goes on to read customerName, identityCard and bankCode, all as optional
            // strings.
            if (!TextUtils.equals(code,"00")){
                t0MerchantInfo.code =jsonObject.optString("code");
                t0MerchantInfo.msg = jsonObject.optString("msg");
                return t0MerchantInfo;
            }

            t0MerchantInfo.code =jsonObject.optString("code");
            t0MerchantInfo.msg = jsonObject.optString("msg");
            t0MerchantInfo.customerName = jsonObject.optString("customerName");
            t0MerchantInfo.identityCard =jsonObject.optString("identityCard");
            t0MerchantInfo.bankCode =jsonObject.optString("bankCode");

            return t0MerchantInfo;
        }catch (Exception e){
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Reads three optional fields with no check of code, so the caller decides success from code
     * or resultCode.
     */
    public static QueryIsSupportBean parseT0IsSupport(String jsonString) throws WSError {
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            return null;
        }
        try{
            QueryIsSupportBean queryIsSupportBean = new QueryIsSupportBean();
            JSONObject jsonObject = new JSONObject(jsonString);
            queryIsSupportBean.code =jsonObject.optString("code");
            queryIsSupportBean.msg = jsonObject.optString("msg");
            queryIsSupportBean.resultCode = jsonObject.optString("resultCode");

            return queryIsSupportBean;
        }catch (Exception e){
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }





    /*解析成List<ImageBean>*/
    public static List<Imagepath.ImageBean> parseImagePathResultCeshi(String imageString) {
        // Each array element must be an object with "cm", a "pm" array of strings, "token" and
        // "url". The method does not call checkMsg and never throws.
        Imagepath.ImageBean bean = null;
        Imagepath path = new Imagepath();
        try {
            JSONArray jsonArray = new JSONArray(imageString);
            // The parsed list is held in a local Imagepath, so each call returns its own list.
            path = new Imagepath();
            for (int i = 0; i < jsonArray.length(); i++) {
                 bean = new Imagepath.ImageBean();
                JSONObject jsonObjectt = (JSONObject) jsonArray.get(i);
                bean.cm = jsonObjectt.getString("cm");

                JSONArray jsonArray2 = jsonObjectt.getJSONArray("pm");
                for (int j=0;j<jsonArray2.length();j++){
                    // Each "pm" item is cast to String, so a non-string item raises
                    // ClassCastException, which the catch below handles like any other failure.
                    bean.pm.add(((String)jsonArray2.get(j)));
                }
                bean.token = jsonObjectt.getString("token");
                bean.url = jsonObjectt.getString("url");
                path.listbean.add(bean);
            }

        } catch (Exception e) {
            MeA.e("parseImagePathResult--err" + e);
        }
        // If the input is not a JSON array, this returns an empty list. A failure partway through
        // the array leaves the entries parsed so far in the returned list.
        return path.listbean;
    }

    /**
     * Returns banner entries only when "success" reads as the int 1. Any other value gives an
     * empty list. A missing key, bad JSON or a bad entry is handed to MeA.e, and the entries
     * parsed so far are returned.
     */
    public static List<ADInfo> parseDsImagePathResult(String imageString) {
        List<ADInfo> listImage = new ArrayList<>();

        try {
            JSONObject jsonObject1 = new JSONObject(imageString);
            // "result" and its "list" are required once success is 1. If either is missing, the
            // list returned is empty.
            if (jsonObject1.getInt("success") == 1){
                JSONObject jsonObject2 = jsonObject1.getJSONObject("result");
                JSONArray jsonArray = jsonObject2.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                     ADInfo bean = new ADInfo();
                    JSONObject jsonObjectt = (JSONObject) jsonArray.get(i);
                    // "image" fills the url, "title" the content and "url" the GgURL, so the
                    // bean's url holds the image address, not the link.
                    bean.setUrl(jsonObjectt.getString("image"));
                    bean.setContent(jsonObjectt.getString("title"));
                    bean.setGgURL(jsonObjectt.getString("url"));
                    listImage.add(bean);
                }
            }

        } catch (Exception e) {
            MeA.e("parseImagePathResult--err" + e);
        }
        return listImage;
    }

    /**
     * Uses the same parsing and success rule as parseDsImagePathResult, but produces MeADInfo
     * beans instead of ADInfo.
     */
    public static List<MeADInfo> parseDsImagePathResultMe(String imageString) {
        List<MeADInfo> listImage = new ArrayList<>();
        try {
            JSONObject jsonObject1 = new JSONObject(imageString);
            if (jsonObject1.getInt("success") == 1){
                JSONObject jsonObject2 = jsonObject1.getJSONObject("result");
                JSONArray jsonArray = jsonObject2.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    MeADInfo bean = new MeADInfo();
                    JSONObject jsonObjectt = (JSONObject) jsonArray.get(i);
                    bean.setUrl(jsonObjectt.getString("image"));
                    bean.setContent(jsonObjectt.getString("title"));
                    bean.setGgURL(jsonObjectt.getString("url"));
                    listImage.add(bean);
                }
            }

        } catch (Exception e) {
            MeA.e("parseImagePathResult--err" + e);
        }
        return listImage;
    }

    /**
     * All three fields are optional, and the server's "customerNo" is stored through
     * setCustomerCode.
     */
    public static TokenBean parseToken(String jsonString) throws WSError {
       TokenBean bean = new TokenBean();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            bean.setToken(jsonObject.optString("token"));
            bean.setCode(jsonObject.optString("code"));
            bean.setCustomerCode(jsonObject.optString("customerNo"));

            return bean;
        } catch (Exception e) {
            MeA.e("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }
    /**
     * Copies seven optional string fields from short server keys. A missing key gives an empty
     * string rather than an error, so callers must check responseCode before using the keys.
     */
    public static ResponseLefuTongLoginBean parseResponseLogin(String jsonString) throws WSError {
        ResponseLefuTongLoginBean vo = new ResponseLefuTongLoginBean();
        BusErr err = checkMsg(jsonString);
        if (err != null) {
            throw new WSError(1080, err.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            vo.customerNo = jsonObject.optString("cn");
            vo.lefuTongLoginKey = jsonObject.optString("ilk");
            vo.loginKey = jsonObject.optString("llk");
            vo.operatorCode = jsonObject.optString("oc");
            vo.macKey = jsonObject.optString("mk");
            vo.responseCode = jsonObject.optString("resultCode");
            vo.errorMsg = jsonObject.optString("resultMsg");
            // the response holds login and mac keys, so only the result code is logged
            MeA.i(vo.responseCode + "登录接口返回");
            return vo;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Skips checkMsg and never throws. An error object leaves resultCode and resultMsg as empty
     * strings, and bad JSON leaves them unset, so the caller decides success from resultCode.
     */
    public static TYResult paraTYResultT(String jsonString) {
        TYResult result = new TYResult();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");

        } catch (Exception e) {
            MeA.e("paraTYResult－－－err=="+e);
        }
        return result;
    }

    /**
     * Returns one of two kinds of text: the "result" array as JSON text when resultCode is "00",
     * or otherwise the resultCode itself. Array text starts with "[", so a reply with resultCode
     * "00" and result [0.6] returns "[0.6]", while resultCode "99" returns "99".
     */
    public static String parseTransFee(String jsonString) throws WSError {
        try {
            // checkMsg sits inside the try, so its own WSError for text that is not JSON is also
            // replaced by the catch below.
            BusErr err = checkMsg(jsonString);
            if (err != null) {
                // This WSError is thrown inside the try, and the catch (Exception) below replaces
                // it with WSError(SERVER_ERR, "E00"), so the server's errCode never reaches the
                // caller.
                throw new WSError(MeA.SERVER_ERR, err.errCode);
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            // resultCode is required here via getString. A reply without it fails with "E00" (two
            // zeros), not the "E000" used elsewhere in this class.
            String resultCode = jsonObject.getString("resultCode");
            if ("00".equals(resultCode)) {
                // getJSONArray throws when "result" is missing or is not an array, and that
                // exception surfaces as WSError(SERVER_ERR, "E00").
                String rate = jsonObject.getJSONArray("result").toString();
                return  rate;
            }
            return resultCode;
        } catch (Exception e) {
            MeA.e("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E00");
        }
    }



}
