package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Consume with the MF60, set up by its initialisation screen: the card the swipe screen leaves
 * reaches the host with the reader's MAC, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MFTradingTest {

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.MF, InitializationMF.class);

    @Test
    public void consumeReachesTheHostAndTheSignatureFollows() throws Exception {
        Activity trading = MePay.trade(MFTrading.class, "6222021234567890123=2512101000001230", "30.00");
        assertEquals(MFSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        Activity trading = MePay.trade(MFTrading.class, "6222021234567890123=2512101000001230", "30.00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(MFSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }
}
