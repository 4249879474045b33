/*
 * Checks the trade-management screens against a host that AccountHost starts and logs into before
 * each test. Trades are created by calling the business classes directly. sale binds a reader
 * serial, fetches its parameters, signs in over ISO 8583 for keys and sends a MAC'd purchase,
 * while nfcSale sends one contactless sale. The tests then wait on UITradeManageActivity's
 * sticky-header list and follow an item into UITradeDetail and the cash history. They also feed a
 * detail answer straight into UITradeDetail's observer, and draw the list to count month headers.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import cn.welvimex.tech.api.constant.DESUtil;

import com.google.gson.Gson;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.request.RequestBindDeviceBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBindDeviceImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.kdbib.mobile.client.frame.RequestBean;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.TestPos;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestNfcBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessNfcPayImpl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Trade management against the stand-in host: a sale the merchant's reader made (through the
 * business calls the swipe screens use) is listed and its details shown; the withdrawals (none yet);
 * sales of a contactless card held to the phone are listed like a reader's, under one header for their
 * month when the list is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeManageTest {

    @Before
    public void setUp() throws Exception {
        // sale and nfcSale read the operator code and keys from AccountHost.session, so the host
        // and the login must come first.
        AccountHost.start();
        AccountHost.login(RuntimeEnvironment.getApplication(), "6222021234567890128");
    }

    @Test
    public void saleIsListedAndShownInDetail() throws Exception {
        // 000000012345 in fen is 123.45, the amount asserted on the listed item below.
        sale("000000012345");
        final UITradeManageActivity trades = AccountHost.open(UITradeManageActivity.class);
        final StickyListHeadersListView list = (StickyListHeadersListView) trades.findViewById(R.id.trade_manage_list);
        // Polls until the adapter exists and holds exactly one trade, the sale just made.
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }));
        TradeItemBean sale = (TradeItemBean) list.getAdapter().getItem(0);
        assertEquals("123.45", sale.getAmount());

        trades.onItemClick(null, null, 0, 0);
        final UITradeDetail detail = (UITradeDetail) AccountHost.follow(trades);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AccountHost.host.received("order/getYearOrderInfo").size() == 1;
            }
        }));
        // The detail screen must have asked the host once for that year's order info, with the
        // listed sale's orderNo.
        assertEquals(sale.getOrderNo(), AccountHost.host.received("order/getYearOrderInfo").get(0).get("orderNo"));
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) detail.findViewById(R.id.tv_swipe_fee)).getText().toString().endsWith("元");
            }
        }));

        // The same trade screen opens the cash history; with no withdrawals made, its reason field
        // must show the no-history string.
        AccountHost.click(trades, R.id.ll_cash_history);
        final UICashHistoryActivity cash = (UICashHistoryActivity) AccountHost.follow(trades);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cash.getString(R.string.ui_cash_nohistory)
                        .equals(((TextView) cash.findViewById(R.id.tv_tradeerr_reason)).getText().toString());
            }
        }));
    }

    @Test
    public void aDetailWithoutProgressStepsIsStillShown() throws Exception {
        TradeItemBean sale = new Gson().fromJson("{\"cardNo\":\"0000\",\"orderType\":\"MD\",\"orderNo\":\"1\"}",
                TradeItemBean.class);
        UITradeDetail detail = AccountHost.open(UITradeDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), UITradeDetail.class).putExtra("tradeBean", sale));
        // The answer is pushed by reflection into mTradeDetailObserver, so the body is exact: a
        // success whose progress list is empty while progress is flagged to be shown.
        Field answer = UITradeDetail.class.getDeclaredField("mTradeDetailObserver");
        answer.setAccessible(true);
        ((SimpleObserver<?>) answer.get(detail)).onNext("{\"returnCode\":\"0000\",\"object\":{\"cardFee\":\"1.00\","
                + "\"status\":\"SUCCESS\",\"orderType\":\"MD\",\"showSettleMethodAndProgress\":\"true\",\"progress\":[]}}");
        AccountHost.idle();
        // The cardFee of 1.00 must appear as 1.00元 despite the empty progress.
        assertEquals("1.00元", ((TextView) detail.findViewById(R.id.tv_swipe_fee)).getText().toString());
    }

    @Test
    public void nfcSalesAreListedLikeAReadersSaleUnderTheirMonth() throws Exception {
        nfcSale("000000002370");
        nfcSale("000000014105");

        UITradeManageActivity trades = AccountHost.open(UITradeManageActivity.class);
        final StickyListHeadersListView list = (StickyListHeadersListView) trades.findViewById(R.id.trade_manage_list);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        }));
        // Item 0 is the second sale sent (14105 fen, so 141.05), and its real card number is the
        // one in the NFC data.
        TradeItemBean sale = (TradeItemBean) list.getAdapter().getItem(0);
        assertEquals("141.05 6214831234567890", sale.getAmount() + " " + sale.getRealCardNo());
        // the list laid out and drawn as the display does: both sales under their month's one header
        View root = trades.getWindow().getDecorView();
        // The whole window is measured at exactly 720x1280, laid out and drawn into a bitmap, so
        // the texts counted are those of the list as drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        // Exactly one 本月: both sales share their month's single header.
        assertEquals(1, Collections.frequency(Screens.texts(trades), "本月"));
    }

    /** The sale that NfcTrading sends for a contactless card held to the phone (amount: 12 digits, in fen). */
    private static void nfcSale(String amount) throws Exception {
        RequestNfcBean nfc = new RequestNfcBean();
        nfc.field5 = "phone-1";
        nfc.operatorCode = AccountHost.session.getString("oc");
        nfc.loginKey = AccountHost.session.getString("ilk");
        nfc.macKey = AccountHost.session.getString("mk");
        nfc.errRes = "00";
        // Pipe-separated data, with the card number first and the 12-digit amount second.
        nfc.setData("6214831234567890|" + amount + "|6214831234567890=2512201|2512|001||", 0);
        assertEquals("00", new BusinessNfcPayImpl().send(nfc).responseCode);
    }

    /** A purchase of this amount (12 digits, in fen) on a reader bound and signed in for the merchant. */
    private static void sale(String amount) throws Exception {
        JSONObject login = AccountHost.session;
        // Binding and then fetching parameters for serial SN-TRADES must come before the sign-in,
        // which needs the terminal code, shop code and masterKeyValue from the parameter answer.
        RequestBindDeviceBean bind = session(new RequestBindDeviceBean(), login);
        bind.setData("SN-TRADES");
        assertEquals("00", new BusinessBindDeviceImpl().send(bind).responseCode);
        RequestUpdateParamBean params = session(new RequestUpdateParamBean(), login);
        params.setData("SN-TRADES", "1");
        ResponseUpdateParamBean p = new BusinessUpdateParamsImpl().send(params);
        // The first 16 hex characters become 8 bytes, the DES key used below.
        byte[] tmk = ISO8583Utile.hexStringToByte(p.masterKeyValue.substring(0, 16));

        UnionPayBean signIn = new UnionPayBean();
        signIn.setSystemsTraceAuditNumber("000001");
        signIn.setCardAcceptorTerminalId(p.terminalCode);
        signIn.setCardAcceptorId(p.shopCode);
        signIn.setMsgTypeCode("00");
        signIn.setBatchNo("000001");
        signIn.setNetMngInfoCode("001");
        signIn.setOperator("01 ");
        // No InteractWithPos is passed for the sign-in, unlike the purchase.
        String keys = trans(login, TransType.SIGN_IN, signIn, null).getSwitchingData();
        // Takes the second half of the switching data and uses its first 16 hex characters as 8
        // bytes, decrypted with tmk into mak. For 80 characters, the second half starts at 40 and
        // characters 40 to 55 are used.
        byte[] mak = DESUtil.desDecrypt(ISO8583Utile.hexStringToByte(keys.substring(keys.length() / 2).substring(0, 16)), tmk);

        UnionPayBean card = new UnionPayBean();
        card.setPan("6222021234567890128");
        card.setProcessCode("000000");
        card.setAmount(amount);
        card.setSystemsTraceAuditNumber("000002");
        card.setPosEntryModeCode("021");
        card.setPosConditionCode("00");
        card.setCardAcceptorTerminalId(p.terminalCode);
        card.setCardAcceptorId(p.shopCode);
        card.setCurrencyCode("156");
        card.setMsgTypeCode("22");
        card.setBatchNo("000001");
        card.setNetMngInfoCode("000");
        // The TestPos built on mak is used both to encode the purchase and to decode its answer;
        // the response must be 00.
        assertEquals("00", trans(login, TransType.PURCHASE, card, new TestPos(mak)).getResponseCode());
    }

    /**
     * Wraps body in an ExtendPayBean of the given type and encodes it with pos, which may be null.
     * It sends the result with the session fields through BusinessTransImpl and decodes the
     * returned msg8583 with the same pos.
     */
    private static UnionPayBean trans(JSONObject login, TransType type, UnionPayBean body, InteractWithPos pos)
            throws Exception {
        ExtendPayBean<UnionPayBean> msg = new ExtendPayBean<UnionPayBean>();
        msg.setTransType(type);
        msg.setUnionPayBean(body);
        RequestTransBean req = session(new RequestTransBean(), login);
        req.setData(PosMessageEncoder.encoding(msg, pos));
        return PosMessageDecoder.decoding(new BusinessTransImpl().send(req).msg8583, pos);
    }

    /**
     * Fills any RequestBean with the phone id and the session's oc, ilk and mk, and returns it so
     * it can be built and filled in one expression. getString throws if a key is missing.
     */
    private static <T extends RequestBean> T session(T req, JSONObject login) throws Exception {
        req.field5 = "phone-1";
        req.operatorCode = login.getString("oc");
        req.loginKey = login.getString("ilk");
        req.macKey = login.getString("mk");
        return req;
    }
}
