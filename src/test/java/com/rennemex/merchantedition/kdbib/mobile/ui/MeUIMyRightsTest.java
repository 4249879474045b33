package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rights screen (MeUIMyRights, the home's A19): on open it shows the merchant's limit and the
 * state of its card and face checks as the host keeps them; its card row asks the host where the
 * merchant's card check goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class MeUIMyRightsTest {
    private String customerNo;

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    private static String text(MeUIMyRights rights, int id) {
        return ((TextView) rights.findViewById(id)).getText().toString();
    }

    @Test
    public void aPassedFaceCheckShowsAsDoneWithTheRaisedLimit() throws Exception {
        MeHost.post("customerapp/posCustFaceRecAuth/verification/option3", "customerNo", customerNo,
                "queryImagePackage", "/9gBAgM=");
        final MeUIMyRights rights = Robolectric.buildActivity(MeUIMyRights.class).setup().get();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return "50000.00".equals(text(rights, R.id.tv_my_limit));
            }
        });
        assertEquals("50000.00", text(rights, R.id.tv_my_limit));
        assertEquals(rights.getString(R.string.promotion_quota_finish), text(rights, R.id.tv_face_identify_state));
        assertEquals(rights.getString(R.string.promotion_quota_go_auth), text(rights, R.id.tv_card_identify_state));
    }

    @Test
    public void theCardRowOfAMerchantWithoutReaderOpensTheTypedCardCheck() throws Exception {
        final MeUIMyRights rights = Robolectric.buildActivity(MeUIMyRights.class).setup().get();
        rights.findViewById(R.id.rl_card_identify).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(rights).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(rights).getNextStartedActivity();
        assertEquals(UIRzBigPosInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BIG", next.getStringExtra("posType"));
    }
}
