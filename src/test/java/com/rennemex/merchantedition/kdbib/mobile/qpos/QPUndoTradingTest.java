/*
 * Drives a purchase and its void through the A19 screens under Robolectric and checks the card
 * balance that the test host PayHost keeps. consume opens the swipe screen, presents TRACK2 on the
 * QPOSService stub, types the PIN and follows the swipe, trading and sign screens, returning the
 * sign screen's retrievalReferenceNumber. undo hands that number to voidSwipe, which loads the
 * void fields into AppContext and gets past the password check; undo then presents the card again
 * and lands on QPUndoTrading. Balances count hundredths, so a 25.00 purchase lowers
 * OPENING_BALANCE by 2500.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.dspread.xpos.QPOSService;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.RepealCheck;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Consume and its undo with the A19 (QPOS): the card swiped on the reader and the PIN typed on the
 * phone, the purchase approved and the signature screen opened; then the void as the order list
 * starts it (the operator's password checked, the same card swiped again), the card credited back.
 */
@RunWith(RobolectricTestRunner.class)
public class QPUndoTradingTest {

    /**
     * PAN is TRACK2 up to the '=' separator, and the host's balance is looked up by PAN, so the
     * two constants must name the same card.
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";
    private static final String PAN = "6222021234567890123";

    @Before
    public void signedInReader() throws Exception {
        MePay.merchant();
        // Signs in a Qpos device whose id is characters 4 to 19 (16 of them) of the stub's posId,
        // together with the stub's address.
        MePay.signedIn(MeDevizeType.Qpos, QPOSService.posId.substring(4, 20), QPInitializationQpos.class,
                QPOSService.deviceAddress);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    /** A purchase through the A19's swipe and trading screens; the host's reference number. */
    private String consume(String yuan) throws Exception {
        // The screens read the amount from AppContext statics, so the display text and the
        // formatted amount are both set before the screen opens.
        AppContext.amountForShow = yuan;
        AppContext.amount = MeTools.formatAmount(yuan);
        Activity swipe = MePay.open(QPSwipAndPIN.class, MePay.intent(QPSwipAndPIN.class).putExtra("businessType", 21));
        QPOSService.presentCard(TRACK2, null);
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(QPTrading.class, trading.getClass());
        Activity sign = MePay.follow(trading);
        assertEquals(QPSign.class, sign.getClass());
        // This number becomes purchaseVoidOrderNo in voidSwipe, and that field is how the void
        // names the trade to reverse.
        return sign.getIntent().getStringExtra("retrievalReferenceNumber");
    }

    /** The void as the order list hands it on (the order's amount, batch, trace, reference number). */
    private Activity undo(String rrn, String yuan) throws Exception {
        Activity swipe = voidSwipe(rrn, yuan);
        QPOSService.presentCard(TRACK2, null);
        MePay.typePin("123456");
        Activity undo = MePay.follow(swipe);
        assertEquals(QPUndoTrading.class, undo.getClass());
        return undo;
    }

    /** The void's swipe screen, reached through the operator's password. */
    private Activity voidSwipe(String rrn, String yuan) throws Exception {
        AppContext.purchaseVoidAmount = MeTools.formatAmount(yuan);
        // Batch and trace come from AppContext's current batchNo and systemTrackingNumber, not
        // from the consume's screens, so the void carries whatever those fields hold when it
        // starts.
        AppContext.purchaseVoidbatchNo = AppContext.batchNo;
        AppContext.purchaseVoidTrackNo = AppContext.systemTrackingNumber;
        AppContext.purchaseVoidOrderNo = rrn;
        AppContext.debitCardNoForShow = MeTools.hideCardNo(PAN);
        AppContext.amount = MeTools.formatAmount(yuan);
        AppContext.amountForShow = yuan;
        // The operator's password pw-1 is typed and confirmed, and only after that does follow
        // reach the swipe screen, which is asserted to be QPSwipAndPIN.
        Activity check = MePay.open(RepealCheck.class, MePay.intent(RepealCheck.class).putExtra("amount", yuan));
        MePay.type(check, R.id.repeal_check_password, "pw-1");
        MePay.click(check, R.id.check_sure);
        Activity swipe = MePay.follow(check);
        assertEquals(QPSwipAndPIN.class, swipe.getClass());
        return swipe;
    }

    @Test
    public void theConsumeIsUndoneAndTheCardCreditedBack() throws Exception {
        String rrn = consume("25.00");
        assertEquals(PayHost.OPENING_BALANCE - 2500, MePay.host.balance(PAN));
        Activity undo = undo(rrn, "25.00");
        assertEquals(undo.getString(R.string.repeal_succecss),
                MePay.awaitText(undo, com.jf.ocr.sdk.R.id.title, undo.getString(R.string.repeal_succecss)));
        // The void credits back the 2500 that the consume took, so the balance returns to exactly
        // OPENING_BALANCE.
        assertEquals(PayHost.OPENING_BALANCE, MePay.host.balance(PAN));
    }

    /** The consume's 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
    @Test
    public void aConsumeAnsweredAfterTheCountdownIsSigned() throws Exception {
        Activity trading = MePay.trade(QPTrading.class, TRACK2, "25.00");
        // Idling the main looper for 61 s passes the 60 s countdown. The countdown view is still
        // visible, and the approval that follows still leads to QPSign and a charge of 2500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(QPSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 2500, MePay.host.balance(PAN));
    }

    @Test
    public void aVoidWithAnotherCardGoesBackWithoutAskingThePin() throws Exception {
        // No card is on the reader while the password check runs. The different card is presented
        // only once the void's swipe screen is open, and the reader is cleared again afterwards.
        QPOSService.presentCard(null, null);
        Activity swipe = voidSwipe("000000999999", "25.00");
        QPOSService.presentCard("6222029876543210987=2512101000001230", null);
        Activity back = MePay.follow(swipe);
        QPOSService.presentCard(null, null);
        assertEquals(MeOrderScreen.class, back.getClass());
        // Every dialog shown during the test is checked, and none may still be showing the PIN
        // field input_pwd_32, so the void must be dropped before any PIN is asked for.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d.findViewById(R.id.input_pwd_32) != null);
        }
    }

    @Test
    public void anUnknownTradeIsNotUndone() throws Exception {
        // No consume was made, so the reference 000000999999 matches no trade. The host answers
        // with an error and the balance stays at OPENING_BALANCE.
        Activity undo = undo("000000999999", "25.00");
        assertEquals(undo.getString(R.string.transaction_error),
                MePay.awaitText(undo, com.jf.ocr.sdk.R.id.title, undo.getString(R.string.transaction_error)));
        assertEquals(PayHost.OPENING_BALANCE, MePay.host.balance(PAN));
    }
}
