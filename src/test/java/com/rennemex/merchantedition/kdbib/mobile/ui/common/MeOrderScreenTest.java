package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.InitializationTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYTrading;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.PullToRefreshView;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The order list after a TY consume that was left unsigned: the host's order and today's sum are
 * shown; "sign again" on it opens the TY signature screen for that order: with no copy kept on the
 * phone (signFlag 1) the signature drawn there, with a copy kept from a failed upload (signFlag 0)
 * that copy at once, reaches the host under the order's number (the copy is dropped only when the
 * host took it). Pulling the list up adds the host's next page of orders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeOrderScreenTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    /** A TY consume left unsigned; its reference number. */
    private String consume() throws Exception {
        // The signature screen after a 30.00 consume is never completed, which leaves the order
        // unsigned. Its intent carries the reference number.
        return MePay.follow(MePay.trade(TYTrading.class, TRACK2, "30.00")).getIntent().getStringExtra("retrievalReferenceNumber");
    }

    /** The order list as the host gives it, then "sign again" on its first order; the signature screen. */
    private Activity signAgain(String rrn, int signFlag) throws Exception {
        // Set before every open. These tests rely on the list being loaded from the host when the
        // screen opens.
        AppContext.updateOrders = true;
        Activity orders = MePay.open(MeOrderScreen.class, MePay.intent(MeOrderScreen.class));
        final ListView list = (ListView) orders.findViewById(R.id.order_list);
        // The host's orders arrive asynchronously, so the list is polled until it has a row.
        MePay.await("the host's orders", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        assertTrue(((TextView) orders.findViewById(R.id.today_deal_text01)).getText().toString().contains("30.00"));
        View row = list.getAdapter().getView(0, null, list);
        // The 19-digit card shows its first 6 and last 4 digits with six stars between, not one
        // star per hidden digit.
        assertEquals("622202******0123", ((TextView) row.findViewById(R.id.card_no)).getText().toString());
        row.findViewById(R.id.signAgain).performClick();
        Activity sign = MePay.follow(orders);
        assertEquals(TYSign.class, sign.getClass());
        // The default of 2 is neither 0 nor 1, so a missing extra fails the check.
        assertEquals(signFlag, sign.getIntent().getIntExtra("signFlag", 2));
        assertEquals(rrn, ((queryOrdersDealerBan.OrderList) sign.getIntent().getSerializableExtra("toSignOrderInfo")).orderNo);
        return sign;
    }

    @Test
    public void pullingUpAddsTheNextPageOfOrders() throws Exception {
        // Eleven consumes of 100 to 1100 fen. A page holds 10 orders, so one is left for the next
        // page.
        for (int fen = 100; fen <= 1100; fen += 100) {
            MePay.host.consume(AppContext.getCustomerNo(), "6222021234567890123", fen);
        }
        AppContext.updateOrders = true;
        MeOrderScreen orders = MePay.open(MeOrderScreen.class, MePay.intent(MeOrderScreen.class));
        final ListView list = (ListView) orders.findViewById(R.id.order_list);
        MePay.await("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 10;
            }
        });
        orders.onFooterRefresh((PullToRefreshView) orders.findViewById(R.id.main_pull_refresh_view));
        MePay.await("the next page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 11;
            }
        });
        // The order added by the next page is the 100-fen one, the first made. The first page held
        // the ten later ones.
        assertEquals("1.00", ((queryOrdersDealerBan.OrderList) list.getAdapter().getItem(10)).amount);
    }

    @Test
    public void anEmptyListIsShownAndPullingItUpAddsNothing() throws Exception {
        AppContext.updateOrders = true;
        final MeOrderScreen orders = MePay.open(MeOrderScreen.class, MePay.intent(MeOrderScreen.class));
        // An empty host gives zero orders and 0.00 yuan for today.
        assertEquals("Today: 0 orders, 0.00 yuan", MePay.awaitText(orders, R.id.today_deal_text01, "Today: 0"));
        orders.onFooterRefresh((PullToRefreshView) orders.findViewById(R.id.main_pull_refresh_view));
        // Lets the footer refresh finish before the count is read.
        MePay.idle();
        assertEquals(0, ((ListView) orders.findViewById(R.id.order_list)).getAdapter().getCount());
    }

    @Test
    public void anUnsignedOrderIsListedAndSignedAgain() throws Exception {
        String rrn = consume();
        // signFlag 1: no copy is kept, so the signature is drawn and sent under the reference
        // number.
        MePay.signAndSend(signAgain(rrn, 1), rrn);
    }

    @Test
    public void aKeptSignatureIsSentAgainWithoutDrawing() throws Exception {
        String rrn = consume();
        // an earlier upload failed: the signature screen kept the picture for a resend
        AppContext.commonSaveData(AppContext.appContext, "sign_pic_" + rrn, "0A0B0C0D0E0F");
        // signFlag 0 because a copy is kept. That copy is sent without drawing.
        Activity sign = signAgain(rrn, 0);
        MePay.awaitSignResult();
        // The kept copy is gone once the host has taken it.
        assertEquals("", AppContext.commonReadData(sign, "sign_pic_" + rrn));
    }
}
