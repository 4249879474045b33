package com.rennemex.merchantedition.kdbib.mobile.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRziShuaNoLimit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rights (UIMyRights, from the merchant tab): the host's rights of a merchant with its ID number
 * and settlement card are the basic ones; the grow strategy (UIGrowStrategy) gets them, and the
 * basic rights lead on to the limit raise (UIRziShuaNoLimit).
 */
@RunWith(RobolectricTestRunner.class)
public class UIMyRightsTest {

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    @Test
    public void aMerchantWithItsCardHasTheBasicRights() throws Exception {
        final UIMyRights rights = Robolectric.buildActivity(UIMyRights.class).setup().get();
        final TextView type = (TextView) rights.findViewById(R.id.tv_custom_type);
        // The type text changes only when the rights query, sent on resume, is answered, so the
        // test waits for the basic-rights text.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return rights.getString(R.string.rights_normal).equals(type.getText().toString());
            }
        });
        assertEquals(rights.getString(R.string.rights_normal), type.getText().toString());
        assertEquals(rights.getString(R.string.rights_credit_auth1),
                ((TextView) rights.findViewById(R.id.tv_credit_auth)).getText().toString());

        // The grow strategy is started by intent, and building it from that intent checks that it
        // opens with what the rights screen passed.
        rights.findViewById(R.id.tv_grow_strategy).performClick();
        Intent grow = shadowOf(rights).getNextStartedActivity();
        assertEquals(UIGrowStrategy.class.getName(), grow.getComponent().getClassName());
        Robolectric.buildActivity(UIGrowStrategy.class, grow).setup();

        // With the basic rights, the credit authorisation line leads on to the limit raise screen.
        rights.findViewById(R.id.tv_credit_auth).performClick();
        assertEquals(UIRziShuaNoLimit.class.getName(), shadowOf(rights).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGrowStrategyOpensBeforeTheRightsHaveAnswered() {
        // created but not yet resumed: the rights query (sent on resume) has not answered
        UIMyRights rights = Robolectric.buildActivity(UIMyRights.class).create().get();
        rights.findViewById(R.id.tv_grow_strategy).performClick();
        Intent grow = shadowOf(rights).getNextStartedActivity();
        // The grow strategy has to open with its title even though no rights are known yet.
        UIGrowStrategy strategy = Robolectric.buildActivity(UIGrowStrategy.class, grow).setup().get();
        assertEquals(rights.getString(R.string.rights_grow),
                ((TextView) strategy.findViewById(R.id.tv_header_title)).getText().toString());
    }
}
