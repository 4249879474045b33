/*
 * Tests the settlement card screens against the host that AccountHost starts and logs into.
 * fillCard performs the steps shared by adding and changing a card: it types the number, waits for
 * the bank name, waits until the private cityByCode list is filled, accepts the area picker's
 * default and picks a branch on the search screen, whose result it delivers by hand. Host answers
 * arrive asynchronously, so checks poll Callables, such as those built by text and received,
 * through AccountHost.waitFor. last reads the newest parameters the host recorded for a path, and
 * the logged-in phone is kept for the SMS code that the change needs.
 */
package com.rennemex.kdbib.mobile.ui.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UISearchBranch;
import com.rennemex.kdbib.mobile.ui.uimine.AccountHost;
import com.rennemex.kdbib.mobile.ui.uimine.UISettleCard;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settlement card against the stand-in host: added (card looked up, city and branch chosen,
 * saved), then changed with the code the host sent; the card number checks of the form.
 */
@RunWith(RobolectricTestRunner.class)
public class SettlementCardTest {
    /**
     * A 19-digit card number that the form resolves to the bank name passed with it to fillCard;
     * the saved request must carry it as bankCardNo.
     */
    private static final String DEBIT_CARD = "6222021234567890128";

    /**
     * Phone of the logged-in account, used later to request the change's SMS code and to read that
     * code from the host.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        AccountHost.start();
        // The save goes on to the main navigation unless the app was entered from an invite or a browser link.
        AppContext.isFromInvite = null;
        AppContext.isFromBrowser = null;
        phone = AccountHost.login(RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void addedCardIsSavedAndThenChanged() throws Exception {
        // The add screen loads the account name from the host, so the test waits for it before
        // typing.
        UIAddSettlementCard add = AccountHost.open(UIAddSettlementCard.class);
        assertTrue(AccountHost.waitFor(text(add, R.id.tv_settlement_card_name, "张三")));
        fillCard(add, DEBIT_CARD, "ICBC");
        AccountHost.click(add, R.id.tv_settlement_card_save);
        // Because both entry flags were cleared, the save opens the main navigation.
        assertEquals(UINavi.class.getName(), AccountHost.waitForStart(add));
        Map<String, String> saved = last("register/submitSettleInfo");
        assertEquals(DEBIT_CARD, saved.get("bankCardNo"));
        // The city that is saved is the first one in the area picker, which fillCard accepts
        // unchanged.
        assertEquals("110100", saved.get("cityCode"));
        // The expected branch code is the three parts joined, "0102" + "110100" + "01" giving
        // "010211010001", so it depends on the city picked in fillCard.
        assertEquals("0102" + "110100" + "01", saved.get("cnapsNo"));

        final UISettleCard cards = AccountHost.open(UISettleCard.class);
        // The branch name saved on the host; the card list must later show this exact text.
        final String branch = saved.get("branchesBank");
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return branch.equals(((TextView) cards.findViewById(R.id.tv_bank_info)).getText().toString());
            }
        }));
        AccountHost.click(cards, R.id.tv_change_info);
        final UIChangeSettlementCard change = (UIChangeSettlementCard) AccountHost.follow(cards);
        // The change screen shows the account name with its first character replaced by an
        // asterisk.
        assertTrue(AccountHost.waitFor(text(change, R.id.tv_settlement_card_name, "*三")));
        // A different card, which resolves to a different bank, so the bank lookup runs again on
        // the change screen.
        fillCard(change, "6228481234567890123", "ABC");
        ((TextView) change.findViewById(R.id.et_settlement_card_phone)).setText(phone);
        AccountHost.click(change, R.id.tv_settlement_card_get_authcode);
        // Waits until the code request has reached the host, so the host has an SMS code for this
        // phone to hand out on the next line.
        assertTrue(AccountHost.waitFor(received("settle/sendVarifyCode")));
        ((TextView) change.findViewById(R.id.et_settlement_card_auth_code)).setText(AccountHost.host.smsCode(phone));
        AccountHost.click(change, R.id.tv_settlement_card_save);
        // A successful change finishes the screen; finishing is the only completion signal the
        // test waits for.
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return change.isFinishing();
            }
        }));
        // The update's recorded cardNo is the new number, not DEBIT_CARD.
        assertEquals("6228481234567890123", last("settle/updateSettleCard").get("cardNo"));
    }

    @Test
    public void shortOrCreditCardNumberGetsNoBank() throws Exception {
        UIAddSettlementCard add = AccountHost.open(UIAddSettlementCard.class);
        ((TextView) add.findViewById(R.id.et_settlement_card_card_no)).setText("62220212345");
        // An 11-digit number is turned down by the form itself, so one idle is enough before the
        // toast is read.
        AccountHost.click(add, R.id.tv_settlement_card_open_bank);
        AccountHost.idle();
        assertEquals(add.getString(R.string.add_settlement_card_error_hint), ShadowToast.getTextOfLatestToast());

        ((TextView) add.findViewById(R.id.et_settlement_card_card_no)).setText("6258021234567891");
        // A 16-digit number passes the form's own check and is looked up; the host's answer brings
        // the second error toast, so the test waits for it.
        AccountHost.click(add, R.id.tv_settlement_card_open_bank);
        assertTrue(AccountHost.waitForToast(add.getString(R.string.add_settlement_error_hint2)));
        // After that answer the bank field stays empty.
        assertEquals("", ((TextView) add.findViewById(R.id.tv_settlement_card_open_bank)).getText().toString());
    }

    @Test
    public void finishRightAfterAnotherProvinceSetsNoCity() throws Exception {
        final UIAddSettlementCard add = AccountHost.open(UIAddSettlementCard.class);
        // Cities of the default province must be loaded, so that a change of province is the only
        // thing missing data.
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((List<?>) ReflectionHelpers.getField(add, "cityByCode")).isEmpty();
            }
        }));
        TextView province = (TextView) add.findViewById(R.id.tv_settlement_card_province);
        String before = province.getText().toString();
        AccountHost.click(add, R.id.tv_settlement_card_province);
        // The area picker opened by the province click is the most recent popup window.
        PopupWindow area = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // the user turns the province wheel and taps finish before that province's cities are in
        ((ScrollerObjectPicker) ReflectionHelpers.getField(add, "mParentPicker")).setDefault(1);
        // Finishing with a province whose cities are not loaded shows the city-code error toast
        // and leaves the province text as it was.
        area.getContentView().findViewById(R.id.tv_double_choose_finish).performClick();
        AccountHost.idle();
        assertEquals(add.getString(R.string.request_city_code_err), ShadowToast.getTextOfLatestToast());
        assertEquals(before, province.getText().toString());
    }

    /** Types the card, waits for its bank, picks the first city and the first branch found. */
    private static void fillCard(final Activity form, String cardNo, String bank) throws Exception {
        ((TextView) form.findViewById(R.id.et_settlement_card_card_no)).setText(cardNo);
        // The bank name appears only after the host's lookup, so the test waits for it.
        assertTrue(AccountHost.waitFor(text(form, R.id.tv_settlement_card_open_bank, bank)));
        // The city list must be filled before the picker is finished, otherwise it gives the error
        // toast that finishRightAfterAnotherProvinceSetsNoCity checks.
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((List<?>) ReflectionHelpers.getField(form, "cityByCode")).isEmpty();
            }
        }));
        AccountHost.click(form, R.id.tv_settlement_card_province);
        PopupWindow area = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Finishing without turning the wheels keeps the default province and its first city.
        area.getContentView().findViewById(R.id.tv_double_choose_finish).performClick();

        AccountHost.click(form, R.id.tv_settlement_card_branch);
        Intent toSearch = shadowOf(form).getNextStartedActivityForResult().intent;
        // Taken off the started list too, so that a later wait for a start sees the next one.
        shadowOf(form).getNextStartedActivity();
        // The search screen is opened with the form's own intent, so it receives the extras the
        // form put on it.
        final UISearchBranch search = AccountHost.open(UISearchBranch.class, toSearch);
        ((TextView) search.findViewById(R.id.et_search_branch_search)).setText(bank);
        final ListView branches = (ListView) search.findViewById(R.id.ll_search_branch_city_list);
        // Waits until search results are in and the first row is not the entry named 其他支行, so that
        // row 0 is a branch found by the search.
        assertTrue(AccountHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return branches.getAdapter().getCount() > 0
                        && !"其他支行".equals(((com.rennemex.kdbib.okhttp.responseBean.BankName) branches.getAdapter().getItem(0)).getBankName());
            }
        }));
        // Tapping row 0 sets the search screen's result, which the next line hands to the form as
        // Android would.
        branches.performItemClick(null, 0, 0);
        shadowOf(form).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /**
     * Newest parameter map recorded for the path; with no request recorded, get(-1) throws
     * IndexOutOfBoundsException and fails the test.
     */
    private static Map<String, String> last(String path) {
        List<Map<String, String>> all = AccountHost.host.received(path);
        return all.get(all.size() - 1);
    }

    /**
     * Condition for waitFor that becomes true once the host has recorded any request on the path.
     */
    private static Callable<Boolean> received(final String path) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !AccountHost.host.received(path).isEmpty();
            }
        };
    }

    /**
     * Condition that compares the view's current text on every poll, so it keeps up with text
     * loaded asynchronously; shared within the package.
     */
    static Callable<Boolean> text(final Activity screen, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) screen.findViewById(id)).getText().toString());
            }
        };
    }
}
