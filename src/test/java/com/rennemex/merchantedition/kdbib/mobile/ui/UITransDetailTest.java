/*
 * Robolectric test that records a consume on the fake host and opens the trades tab. It waits for
 * the order list to hold a data row and clicks that row, then builds the detail activity from the
 * intent the click started. Finally it waits until the detail screen shows the consumed amount.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Transaction details: the trades tab (UISubSearch) lists the merchant's consume (TransSubOders)
 * and its row opens UITransDetail, which shows the host's order.
 */
@RunWith(RobolectricTestRunner.class)
public class UITransDetailTest {
    private String customerNo;

    @Before
    public void aMerchantWithAConsume() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
        // 12345 is in cents; the detail screen is expected to show it as 123.45.
        MeHost.host.consume(customerNo, "6222020000000009", 12345);
    }

    @Test
    public void theConsumeOfTheListIsDetailed() throws Exception {
        final UISubSearch trades = Robolectric.buildActivity(UISubSearch.class).setup().get();
        // This item opens the order list, which is filled from the host.
        trades.findViewById(R.id.sub_trans_item_jjlb).performClick();
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                ListView list = (ListView) trades.findViewById(R.id.trans_order_list_listview);
                // The count must exceed headers plus footers, so at least one row of real data has
                // loaded; the null checks cover the moments before the list exists.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                        + list.getFooterViewsCount();
            }
        });
        ListView list = (ListView) trades.findViewById(R.id.trans_order_list_listview);
        // performItemClick counts header views in its positions, so position 1 is clicked rather
        // than 0.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(trades).getNextStartedActivity();
        assertEquals(UITransDetail.class.getName(), detail.getComponent().getClassName());

        final UITransDetail screen = Robolectric.buildActivity(UITransDetail.class, detail).setup().get();
        // The expected text is built from the resource with 123.45, so the test does not depend on
        // the resource's wording.
        final String amount = screen.getString(R.string.sm_trans_today_amount_number, "123.45");
        // The order arrives from the host after setup, so the test polls until the amount shows.
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return amount.equals(((TextView) screen.findViewById(R.id.td_money_001)).getText().toString());
            }
        });
        assertEquals(amount, ((TextView) screen.findViewById(R.id.td_money_001)).getText().toString());
    }
}
