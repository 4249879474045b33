package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUIMyRights;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzIShuaResultIsProduct;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISubMain;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.WebJSInterface;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The limit raised by a credit card swiped on the TY reader (business type 92), from the home's
 * rights entry (A19): the card row of a merchant with a bound reader opens the swipe check, the
 * amount is typed, the stripe card's number is checked at the host before the PIN is asked for,
 * the trade is signed, the holder's phone and SMS code are checked and the rights show the raised limit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TYSwipAndPINTest {

    /**
     * A credit card number, unlike the debit card the other tests swipe.
     */
    private static final String TRACK2 = "4380889753108644=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void aStripeCreditCardCheckedAtTheHostRaisesTheLimit() throws Exception {
        MeHost.onWifi();
        // The home page calls A19 through its JavaScript interface. The rights screen is started
        // later, hence the wait below.
        UISubMain home = MePay.open(UISubMain.class, MePay.intent(UISubMain.class));
        ((WebJSInterface) shadowOf((WebView) home.findViewById(R.id.sub_main_web)).getJavascriptInterface("WebJSInterface"))
                .execLocalMethod("A19", "");
        MePay.await("the rights screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        // Kept as a controller so it can be paused and resumed like a screen left behind.
        ActivityController<MeUIMyRights> rights = Robolectric.buildActivity(MeUIMyRights.class,
                shadowOf(home).getNextStartedActivity()).setup();
        assertEquals("20000.00", MePay.awaitText(rights.get(), R.id.tv_my_limit, "20000.00"));
        MePay.click(rights.get(), R.id.rl_card_identify);
        Activity start = MePay.follow(rights.get());
        // The TY reader counts as the small kind.
        assertEquals("SMALL", start.getIntent().getStringExtra("posType"));
        // Paused while the check runs in front of it. Once resumed at the end, it must show the
        // new limit.
        rights.pause();
        MePay.click(start, R.id.btn_start_swip);
        Activity amount = MePay.follow(start);
        // Keys 1, 8, dot, 6 and 0 type an amount of 18.60.
        for (int key : new int[] {R.id.bt1, R.id.bt8, R.id.dot, R.id.bt6, R.id.bt0}) {
            MePay.click(amount, key);
        }
        AppContext.debitCardNoField2 = null; // a new process: no card read yet (an earlier run leaves its card here)
        SimReader.setCard(TRACK2, null);
        MePay.click(amount, R.id.ok);
        Activity swipe = MePay.follow(amount);
        assertEquals(TYSwipAndPIN.class, swipe.getClass());
        // The card number reaches the host as soon as the card is read, before the PIN. It is the
        // part of track 2 before the '='.
        MePay.await("the card check", () -> !MePay.host.received("validCreditAndBank").isEmpty());
        assertEquals("4380889753108644", MePay.host.received("validCreditAndBank").get(0).get("cardNo"));
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        Activity sign = MePay.follow(trading);
        MePay.sign(sign);
        UIRzInfoActivity check = (UIRzInfoActivity) MePay.follow(sign);
        // The holder's name comes back from the host.
        MePay.awaitText(check, R.id.user_name, "Owner");
        MePay.type(check, R.id.phone_num, "13812345678");
        // Lets the phone check start. Its dialog must close before the SMS code is asked for.
        MePay.idle();
        Dialog phoneCheck = ShadowDialog.getLatestDialog();
        MePay.await("the phone's check", () -> !phoneCheck.isShowing());
        MePay.click(check, R.id.re_veri_code);
        // The code exists only once the host has sent it to that phone.
        MePay.await("the SMS code", () -> MePay.host.smsCode("13812345678") != null);
        MePay.type(check, R.id.yanzheng_num, MePay.host.smsCode("13812345678"));
        MePay.click(check, R.id.rl_rz_next);
        assertEquals(UIRzIShuaResultIsProduct.class, MePay.follow(check).getClass());

        rights.resume();
        assertEquals("50000.00", MePay.awaitText(rights.get(), R.id.tv_my_limit, "50000.00"));
    }
}
