/*
 * Checks the wealth-product flow against MeHost. Before each test the merchant logs in and the
 * host records a 200000 consume on another card for it; this is the settled money the roll-in
 * draws on, and the tests need 500 to fit within it and 2500 not to. rollIn walks through the
 * agreement, the product screen and the roll-in screen, using next to wait for and take each
 * started intent. The last test checks that a host answer arriving after the setup screen is
 * destroyed shows no dialog.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wealth product: the merchant signs its agreement (UIHqbProtocol), and from the product
 * screen (UIHQBProfit) rolls part of its settled money in (UIHqbRollIn); the host holds it as
 * invested. More than the settled money is refused on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UIHQBProfitTest {
    private String customerNo;

    @Before
    public void aMerchantWithSettledMoney() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        MeHost.host.consume(customerNo, "6222020000000009", 200000);
    }

    /**
     * Polls until the screen has recorded a start, then removes and returns that intent, so a
     * second call waits for a new start.
     */
    private static Intent next(final Activity from) throws Exception {
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** From the agreement to the roll-in screen. */
    private UIHqbRollIn rollIn() throws Exception {
        UIHqbProtocol agreement = Robolectric.buildActivity(UIHqbProtocol.class).setup().get();
        ((CheckBox) agreement.findViewById(R.id.hqb_open_checkbox)).setChecked(true);
        agreement.findViewById(R.id.hqb_open_ok).performClick();
        Intent product = next(agreement);
        assertEquals(UIHQBProfit.class.getName(), product.getComponent().getClassName());
        UIHQBProfit profit = Robolectric.buildActivity(UIHQBProfit.class, product).setup().get();
        // The product screen's exchange with the host is waited out before roll-in is tapped.
        MeHost.awaitAnswered();
        profit.findViewById(R.id.hqb_roll_in).performClick();
        Intent in = next(profit);
        assertEquals(UIHqbRollIn.class.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(UIHqbRollIn.class, in).setup().get();
    }

    @Test
    public void theRolledInMoneyIsInvested() throws Exception {
        UIHqbRollIn in = rollIn();
        ((TextView) in.findViewById(R.id.hqb_rollin_amount)).setText("500");
        in.findViewById(R.id.hqb_rollin_btn).performClick();
        assertEquals(UIHqbRollInSuccess.class.getName(), next(in).getComponent().getClassName());
        // The invested amount is read straight from the host rather than from a screen. It comes
        // back with two decimals, so 500 reads as 500.00.
        JSONObject info = new JSONObject(MeHost.post("customerapp/fund/getcustomerinfo", "customerNo", customerNo));
        assertEquals("500.00", info.getString("investAmount"));
    }

    @Test
    public void moreThanTheSettledMoneyIsRefused() throws Exception {
        UIHqbRollIn in = rollIn();
        ((TextView) in.findViewById(R.id.hqb_rollin_amount)).setText("2500");
        in.findViewById(R.id.hqb_rollin_btn).performClick();
        // The refusal leaves the screen where it is: no start is awaited, and the test only idles
        // until the notice hqb_money_text2 shows.
        MeHost.idle();
        assertEquals(in.getString(R.string.hqb_money_text2), MeHost.lastNotice());
    }

    /** The automatic roll-in switched on, then back pressed before the host answers: no dialog on the closed screen. */
    @Test
    public void theSwitchAnsweredAfterBackShowsNoDialog() throws Exception {
        ActivityController<UIHqbRollInSetUp> controller = Robolectric.buildActivity(UIHqbRollInSetUp.class,
                new Intent(RuntimeEnvironment.getApplication(), UIHqbRollInSetUp.class).putExtra("autoStatus", "OFF")).setup();
        controller.get().findViewById(R.id.hqb_rollin_set_tv).performClick();
        controller.get().findViewById(R.id.main_head_back).performClick();
        // The screen is paused, stopped and destroyed before the host's answer is awaited, so the
        // answer arrives for a closed screen.
        controller.pause().stop().destroy();
        MeHost.awaitAnswered();
        // getLatestDialog must return a dialog here or the call fails; the test only needs that
        // dialog not to be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
