/*
 * The first test makes a consume through MePay, then undoes it from the order list and checks that
 * the card's balance returns to the opening value. The second test skips the list. It fills the
 * AppContext fields the undo screen works from and points the socket trade at a server that
 * accepts but never answers, then expects the timeout message. Amounts are in fen, so 25.00 is
 * 2500.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.RepealCheck;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Undoing a TY consume from the order list: the order's undo button, the operator's password
 * checked, the card swiped again and the PIN typed; the host voids the order and credits the card
 * back, and the undo screen says so.
 */
@RunWith(RobolectricTestRunner.class)
public class TYUndoTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";
    /**
     * The track-2 data before the '=' separator; the host keys balances by it.
     */
    private static final String PAN = "6222021234567890123";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theListedConsumeIsUndone() throws Exception {
        MePay.follow(MePay.trade(TYTrading.class, TRACK2, "25.00"));
        assertEquals(PayHost.OPENING_BALANCE - 2500, MePay.host.balance(PAN));
        AppContext.updateOrders = true;
        Activity orders = MePay.open(MeOrderScreen.class, MePay.intent(MeOrderScreen.class));
        final ListView list = (ListView) orders.findViewById(R.id.order_list);
        // The list fills later from the host, so the test waits until the adapter has at least one
        // row.
        MePay.await("the host's orders", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // getView inflates row 0 straight from the adapter, so its undo button can be clicked
        // without a laid-out list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        Activity check = MePay.follow(orders);
        assertEquals(RepealCheck.class, check.getClass());
        MePay.type(check, R.id.repeal_check_password, "pw-1");
        // The card is queued before the swipe screen opens so the simulated reader has it ready.
        SimReader.setCard(TRACK2, null);
        MePay.click(check, R.id.check_sure);
        Activity swipe = MePay.follow(check);
        assertEquals(TYSwipAndPIN.class, swipe.getClass());
        MePay.typePin("123456");
        Activity undo = MePay.follow(swipe);
        assertEquals(TYUndoTrading.class, undo.getClass());
        assertEquals(undo.getString(R.string.repeal_succecss),
                MePay.awaitText(undo, com.jf.ocr.sdk.R.id.title, undo.getString(R.string.repeal_succecss)));
        // Back at the opening balance: the 2500 taken by the consume has been credited back.
        assertEquals(PayHost.OPENING_BALANCE, MePay.host.balance(PAN));
    }

    @Test
    public void aHostThatDoesNotAnswerShowsTheTimeout() throws Exception {
        // No consume runs in this test, so the original trade is set by hand: 000000002500 is
        // 25.00, matching the amount passed to trade below, with batch and trace numbers copied
        // from the current ones.
        AppContext.purchaseVoidAmount = "000000002500";
        AppContext.purchaseVoidOrderNo = "000000000001";
        AppContext.purchaseVoidbatchNo = AppContext.batchNo;
        AppContext.purchaseVoidTrackNo = AppContext.systemTrackingNumber;
        // a host that takes the connection and never answers: the read times out
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(MePay.host.address()));
        try {
            // Only the socket address and port change; the HTTP base stays the host's.
            AppConfig2.pointAt(MePay.host.address(), silent.getLocalPort(), MePay.host.httpBase());
            Activity undo = MePay.trade(TYUndoTrading.class, TRACK2, "25.00");
            String timeout = undo.getString(R.string.error_operator_timeout, undo.getString(R.string.error_net));
            assertEquals(timeout, MePay.awaitText(undo, R.id.fail_reason, timeout));
        } finally {
            // Closed in finally so the port is released even when an assertion fails.
            silent.close();
        }
    }
}
