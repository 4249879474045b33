package com.rennemex.kdbib.mobile.ui.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.baidu.location.LocationClient;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreenTest;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consume with the P27 (DL) reader through its trading screen: the card and amount that DLSwipAndPIN
 * leaves reach the host with the reader's MAC, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DLTradingTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.DL);
		PayFixture.readerSignedIn(DongLianTools.class, "P27");
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		DLTrading trading = PayFixture.open(DLTrading.class);
		assertEquals(DLSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
	@Test
	public void anAnswerAfterTheCountdownIsSigned() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		DLTrading trading = PayFixture.open(DLTrading.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
		assertEquals(DLSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The card-count consume that the host declines (more than the card holds) opens the failure screen once. */
	@Test
	public void aDeclinedCardCountConsumeShowsTheFailureOnce() throws Exception {
		PayFixture.swiped(TRACK2, "20000.00");
		DLKcTrading trading = PayFixture.open(DLKcTrading.class);
		assertEquals(UIKcSuccessOrFail.class.getName(), PayFixture.opened(trading));
		assertNull(shadowOf(trading).getNextStartedActivity());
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
		SimReader.setCard(track2, null);
		return ConsumeScreenTest.traceOfSaleWithoutPin(DLNewSwipAndPIN.class, yuan, DLSign.class);
	}
}
