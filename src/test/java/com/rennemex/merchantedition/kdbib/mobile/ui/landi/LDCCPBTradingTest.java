package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Credit card repayment with the M35 through its trading screen: the debit card the swipe screen
 * leaves pays the credit card of field 48; the request sent keeps the card data out of the log.
 */
@RunWith(RobolectricTestRunner.class)
public class LDCCPBTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.M35, InitializationLandi.class);

    @Test
    public void theRepaymentReachesTheHostAndTheCardStaysOutOfTheLog() throws Exception {
        AppContext.creditCardNoField48 = "4367421234567890";
        AppContext.isBigBankCCPB = false;
        ShadowLog.clear();
        Activity trading = MePay.trade(LDCCPBTrading.class, TRACK2, "120.50");
        assertEquals(trading.getString(R.string.ccpb_pay_result_ok),
                MePay.awaitText(trading, R.id.transaction_result, trading.getString(R.string.ccpb_pay_result_ok)));
        assertEquals(PayHost.OPENING_BALANCE - 12050, MePay.host.balance("6222021234567890123"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg != null && item.msg.contains("6222021234567890123"));
        }
    }

    /** The 60 s countdown runs out before the host answers: the screen waits and shows the repayment made. */
    @Test
    public void anAnswerAfterTheCountdownIsShownAsMade() throws Exception {
        AppContext.creditCardNoField48 = "4367421234567890";
        AppContext.isBigBankCCPB = false;
        Activity trading = MePay.trade(LDCCPBTrading.class, TRACK2, "120.50");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, trading.findViewById(R.id.payback_ing_layout).getVisibility());
        assertEquals(trading.getString(R.string.ccpb_pay_result_ok),
                MePay.awaitText(trading, R.id.transaction_result, trading.getString(R.string.ccpb_pay_result_ok)));
        assertEquals(PayHost.OPENING_BALANCE - 12050, MePay.host.balance("6222021234567890123"));
    }
}
