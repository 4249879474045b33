/*
 * Runs the M35 consume flow under Robolectric. Setup resets SimReader, sets up the merchant,
 * selects the M35 device type and signs a reader in through LandiTools, in that order. The two
 * consume tests leave a track 2 and an amount with PayFixture.swiped, open LDTrading, and expect
 * LDSign next. They also expect the host's first order to read the amount and then the card number
 * masked to its first six and last four digits. A third test reuses one LandiTools to connect
 * twice.
 */
package com.rennemex.kdbib.mobile.ui.landi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Consume with the Landi M35 reader through its trading screen: the card and amount that LDSwipAndPIN
 * leaves reach the host with the reader's MAC, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LDTradingTest {

	/**
	 * The card number before '=' is 6222021234567890, which both consume tests expect back as
	 * 622202******7890.
	 */
	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	/**
	 * Kept from setup so that the reconnect test builds its LandiTools on the same signed-in
	 * reader.
	 */
	private DevizeInfo reader;

	@Before
	public void signedInReader() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.M35);
		reader = PayFixture.readerSignedIn(LandiTools.class, "M35");
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		LDTrading trading = PayFixture.open(LDTrading.class);
		assertEquals(LDSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
	@Test
	public void anAnswerAfterTheCountdownIsSigned() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		LDTrading trading = PayFixture.open(LDTrading.class);
		// Advances the main looper 61 s, one second past the countdown, before the screen and the
		// order are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
		assertEquals(LDSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	@Test
	public void theSameToolsConnectAgainAfterTheSetUp() throws Exception {
		LandiTools tools = new LandiTools(PayFixture.open(Activity.class), reader);
		PayFixture.Listener listener = new PayFixture.Listener();
		EventBus.getDefault().register(listener);
		try {
			PayFixture.messages.clear();
			tools.connect(true, 0);
			PayFixture.awaitMessage(100);
			PayFixture.messages.clear();
			tools.connect(true, 0);
			PayFixture.awaitMessage(100);
		} finally {
			// Done in finally so the listener never stays registered on the default EventBus when
			// a connect or a wait throws.
			EventBus.getDefault().unregister(listener);
		}
	}
}
