package com.rennemex.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.baidu.location.LocationClient;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.dl.DLNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The credit card consume (business type 92) with the P27 (DL) reader: the amount typed on its
 * consume screen, the card read on the swipe screen and checked at the host as a credit card
 * before the PIN is asked for; with the PIN typed the trade reaches the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumeScreenRzTest {

	private static final String TRACK2 = "4380881234567894=25121010000012300000";

	@Before
	public void signedInReaderAndCard() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		PayFixture.located();
		AppContext.initDevice(AppContext.appContext, DevizeType.DL);
		PayFixture.readerSignedIn(DongLianTools.class, "P27");
		SimReader.setCard(TRACK2, null);
	}

	@After
	public void noFix() {
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void aCreditCardCheckedAtTheHostReachesThePinAndTheTrade() throws Exception {
		final ConsumeScreenRz consume = PayFixture.open(ConsumeScreenRz.class);
		PayFixture.await("the fee data", new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) consume.findViewById(R.id.et_input_swip_acc)).getHint() != null;
			}
		});
		((EditText) consume.findViewById(R.id.et_input_swip_acc)).setText("12.34");
		consume.findViewById(R.id.bt_go_swip).performClick();
		DLNewSwipAndPIN swipe = (DLNewSwipAndPIN) PayFixture.follow(consume);
		PayFixture.typePin(R.id.psw_input, R.id.btn_enter_complete, "123456");
		PayFixture.follow(swipe);
		assertEquals("4380881234567894", PayFixture.host.received("validCreditAndBank").get(0).get("cardNo"));
		assertEquals("12.34 438088******7894", PayFixture.hostOrders().get(0));
	}
}
