/*
 * Tests changing the settlement card against the test host through MeHost, with a merchant logged
 * in before each test. openAddCard waits for the card list, taps the change button on its only
 * card and opens AddCard with the intent that started it. chooseBranch then picks bank, province,
 * city and branch through the same dialogs and search screen the merchant uses, and passes the
 * branch back as an activity result. The tests check an accepted card (result screen plus the card
 * stored on the host), a refused card (error reason) and an empty number (nothing sent).
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISearchBranch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing the settlement card: the card list (MyDebitCardsNew) opens AddCard for a card, the
 * merchant gives the new card, bank, city and branch (UISearchBranch), and the change request
 * reaches the stand-in host, whose answer opens the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {
    /**
     * Customer number from login; the accepted-card test uses it to read the stored card back from
     * the host.
     */
    private String customerNo;

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    /** From the card list to AddCard for the first card. */
    private AddCard openAddCard() throws Exception {
        MyDebitCardsNew cards = Robolectric.buildActivity(MyDebitCardsNew.class).setup().get();
        final ListView list = (ListView) cards.findViewById(R.id.cars_banlance);
        // The list's adapter is set only when the host's card list arrives.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        // The row view built by the adapter carries the change button, so the tap is made on that
        // view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.canbe_change).performClick();
        Intent next = shadowOf(cards).getNextStartedActivity();
        assertEquals(AddCard.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AddCard.class, next).setup().get();
    }

    /**
     * Waits for a showing dialog, then taps the first item whose text contains the given text;
     * fails if no item does.
     */
    private static void choose(final String text) throws Exception {
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().contains(text)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Bank, city and branch chosen on the screens, as the merchant does. */
    private void chooseBranch(AddCard add) throws Exception {
        add.findViewById(R.id.add_card_bank).performClick();
        choose("建设银行");
        // Clearing the recorded dialog makes the next choose wait for a new dialog instead of
        // tapping the old one again.
        ShadowAlertDialog.reset();
        add.findViewById(R.id.add_card_area).performClick();
        // The area tap opens a province dialog; choosing one opens a city dialog, which the second
        // choose answers after the reset.
        choose("Beijing");
        ShadowAlertDialog.reset();
        choose("Beijing");
        add.findViewById(R.id.add_card_branch).performClick();
        // Takes the branch search intent together with its request so the result can be delivered
        // for it.
        Intent search = shadowOf(add).getNextStartedActivityForResult().intent;
        // The same start is also queued as a plain start; it is removed here, or the later wait
        // for the result screen would find the search screen at once.
        shadowOf(add).getNextStartedActivity();
        assertEquals(UISearchBranch.class.getName(), search.getComponent().getClassName());
        final UISearchBranch branch = Robolectric.buildActivity(UISearchBranch.class, search).setup().get();
        ((EditText) branch.findViewById(R.id.et_search_branch_search)).setText("Beijing");
        final ListView found = (ListView) branch.findViewById(R.id.ll_search_branch_city_list);
        // The search ends either with branches in the list or with the hint offering the typed
        // text.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return found.getAdapter().getCount() > 0
                        || ((TextView) branch.findViewById(R.id.bt_search_branch_hint)).getText().toString().contains("Beijing");
            }
        });
        // With results, the first branch is taken; otherwise tapping the hint takes the typed name
        // as the branch.
        if (found.getAdapter().getCount() > 0) {
            found.performItemClick(null, 0, 0);
        } else {
            branch.findViewById(R.id.bt_search_branch_hint).performClick();
        }
        // Delivers the search screen's result to AddCard as RESULT_OK for the same request.
        shadowOf(add).receiveResult(search, Activity.RESULT_OK, shadowOf(branch).getResultIntent());
    }

    @Test
    public void theNewCardReachesTheHost() throws Exception {
        final AddCard add = openAddCard();
        ((EditText) add.findViewById(R.id.add_card_no)).setText("6217000000000002");
        chooseBranch(add);
        add.findViewById(R.id.add_card_cmit).performClick();
        // Submitting waits for the host's answer, after which AddCard starts the result screen.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(add).peekNextStartedActivity() != null;
            }
        });
        Intent result = shadowOf(add).getNextStartedActivity();
        assertEquals(MyDebitCardsRusult.class.getName(), result.getComponent().getClassName());
        // "ok" marks an accepted change on the result screen.
        assertEquals("ok", result.getStringExtra("ResForcrs"));
        // Reading the card list from the host confirms that it now holds the new card number.
        JSONObject card = new JSONObject(MeHost.post("mes/debitCard/getMyDebitCard", "customerNo", customerNo))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("6217000000000002", card.getString("cardNo"));
    }

    @Test
    public void aCardTheHostRefusesShowsItsReason() throws Exception {
        final AddCard add = openAddCard();
        ((EditText) add.findViewById(R.id.add_card_no)).setText("4380880000000003");
        chooseBranch(add);
        add.findViewById(R.id.add_card_cmit).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return shadowOf(add).peekNextStartedActivity() != null;
            }
        });
        Intent result = shadowOf(add).getNextStartedActivity();
        // If no screen was started, the failure message shows the latest toast to explain why.
        assertNotNull("toast: " + ShadowToast.getTextOfLatestToast(), result);
        // A refused card still opens the result screen, with "err" and a non-empty reason from the
        // host.
        assertEquals("err", result.getStringExtra("ResForcrs"));
        assertTrue(result.getStringExtra("errReson").length() > 0);
    }

    @Test
    public void anEmptyCardNumberSendsNothing() throws Exception {
        AddCard add = openAddCard();
        // The card number field was left empty, so the submission stops before any request.
        add.findViewById(R.id.add_card_cmit).performClick();
        MeHost.idle();
        assertEquals("请输入新的结算卡号", ShadowToast.getTextOfLatestToast());
        // No screen is started, since nothing was sent to the host.
        assertNull(shadowOf(add).getNextStartedActivity());
    }
}
