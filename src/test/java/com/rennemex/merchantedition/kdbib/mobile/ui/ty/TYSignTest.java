package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;

import com.rennemex.merchantedition.kdbib.mobile.ui.common.MePay;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The signature after a TY consume: the holder signs across the watermark, the picture goes to the
 * host with the trade's reference number, the host keeps it with the order and the screen drops
 * the copy it keeps for a resend (it keeps it when the upload fails).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TYSignTest {

    private static final String TRACK2 = "6222021234567890123=2512101000001230";

    @Rule
    public final MePay.SignedInReader reader = new MePay.SignedInReader(MeDevizeType.TY, InitializationTy.class);

    @Test
    public void theSignatureReachesTheHost() throws Exception {
        // A 30.00 consume, left on the signature screen that the approval opens.
        Activity sign = MePay.follow(MePay.trade(TYTrading.class, TRACK2, "30.00"));
        // The host must file the picture under the reference number the trading screen passed on.
        MePay.signAndSend(sign, sign.getIntent().getStringExtra("retrievalReferenceNumber"));
    }
}
