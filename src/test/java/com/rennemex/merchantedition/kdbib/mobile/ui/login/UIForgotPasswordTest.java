/*
 * Drives the two forgot-password screens against the MeHost test server. Setup logs a merchant in,
 * types its phone on the first screen and waits until the host holds an SMS code for that phone.
 * The next helper types a code, presses next and returns the intent the first screen started, or
 * null when the screen only showed the wrong-code notice. The success test hands that intent to
 * the second screen, picks the first merchant, fills ID number, card and new password, then proves
 * the password with a direct login post. The failure test checks that the first screen stays open.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Finding the password: the phone and its SMS code (UIForgotPassword) give the merchants of that
 * phone; with the merchant's ID number and settlement card UIForgotPassword2 sets a new password,
 * with which the merchant logs in. A wrong SMS code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UIForgotPasswordTest {
    /**
     * Kept from setup, because next types into this screen and reads the intent it started.
     */
    private UIForgotPassword first;

    @Before
    public void aMerchantForgotItsPassword() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        first = Robolectric.buildActivity(UIForgotPassword.class).setup().get();
        ((TextView) first.findViewById(R.id.et_phone)).setText(MeHost.phone);
        first.findViewById(R.id.tv_get_auth_code).performClick();
        // The code request is answered asynchronously, so setup waits until the host has a code;
        // the success test later reads that same code back from the host.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.smsCode(MeHost.phone) != null;
            }
        });
    }

    private Intent next(String code) throws Exception {
        ((TextView) first.findViewById(R.id.et_auth_code)).setText(code);
        first.findViewById(R.id.btn_next).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // Waits for either outcome: a started activity means the code was accepted, and a
                // notice containing "wrong" means it was refused, so next does not wait forever on
                // a refused code.
                return shadowOf(first).peekNextStartedActivity() != null || MeHost.lastNotice() != null
                        && MeHost.lastNotice().contains("wrong");
            }
        });
        // getNextStartedActivity removes the intent it returns; a null here is what the refusal
        // test asserts.
        return shadowOf(first).getNextStartedActivity();
    }

    @Test
    public void aNewPasswordLogsIn() throws Exception {
        Intent intent = next(MeHost.host.smsCode(MeHost.phone));
        final UIForgotPassword2 second = Robolectric.buildActivity(UIForgotPassword2.class, intent).setup().get();
        second.findViewById(R.id.tv_forgot_custom).performClick();
        Dialog merchants = ShadowDialog.getLatestDialog();
        ListView list = (ListView) merchants.findViewById(R.id.lv_list_view);
        // The dialog lists the phone's merchants; the first row's view is taken from the adapter
        // and its container clicked to choose that merchant.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_custom_container).performClick();
        ((TextView) second.findViewById(R.id.et_forgot_faren)).setText("110101199001011237");
        ((TextView) second.findViewById(R.id.et_forgot_jiesuan)).setText("6222020000000001");
        shadowOf(second).setCurrentFocus(second.findViewById(R.id.et_forgot_new_pwd));
        ((TextView) second.findViewById(R.id.et_forgot_new_pwd)).setText("newpass88");
        second.findViewById(R.id.btn_complete).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(second).peekNextStartedActivity() != null;
            }
        });
        assertEquals(UILogin.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // Logging in through the host's endpoint rather than the UI shows that the host stored the
        // new password; "00" is the result code the test treats as success.
        JSONObject login = new JSONObject(MeHost.post("mobilelr/login.json", "username", MeHost.phone, "password", "newpass88"));
        assertEquals("00", login.getString("resultCode"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        String code = MeHost.host.smsCode(MeHost.phone);
        // Chooses a code that is sure to differ from the real one: "111111" if the host's code is
        // "000000", otherwise "000000".
        assertNull(next(code.equals("000000") ? "111111" : "000000"));
        assertFalse(first.isFinishing());
        assertEquals("wrong code", MeHost.lastNotice());
    }
}
