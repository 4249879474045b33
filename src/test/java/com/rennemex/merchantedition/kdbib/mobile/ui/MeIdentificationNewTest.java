/*
 * Drives the card check for the big-POS limit. It goes from the rights screen, once its limit
 * query shows 20000.00, to MeIdentificationNew and then to UIRzBigPosInfoActivityN, each screen
 * built from the intent the previous one started. askForCode fills in the card and phone, asks for
 * an SMS code and reads back the code the host recorded for that phone, so no test guesses it. The
 * tests then submit that code, a code sure to differ from it, or nothing at all. They check the
 * screen started, the notice shown, or the host's request count.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The big-POS limit verification: the card verification screen (MeIdentificationNew, opened from
 * the rights screen's card row) of a merchant not verified yet opens the form (UIRzBigPosInfoActivityN); the
 * credit card, phone and SMS code go to the host and the screen comes back "verifying".
 */
@RunWith(RobolectricTestRunner.class)
public class MeIdentificationNewTest {
    /**
     * Phone typed into the form; the host's recorded SMS code is looked up by this number.
     */
    private static final String PHONE = "13812345678";

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        // Each test logs in a newly registered merchant, so another test's merchant state does not
        // show.
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    /** The rights screen (MeUIMyRightsNew) shows the merchant's limit; its card row opens the verification state. */
    private UIRzBigPosInfoActivityN openForm() throws Exception {
        final MeUIMyRightsNew rights = Robolectric.buildActivity(MeUIMyRightsNew.class).setup().get();
        // The card row is tapped only after the limit query has answered, so the tap acts on a
        // loaded screen.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "20000.00".equals(((TextView) rights.findViewById(R.id.tv_my_limit)).getText().toString());
            }
        });
        rights.findViewById(R.id.rl_card_identify).performClick();
        Intent fromRights = shadowOf(rights).getNextStartedActivity();
        assertEquals(MeIdentificationNew.class.getName(), fromRights.getComponent().getClassName());
        MeIdentificationNew state = Robolectric.buildActivity(MeIdentificationNew.class, fromRights).setup().get();
        // The n_line row shows while the merchant is unverified; after a verified submission it
        // must be GONE.
        assertEquals(View.VISIBLE, state.findViewById(R.id.rz_limit_n_line).getVisibility());
        state.findViewById(R.id.rz_limit_n_btn).performClick();
        Intent form = shadowOf(state).getNextStartedActivity();
        assertEquals(UIRzBigPosInfoActivityN.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(UIRzBigPosInfoActivityN.class, form).setup().get();
    }

    /** The form with the card and phone given and the SMS code asked for; the code sent. */
    private String askForCode(UIRzBigPosInfoActivityN form) throws Exception {
        ((TextView) form.findViewById(R.id.bank_num)).setText("6258020000000004");
        ((TextView) form.findViewById(R.id.phone_num)).setText(PHONE);
        form.findViewById(R.id.re_veri_code).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.smsCode(PHONE) != null;
            }
        });
        // The host can hold the code before the screen has handled its answer, so this second wait
        // makes sure the test's next tap is not lost.
        MeHost.awaitAnswered();
        return MeHost.host.smsCode(PHONE);
    }

    @Test
    public void theVerifiedCardShowsVerifying() throws Exception {
        final UIRzBigPosInfoActivityN form = openForm();
        ((TextView) form.findViewById(R.id.yanzheng_num)).setText(askForCode(form));
        form.findViewById(R.id.rl_rz_next).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(form).peekNextStartedActivity() != null;
            }
        });
        Intent back = shadowOf(form).getNextStartedActivity();
        // rz_result 1 comes back from the form after a verification it submitted, and
        // MeIdentificationNew built from it shows credit_auth_status2.
        assertEquals("1", back.getStringExtra("rz_result"));
        MeIdentificationNew state = Robolectric.buildActivity(MeIdentificationNew.class, back).setup().get();
        assertEquals(state.getString(R.string.credit_auth_status2),
                ((TextView) state.findViewById(R.id.rz_limit_state)).getText().toString());
        assertEquals(View.GONE, state.findViewById(R.id.rz_limit_n_line).getVisibility());
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        final UIRzBigPosInfoActivityN form = openForm();
        String code = askForCode(form);
        ((TextView) form.findViewById(R.id.yanzheng_num)).setText(code.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.rl_rz_next).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "wrong code".equals(MeHost.lastNotice());
            }
        });
        assertEquals("wrong code", MeHost.lastNotice());
        // After a refusal no screen is started.
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anEmptyCardNumberSendsNothing() throws Exception {
        UIRzBigPosInfoActivityN form = openForm();
        // Counts the host's verification requests before the tap, so the check below shows that
        // the empty card number stopped the request on the phone.
        int sent = MeHost.host.received("posCustvalidCreditCard_new").size();
        form.findViewById(R.id.rl_rz_next).performClick();
        MeHost.idle();
        // This notice needs no host round trip, so idling the main looper once is enough.
        assertEquals("信用卡号不能为空", MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("posCustvalidCreditCard_new").size());
    }
}
