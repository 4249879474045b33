package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.InitializationMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFMRTrading;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Phone recharge with the MF60: the phone number and amount on the recharge screen, the top-up
 * order the host opens for them, the card swiped on the reader and the PIN typed on the phone, the payment of
 * that order sent with the reader's MAC, the success shown; the recharge history lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileRechargeScreenTest {

    /**
     * The card number is the part before '='; the balance check looks the card up by it.
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.MF, InitializationMF.class);

    @Test
    public void theTopUpIsPaidWithTheCard() throws Exception {
        Activity recharge = MePay.open(MobileRechargeScreen.class, MePay.intent(MobileRechargeScreen.class));
        MePay.type(recharge, R.id.phoneno_input_et, "13800138000");
        ((Spinner) recharge.findViewById(R.id.cz_amount)).setSelection(3);
        // The card is placed on the sim reader before the swipe screen opens, so the first read
        // finds it.
        SimReader.setCard(TRACK2, null);
        MePay.click(recharge, R.id.next_bt);
        // follow() takes the swipe screen's start off the recharge screen's log, so the later
        // follow() on it gets the history instead.
        Activity swipe = MePay.follow(recharge);
        assertEquals(MFSwipAndPIN.class, swipe.getClass());
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(MFMRTrading.class, trading.getClass());
        assertEquals(trading.getString(R.string.sjcz_pay_result_ok),
                MePay.awaitText(trading, R.id.sjcz_result_001, trading.getString(R.string.sjcz_pay_result_ok)));
        // Balances are kept by card number, in the same units as the NFC test's 18.80 → 1880.
        assertEquals(PayHost.OPENING_BALANCE - 5000, MePay.host.balance("6222021234567890123"));

        // the recharge screen's history lists the top-up the host keeps for this reader
        MePay.click(recharge, R.id.main_head_right_text);
        Activity history = MePay.follow(recharge);
        assertEquals(MRHistory.class, history.getClass());
        final ListView list = (ListView) history.findViewById(R.id.mr_history_list);
        MePay.await("the top-up in the history", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // Exactly one, since the host is new for this test and this is its only top-up.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("13800138000", ((TextView) row.findViewById(R.id.mr_phone_num)).getText().toString());
    }
}
