/*
 * Tests the credit-card repayment pages with Robolectric, a fresh host and a signed-in TY reader
 * from the rule. `repaid()` goes the whole way: add-card page, amount page, swipe and PIN, trading
 * screen, then back to the repayment page. The card-list tests build on what that page then shows,
 * while the unknown-bank test stops on the add-card page. Each step opens the screen the previous
 * one started through MePay.follow. Waits poll the main looper, because the host's answers arrive
 * there.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.InitializationTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYCCPBTrading;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Credit card repayment pages with the TY reader: a credit card typed on the add-card page is
 * checked at the host and leads to the amount page; once repaid, the repayment page lists it
 * (bank, hidden number), its history page shows the repayment, and "repay now" on it leads to the
 * amount page again for that card; deleting it there takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CCPBMainTest {

    /**
     * The magnetic track of the debit card that the reader presents at the swipe.
     */
    private static final String TRACK2 = "6222021234567890123=2512101000001230";
    /**
     * The credit card being repaid. repaid() asserts that the host's check of this number sets the
     * bank name to CCB.
     */
    private static final String CREDIT_CARD = "4380881234567894";

    /**
     * Before each test this rule starts a fresh host, a logged-in merchant and a TY reader bound
     * and signed in through InitializationTy, and it stops the host afterwards.
     */
    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    /**
     * Only the first card row is used: after repaid() the list holds just this card.
     */
    @Test
    public void aCardAddedAndRepaidIsListedWithItsHistory() throws Exception {
        final Activity main = repaid();
        LinearLayout cards = (LinearLayout) main.findViewById(R.id.ccpoperate_ll);
        View card = cards.getChildAt(0);
        assertEquals("CCB", ((TextView) card.findViewById(R.id.bank_name)).getText().toString());
        // The expected number comes from MeTools.hideCardNo, so the check follows whatever masking
        // that method applies.
        assertEquals(MeTools.hideCardNo(CREDIT_CARD), ((TextView) card.findViewById(R.id.ccp_no_tv)).getText().toString());

        card.findViewById(R.id.ccphistory_rl).performClick();
        Activity history = MePay.follow(main);
        assertEquals(CCRHistory.class, history.getClass());
        final ListView records = (ListView) history.findViewById(R.id.ccp_record_lv);
        // The history adapter is filled from the host later, after the screen opens, so the test
        // waits for a non-null adapter with a row before checking that exactly one repayment is
        // listed.
        MePay.await("the repayment in the history", new Callable<Boolean>() {
            public Boolean call() {
                return records.getAdapter() != null && records.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, records.getAdapter().getCount());
        // Building the row with a null convertView inflates a fresh view, without a laid-out list.
        View record = records.getAdapter().getView(0, null, records);
        // The same 120.50 that repaid() typed on the amount page.
        assertTrue(((TextView) record.findViewById(R.id.record_amount)).getText().toString().contains("120.50"));

        // The repay-now row on the card must set creditCardNoField48 to this card before the
        // amount page opens.
        card.findViewById(R.id.ccp_record_rl).performClick();
        assertEquals(CCPBInputAmount.class, MePay.follow(main).getClass());
        assertEquals(CREDIT_CARD, AppContext.creditCardNoField48);
    }

    @Test
    public void aRepaidCardDeletedLeavesTheList() throws Exception {
        final LinearLayout cards = (LinearLayout) repaid().findViewById(R.id.ccpoperate_ll);
        cards.getChildAt(0).findViewById(R.id.deletecard_rl).performClick();
        // The delete asks for confirmation, and only the dialog's positive button goes ahead with
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is removed after the host answers, so the test waits for the layout to have no
        // children.
        MePay.await("the card gone from the list", new Callable<Boolean>() {
            public Boolean call() {
                return cards.getChildCount() == 0;
            }
        });
    }

    @Test
    public void aCardOfAnUnknownBankIsRefusedOnTheAddCardPage() throws Exception {
        // A card number whose bank the host does not accept.
        final Activity add = MePay.open(CCPBAddOneCard.class, MePay.intent(CCPBAddOneCard.class));
        MePay.type(add, R.id.ccno_input_et, "4111111111111111");
        MePay.click(add, R.id.next_bt);
        // The refusal is a toast on the add-card page, and it arrives only after the host has
        // answered.
        MePay.await("the bank refused", new Callable<Boolean>() {
            public Boolean call() {
                return add.getString(R.string.not_support_bank).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** A credit card added and repaid with the reader; the repayment page that then lists it. */
    private static Activity repaid() throws Exception {
        // Typing the card and tapping next sends it to the host for checking. On success the page
        // starts the amount page, and AppContext.bankName is set.
        Activity add = MePay.open(CCPBAddOneCard.class, MePay.intent(CCPBAddOneCard.class));
        MePay.type(add, R.id.ccno_input_et, CREDIT_CARD);
        MePay.click(add, R.id.next_bt);
        Activity amount = MePay.follow(add);
        assertEquals(CCPBInputAmount.class, amount.getClass());
        assertEquals("CCB", AppContext.bankName);
        MePay.type(amount, R.id.ccpb_input_edit, "120.50");
        // The track is set on the simulated reader before next is tapped, so the swipe screen
        // finds a card to read.
        SimReader.setCard(TRACK2, null);
        MePay.click(amount, R.id.amount_next);
        Activity swipe = MePay.follow(amount);
        // Waits for the phone's PIN dialog that the swipe screen shows, then types and confirms
        // the PIN.
        MePay.typePin("123456");
        Activity trading = MePay.follow(swipe);
        assertEquals(TYCCPBTrading.class, trading.getClass());
        // The text awaitText returns is not checked here. If the repayment failed, the wait for
        // the card list below times out instead.
        MePay.awaitText(trading, R.id.transaction_result, trading.getString(R.string.ccpb_pay_result_ok));
        // result_back leads from the trading screen to the repayment page, which must be CCPBMain.
        MePay.click(trading, R.id.result_back);

        Activity main = MePay.follow(trading);
        assertEquals(CCPBMain.class, main.getClass());
        final LinearLayout cards = (LinearLayout) main.findViewById(R.id.ccpoperate_ll);
        // The repayment page loads its cards from the host, so the test waits until at least one
        // row is added.
        MePay.await("the repaid card listed", new Callable<Boolean>() {
            public Boolean call() {
                return cards.getChildCount() > 0;
            }
        });
        return main;
    }
}
