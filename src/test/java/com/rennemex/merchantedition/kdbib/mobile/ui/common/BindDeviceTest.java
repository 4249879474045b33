/*
 * Runs the bind screen end to end with Robolectric against a fresh host. The model chooser and the
 * reader search both run as for-result screens through MePay.runForResult, and each hands its
 * result back to the bind screen. The test then checks the serial number in three places: in
 * AppContext, on the screen, and in the host's own list of the merchant's readers, which is
 * fetched over HTTP.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Binding a reader: the bind screen has the model chosen (C821), the reader searched and its serial
 * number read, and binds that number to the merchant at the host.
 */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {

    /**
     * Gives each test a new host and a newly registered, logged-in merchant, with Bluetooth
     * enabled.
     */
    @Before
    public void merchant() throws Exception {
        MePay.merchant();
    }

    /**
     * Stops the host after each test, so the next test's merchant() starts on a new one.
     */
    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void theSearchedReaderIsBoundToTheMerchant() throws Exception {
        // The bind screen starts the chooser for a result. In the chooser, list item 2 is clicked,
        // then confirmed.
        Activity bind = MePay.open(BindDevice.class, MePay.intent(BindDevice.class));
        MePay.runForResult(bind, new MePay.Step() {
            public void on(Activity chose) {
                shadowOf((ListView) chose.findViewById(R.id.choose_device_lv)).performItemClick(2);
                MePay.click(chose, R.id.choose_this_device);
            }
        });
        // The second for-result screen the bind screen starts must be the Bluetooth search.
        // FIRST_READER_FOUND makes it pick the first reader the SDK lists.
        Activity search = MePay.runForResult(bind, MePay.FIRST_READER_FOUND);
        assertEquals(BtSearchDralero.class, search.getClass());
        // The serial that the search left in AppContext must already be shown in the tip before
        // "bind" is tapped.
        String sn = AppContext.getSn();
        assertEquals(sn, ((TextView) bind.findViewById(R.id.bind_feedback_tip)).getText().toString());
        MePay.click(bind, R.id.bind_sure);
        // awaitText returns what the tip shows even when the wait times out, so this assertion
        // reports the actual text.
        assertEquals(bind.getString(R.string.bind_device_tips_2),
                MePay.awaitText(bind, R.id.bind_feedback_tip, bind.getString(R.string.bind_device_tips_2)));
        assertTrue(AppContext.isDeviceIsBind());
        assertTrue(shopReaders().contains("\"posSn\":\"" + sn + "\""));
    }

    /** The merchant's readers as the host lists them. */
    private static String shopReaders() throws Exception {
        // The login key is URL-encoded, since it goes into the query string.
        InputStream in = new URL(MePay.host.httpBase() + "mes/pos/getshopposinfo?loginKey="
                + URLEncoder.encode(AppContext.getLoginKey(), "UTF-8")).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the stream, then decodes the bytes as UTF-8
        // JSON text.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
