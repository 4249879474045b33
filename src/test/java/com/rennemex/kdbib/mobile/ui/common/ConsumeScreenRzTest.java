/*
 * Robolectric tests of the limit-raising credit card check, driven through PayFixture's host, the
 * simulated SimReader and a simulated location fix. Before each test the merchant is signed in,
 * located, set to the DL device with its reader signed in, and the reader holds TRACK2. Screens
 * are driven by clicking views and following the activity each one starts. Waits poll a Callable
 * with PayFixture.await: text() for a view's text, answered() for a progress dialog to close. The
 * first test walks the whole chain from the mine tab; the other two open a single screen directly.
 */
package com.rennemex.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UICTFirstStepResult;
import com.rennemex.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.dl.DLNewSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLSign;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.setting.UICreditCardAuth;
import com.rennemex.kdbib.mobile.ui.setting.UIMyCreditCardAuthInfo;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsNew;
import com.rennemex.kdbib.mobile.ui.uimine.UIMineActivity;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The credit card verification that raises the limit (business type 92) with the P27 (DL) reader,
 * from the "mine" tab's "Promote limit" (UIMyRightsNew): the amount typed on its consume screen,
 * the card read on the swipe screen and checked at the host as a credit card before the PIN is
 * asked for; with the PIN typed the trade reaches the host; signed, the card's holder, phone and
 * SMS code are checked (UIRzInfoActivity) and the rights show the raised limit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsumeScreenRzTest {

	/**
	 * The card number before "=" is what the host receives as cardNo. The order keeps its first
	 * six and last four digits: 438088******7894.
	 */
	private static final String TRACK2 = "4380881234567894=25121010000012300000";

	/**
	 * The reader is reset before the card is set, so no card from an earlier test is left. The
	 * device type is set before the reader signs in with DongLianTools.
	 */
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
		// This clears the fix that located() set, so it does not reach other tests.
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void aCreditCardCheckedAtTheHostReachesTheTradeAndRaisesTheLimit() throws Exception {
		final UIMineActivity mine = PayFixture.open(UIMineActivity.class);
		// The merchant's nickname showing means the mine tab's data has loaded before the click.
		PayFixture.await("the merchant", text(mine, R.id.tv_nick_name, "Owner"));
		mine.findViewById(R.id.rl_promote_limit).performClick();
		// The rights screen is built from the intent mine started and kept as a controller, so its
		// lifecycle can be driven later.
		ActivityController<UIMyRightsNew> rightsScreen = Robolectric.buildActivity(UIMyRightsNew.class,
				shadowOf(mine).getNextStartedActivity()).setup();
		UIMyRightsNew rights = rightsScreen.get();
		// The limit before the check is 20,000.00.
		PayFixture.await("the limit", text(rights, R.id.tv_my_limit, "20,000.00"));
		rights.findViewById(R.id.rl_card_identify).performClick();
		UIMyCreditCardAuthInfo about = (UIMyCreditCardAuthInfo) PayFixture.follow(rights);
		about.findViewById(R.id.bt_auth_start).performClick();
		UIRzSwipCardOne start = (UIRzSwipCardOne) PayFixture.follow(about);
		start.findViewById(R.id.btn_start_swip).performClick();

		final ConsumeScreenRz consume = (ConsumeScreenRz) PayFixture.follow(start);
		// The fee data is awaited before the amount is typed and the swipe started.
		PayFixture.awaitFeeData(consume);
		((EditText) consume.findViewById(R.id.et_input_swip_acc)).setText("12.34");
		consume.findViewById(R.id.bt_go_swip).performClick();
		DLNewSwipAndPIN swipe = (DLNewSwipAndPIN) PayFixture.follow(consume);
		PayFixture.typePin(R.id.psw_input, R.id.btn_enter_complete, "123456");
		DLSign sign = (DLSign) PayFixture.follow(swipe);
		// The card was checked at the host (validCreditAndBank) before the trade, which reached
		// the host as the order "12.34 438088******7894".
		assertEquals("4380881234567894", PayFixture.host.received("validCreditAndBank").get(0).get("cardNo"));
		assertEquals("12.34 438088******7894", PayFixture.hostOrders().get(0));

		PayFixture.sign(sign, R.id.es_canvas_02);
		sign.findViewById(R.id.sign_sure).performClick();
		UIRzInfoActivity check = (UIRzInfoActivity) PayFixture.follow(sign);
		PayFixture.await("the holder", text(check, R.id.user_name, "Owner"));
		((EditText) check.findViewById(R.id.phone_num)).setText("13812345678");
		// This waits for the screen's earlier request to finish before the SMS code is asked for.
		answered();
		check.findViewById(R.id.re_veri_code).performClick();
		PayFixture.await("the SMS code", new Callable<Boolean>() {
			public Boolean call() {
				return PayFixture.host.smsCode("13812345678") != null;
			}
		});
		((EditText) check.findViewById(R.id.yanzheng_num)).setText(PayFixture.host.smsCode("13812345678"));
		check.findViewById(R.id.rl_rz_next).performClick();
		UICTFirstStepResult passed = (UICTFirstStepResult) PayFixture.follow(check);
		passed.findViewById(R.id.btn_ct_first_step_next).performClick();
		UICreditCardAuth result = (UICreditCardAuth) PayFixture.follow(passed);
		PayFixture.await("the raised limit", text(result, R.id.tv_credit_auth_limit, "50,000.00"));
		assertEquals(result.getString(R.string.identify_audit_already),
				((TextView) result.findViewById(R.id.tv_credit_auth_state)).getText().toString());

		// Leaving and coming back to the rights screen makes it show the new state: the limit goes
		// from 20,000.00 to 50,000.00.
		rightsScreen.pause().stop().restart().start().resume();
		PayFixture.await("the raised limit on the rights", text(rights, R.id.tv_my_limit, "50,000.00"));
		assertEquals(rights.getString(R.string.identify_audit_already),
				((TextView) rights.findViewById(R.id.tv_card_identify_state)).getText().toString());
	}

	/** An amount below the host's single minimum (10.00) opens no swipe screen and names the minimum. */
	@Test
	public void anAmountBelowTheMinimumStartsNoSwipe() throws Exception {
		final ConsumeScreenRz consume = PayFixture.open(ConsumeScreenRz.class);
		PayFixture.awaitFeeData(consume);
		((EditText) consume.findViewById(R.id.et_input_swip_acc)).setText("5.00");
		consume.findViewById(R.id.bt_go_swip).performClick();
		PayFixture.idle();
		// No started activity means no swipe screen opened for 5.00.
		assertNull(shadowOf(consume).peekNextStartedActivity());
		assertEquals("单笔最低交易金额10.00元", ShadowToast.getTextOfLatestToast());
	}

	/** A confirm while the card's holder could not be loaded (a card the host doesn't know) says so and ends. */
	@Test
	public void aConfirmWithoutTheHolderEnds() throws Exception {
		// A card number the host does not know makes the holder's load fail.
		AppContext.debitCardNoField2 = "9999881234567894";
		UIRzInfoActivity check = PayFixture.open(UIRzInfoActivity.class);
		answered();
		((EditText) check.findViewById(R.id.phone_num)).setText("13812345678");
		answered();
		((EditText) check.findViewById(R.id.yanzheng_num)).setText("123456");
		// Confirming with a phone number and code but no holder must end on the toast, with the
		// dialog closed.
		check.findViewById(R.id.rl_rz_next).performClick();
		PayFixture.idle();
		assertEquals("用户信息为空", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * This returns a check that looks the view up again on each poll and compares its current text
	 * with the expected text.
	 */
	private static Callable<Boolean> text(final android.app.Activity screen, final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) screen.findViewById(id)).getText().toString());
			}
		};
	}

	/** Waits until the progress dialog the last request showed is closed (its answer handled). */
	private static void answered() throws Exception {
		// The looper is idled first so the dialog of the last request is already shown. That
		// dialog is captured once, so the wait is on it and not on a later one.
		PayFixture.idle();
		final Dialog shown = ShadowDialog.getLatestDialog();
		PayFixture.await("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return !shown.isShowing();
			}
		});
	}
}
