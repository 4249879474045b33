package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcAccount;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Topping up the phone top-up (KC) account with the TY reader: the amount typed on the KC account
 * page, the card swiped and the PIN typed, the top-up sent with the reader's MAC; the host charges
 * the card into the KC account and the signature screen follows for the KC order.
 */
@RunWith(RobolectricTestRunner.class)
public class TYKcTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theCardTopsUpTheKcAccount() throws Exception {
        Activity account = MePay.open(UIKcAccount.class, MePay.intent(UIKcAccount.class));
        MePay.type(account, R.id.kc_amount, "100");
        SimReader.setCard(TRACK2, null);
        MePay.click(account, R.id.kc_acconut_btn);
        Activity swipe = MePay.follow(account);
        assertEquals(TYSwipAndPIN.class, swipe.getClass());
        assertEquals(71, swipe.getIntent().getIntExtra("businessType", 0));
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(TYKcTrading.class, trading.getClass());
        Activity sign = MePay.follow(trading);
        assertEquals(TYSign.class, sign.getClass());
        assertEquals("kc", sign.getIntent().getStringExtra("activity_flag"));
        assertEquals("kc 6222021234567890123 10000", MePay.host.lastOrder().substring(0, 28));
        assertEquals(PayHost.OPENING_BALANCE - 10000, MePay.host.balance("6222021234567890123"));
    }
}
