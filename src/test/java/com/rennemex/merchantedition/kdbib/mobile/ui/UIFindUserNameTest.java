package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Finding the user name (UIFindUserName): the holder's name, ID number, settlement card and
 * customer number find the merchant, the SMS code to its phone proves it, and the new password
 * set in the last step logs in. A wrong code stops at its step.
 */
@RunWith(RobolectricTestRunner.class)
public class UIFindUserNameTest {
    private String customerNo;
    private UIFindUserName screen;

    @Before
    public void open() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        screen = Robolectric.buildActivity(UIFindUserName.class).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private void stepShown(final int layout) throws Exception {
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return screen.findViewById(layout).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The first step and the SMS code sent to the merchant's phone. */
    private String identifyAndAskForCode() throws Exception {
        type(R.id.fu_name_et_001, "Zhang San");
        type(R.id.fu_certi_et_001, "110101199001011237");
        type(R.id.fu_card_et_001, "6222020000000001");
        type(R.id.fu_goso_et_001, customerNo);
        screen.findViewById(R.id.next_btn_001).performClick();
        stepShown(R.id.step_03_layout);
        type(R.id.fu_phoneno_et_001, MeHost.phone);
        screen.findViewById(R.id.fu_veri_code_btn_001).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return MeHost.host.smsCode(MeHost.phone) != null;
            }
        });
        return MeHost.host.smsCode(MeHost.phone);
    }

    @Test
    public void theNewPasswordLogsIn() throws Exception {
        type(R.id.fu_veri_code_et_001, identifyAndAskForCode());
        screen.findViewById(R.id.next_btn_003).performClick();
        stepShown(R.id.step_04_layout);
        type(R.id.fu_pwd_et_001, "newpass88");
        type(R.id.fu_pwd_again_et_001, "newpass88");
        screen.findViewById(R.id.next_btn_004).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return screen.getString(R.string.fu_finish_tip).equals(MeHost.lastNotice());
            }
        });
        assertEquals(screen.getString(R.string.fu_finish_tip), MeHost.lastNotice());
        JSONObject login = new JSONObject(MeHost.post("mobilelr/login.json", "username", MeHost.phone, "password", "newpass88"));
        assertEquals("00", login.getString("resultCode"));
    }

    @Test
    public void aWrongCodeStopsAtItsStep() throws Exception {
        String code = identifyAndAskForCode();
        type(R.id.fu_veri_code_et_001, code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.next_btn_003).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "wrong code".equals(MeHost.lastNotice());
            }
        });
        assertEquals("wrong code", MeHost.lastNotice());
        assertEquals(View.GONE, screen.findViewById(R.id.step_04_layout).getVisibility());
    }
}
