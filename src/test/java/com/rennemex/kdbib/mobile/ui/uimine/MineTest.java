/*
 * Drives the merchant's "mine" tab against the test payment host through AccountHost, which
 * registers and logs in a fresh merchant before each test. The first test walks from the tab to
 * the rights screen, its FAQ page and the credit card verification, ending when the swipe-card
 * screen is started. The second feeds the camera a prepared JPEG, carries the result from the
 * picture screen back to the user info screen and checks the upload the host recorded. Screens
 * start each other through intents that AccountHost.follow opens, so the tests consume those
 * intents in the order the app starts them.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.cuscamera.PhotoCamera;
import com.rennemex.kdbib.mobile.ui.setting.UIMyCreditCardAuthInfo;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsIntroductionShow;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsNew;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "mine" tab against the stand-in host: the merchant it shows, its rights (limit, the credit
 * card verification that leads to swiping the card) and a new head picture taken with the camera
 * and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Phone number under which setUp registered the merchant; the upload test expects the host to
     * have received it with the head picture.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        AccountHost.start();
        // AccountHost numbers merchants with a counter, so each test logs in as a new merchant
        // whose settlement card is this number.
        phone = AccountHost.login(RuntimeEnvironment.getApplication(), "6222021234567890128");
    }

    @Test
    public void mineShowsTheMerchantAndLeadsFromItsRightsToTheCardVerification() throws Exception {
        final UIMineActivity mine = AccountHost.open(UIMineActivity.class);
        // waitFor gives up after 30 s and returns false, so the assertion fails if the host's
        // merchant query never fills in the registered account name.
        assertTrue(AccountHost.waitFor(text(mine, R.id.tv_nick_name, "张三")));

        AccountHost.click(mine, R.id.rl_promote_limit);
        // follow consumes the intent the tab started and opens that class with it; it returns null
        // when nothing was started.
        final UIMyRightsNew rights = (UIMyRightsNew) AccountHost.follow(mine);
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the layout's label stands there until the rights query answers with the amount
                return ((TextView) rights.findViewById(R.id.tv_my_limit)).getText().toString().matches("[0-9.,]+");
            }
        }));

        // The question icon starts the FAQ screen directly, so follow can consume its intent
        // without waiting.
        AccountHost.click(rights, R.id.iv_identify_question);
        UIMyRightsIntroductionShow faq = (UIMyRightsIntroductionShow) AccountHost.follow(rights);
        // Only the prefix is compared, so whatever the screen appends after the FAQ page address
        // does not matter.
        assertTrue(shadowOf((WebView) faq.findViewById(R.id.vv_rights_question)).getLastLoadedUrl()
                .startsWith(A.LEFU_CUSTOMERAPP_SERVICE + "miaodaotie/faq.html"));

        AccountHost.click(rights, R.id.rl_card_identify);
        // waitForStart only peeks at the started intent, so the follow below still finds it and
        // opens the verification screen.
        assertEquals(UIMyCreditCardAuthInfo.class.getName(), AccountHost.waitForStart(rights));
        UIMyCreditCardAuthInfo auth = (UIMyCreditCardAuthInfo) AccountHost.follow(rights);
        // The verification screen must show the same holder name the rights screen displays.
        assertEquals(((TextView) rights.findViewById(R.id.tv_user_name)).getText().toString(),
                ((TextView) auth.findViewById(R.id.tv_auth_user_name)).getText().toString());
        AccountHost.click(auth, R.id.bt_auth_start);
        // started peeks without waiting, so this holds only if the start-button tap starts the
        // swipe-card screen within click's looper run.
        assertEquals(UIRzSwipCardOne.class.getName(), AccountHost.started(auth));
    }

    @Test
    public void headPictureTakenWithTheCameraIsUploaded() throws Exception {
        byte[] jpeg = AccountHost.jpeg();
        // UITakePictureActivity takes this JPEG as its picture; the finally block clears it again
        // so later tests do not inherit it.
        PhotoCamera.setPicture(jpeg);
        try {
            final UIMineActivity mine = AccountHost.open(UIMineActivity.class);
            assertTrue(AccountHost.waitFor(text(mine, R.id.tv_nick_name, "张三")));
            AccountHost.click(mine, R.id.rl_user_info);
            UIUserInfoActivity info = (UIUserInfoActivity) AccountHost.follow(mine);

            AccountHost.click(info, R.id.sv_user_image);
            // The user info screen starts the camera for a result; the recorded intent opens the
            // camera and is later passed to receiveResult so the result is matched to that
            // request.
            Intent toCamera = shadowOf(info).getNextStartedActivityForResult().intent;
            UITakePictureActivity camera = AccountHost.open(UITakePictureActivity.class, toCamera);
            AccountHost.click(camera, R.id.tv_take_picture_camera);
            // A finishing camera screen means the tap set its result, which is read back below.
            assertTrue(camera.isFinishing());
            // Hands the camera's result code and intent to the user info screen, as the framework
            // does when the camera screen closes.
            shadowOf(info).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

            // The success toast appears only after the host has answered the upload.
            assertTrue(AccountHost.waitForToast(info.getString(R.string.ui_userinfo_updatesucc)));
            List<Map<String, String>> uploads = AccountHost.host.received("user/uploadHeadImg");
            // The host keeps every upload it received, so the last one is the one from this test.
            assertEquals(phone, uploads.get(uploads.size() - 1).get("phone"));
            // The host records the file part as its name and byte count, so the count must equal
            // the size of the JPEG that was fed to the camera.
            assertEquals("head_image.jpg:" + jpeg.length, uploads.get(uploads.size() - 1).get("headImg"));
        } finally {
            PhotoCamera.setPicture(null);
        }
    }

    /**
     * Builds a condition for waitFor that reads the view's current text on each call, so the check
     * sees text that arrives later.
     */
    static Callable<Boolean> text(final android.app.Activity screen, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) screen.findViewById(id)).getText().toString());
            }
        };
    }
}
