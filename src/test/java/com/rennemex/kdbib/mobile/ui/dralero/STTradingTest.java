package com.rennemex.kdbib.mobile.ui.dralero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dralero.mpos.bluetooth.BluetoothIO;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consume with the C821 reader through its trading screen: the card and amount that STSwipAndPIN
 * leaves reach the host with the reader's MAC, and the approval opens the signature screen; a
 * repayment through the same signed-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class STTradingTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReader() throws Exception {
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.C821);
		DevizeInfo reader = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
		reader.setId(BluetoothIO.deviceAddress);
		reader.setName(BluetoothIO.deviceName);
		PayFixture.readerSignedIn(CenterBtTools.class, reader);
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		STTrading trading = PayFixture.open(STTrading.class);
		assertEquals(STSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the screen waits and the approval is signed. */
	@Test
	public void anAnswerAfterTheCountdownIsSigned() throws Exception {
		PayFixture.swiped(TRACK2, "12.34");
		STTrading trading = PayFixture.open(STTrading.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, trading.findViewById(R.id.count_down).getVisibility());
		assertEquals(STSign.class.getName(), PayFixture.opened(trading));
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
	}

	/** The 60 s countdown runs out before the host answers: the C821's screen waits and shows the repayment made. */
	@Test
	public void aRepaymentAnsweredAfterTheCountdownIsShownAsMade() throws Exception {
		String pan = "6222020821" + String.format("%06d", System.nanoTime() % 1000000);
		PayFixture.swiped(pan + "=25121010000012300000", "232.00");
		AppContext.creditCardNoField48 = "6258021234560078";
		AppContext.isBigBankCCPB = false;
		final STCCPBTrading trading;
		synchronized (PayFixture.host) { // the host answers only after the 60 s
			trading = PayFixture.open(STCCPBTrading.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals(View.VISIBLE, trading.findViewById(R.id.payback_ing_layout).getVisibility());
		}
		PayFixture.await("the repayment's result", new Callable<Boolean>() {
			public Boolean call() {
				return trading.getString(R.string.ccpb_pay_result_ok).equals(
						((TextView) trading.findViewById(R.id.transaction_result)).getText().toString());
			}
		});
		assertEquals(PayFixture.OPENING - 23200, PayFixture.host.balance(pan));
	}

	/** The search finds a reader other than the chosen one (which is off): no link to the chosen one is tried. */
	@Test
	public void connectOpensNothingWhenTheSearchFindsAnotherReader() throws Exception {
		DevizeInfo chosen = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
		chosen.setId("00:11:22:33:44:66");
		PayFixture.Listener listener = new PayFixture.Listener();
		EventBus.getDefault().register(listener);
		try {
			PayFixture.messages.clear();
			new CenterBtTools(PayFixture.open(Activity.class), chosen).connect(true, 0);
			for (int i = 0; i < 100; i++) {
				PayFixture.idle();
				Thread.sleep(20);
			}
			assertEquals("[]", PayFixture.messages.toString());
		} finally {
			EventBus.getDefault().unregister(listener);
		}
	}
}
