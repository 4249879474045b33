package com.rennemex.merchantedition.kdbib.mobile.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * NFC consume: the contactless card the NFC pay screen read (track 2, card number, chip data, the
 * PIN block) and the amount reach the host, which charges the card; the signature screen follows
 * with the host's reference number.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTradingTest {

    @Before
    public void merchant() throws Exception {
        MePay.merchant();
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void theCardIsChargedAndTheSignatureFollows() throws Exception {
        Activity sign = MePay.follow(read());
        assertEquals(NFCSign.class, sign.getClass());
        assertEquals(12, sign.getIntent().getStringExtra("retrievalReferenceNumber").length());
        assertEquals(PayHost.OPENING_BALANCE - 1880, MePay.host.balance("6214831234567890"));
    }

    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        Activity trading;
        synchronized (MePay.host) { // the host answers only after the 60 s
            trading = read();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        }
        assertEquals(NFCSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 1880, MePay.host.balance("6214831234567890"));
    }

    @Test
    public void aKeptSignatureIsSentAgainWithoutDrawing() throws Exception {
        // "sign again" on the order list for an NFC order whose picture was kept (signFlag 0)
        queryOrdersDealerBan.OrderList order = new queryOrdersDealerBan().new OrderList();
        order.orderNo = "000000000001";
        order.amount = "18.80";
        order.realCardNo = "6214831234567890";
        order.batchNo = "000001";
        order.traceNo = "000001";
        AppContext.commonSaveData(AppContext.appContext, "sign_pic_" + order.orderNo, "0A0B0C0D0E0F");
        Activity sign = MePay.open(NFCSign.class, MePay.intent(NFCSign.class).putExtra("signFlag", 0)
                .putExtra("toSignOrderInfo", order));
        MePay.awaitSignResult();
        assertEquals("", AppContext.commonReadData(sign, "sign_pic_" + order.orderNo));
    }

    /** The card the NFC pay screen read, 18.80 to pay; the trading screen opened. */
    private static Activity read() {
        AppContext.amountForShow = "18.80";
        AppContext.amount = MeTools.formatAmount("18.80");
        AppContext.track2Data = "6214831234567890=25122011234567890";
        AppContext.debitCardNoField2 = "6214831234567890";
        AppContext.validity = "2512";
        AppContext.panSerial = "01";
        AppContext.field55 = "9F2608A1B2C3D4E5F607089F2701809F02060000000018809F37040A0B0C0D";
        AppContext.pinBlock = "";
        return MePay.open(NfcTrading.class, MePay.intent(NfcTrading.class));
    }
}
