package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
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
 * Consume on the cashier page (UILeShouYin) with the M35: its search screen connects the reader,
 * updates the parameters and signs in at the host's cashier port, then hands on to the swipe
 * screen; the card the swipe screen leaves reaches the host with the cashier order and the
 * approval opens the cashier signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LsyLDTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Before
    public void merchantWithItsReaderBound() throws Exception {
        SimReader.reset();
        MePay.merchant();
        MePay.bound(SimReader.serial());
        AppContext.setSn(AppContext.appContext, "");
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void cashierConsumeReachesTheHostAndTheSignatureFollows() throws Exception {
        Activity trading = searchAndTrade();
        assertEquals(LsyLDSign.class, MePay.follow(trading).getClass());
        assertEquals("000000 6222021234567890123 3000", MePay.host.lastOrder().substring(0, 31));
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        Activity trading = searchAndTrade();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(LsyLDSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** The cashier's order bought with the M35 chosen, the reader found and signed in; the trading screen opened. */
    private static Activity searchAndTrade() throws Exception {
        // what the cashier page leaves when its order is bought and the M35 chosen
        AppContext.lsyAmountForShow = "30.00";
        AppContext.extOrderNo = "LSY000001";
        AppContext.initMeDevice(AppContext.appContext, MeDevizeType.M35);
        final Activity search = MePay.open(LsyBtSearchLandi.class, MePay.intent(LsyBtSearchLandi.class));
        MePay.FIRST_READER_FOUND.on(search);
        MePay.await("the swipe screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(search).peekNextStartedActivity() != null;
            }
        });
        Intent swipe = shadowOf(search).getNextStartedActivity();
        assertEquals(LDSwipAndPIN.class.getName(), swipe.getComponent().getClassName());
        assertEquals(91, swipe.getIntExtra("businessType", 0));

        return MePay.trade(LsyLDTrading.class, TRACK2, "30.00");
    }
}
