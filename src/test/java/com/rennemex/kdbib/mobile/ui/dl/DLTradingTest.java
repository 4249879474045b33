package com.rennemex.kdbib.mobile.ui.dl;

import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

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

	/**
	 * The PAN is 6222021234567890 with 2512 after '='; the host shows it as the first six and last
	 * four digits, 622202******7890.
	 */
	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		// The simulated reader is reset so each test starts from its initial state.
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
		// The order's amount is the yuan as typed, and the newest order comes first.
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}
}
