package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The I21B (IC) initialisation screen: a reader that is not bound to the merchant fails the
 * parameter update, and the screen stays with the reason and its back button.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializationICTest {

    @Before
    public void merchant() throws Exception {
        MePay.merchant();
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void anUnboundReaderShowsTheFailureAndStays() throws Exception {
        // No reader is bound to the merchant here, unlike the M35 sign-in, so the parameter update
        // fails.
        AppContext.initMeDevice(AppContext.appContext, MeDevizeType.IC);
        Activity init = MePay.open(InitializationIC.class, MePay.intent(InitializationIC.class));
        // Hands the screen the first reader found by its search.
        MePay.runForResult(init, MePay.FIRST_READER_FOUND);
        String failed = init.getString(R.string.params_update_failed, init.getString(R.string.params_update_failed_03));
        assertEquals(failed, MePay.awaitText(init, R.id.initialing_label, failed));
        // On failure the screen stays open with the reason instead of closing.
        assertFalse(init.isFinishing());
    }
}
