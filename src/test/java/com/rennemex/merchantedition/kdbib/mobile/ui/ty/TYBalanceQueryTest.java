package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Balance query with the TY reader, as the home page starts it (swipe screen, business type 41):
 * the card swiped and the PIN typed, the query sent with the reader's MAC, the host's balance of
 * that card shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TYBalanceQueryTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theCardsBalanceIsShown() throws Exception {
        // The card is set on the simulated reader before the swipe screen opens and reads it.
        SimReader.setCard(TRACK2, null);
        // Type 41 makes the swipe screen lead on to the balance query.
        Activity swipe = MePay.open(TYSwipAndPIN.class, MePay.intent(TYSwipAndPIN.class).putExtra("businessType", 41));
        MePay.typePin("123456");
        Activity balance = MePay.follow(swipe);
        assertEquals(TYBalanceQuery.class, balance.getClass());
        // The wait matches on the digits, while the text returned, and checked here, carries the ￥
        // sign.
        assertEquals("￥10000.00", MePay.awaitText(balance, R.id.balance, "10000.00"));
    }
}
