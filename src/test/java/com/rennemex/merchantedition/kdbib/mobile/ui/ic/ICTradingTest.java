package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvotro.android.ftf.Util;
import com.elvotro.protol.android.BLECommandController;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Consume with the I21B (IC), set up by its initialisation screen: the card the swipe screen leaves
 * reaches the host with the reader's MAC, and the approval opens the signature screen; a KC top-up
 * that the host declines opens the failure screen once.
 */
@RunWith(RobolectricTestRunner.class)
public class ICTradingTest {

    @Before
    public void signedInReader() throws Exception {
        MePay.merchant();
        // the reader's serial number is its key serial number, as hex
        MePay.signedIn(MeDevizeType.IC, Util.BinToHex(BLECommandController.ksn), InitializationIC.class, null);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void consumeReachesTheHostAndTheSignatureFollows() throws Exception {
        Activity trading = MePay.trade(ICTrading.class, "6222021234567890123=2512101000001230", "30.00");
        assertEquals(ICSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        Activity trading = MePay.trade(ICTrading.class, "6222021234567890123=2512101000001230", "30.00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(ICSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** A chip card (its online data has no 9B): the signature screen gets the card's field 55, not an empty one. */
    @Test
    public void aChipCardSaleGivesTheSignatureItsIcData() throws Exception {
        BLECommandController.presentCard("6222021234567890123=2512101000001230", null, "4F08A000000333010101" + "5F340101");
        AppContext.amountForShow = "12.34";
        AppContext.amount = MeTools.formatAmount("12.34");
        Activity swipe = MePay.open(ICSwipAndPIN.class, MePay.intent(ICSwipAndPIN.class).putExtra("businessType", 21));
        MePay.typePin("");
        Activity trading = MePay.follow(swipe);
        assertEquals(ICTrading.class, trading.getClass());
        Activity sign = MePay.follow(trading);
        assertEquals(ICSign.class, sign.getClass());
        String field55 = sign.getIntent().getStringExtra("field55ForSign");
        assertTrue("field 55 for the signature: " + field55, field55.startsWith("9F2608"));
    }

    /** A repeal with a chip card other than the original trade's: the card is refused and the order list opens again. */
    @Test
    public void aRepealWithAnotherChipCardIsRefused() throws Exception {
        BLECommandController.presentCard("6222021234567890123=2512101000001230", null, "4F08A000000333010101" + "5F340101");
        AppContext.amountForShow = "12.34";
        AppContext.amount = MeTools.formatAmount("12.34");
        AppContext.debitCardNoForShow = MeTools.hideCardNo("6222029876543219876");
        final Activity swipe = MePay.open(ICSwipAndPIN.class, MePay.intent(ICSwipAndPIN.class).putExtra("businessType", 31));
        MePay.await("the swipe screen closing", new Callable<Boolean>() {
            public Boolean call() {
                return swipe.isFinishing();
            }
        });
        assertEquals(MeOrderScreen.class.getName(), shadowOf(swipe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeclinedTopUpOpensTheFailureScreenOnce() throws Exception {
        // more than the card holds: the host answers 51
        Activity trading = MePay.trade(ICKcTrading.class, "6222021234567890123=2512101000001230", "20000.00");
        Activity failed = MePay.follow(trading);
        assertEquals(UIKcSuccessOrFail.class, failed.getClass());
        assertEquals("fail", failed.getIntent().getStringExtra("state"));
        MePay.idle();
        Intent again = shadowOf(trading).getNextStartedActivity();
        assertNull(again == null ? null : again.getComponent().getClassName(), again);
        assertEquals(PayHost.OPENING_BALANCE, MePay.host.balance("6222021234567890123"));
    }
}
