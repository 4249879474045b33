package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bbpos.wisepad.WisePadController;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consume with the M188 (BBPOS), set up by its initialisation screen: the card swiped on the
 * reader (track 2 encrypted by it) and the PIN typed on the phone, the trade sent to the host, the
 * approval opening the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BBPOSTrading_btTest {

    @Before
    public void signedInReader() throws Exception {
        MePay.merchant();
        MePay.signedIn(MeDevizeType.M188, WisePadController.emvKsn.substring(0, 14), InitializationBBPOS_BT.class, null);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void consumeReachesTheHostAndTheSignatureFollows() throws Exception {
        AppContext.amountForShow = "30.00";
        AppContext.amount = MeTools.formatAmount("30.00");
        Activity swipe = MePay.open(BTbbposSwipAndPIN.class, MePay.intent(BTbbposSwipAndPIN.class).putExtra("businessType", 21));
        WisePadController.presentCard("6222021234567890123=2512101000001230", null);
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(BBPOSTrading_bt.class, trading.getClass());
        assertEquals(BTBBPOSSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance("6222021234567890123"));
    }
}
