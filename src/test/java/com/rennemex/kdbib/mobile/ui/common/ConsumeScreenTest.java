package com.rennemex.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.baidu.location.LocationClient;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.ty.TYNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TYSign;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Consume with the TY reader as the program joins the screens: the amount typed on the consume
 * screen, the card read and the PIN typed on the swipe screen, the trade with the host, the
 * cardholder's electronic signature, the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsumeScreenTest {

	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void signedInReaderAndCard() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		PayFixture.located();
		AppContext.initDevice(AppContext.appContext, DevizeType.TY);
		PayFixture.readerSignedIn(TyTools.class, "TY");
		AppContext.setUserDevizeType(AppContext.appContext, "TY633");
		SimReader.setCard(TRACK2, null);
	}

	@After
	public void noFix() {
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void amountCardPinAndSignatureReachTheHostAndTheResult() throws Exception {
		ConsumeScreen consume = amountTyped("12.34");
		consume.findViewById(R.id.bt_go_swip).performClick();
		confirm(R.id.btn_go_on);
		TYNewSwipAndPIN swipe = (TYNewSwipAndPIN) PayFixture.follow(consume);
		PayFixture.typePin(R.id.psw_input, R.id.btn_enter_complete, "123456");
		TYSign sign = (TYSign) PayFixture.follow(swipe);
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
		PayFixture.sign(sign, R.id.es_canvas_02);
		sign.findViewById(R.id.sign_sure).performClick();
		assertEquals(UIPaySuccess.class.getName(), PayFixture.opened(sign));
	}

	@Test
	public void anEmptyAmountStartsNoSwipe() throws Exception {
		ConsumeScreen consume = amountTyped("");
		consume.findViewById(R.id.bt_go_swip).performClick();
		PayFixture.idle();
		assertNull(shadowOf(consume).peekNextStartedActivity());
	}

	/** The consume screen with its fee data loaded and the amount typed. */
	public static ConsumeScreen amountTyped(String yuan) throws Exception {
		final ConsumeScreen consume = PayFixture.open(ConsumeScreen.class);
		PayFixture.await("the fee data", new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) consume.findViewById(R.id.et_input_swip_acc)).getHint() != null;
			}
		});
		((EditText) consume.findViewById(R.id.et_input_swip_acc)).setText(yuan);
		PayFixture.idle();
		return consume;
	}

	public static void confirm(final int buttonId) throws Exception {
		PayFixture.await("the confirm dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(buttonId) != null;
			}
		});
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		PayFixture.idle();
	}

}
