package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcAccount;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcMain;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISubMain;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.WebJSInterface;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone top-up (KC) account from the merchant home's top-up entry (A09): its balance; topped up
 * with the TY reader (the amount typed on the KC account page, the card swiped and the PIN typed, the
 * top-up sent with the reader's MAC; the host charges the card into the KC account and the signature
 * screen follows for the KC order); the balance then pays a phone top-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TYKcTradingTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theCardTopsUpTheKcAccountThatPaysAPhoneTopUp() throws Exception {
        MeHost.onWifi();
        // The home page calls A09 through its JavaScript interface, and the call below takes that
        // same path.
        UISubMain home = MePay.open(UISubMain.class, MePay.intent(UISubMain.class));
        ((WebJSInterface) shadowOf((WebView) home.findViewById(R.id.sub_main_web)).getJavascriptInterface("WebJSInterface"))
                .execLocalMethod("A09", "");
        Activity main = MePay.follow(home);
        assertEquals(UIKcMain.class, main.getClass());
        // A new KC account starts empty.
        assertEquals("0.00", MePay.awaitText(main, R.id.kc_main_money, "0.00"));

        MePay.click(main, R.id.kc_main_zh_set);
        Activity account = MePay.follow(main);
        assertEquals(UIKcAccount.class, account.getClass());
        // 100 yuan, which the host counts as 10000 fen.
        MePay.type(account, R.id.kc_amount, "100");
        // The card is set before the button, because the swipe screen reads it as it opens.
        SimReader.setCard(TRACK2, null);
        MePay.click(account, R.id.kc_acconut_btn);
        Activity swipe = MePay.follow(account);
        assertEquals(TYSwipAndPIN.class, swipe.getClass());
        // The top-up goes through the swipe screen as business type 71.
        assertEquals(71, swipe.getIntent().getIntExtra("businessType", 0));
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(TYKcTrading.class, trading.getClass());
        Activity sign = MePay.follow(trading);
        assertEquals(TYSign.class, sign.getClass());
        assertEquals("kc", sign.getIntent().getStringExtra("activity_flag"));
        // The order starts with "kc", the card number and the amount in fen: 3 + 19 + 1 + 5 = 28
        // characters.
        assertEquals("kc 6222021234567890123 10000", MePay.host.lastOrder().substring(0, 28));
        // The card is already charged when the signature screen opens.
        assertEquals(PayHost.OPENING_BALANCE - 10000, MePay.host.balance("6222021234567890123"));

        MePay.sign(sign);
        Activity done = MePay.follow(sign);
        assertEquals(UIKcSuccessOrFail.class, done.getClass());
        MePay.click(done, R.id.kc_go_main);
        main = MePay.follow(done);
        assertEquals("100.00", MePay.awaitText(main, R.id.kc_main_money, "100.00"));

        // a phone top-up of 50 yuan (the preselected value) at the host's price, paid from the balance
        MePay.click(main, R.id.kc_main_sjcz);
        Activity phone = MePay.follow(main);
        MePay.type(phone, R.id.kc_cz_phonenum, "13800002222");
        // The host prices the preselected 50 yuan top-up at 49.75, so 100.00 − 49.75 leaves 50.25.
        assertEquals("49.75", MePay.awaitText(phone, R.id.kc_recharge_phone_truemoney, "49.75"));
        MePay.click(phone, R.id.kc_recharge_phone_btn);
        done = MePay.follow(phone);
        // The result screen learns of the success through its "state" extra.
        assertEquals("succ", done.getIntent().getStringExtra("state"));
        MePay.click(done, R.id.kc_go_main);
        assertEquals("50.25", MePay.awaitText(MePay.follow(done), R.id.kc_main_money, "50.25"));
    }
}
