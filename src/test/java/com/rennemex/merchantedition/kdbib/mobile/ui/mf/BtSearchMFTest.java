/*
 * Runs the MF60 reader-search screen under Robolectric with the simulated reader reset and the MF
 * device chosen, then presses the same start button twice, first to search and then to stop, and
 * checks that the list and the button stay shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.cylalix.lfmposlib.api.LFMposApi;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MF60 search of the reader set-up: the stop button stops the MF search and leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BtSearchMFTest {

    @Test
    public void stopEndsTheSearchAndKeepsTheList() throws Exception {
        SimReader.reset();
        AppContext.initMeDevice(AppContext.appContext, MeDevizeType.MF);
        // Saved so the finally block can put this shared static field back even when an assertion
        // fails, leaving it as other tests expect.
        LFMposApi ty = AppContext.lfMposApi;
        AppContext.lfMposApi = null; // an MF merchant's app opens no TY library
        try {
            BtSearchMF search = MePay.open(BtSearchMF.class, MePay.intent(BtSearchMF.class));
            search.findViewById(R.id.choose_blue_start).performClick(); // search
            search.findViewById(R.id.choose_blue_start).performClick(); // stop
            // The real half-second pause and the idle let the stop settle before the views are
            // checked.
            Thread.sleep(500);
            MePay.idle();
            assertEquals(View.VISIBLE, search.findViewById(R.id.choose_blue_listview).getVisibility());
            assertEquals(View.VISIBLE, search.findViewById(R.id.choose_blue_start).getVisibility());
        } finally {
            AppContext.lfMposApi = ty;
        }
    }
}
