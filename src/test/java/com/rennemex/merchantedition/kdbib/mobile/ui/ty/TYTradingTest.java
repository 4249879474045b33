package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Consume with the TY reader: the card the swipe screen leaves reaches the host with the reader's
 * MAC and the approval opens the signature screen; a request whose phone message MAC the host
 * can't check (another session's key) is refused and shown as a MAC error, nothing charged.
 */
@RunWith(RobolectricTestRunner.class)
public class TYTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void consumeReachesTheHostAndTheSignatureFollows() throws Exception {
        Activity trading = MePay.trade(TYTrading.class, TRACK2, "30.00");
        assertEquals(TYSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
    @Test
    public void anAnswerAfterTheCountdownIsSigned() throws Exception {
        Activity trading = MePay.trade(TYTrading.class, TRACK2, "30.00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        assertEquals(TYSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    @Test
    public void aPhoneMacTheHostCantCheckIsShownAndNothingCharged() throws Exception {
        AppContext.setMacKey(AppContext.appContext, "0123456789ABCDEF");
        Activity trading = MePay.trade(TYTrading.class, TRACK2, "30.00");
        String mac = trading.getString(R.string.error_phone_mac);
        assertEquals(mac, MePay.awaitText(trading, R.id.fail_reason, mac));
        assertEquals(PayHost.OPENING_BALANCE, MePay.host.balance("6222021234567890123"));
    }
}
