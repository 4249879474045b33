/*
 * Robolectric tests that drive ConsumeScreen the way a merchant does, then follow each started
 * activity with MePay.follow through swipe, trading and signature. A JUnit rule sets up a
 * signed-in M35 around every test. The helper amount opens a new screen and presses keypad keys in
 * order. Other tests check the amount rules on the screen. The last test presets the card data in
 * AppContext and starts LDTrading directly, so back can be pressed throughout the trade.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.InitializationLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDTrading;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Consume as the merchant types it: the amount on the consume screen, the card swiped and the PIN
 * typed on the M35, the trade sent with the reader's MAC, the signature screen after the approval.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumeScreenTest {

    /**
     * The card number before '=' is the one the host's order must contain.
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    /**
     * As a JUnit rule, this runs around every test and leaves the M35 signed in through
     * InitializationLandi.
     */
    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.M35, InitializationLandi.class);

    /**
     * With no keys the screen is left empty, which the empty-amount test relies on.
     */
    private ConsumeScreen amount(int... keys) {
        ConsumeScreen consume = MePay.open(ConsumeScreen.class, MePay.intent(ConsumeScreen.class));
        for (int key : keys) {
            MePay.click(consume, key);
        }
        return consume;
    }

    @Test
    public void amountAndCardReachTheHostAndTheSignatureFollows() throws Exception {
        // Keys 2 and 0 give 20.00, sent as 2000 fen. The order's first 31 characters are the
        // 6-digit code, a space, the 19-digit card, a space and 2000.
        ConsumeScreen consume = amount(R.id.bt2, R.id.bt0);
        // Sets the card the simulated reader hands over at the next swipe.
        SimReader.setCard(TRACK2, null);
        MePay.click(consume, R.id.ok);
        // MePay.follow builds the activity the previous one started. Each step fails if the screen
        // does not move on.
        Activity swipe = MePay.follow(consume);
        assertEquals(LDSwipAndPIN.class, swipe.getClass());
        Activity trading = MePay.follow(swipe);
        Activity sign = MePay.follow(trading);
        assertEquals(LDSign.class, sign.getClass());
        // the host's last order: processing code, card, amount in fen, trace
        assertEquals("000000 6222021234567890123 2000", MePay.host.lastOrder().substring(0, 31));
    }

    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        ConsumeScreen consume = amount(R.id.bt2, R.id.bt0);
        SimReader.setCard(TRACK2, null);
        MePay.click(consume, R.id.ok);
        Activity swipe = MePay.follow(consume);
        Activity trading;
        // While the host's monitor is held, the main looper is moved 61 s on, past the 60 s
        // countdown. The countdown view must still be showing. Leaving the block lets the answer
        // through.
        synchronized (MePay.host) { // the host answers only after the 60 s
            trading = MePay.follow(swipe);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        }
        // Even after the countdown has run out, the late approval must still lead to the signature
        // screen.
        assertEquals(LDSign.class, MePay.follow(trading).getClass());
    }

    @Test
    public void anEmptyOrTooSmallAmountIsNotSent() throws Exception {
        // Pressing OK on an empty amount must only show the consume_amount_hint toast.
        ConsumeScreen consume = amount();
        MePay.click(consume, R.id.ok);
        assertEquals(consume.getString(R.string.consume_amount_hint), ShadowToast.getTextOfLatestToast());
        // A 9 alone is 9.00, below the 15.00 minimum, so a different toast shows.
        MePay.click(consume, R.id.bt9);
        MePay.click(consume, R.id.ok);
        assertEquals("单笔最低交易金额15.00元", ShadowToast.getTextOfLatestToast());
        // Neither amount may reach the host or start the swipe screen.
        assertEquals(null, MePay.host.lastOrder());
        assertEquals(null, org.robolectric.Shadows.shadowOf(consume).getNextStartedActivity());
    }

    @Test
    public void aDotLeftOnAClosedScreenDoesNotMakeTheNextAmountCents() throws Exception {
        // the dot pressed, then the screen left with back
        amount(R.id.dot).finish();
        // A new screen after the first one closed must read 2 and 0 as 20.00, not as cents, so the
        // dot state must not carry over.
        ConsumeScreen consume = amount(R.id.bt2, R.id.bt0);
        assertEquals("20.00", ((TextView) consume.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void aDeleteAfterTheDotAndAZeroTakesBackTheZero() throws Exception {
        // The keys 2, 5, dot, 0 and delete remove only the 0 typed after the dot, leaving 25.00.
        ConsumeScreen consume = amount(R.id.bt2, R.id.bt5, R.id.dot, R.id.bt0, R.id.btDelete);
        assertEquals("25.00", ((TextView) consume.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void backWhileTheChipCardCompletesDoesNotLoseTheSignature() throws Exception {
        // Presets the card data the swipe screen would leave, so LDTrading can be opened on its
        // own. amount is 12 digits of fen, so 000000002000 is the 20.00 in amountForShow.
        AppContext.cardType = "IC_CARD";
        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
        AppContext.debitCardNoField2 = "6222021234567890123";
        AppContext.track2Data = TRACK2;
        AppContext.validity = "2512";
        AppContext.panSerial = "001";
        AppContext.field55 = "9F2608A1B2C3D4E5F607089F2701809F100807010103A0A00000";
        AppContext.amountForShow = "20.00";
        AppContext.amount = "000000002000";
        AppContext.systemTrackingNumber = "000002";
        LDTrading trading = MePay.open(LDTrading.class, MePay.intent(LDTrading.class));
        // back pressed after every step of the screen until it ends
        ShadowLooper main = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        // A 30 s wall-clock limit stops the loop if the screen never finishes.
        long end = System.currentTimeMillis() + 30000;
        // Back is pressed before each queued main-looper task, run one at a time, so it lands
        // between every step. When the queue is empty the loop sleeps 5 ms so that work off the
        // main thread can post more.
        while (!trading.isFinishing() && System.currentTimeMillis() < end) {
            trading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        // Despite all the backs, the order must reach the host and the signature screen must be
        // started.
        assertEquals("000000 6222021234567890123 2000", MePay.host.lastOrder().substring(0, 31));
        assertEquals(LDSign.class.getName(),
                org.robolectric.Shadows.shadowOf(trading).getNextStartedActivity().getComponent().getClassName());
    }
}
