/*
 * Checks the message center against MeHost. The host files messages for the logged-in customer
 * under a group name. UIMsgCenterHome shows one row per group and marks those with unread
 * messages, and clicking a row starts that group's screen, which loads its messages into a list.
 * Lists fill asynchronously, so each check waits on the adapter with MeHost.await before
 * asserting. rows strips any header or footer wrapper so that counts cover messages only.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The message center: UIMsgCenterHome marks the group that holds unread messages (here a trade
 * alert the host filed), and the group's screen (UIMsgCenterShangHu) lists the message.
 */
@RunWith(RobolectricTestRunner.class)
public class UIMsgCenterHomeTest {
    private String customerNo;

    @Before
    public void loggedIn() throws Exception {
        MeHost.start();
        customerNo = MeHost.login(RuntimeEnvironment.getApplication(), "6222020000000001");
    }

    /**
     * ListView wraps its adapter in HeaderViewListAdapter once headers or footers are added, and
     * the wrapper's count includes them; unwrapping gives the message rows alone.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void anUnreadTradeAlertIsMarkedAndListed() throws Exception {
        MeHost.host.message(customerNo, "TRADE_CALL", "Consume 100.00", "Card 6222 **** 0001 paid 100.00");
        UIMsgCenterHome home = Robolectric.buildActivity(UIMsgCenterHome.class).setup().get();
        final ListView groups = (ListView) home.findViewById(R.id.lv_msg_group);
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                // The wait ends when row 0's read marker has a drawable, which is how the home
                // screen shows that the unread trade alert has arrived.
                return ((ImageView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.iv_read)).getDrawable() != null;
            }
        });
        assertEquals(home.getString(R.string.msg_center_shjytx),
                ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((ImageView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.iv_read)).getDrawable());
        // Row 1's group holds no messages, so its marker stays empty. getView with a null convert
        // view builds a fresh row each time.
        assertNull(((ImageView) groups.getAdapter().getView(1, null, groups).findViewById(R.id.iv_read)).getDrawable());

        // Clicking position 0, the trade-alert group, must start UIMsgCenterShangHu.
        groups.performItemClick(null, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UIMsgCenterShangHu.class.getName(), next.getComponent().getClassName());
        UIMsgCenterShangHu trade = Robolectric.buildActivity(UIMsgCenterShangHu.class, next).setup().get();
        final ListView messages = (ListView) trade.findViewById(R.id.lv_shanghu);
        MeHost.await(new MeHost.Condition() {
            public boolean holds() {
                return messages.getAdapter() != null && rows(messages).getCount() > 0;
            }
        });
        assertEquals("Consume 100.00",
                ((TextView) rows(messages).getView(0, null, messages).findViewById(R.id.tv_title)).getText().toString());
    }

    /** Once a group is cleared, pulling its screen's list up for more brings back none of the cleared messages. */
    @Test
    public void aClearedGroupLoadsNoneOfItAgain() throws Exception {
        UIMsgCenterHome home = Robolectric.buildActivity(UIMsgCenterHome.class).setup().get();
        // Group names and list ids are paired by index and must follow the home list's row order:
        // row i opens the screen whose list id is lists[i].
        String[] names = {"TRADE_CALL", "LS_XMS", "LC_XMS", "BROAD_CALL"};
        int[] lists = {R.id.lv_shanghu, R.id.lv_leshou, R.id.lv_licai, R.id.lv_gonggao};
        for (int row = 0; row < lists.length; row++) {
            // Filing 25 messages per group against a first page of 20 leaves 5 for a later load,
            // and the clear must cover those too.
            for (int i = 0; i < 25; i++) {
                MeHost.host.message(customerNo, names[row], "Notice " + i, "Text " + i);
            }
            ((ListView) home.findViewById(R.id.lv_msg_group)).performItemClick(null, row, 0);
            Intent next = shadowOf(home).getNextStartedActivity();
            // The screen class is taken from the started intent, so each group's own screen is
            // built.
            final Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            final ListView list = (ListView) screen.findViewById(lists[row]);
            MeHost.await(new MeHost.Condition() {
                public boolean holds() {
                    return list.getAdapter() != null && rows(list).getCount() == 20;
                }
            });
            assertEquals(screen.getClass().getSimpleName(), 20, rows(list).getCount());
            // Toasts recorded while handling the previous group are cleared before this group's
            // clear.
            ShadowToast.reset();
            // The header's right text opens a confirm dialog, and tv_to_start confirms the clear.
            screen.findViewById(R.id.main_head_right_text).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_to_start).performClick();
            MeHost.await(new MeHost.Condition() {
                public boolean holds() {
                    return screen.getString(R.string.msg_center_clear_data_success).equals(MeHost.lastNotice());
                }
            });
            assertEquals(screen.getString(R.string.msg_center_clear_data_success), MeHost.lastNotice());
            ((AutoRefreshListView) list).startLoadMore(true);
            MeHost.idle();
            assertEquals(screen.getClass().getSimpleName(), 0, rows(list).getCount());
        }
    }

    @Test
    public void loadingMoreOfflineBeforeAnyListKeepsTheScreen() throws Exception {
        // With no active network, load-more is started before the screen has loaded any list, and
        // the screen must stay open rather than finish.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        UIMsgCenterLeShou leShou = Robolectric.buildActivity(UIMsgCenterLeShou.class).setup().get();
        ((AutoRefreshListView) leShou.findViewById(R.id.lv_leshou)).startLoadMore(true);
        assertFalse(leShou.isFinishing());
    }
}
