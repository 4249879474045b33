/*
 * Runs the C821's consume and balance jobs through the screens the program opens, against a
 * simulated Bluetooth reader. Before each test it resets the reader, logs in the merchant, sets
 * the fix, then opens, binds and sets up the reader and gives it a PIN. After each test it clears
 * the fix.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreenTest;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The C821's card jobs from the screens the program opens for them: the card swiped and the PIN
 * typed on the reader, the trade with the host, the host's answer (consume: the order and the
 * signature; balance: the card's balance).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class STSwipAndPINTest {

	@Before
	public void signedInReader() throws Exception {
		BluetoothIO.reset();
		PayFixture.merchant();
		PayFixture.located();
		AppContext.initDevice(AppContext.appContext, DevizeType.C821);
		// The reader takes BluetoothIO's address and name, so the connect inside readerSignedIn
		// reaches the simulated device.
		DevizeInfo reader = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
		reader.setId(BluetoothIO.deviceAddress);
		reader.setName(BluetoothIO.deviceName);
		// Fails the test if the reader posts a failure message while it is opened or set up.
		PayFixture.readerSignedIn(CenterBtTools.class, reader);
		BluetoothIO.setPin("123456");
	}

	@After
	public void noFix() {
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void consumeFromTheAmountReachesTheHostAndIsSigned() throws Exception {
		// Each test presents its own card number, so the newest host order can be matched to it.
		BluetoothIO.presentCard("6222020821000001=25121010000012300000", null);
		STNewSwipAndPIN swipe = (STNewSwipAndPIN) ConsumeScreenTest.swipeAsked("12.34");
		STSign sign = (STSign) PayFixture.follow(swipe);
		// hostOrders lists the newest order first, with the PAN masked to its first six and last
		// four digits.
		assertEquals("12.34 622202******0001", PayFixture.hostOrders().get(0));
		ConsumeScreenTest.signed(sign, UIPaySuccess.class);
	}

	@Test
	public void balanceOfTheSwipedCardComesFromTheHost() throws Exception {
		BluetoothIO.presentCard("6222020821000002=25121010000012300000", null);
		Intent intent = new Intent(AppContext.appContext, STSwipAndPIN.class);
		intent.putExtra("businessType", 41);
		// Starts the swipe screen with businessType 41, then follows to the screen it opens, which
		// the cast requires to be the balance query.
		final STBalanceQuery result = (STBalanceQuery) PayFixture.follow(PayFixture.open(STSwipAndPIN.class, intent));
		// Polls until the balance view exists, because the host's answer arrives on the main
		// looper.
		PayFixture.await("the balance", new Callable<Boolean>() {
			public Boolean call() {
				return result.findViewById(R.id.balance) != null;
			}
		});
		assertEquals("\uffe510000.00", ((TextView) result.findViewById(R.id.balance)).getText().toString());
	}
}
