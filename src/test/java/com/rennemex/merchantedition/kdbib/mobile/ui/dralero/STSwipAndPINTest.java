/*
 * Robolectric tests of the C821 screens, run in native graphics mode. Before every test, the
 * Bluetooth simulation is reset, the reader is signed in, and a card and PIN are presented, so any
 * swipe screen finds them. After every test, PayHost is stopped. The tests cover a consume from
 * the keypad, late answers after the 60 s countdown, the cashier's search with and without the
 * reconnect-only request, and a balance query.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dralero.mpos.bluetooth.BluetoothIO;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The C821's card jobs through its swipe screen, the reader set up by its initialisation screen:
 * the card swiped and the PIN typed on the reader, the trade sent with the reader's MAC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class STSwipAndPINTest {

    /**
     * The card number before '=' is the one in the host's order and balance checks.
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Before
    public void signedInReader() throws Exception {
        // Reset comes first so the card and PIN below are the only ones presented for this test.
        BluetoothIO.reset();
        MePay.merchant();
        // BluetoothIO.serialNo is used as the serial for the signed-in C821.
        MePay.signedIn(MeDevizeType.C821, BluetoothIO.serialNo, InitializationDralero.class, null);
        BluetoothIO.presentCard(TRACK2, null);
        BluetoothIO.setPin("123456");
    }

    @After
    public void stopHost() {
        // Stops the host after every test, whatever the result.
        PayHost.stopRunning();
    }

    @Test
    public void consumeFromTheAmountReachesTheHostAndIsSigned() throws Exception {
        ConsumeScreen consume = MePay.open(ConsumeScreen.class, MePay.intent(ConsumeScreen.class));
        // The keys 2, 5, dot, 7 and 5 give 25.75, which is 2575 fen in the order and in the
        // balance drop.
        for (int key : new int[] {R.id.bt2, R.id.bt5, R.id.dot, R.id.bt7, R.id.bt5}) {
            MePay.click(consume, key);
        }
        MePay.click(consume, R.id.ok);
        Activity swipe = MePay.follow(consume);
        assertEquals(STSwipAndPIN.class, swipe.getClass());
        Activity trading = MePay.follow(swipe);
        assertEquals(STTrading.class, trading.getClass());
        Activity sign = MePay.follow(trading);
        assertEquals(STSign.class, sign.getClass());
        // the host's last order: processing code, card, amount in fen
        assertEquals("000000 6222021234567890123 2575", MePay.host.lastOrder().substring(0, 31));
        assertEquals(PayHost.OPENING_BALANCE - 2575, MePay.host.balance("6222021234567890123"));
        // Signs the slip and sends it, using the retrieval reference number the trading screen put
        // in the signature intent.
        MePay.signAndSend(sign, sign.getIntent().getStringExtra("retrievalReferenceNumber"));
    }

    /** The 60 s countdown runs out before the host answers the consume; the screen waits and the approval is signed. */
    @Test
    public void aConsumeAnsweredAfterTheCountdownIsSigned() throws Exception {
        // MePay.trade goes straight to STTrading with the card and 30.00, skipping the amount
        // screen.
        Activity trading = MePay.trade(STTrading.class, TRACK2, "30.00");
        // Moves the main looper 61 s on, past the countdown. The screen must keep its countdown
        // view and still take the approval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(STSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    @Test
    public void theCashierSearchOnlyReconnectsTheReaderWhenAskedTo() throws Exception {
        // With JUST_RECONN_DEV, the search must end with RESULT_OK and start no other screen.
        final Activity search = MePay.open(LsyBtSearchDralero.class, MePay.intent(LsyBtSearchDralero.class)
                .putExtra("REQUEST_CODE", LsyBtSearchDralero.JUST_RECONN_DEV));
        MePay.FIRST_READER_FOUND.on(search);
        // Waits for either outcome, so a wrongly started screen is caught by the assertions
        // instead of the wait timing out.
        MePay.await("the search's end", new Callable<Boolean>() {
            public Boolean call() {
                return search.isFinishing() || shadowOf(search).peekNextStartedActivity() != null;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertNull(shadowOf(search).peekNextStartedActivity());
    }

    /** The cashier's consume: the 60 s countdown runs out before the host answers; the screen waits and the approval is signed. */
    @Test
    public void aCashierConsumeAnsweredAfterTheCountdownIsSigned() throws Exception {
        // Presets the cashier's amount and order number, which the cashier flow reads.
        AppContext.lsyAmountForShow = "30.00";
        AppContext.extOrderNo = "LSY000001";
        // With no request code, finding the reader must lead on to the swipe screen.
        final Activity search = MePay.open(LsyBtSearchDralero.class, MePay.intent(LsyBtSearchDralero.class));
        MePay.FIRST_READER_FOUND.on(search);
        MePay.await("the swipe screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(search).peekNextStartedActivity() != null;
            }
        });
        assertEquals(STSwipAndPIN.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Sends the cashier consume through LsySTTrading with the same card and amount.
        Activity trading = MePay.trade(LsySTTrading.class, TRACK2, "30.00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(LsySTSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    @Test
    public void theCardsBalanceIsShown() throws Exception {
        // With businessType 41, the swipe screen leads to STBalanceQuery instead of a trade.
        Activity swipe = MePay.open(STSwipAndPIN.class, MePay.intent(STSwipAndPIN.class).putExtra("businessType", 41));
        Activity balance = MePay.follow(swipe);
        assertEquals(STBalanceQuery.class, balance.getClass());
        // Waits for the balance view to show 10000.00. Its text must be exactly ￥10000.00.
        assertEquals("￥10000.00", MePay.awaitText(balance, R.id.balance, "10000.00"));
    }
}
