package com.rennemex.kdbib.mobile.activity.machines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
		SimReader.reset();
		PayFixture.merchant();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void bindsTheChosenReaderAtTheHost() throws Exception {
		BLECommandController.ksn = Util.hexStringToByteArray(String.format("FFFF%016d", System.nanoTime() % 10000000000000000L));
		AppContext.setDeviceIsBind(AppContext.appContext, false);
		UIDeviceChoose choose = chooseFromList(5); // I21B
		click(choose, 0);
		PayFixture.await("the bind", new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.isDeviceIsBind();
			}
		});
		assertEquals(Util.BinToHex(BLECommandController.ksn), AppContext.getSn());
		assertTrue(PayFixture.hostReaders().contains(AppContext.getSn()));
	}

	@Test
	public void setsUpABoundReaderAndOpensTheBindList() throws Exception {
		AppContext.setSn(AppContext.appContext, SimReader.serial());
		PayFixture.bindAtHost();
		AppContext.setInitSuccess(AppContext.appContext, false);
		UIDeviceChoose choose = chooseFromList(0);
		click(choose, 0);
		assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));
		assertTrue(AppContext.isInitSuccess());
		assertEquals("000001", AppContext.batchNo);
	}

	@Test
	public void setsUpTheM35ThatTheFirstSearchLists() throws Exception {
		AppContext.setSn(AppContext.appContext, SimReader.serial());
		PayFixture.bindAtHost();
		AppContext.setInitSuccess(AppContext.appContext, false);
		UIDeviceChoose choose = chooseFromList(7); // M35
		click(choose, 0);
		assertEquals(UIBindList.class.getName(), PayFixture.opened(choose));
		assertEquals(DevizeType.M35, AppContext.getCurrDevizeType());
	}

	/** Opens the device list, taps the model's row and its "set up" button: the device choice. */
	private UIDeviceChoose chooseFromList(int row) throws Exception {
		UIDeviceList list = PayFixture.open(UIDeviceList.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_device_list);
		row(rows, row).findViewById(R.id.rl_device_root).performClick();
		row(rows, row).findViewById(R.id.btn_device_init).performClick();
		return (UIDeviceChoose) PayFixture.follow(list);
	}

	/** Waits for the search to list a reader, then taps it. */
	private void click(final UIDeviceChoose choose, int row) throws Exception {
		final RecyclerView rows = (RecyclerView) choose.findViewById(R.id.rv_list_view);
		PayFixture.await("a reader listed", new Callable<Boolean>() {
			public Boolean call() {
				layout(rows);
				return rows.getChildCount() > 0;
			}
		});
		row(rows, row).findViewById(R.id.rl_device_root).performClick();
		PayFixture.idle();
	}

	/** The row's view, laid out. */
	private static View row(RecyclerView rows, int row) {
		rows.scrollToPosition(row);
		layout(rows);
		return rows.findViewHolderForAdapterPosition(row).itemView;
	}

	private static void layout(RecyclerView rows) {
		PayFixture.idle();
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 8000);
	}
}
