package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.newland.me.DeviceManager;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Consume with the ME30: the card the swipe screen leaves reaches the host with the reader's MAC
 * and the approval opens the signature screen; an amount above the card's balance is refused by
 * the host, and the trading screen shows the reason the app gives for it.
 */
@RunWith(RobolectricTestRunner.class)
public class NLTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Before
    public void signedInReader() throws Exception {
        MePay.merchant();
        MePay.signedIn(MeDevizeType.ME30, "NL" + DeviceManager.deviceAddress.replace(":", ""),
                InitializationNewLand.class, DeviceManager.deviceAddress);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void consumeIsApprovedUpToTheBalance() throws Exception {
        Activity trading = MePay.trade(NLTrading.class, TRACK2, "9000.00");
        assertEquals(NLSign.class, MePay.follow(trading).getClass());
        Activity refused = MePay.trade(NLTrading.class, TRACK2, "1000.01");
        String reason = AppContext.mEMsgCodeMap.getByCode("51", CodeType.TRANS);
        assertEquals(reason, MePay.awaitText(refused, R.id.fail_reason, reason));
        assertEquals(PayHost.OPENING_BALANCE - 900000, MePay.host.balance("6222021234567890123"));
    }

    /** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        Activity trading = MePay.trade(NLTrading.class, TRACK2, "30.00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(NLSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }
}
