package com.rennemex.kdbib.mobile.activity.machines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;

import com.elvotro.android.ftf.Util;
import com.elvotro.protol.android.BLECommandController;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Choosing, searching and binding a reader, then its set-up (key download and sign-in), through
 * the screens the program opens: the device list, its "set up" button, the device choice with the
 * readers its search found (the I21B reader to bind, the TY and the M35 reader to set up).
 */
@RunWith(RobolectricTestRunner.class)
public class UIDeviceChooseTest {

	@Before
	public void loggedIn() throws Exception {
		// Each test starts from a freshly reset reader, whatever the test before did with it.
		SimReader.reset();
		PayFixture.merchant();
		// Android reports no Bluetooth LE scan results without location permission, so the device
		// search would list no reader.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void bindsTheChosenReaderAtTheHost() throws Exception {
		// The reader's ksn is "FFFF" and 16 zero-padded digits of the clock, i.e. 20 hex digits
		// (10 bytes), e.g. 1234 gives "FFFF0000000000001234", so the serial differs from run to
		// run.
		BLECommandController.ksn = Util.hexStringToByteArray(String.format("FFFF%016d", System.nanoTime() % 10000000000000000L));
		// Marked unbound, so choosing a found reader takes the bind path, not the set-up path.
		AppContext.setDeviceIsBind(AppContext.appContext, false);
		UIDeviceChoose choose = PayFixture.chooseFromList(5); // I21B
		PayFixture.chooseFound(choose, 0);
		PayFixture.await("the bind", new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.isDeviceIsBind();
			}
		});
		// The app keeps the hex form of the reader's ksn as its serial.
		assertEquals(Util.BinToHex(BLECommandController.ksn), AppContext.getSn());
		assertTrue(PayFixture.hostReaders().contains(AppContext.getSn()));
	}

	@Test
	public void setsUpABoundReaderAndOpensTheBindList() throws Exception {
		// The stored serial is the simulated reader's and it is bound at the host, so choosing it
		// goes straight to set-up.
		AppContext.setSn(AppContext.appContext, SimReader.serial());
		PayFixture.bindAtHost();
		// Cleared first, so the check below shows that this set-up is what set it.
		AppContext.setInitSuccess(AppContext.appContext, false);
		UIDeviceChoose choose = PayFixture.chooseFromList(0);
		PayFixture.chooseFound(choose, 0);
		assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));
		assertTrue(AppContext.isInitSuccess());
		// Sign-in leaves the batch number at 000001.
		assertEquals("000001", AppContext.batchNo);
	}

	@Test
	public void setsUpTheM35ThatTheFirstSearchLists() throws Exception {
		AppContext.setSn(AppContext.appContext, SimReader.serial());
		PayFixture.bindAtHost();
		AppContext.setInitSuccess(AppContext.appContext, false);
		UIDeviceChoose choose = PayFixture.chooseFromList(7); // M35
		PayFixture.chooseFound(choose, 0);
		assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));
		assertEquals(DevizeType.M35, AppContext.getCurrDevizeType());
	}

	/** The last reader was an M35 that this run never made (a restart): setting up another reader still works. */
	@Test
	public void setsUpAReaderAfterARestartWithAnM35Stored() throws Exception {
		AppContext.setSn(AppContext.appContext, SimReader.serial());
		PayFixture.bindAtHost();
		AppContext.setInitSuccess(AppContext.appContext, false);
		AppContext.setCurrDevizeType(AppContext.appContext, DevizeType.M35);
		// No reader object of that kind exists, as after a restart, although the stored type says
		// M35.
		AppContext.landiMPOS = null;
		UIDeviceChoose choose = PayFixture.chooseFromList(0);
		PayFixture.chooseFound(choose, 0);
		assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));
	}

	/** A bound M35P (the host's model name) not yet linked: its row of the bind list opens the search, which lists it. */
	@Test
	public void setsUpABoundM35PFromTheBindList() throws Exception {
		AppContext.setSn(AppContext.appContext, SimReader.serial());
		PayFixture.bindAtHost();
		// The host lists the reader under the model name M35P; the app must still take it as
		// DevizeType.M35.
		PayFixture.host.stock(SimReader.serial(), "M35P");
		AppContext.setInitSuccess(AppContext.appContext, false);
		UIBindList bound = PayFixture.open(UIBindList.class);
		final RecyclerView rows = (RecyclerView) bound.findViewById(R.id.rv_list_view);
		// The bind list fills from the host's answer on the main looper, so its rows come later.
		PayFixture.await("the bound reader", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getItemCount() > 0;
			}
		});
		PayFixture.row(rows, 0).findViewById(R.id.rl_device_root).performClick();
		UIDeviceChoose choose = (UIDeviceChoose) PayFixture.follow(bound);
		PayFixture.chooseFound(choose, 0);
		assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));
		assertEquals(DevizeType.M35, AppContext.getCurrDevizeType());
	}
}
