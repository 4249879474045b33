/*
 * Exercises UIRegiste against the MeHost test server. Each test gets a fresh phone number and a
 * new screen. askForCode types the phone, taps the code button and waits until the host holds an
 * SMS code for that phone. Success is proven by a direct login post with the new password. A wrong
 * code is proven by the screen staying open with the host's notice. An empty password is proven by
 * no new saveUser request reaching the host.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration (UIRegiste): the SMS code the host sends to the phone, then the phone, code and
 * password register a merchant who can log in; a wrong code and empty fields are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UIRegisteTest {
    /**
     * Static, so it keeps counting across the tests of a run and each test registers a different
     * phone.
     */
    private static int phones;
    private String phone;
    private UIRegiste screen;

    @Before
    public void openRegistration() throws Exception {
        MeHost.start();
        // "%04d" pads the counter, so the first test gets 13712340001 and the phone keeps eleven
        // digits through 9999 tests.
        phone = "1371234" + String.format("%04d", ++phones);
        screen = Robolectric.buildActivity(UIRegiste.class).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The merchant asks for the SMS code of the phone; the code the host sent. */
    private String askForCode() throws Exception {
        type(R.id.et_register_phone, phone);
        screen.findViewById(R.id.tv_register_get_auth_code).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.smsCode(phone) != null;
            }
        });
        return MeHost.host.smsCode(phone);
    }

    @Test
    public void aRegisteredMerchantCanLogIn() throws Exception {
        type(R.id.et_register_auth_code, askForCode());
        type(R.id.et_register_password, "abcd1234");
        screen.findViewById(R.id.bt_register_regist).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return screen.isFinishing();
            }
        });
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.regist_result_1), MeHost.lastNotice());
        JSONObject login = new JSONObject(MeHost.post("mobilelr/login.json", "username", phone, "password", "abcd1234"));
        assertEquals("00", login.getString("resultCode"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        String code = askForCode();
        // A code sure to differ from the one the host sent: "111111" if that was "000000",
        // otherwise "000000".
        type(R.id.et_register_auth_code, code.equals("000000") ? "111111" : "000000");
        type(R.id.et_register_password, "abcd1234");
        screen.findViewById(R.id.bt_register_regist).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // Waits until saveUser has reached the host and more than one toast has been
                // shown, so the notice read below comes after the registration request.
                return !MeHost.host.received("register/saveUser").isEmpty() && ShadowToast.shownToastCount() > 1;
            }
        });
        assertFalse(screen.isFinishing());
        assertEquals("wrong code", MeHost.lastNotice());
    }

    @Test
    public void anEmptyPasswordSendsNothing() throws Exception {
        type(R.id.et_register_phone, phone);
        // Phone and code are filled but the password is left empty, so only the password check can
        // stop the request.
        type(R.id.et_register_auth_code, "123456");
        int sent = MeHost.host.received("register/saveUser").size();
        screen.findViewById(R.id.bt_register_regist).performClick();
        // Runs pending work first, so any request the click would make is counted before the
        // comparison.
        MeHost.idle();
        assertEquals(screen.getString(R.string.plz_enter_pin), MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("register/saveUser").size());
    }
}
