package com.rennemex.kdbib.mobile.ui.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.baidu.location.LocationClient;
import com.elvotro.protol.android.BLECommandController;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreenTest;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consume with the I21B (IC) reader through its trading screen: the card and amount that ICSwipAndPIN
 * leaves reach the host with the reader's MAC, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ICTradingTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.IC);
		DevizeInfo reader = new DevizeInfo(DevizeType.IC, DevizeMode.BLUETOOTH);
		reader.setId(BLECommandController.deviceAddress);
		reader.setName(BLECommandController.deviceName);
		PayFixture.readerSignedIn(IcTools.class, reader);
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		ICTrading trading = PayFixture.open(ICTrading.class);
		assertEquals(ICSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
	@Test
	public void anAnswerAfterTheCountdownIsSigned() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		ICTrading trading = PayFixture.open(ICTrading.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
		assertEquals(ICSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** Cardholders who confirm the PIN dialog without a PIN: each sale takes the reader's next trace number. */
	@Test
	public void salesWithoutAPinTakeTheNextTraceNumbers() throws Exception {
		PayFixture.located();
		try {
			String first = saleWithoutPin("6222021234567891=25121010000012300000", "12.34");
			String second = saleWithoutPin("6222021234567892=25121010000012300000", "56.78");
			assertNotEquals(first, second);
		} finally {
			LocationClient.setSimulatedFix(null, null, null, null);
		}
	}

	/** The card presented, the amount typed, the PIN dialog confirmed empty; the trace number of the host's order. */
	private static String saleWithoutPin(String track2, String yuan) throws Exception {
		BLECommandController.presentCard(track2, null, null);
		return ConsumeScreenTest.traceOfSaleWithoutPin(ICNewSwipAndPIN.class, yuan, ICSign.class);
	}
}
