package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.InitializationTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYCCPBTrading;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Credit card repayment with the TY reader: the credit card chosen on the repayment page and the
 * amount typed, the debit card swiped and its PIN typed, the repayment sent with the reader's MAC
 * (the credit card in field 48), the debit card charged and the success shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CCPBInputAmountTest {

    /**
     * The debit card is the 19 digits before "=".
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    /**
     * Each test runs with a signed-in TY reader.
     */
    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theRepaymentIsPaidFromTheSwipedCard() throws Exception {
        Activity swipe = swipeFor("120.50");
        assertEquals(TYSwipAndPIN.class, swipe.getClass());
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(TYCCPBTrading.class, trading.getClass());
        assertEquals(trading.getString(R.string.ccpb_pay_result_ok),
                MePay.awaitText(trading, R.id.transaction_result, trading.getString(R.string.ccpb_pay_result_ok)));
        // 120.50 typed is 12050 cents taken from the debit card's opening balance.
        assertEquals(PayHost.OPENING_BALANCE - 12050, MePay.host.balance("6222021234567890123"));
        // The first 36 characters are "creditcard" (10), a space, the 19-digit card, a space and
        // "12050" (5). Anything after them is not compared.
        assertEquals("creditcard 6222021234567890123 12050", MePay.host.lastOrder().substring(0, 36));
    }

    @Test
    public void aReplyAfterTheCountdownIsWaitedFor() throws Exception {
        Activity swipe = swipeFor("80.00");
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        // the 60 s countdown runs out while the repayment is still on its way to the host
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After the countdown the screen still shows the repayment in progress, and the later
        // reply still yields the success.
        assertEquals(View.VISIBLE, trading.findViewById(R.id.payback_ing_layout).getVisibility());
        assertEquals(trading.getString(R.string.ccpb_pay_result_ok),
                MePay.awaitText(trading, R.id.transaction_result, trading.getString(R.string.ccpb_pay_result_ok)));
        assertEquals(PayHost.OPENING_BALANCE - 8000, MePay.host.balance("6222021234567890123"));
    }

    /** The credit card of the repayment page, the amount typed and the debit card presented: the swipe screen. */
    private static Activity swipeFor(String typed) throws Exception {
        // The credit card is set here in place of the repayment page's choice. It goes in field
        // 48.
        AppContext.creditCardNoField48 = "4367421234567890";
        AppContext.isBigBankCCPB = false;
        Activity amount = MePay.open(CCPBInputAmount.class, MePay.intent(CCPBInputAmount.class));
        MePay.type(amount, R.id.ccpb_input_edit, typed);
        // This is the card the reader presents on its next read.
        SimReader.setCard(TRACK2, null);
        MePay.click(amount, R.id.amount_next);
        return MePay.follow(amount);
    }
}
