package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ChoseDevice;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in of the M35 reader as the device choice starts it: the initialisation screen has the
 * reader searched and connected, updates the terminal's parameters at the host, has the master key
 * loaded, signs in and loads the work keys.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializationLandiTest {

    @Before
    public void merchantWithItsReaderBound() throws Exception {
        // The reader is reset first, so the MAC key checked at the end can only come from this
        // sign-in.
        SimReader.reset();
        MePay.merchant();
        // Binds the simulated reader's serial to the merchant. Without it the parameter update
        // fails, as the IC initialisation test shows.
        MePay.bound(SimReader.serial());
        // The stored serial number is emptied before the sign-in.
        AppContext.setSn(AppContext.appContext, "");
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void signInFromTheDeviceChoice() throws Exception {
        ChoseDevice chose = MePay.open(ChoseDevice.class,
                MePay.intent(ChoseDevice.class).putExtra("deviceTypes", new CharSequence[]{"M35", "ME30"}));
        // Item 0 is M35, the first of the device types passed in.
        shadowOf((ListView) chose.findViewById(R.id.choose_device_lv)).performItemClick(0);
        MePay.click(chose, R.id.choose_this_device);
        Activity init = MePay.follow(chose);
        MePay.runForResult(init, MePay.FIRST_READER_FOUND);
        assertEquals(init.getString(R.string.init_success),
                MePay.awaitText(init, R.id.initialing_label, init.getString(R.string.init_success)));
        // A MAC key on the reader shows that the work keys were loaded.
        assertTrue(SimReader.hasKey(SimReader.KEY_MAC));
    }
}
