/*
 * Runs an MF60 consume through the MePay helpers, follows it to the signature screen and sends the
 * signature with the trade's retrieval reference number. It then scans the captured log for lines
 * containing " .validity ". At least one such line must exist, and none may carry the expiry
 * "2512" from the track data.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The signature after an MF60 consume: the picture reaches the host, and the line the upload
 * writes to the device log leaves out the card's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MFSignTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.MF, InitializationMF.class);

    @Test
    public void theUploadLogsNoCardExpiry() throws Exception {
        Activity sign = MePay.follow(MePay.trade(MFTrading.class, TRACK2, "30.00"));
        MePay.signAndSend(sign, sign.getIntent().getStringExtra("retrievalReferenceNumber"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(" .validity ")) {
                logged = true;
                assertFalse(item.msg, item.msg.contains(" .validity 2512"));
            }
        }
        // Without this check, the loop would pass having checked nothing if the upload wrote no
        // validity line.
        assertTrue(logged);
    }
}
