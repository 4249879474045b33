/*
 * Robolectric tests for withdrawing cash. Setup logs in, records a consume on the fake host, asks
 * the host for cashAvailable the way the home screen does, and opens UICash with that value. One
 * test withdraws less than the balance, waits for the success notice, and opens UICashDetail to
 * read its first row. The other test enters more than the balance and checks both the refusal
 * notice and that the count of recorded withdrawal requests has not grown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cash and balance: the settled money of the merchant (a consume of 2000.00) is what UICash may
 * withdraw; a withdrawal of 1000.00 reaches the host, lowers the balance and is listed by
 * UICashDetail. More than the balance is refused on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UICashTest {
    private String customerNo;
    /**
     * Screen built fresh in setup for each test.
     */
    private UICash cash;

    @Before
    public void aMerchantWithSettledMoney() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        // Amounts go to the host in cents: 200000 is 2000.00, the settled money the class note
        // gives.
        MeHost.host.consume(customerNo, "6222020000000009", 200000);
        // what the home screen asks before it opens the cash screen
        String available = new JSONObject(MeHost.post("customerapp/zztx/selAccountState", "customerNo", customerNo))
                .getString("cashAvailable");
        // The value the host returned travels to UICash as the cashAvailable extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UICash.class).putExtra("cashAvailable", available);
        cash = Robolectric.buildActivity(UICash.class, intent).setup().get();
    }

    @Test
    public void aWithdrawalIsListed() throws Exception {
        ((TextView) cash.findViewById(R.id.et_cash_money)).setText("1000");
        cash.findViewById(R.id.cash_next).performClick();
        // The reply arrives asynchronously, so the test polls until the notice equals the success
        // text.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return cash.getString(R.string.cash_apply_success_more).equals(MeHost.lastNotice());
            }
        });
        assertEquals(cash.getString(R.string.cash_apply_success_more), MeHost.lastNotice());

        // The header's right-hand text opens the withdrawal list as a new activity, read here from
        // the shadow.
        cash.findViewById(R.id.main_head_right_text).performClick();
        Intent next = shadowOf(cash).getNextStartedActivity();
        assertEquals(UICashDetail.class.getName(), next.getComponent().getClassName());
        UICashDetail detail = Robolectric.buildActivity(UICashDetail.class, next).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.lv_cash);
        // Rows load from the host, so the test waits until the unwrapped adapter has at least one.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return rows(list).getCount() > 0;
            }
        });
        // Typed as 1000, the withdrawal is listed as 1000.00 in row 0.
        assertEquals("1000.00", ((TextView) rows(list).getView(0, null, list).findViewById(R.id.tv_cash_amount)).getText().toString());
    }

    @Test
    public void moreThanTheBalanceIsRefused() throws Exception {
        // The count is taken before the click; an equal count afterwards means no withdrawal
        // request went out.
        int sent = MeHost.host.received("zztx/selfHelpMoney").size();
        ((TextView) cash.findViewById(R.id.et_cash_money)).setText("3000");
        cash.findViewById(R.id.cash_next).performClick();
        // idle instead of await, because no host reply is expected; pending work runs once before
        // the checks.
        MeHost.idle();
        assertEquals(cash.getString(R.string.cash_available_more), MeHost.lastNotice());
        assertEquals(sent, MeHost.host.received("zztx/selfHelpMoney").size());
    }

    /**
     * ListView wraps its adapter in HeaderViewListAdapter once headers or footers are added.
     * Unwrapping makes getCount and getView index data rows only, so row 0 is the first
     * withdrawal.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }
}
