/*
 * Robolectric tests of ConsumeScreenVip. A JUnit rule leaves a TY reader signed in around each
 * test. The first test stores the VIP flag and text in AppContext, checks the VIP dialog, types an
 * amount and follows the screens to the signature while checking the host balance. The second test
 * signs in the DL reader instead and checks only which swipe screen is started.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.InitializationDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.InitializationTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYTrading;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The VIP merchant's consume screen (opened after a trade with the VIP text, as the TY screens
 * open it): its VIP entry shows that text; the amount typed and the card swiped on the TY reader
 * reach the host, and the signature screen follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumeScreenVipTest {

    /**
     * The card number before '=' is the account whose balance the host lowers.
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    /**
     * As a JUnit rule, this runs around every test and signs in the TY reader through
     * InitializationTy.
     */
    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theVipConsumeReachesTheHost() throws Exception {
        // The flag and text are stored before the screen opens, and the text also goes in the
        // content extra.
        AppContext.setVipFlag(AppContext.appContext, "Y");
        AppContext.setVipContent(AppContext.appContext, "VIP: lower rate");
        Intent intent = MePay.intent(ConsumeScreenVip.class).putExtra("content", AppContext.getVipContent());
        Activity consume = MePay.open(ConsumeScreenVip.class, intent);
        // The VIP entry must be enabled here, and its dialog must show the stored text in
        // R.id.message.
        assertTrue(consume.findViewById(R.id.vip_click).isEnabled());
        MePay.click(consume, R.id.vip_click);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertEquals("VIP: lower rate", ((TextView) vip.findViewById(R.id.message)).getText().toString());
        vip.dismiss();

        // The amount is typed into the edit field, unlike the keypad of ConsumeScreen.
        MePay.type(consume, R.id.consume_input_edit, "30.00");
        SimReader.setCard(TRACK2, null);
        MePay.click(consume, R.id.ok);
        Activity swipe = MePay.follow(consume);
        assertEquals(TYSwipAndPIN.class, swipe.getClass());
        // The PIN is handed to the reader before the swipe screen is followed to trading.
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(TYTrading.class, trading.getClass());
        assertEquals(TYSign.class, MePay.follow(trading).getClass());
        // 30.00 is 3000 fen, so the host's balance for the card drops by exactly 3000.
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }

    /** With the P27 (DL) set up instead, the amount confirmed opens the DL swipe screen. */
    @Test
    public void theVipConsumeOpensTheDlSwipeScreen() throws Exception {
        // Signs in the DL reader under SimReader's serial, in place of the TY reader set up by the
        // rule.
        MePay.signedIn(MeDevizeType.DL, SimReader.serial(), InitializationDL.class, null);
        Activity consume = MePay.open(ConsumeScreenVip.class, MePay.intent(ConsumeScreenVip.class));
        MePay.type(consume, R.id.consume_input_edit, "30.00");
        MePay.click(consume, R.id.ok);
        // The null check turns a missing started activity into a failed equality, not a
        // NullPointerException.
        Intent swipe = shadowOf(consume).getNextStartedActivity();
        assertEquals(DLSwipAndPIN.class.getName(), swipe == null ? null : swipe.getComponent().getClassName());
    }
}
