package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUIMyRights;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISubMain;
import com.rennemex.merchantedition.kdbib.mobile.utils.WebJSInterface;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MePerfectInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Perfect information: the merchant's details as the screen keeps them between visits (name, ID
 * number, settlement card and its bank, city and branch, the three pictures UITakePhotos left)
 * pass the host's checks and are sent with the pictures; an ID number of another merchant is
 * refused and nothing is sent. A new merchant without details is a visitor: the home's jobs offer
 * this screen, and after the host's review of what it sent (at the home's next userInfoSet) they open.
 */
@RunWith(RobolectricTestRunner.class)
public class UIPerfectInformationTest {

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    /**
     * Each photo is a three-byte temp file beginning with the JPEG start-of-image marker FF D8.
     */
    private static String picture(String name) throws Exception {
        File f = File.createTempFile(name, ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 7});
        out.close();
        return f.getPath();
    }

    /** The details kept from the merchant's earlier visits, with this ID number. */
    private static void filledIn(String idNo) throws Exception {
        // Stored before the screen is built, so the screen reads the details when it sets up.
        MePerfectInfoBean info = new MePerfectInfoBean();
        info.setSaveName("张三");
        info.setSaveIdCard(idNo);
        info.setSaveBankCard("6222020000000775");
        info.setSaveOpenBank("ICBC");
        info.setBankCode("0102");
        info.setSaveProvince("Beijing");
        info.setSaveCity("Beijing");
        info.setAreaCode("110100");
        info.setSaveBranch("ICBC Beijing branch");
        info.setSaveCnapsNo("010211010001");
        info.setSavePhotopath1(picture("front"));
        info.setSavePhotopath2(picture("back"));
        info.setSavePhotopath3(picture("card"));
        AppContext.setMePerfectInfo(RuntimeEnvironment.getApplication(), info);
    }

    /** Presses finish until the checks answer and the details go (or the screen refuses). */
    private static UIPerfectInformation finish(final UIPerfectInformation screen) throws Exception {
        // At most four presses, each followed by a wait. The loop stops once the screen finishes,
        // and returns anyway after four, so the refusal tests can assert that the screen stayed.
        for (int i = 0; i < 4 && !screen.isFinishing(); i++) {
            screen.findViewById(R.id.bt_prefect_information_finish).performClick();
            MeHost.await(new MeHost.Condition() {
                public boolean holds() {
                    return screen.isFinishing();
                }
            });
        }
        return screen;
    }

    @Test
    public void theDetailsAndPicturesReachTheHost() throws Exception {
        // The host passes this ID number. 110101199001011237 in the tests below is one that
        // belongs to another merchant.
        filledIn("110101198505051238");
        UIPerfectInformation screen = finish(Robolectric.buildActivity(UIPerfectInformation.class).setup().get());
        assertTrue(screen.isFinishing());
        assertEquals("完善用户信息成功", MeHost.lastNotice());
        List<Map<String, String>> sent = MeHost.host.received("register/completeCustomerInfo");
        assertEquals("110101198505051238", sent.get(sent.size() - 1).get("idNo"));
        assertEquals("6222020000000775", sent.get(sent.size() - 1).get("bankCardNo"));
    }

    @Test
    public void anIdNumberOfAnotherMerchantIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MeHost.login(app, "6222020000000001");
        filledIn("110101199001011237");
        // Counted first: a refusal must leave this count unchanged.
        int sent = MeHost.host.received("register/completeCustomerInfo").size();
        UIPerfectInformation screen = finish(Robolectric.buildActivity(UIPerfectInformation.class).setup().get());
        assertFalse(screen.isFinishing());
        assertEquals("the ID number belongs to another merchant", MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("register/completeCustomerInfo").size());
    }

    /** The merchant's own ID number passes its check, then is changed to another merchant's: that one is checked too and refused. */
    @Test
    public void anIdNumberChangedAfterItsCheckIsCheckedAgain() throws Exception {
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        filledIn("110101198505051238");
        int sent = MeHost.host.received("register/completeCustomerInfo").size();
        final UIPerfectInformation screen = Robolectric.buildActivity(UIPerfectInformation.class).setup().get();
        // Giving and taking away focus makes the screen check the kept ID number.
        View idCard = screen.findViewById(R.id.et_prefect_information_idcard);
        idCard.performClick();
        idCard.clearFocus();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // isCheckIdCardSuc is private and read by reflection. Renaming it breaks this
                // test.
                return ReflectionHelpers.<Boolean>getField(screen, "isCheckIdCardSuc");
            }
        });
        assertTrue(ReflectionHelpers.<Boolean>getField(screen, "isCheckIdCardSuc"));
        ((TextView) idCard).setText("110101199001011237");
        // The earlier successful check must not let the changed number through.
        finish(screen);
        assertFalse(screen.isFinishing());
        assertEquals("the ID number belongs to another merchant", MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("register/completeCustomerInfo").size());
    }

    @Test
    public void aVisitorSendsItsDetailsAndAfterTheReviewTheHomeJobOpens() throws Exception {
        UISubMain home = reviewedVisitor("13800000024").get();
        // After the review, A19 opens MeUIMyRights instead of offering this screen.
        page(home).execLocalMethod("A19", "");
        assertEquals(MeUIMyRights.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A typed card whose bank the host's lookup doesn't know: the bank the visitor picked stays and passes the review. */
    @Test
    public void aCardTheLookupDoesNotKnowKeepsThePickedBank() throws Exception {
        reviewedVisitor("13800000027", "6230581122334455");
        // The first completeCustomerInfo the host received.
        Map<String, String> sent = MeHost.host.received("register/completeCustomerInfo").get(0);
        assertEquals("6230581122334455", sent.get("bankCardNo"));
        // 0102 is the bank picked in filledIn. It is kept even though the lookup doesn't know the
        // card.
        assertEquals("0102", sent.get("bankCode"));
        // After the review the operator type is 1, no longer VISITOR.
        assertEquals("1", AppContext.getOperatorType());
    }

    /**
     * A visitor registered on the login screen's register tab taps the home's A19, takes the offer of
     * this screen, sends its details (ID number 440301199204150023; the card typed in, if one is given)
     * and is back on the home, whose userInfoSet ends the review; the home.
     */
    public static ActivityController<UISubMain> reviewedVisitor(String phone) throws Exception {
        return reviewedVisitor(phone, null);
    }

    public static ActivityController<UISubMain> reviewedVisitor(String phone, String card) throws Exception {
        // Registers the visitor on the host with this phone number and password.
        Screens.registered(MeHost.host, phone, "abc12345");
        ActivityController<UISubMain> homeScreen = Robolectric.buildActivity(UISubMain.class).setup();
        UISubMain home = homeScreen.get();
        page(home).execLocalMethod("A19", "");
        // In this dialog, btn_cancle is the button that opens this screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        Intent perfect = shadowOf(home).getNextStartedActivity();
        assertEquals(UIPerfectInformation.class.getName(), perfect.getComponent().getClassName());

        // The home is paused and stopped as if covered by this screen. It is restarted below, so
        // that its resume runs userInfoSet.
        homeScreen.pause().stop();
        filledIn("440301199204150023");
        // Built with the intent the home started, so that intent's extras reach the screen.
        UIPerfectInformation screen = Robolectric.buildActivity(UIPerfectInformation.class, perfect).setup().get();
        if (card != null) {
            ((TextView) screen.findViewById(R.id.et_prefect_information_bank_card_no)).setText(card);
            // Waits for the bank-card lookup before finish is pressed.
            MeHost.await(() -> !MeHost.host.received("bankcard/bankCardInfoforAndroid").isEmpty());
        }
        assertTrue(finish(screen).isFinishing());
        assertEquals("完善用户信息成功", MeHost.lastNotice());
        homeScreen.restart().start().resume();
        // The review has ended once the operator type is no longer VISITOR.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return !"VISITOR".equals(AppContext.getOperatorType());
            }
        });
        return homeScreen;
    }

    private static WebJSInterface page(UISubMain home) {
        // The page's methods are reached through the JavaScript interface registered under the
        // name WebJSInterface.
        return (WebJSInterface) shadowOf((WebView) home.findViewById(R.id.sub_main_web)).getJavascriptInterface("WebJSInterface");
    }
}
