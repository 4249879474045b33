package com.rennemex.kdbib.mobile.ui.newland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.newland.me.DeviceManager;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Consume with the ME30 (Newland) reader through its trading screen: the card and amount that NLSwipAndPIN
 * leaves reach the host with the reader's MAC, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NLTradingTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.ME30);
		DevizeInfo reader = new DevizeInfo(DevizeType.ME30, DevizeMode.BLUETOOTH);
		reader.setId(DeviceManager.deviceAddress);
		reader.setName("ME30-SIM");
		PayFixture.readerSignedIn(NewLandTools.class, reader);
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		NLTrading trading = PayFixture.open(NLTrading.class);
		assertEquals(NLSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
	@Test
	public void anAnswerAfterTheCountdownIsSigned() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		NLTrading trading = PayFixture.open(NLTrading.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
		assertEquals(NLSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}
}
