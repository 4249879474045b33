package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.newland.me.DeviceManager;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Balance with the ME30: the swipe screen the home page opens for a balance (business type 41),
 * the card and PIN read by the reader, the enquiry sent with the reader's MAC, the balance the
 * host keeps for the card shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NLBalanceQueryTest {

    private static final String TRACK2 = "6222029876543210=2512101000001230";

    @Before
    public void signedInReader() throws Exception {
        MePay.merchant();
        // The ME30's serial is NL followed by its Bluetooth address without colons, e.g. 00:11:22
        // gives NL001122; the address itself is passed for connecting.
        MePay.signedIn(MeDevizeType.ME30, "NL" + DeviceManager.deviceAddress.replace(":", ""),
                InitializationNewLand.class, DeviceManager.deviceAddress);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void theCardsBalanceIsShown() throws Exception {
        // Business type 41 is a balance, so the swipe screen leads to the balance query.
        Activity swipe = MePay.open(NLSwipAndPIN.class, MePay.intent(NLSwipAndPIN.class).putExtra("businessType", 41));
        // PIN and card are given to the reader only once the swipe screen is open.
        DeviceManager.setPin("123456");
        DeviceManager.presentCard(TRACK2, null);
        Activity balance = MePay.follow(swipe);
        assertEquals(NLBalanceQuery.class, balance.getClass());
        // The amount shown carries a ￥ before it.
        assertEquals("￥10000.00", MePay.awaitText(balance, R.id.balance, "10000.00"));
    }
}
