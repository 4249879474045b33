package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bbpos.wisepad.WisePadController;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Consume with the M188 (BBPOS), set up by its initialisation screen: the card swiped on the
 * reader (track 2 encrypted by it) and the PIN typed on the phone, the trade sent to the host, the
 * approval opening the signature screen; the void of that consume and a phone top-up paid by the
 * card, each with the host's result on its screen and the card's balance.
 */
@RunWith(RobolectricTestRunner.class)
public class BBPOSTrading_btTest {

    private static final String CARD = "6222021234567890123";

    @Before
    public void signedInReader() throws Exception {
        MePay.merchant();
        MePay.signedIn(MeDevizeType.M188, WisePadController.emvKsn.substring(0, 14), InitializationBBPOS_BT.class,
                WisePadController.deviceAddress);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void consumeReachesTheHostAndTheSignatureFollows() throws Exception {
        consumed();
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance(CARD));
    }

    @Test
    public void aConsumeAnsweredAfterTheCountdownIsSigned() throws Exception {
        AppContext.amountForShow = "30.00";
        AppContext.amount = MeTools.formatAmount("30.00");
        Activity swipe = swiped(21);
        Activity trading;
        synchronized (MePay.host) { // the host answers only after the 60 s
            trading = MePay.follow(swipe);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
        }
        assertEquals(BTBBPOSSign.class, MePay.follow(trading).getClass());
        assertEquals(PayHost.OPENING_BALANCE - 3000, MePay.host.balance(CARD));
    }

    @Test
    public void aVoidGivesTheConsumeBackToTheCard() throws Exception {
        // what the order list sets for the void of its order
        AppContext.purchaseVoidOrderNo = consumed().getIntent().getStringExtra("retrievalReferenceNumber");
        Activity undo = MePay.follow(swiped(31));
        assertEquals(BBUndoTranding.class, undo.getClass());
        MePay.awaitText(undo, R.id.title, undo.getString(R.string.repeal_succecss));
        assertEquals(PayHost.OPENING_BALANCE, MePay.host.balance(CARD));
    }

    @Test
    public void aPhoneTopUpIsPaidByTheCard() throws Exception {
        AppContext.phonenumber = "13800002222";
        AppContext.amount = MeTools.formatAmount("50.00");
        Activity topUp = MePay.follow(swiped(61));
        assertEquals(BtBbposMRTrading.class, topUp.getClass());
        MePay.awaitText(topUp, R.id.sjcz_result_001, topUp.getString(R.string.sjcz_pay_result_ok));
        assertEquals(PayHost.OPENING_BALANCE - 5000, MePay.host.balance(CARD));
    }

    @Test
    public void theCashierSearchOnlyReconnectsTheReaderWhenAskedTo() throws Exception {
        final Activity search = MePay.open(LsyBtSearchBTbbpos.class, MePay.intent(LsyBtSearchBTbbpos.class)
                .putExtra("REQUEST_CODE", LsyBtSearchBTbbpos.JUST_RECONN_DEV));
        MePay.FIRST_READER_FOUND.on(search);
        MePay.await("the search's end", new Callable<Boolean>() {
            public Boolean call() {
                return search.isFinishing() || shadowOf(search).peekNextStartedActivity() != null;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertNull(shadowOf(search).peekNextStartedActivity());
    }

    @Test
    public void theCashierSearchTellsWhenItsTimeIsUp() throws Exception {
        Activity search = MePay.open(LsyBtSearchBTbbpos.class, MePay.intent(LsyBtSearchBTbbpos.class));
        MePay.click(search, R.id.choose_blue_start);
        final ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
        MePay.await("a reader found", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // nobody picks the reader; the search's 120 seconds pass
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(ShadowToast.showedToast("搜索设备超时"));
    }

    /** A consume of 30.00 with the card; the signature screen that follows it. */
    private static Activity consumed() throws Exception {
        AppContext.amountForShow = "30.00";
        AppContext.amount = MeTools.formatAmount("30.00");
        Activity trading = MePay.follow(swiped(21));
        assertEquals(BBPOSTrading_bt.class, trading.getClass());
        Activity sign = MePay.follow(trading);
        assertEquals(BTBBPOSSign.class, sign.getClass());
        return sign;
    }

    /** The swipe screen of the business type, the card swiped and the PIN typed on the phone. */
    private static Activity swiped(int businessType) throws Exception {
        Activity swipe = MePay.open(BTbbposSwipAndPIN.class, MePay.intent(BTbbposSwipAndPIN.class).putExtra("businessType", businessType));
        WisePadController.presentCard(CARD + "=2512101000001230", null);
        MePay.typePin("123456");
        return swipe;
    }
}
