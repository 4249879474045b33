package com.rennemex.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.controller.CardInfoController;

import com.baidu.location.LocationClient;
import com.bbpos.wisepad.WisePadController;
import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.activity.machines.UIBindList;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.bbpos.BBTools;
import com.rennemex.kdbib.mobile.bbpos.BTBBPOSSign;
import com.rennemex.kdbib.okhttp.responseBean.SwipInfoShowBean;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.kdbib.mobile.ui.landi.LDSign;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.n38.N38Sign;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Consume with each kind of reader (TY, M35, M188, N38) as the program joins the screens: the
 * amount typed on the consume screen, the card read and the PIN taken on the swipe screen, the
 * trade with the host, the cardholder's electronic signature, the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsumeScreenTest {

	/**
	 * The card number comes before '=', and 2512 after it is the expiry; the order masks this as
	 * 622202******7890.
	 */
	private static final String TRACK2 = "6222021234567890=25121010000012300000";

	@Before
	public void loggedInAndLocated() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		PayFixture.located();
	}

	@After
	public void noFix() {
		// Unplugs the N38 reader, so the next test does not start with the jack in the plugged
		// state.
		plug(0);
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void amountCardPinAndSignatureReachTheHostAndTheResult() throws Exception {
		readerOf(DevizeType.TY, TyTools.class, "TY", "TY633");
		SimReader.setCard(TRACK2, null);
		TYNewSwipAndPIN swipe = (TYNewSwipAndPIN) swipeAsked("12.34");
		PayFixture.typePin(R.id.psw_input, R.id.btn_enter_complete, "123456");
		TYSign sign = (TYSign) PayFixture.follow(swipe);
		assertEquals("12.34 622202******7890", PayFixture.hostOrders().get(0));
		signed(sign, UIPaySuccess.class);
	}

	/** The M35 reader found by its search reads the card, takes the PIN on its keypad and sends the trade. */
	@Test
	public void m35CardAndPinReachTheHostAndAreSigned() throws Exception {
		readerOf(DevizeType.M35, LandiTools.class, "M35", "M35");
		// A fresh card number each time, so the balance check starts from the host's opening
		// balance.
		String pan = cardOnSimReader();
		LDSign sign = (LDSign) PayFixture.follow(swipeAsked("311.07"));
		charged("311.07", pan);
		signed(sign, UIPaySuccess.class);
	}

	@Test
	public void anEmptyAmountStartsNoSwipe() throws Exception {
		ConsumeScreen consume = amountTyped("");
		consume.findViewById(R.id.bt_go_swip).performClick();
		PayFixture.idle();
		assertNull(shadowOf(consume).peekNextStartedActivity());
	}

	/** A card fee above the bank's upper fee limit (1000.00 at 0.6%: 6.00, limits 1.00 to 5.00) is shown at that limit. */
	@Test
	public void theCardFeeIsCappedAtTheUpperLimit() throws Exception {
		ConsumeScreen consume = amountTyped("");
		// The fee limits are set on the screen's own fee data before the amount is typed, so the
		// fee worked out on the change uses them.
		Field data = ConsumeScreen.class.getDeclaredField("swipData");
		data.setAccessible(true);
		SwipInfoShowBean.Obj fees = (SwipInfoShowBean.Obj) data.get(consume);
		fees.upperLimitFee = "5.00";
		fees.lowerLimitFee = "1.00";
		((EditText) consume.findViewById(R.id.et_input_swip_acc)).setText("1000.00");
		PayFixture.idle();
		// 1000.00 at 0.6% is 6.00, which is above the 5.00 limit; the field shows the limit with
		// one decimal.
		assertEquals("5.0元", ((TextView) consume.findViewById(R.id.tv_swip_fee)).getText().toString());
	}

	/** The M188 reader found by its search (named as it reports itself) reads the card; the PIN is typed on the phone. */
	@Test
	public void m188CardAndPinReachTheHostAndAreSigned() throws Exception {
		readerOf(DevizeType.M188, BBTools.class, "M188", "M188");
		String pan = newCard();
		// Same track layout as the simulated reader's card: number, '=', expiry 2512, rest.
		WisePadController.presentCard(pan + "=2512101000001230", null);
		Activity swipe = swipeAsked("45.60");
		PayFixture.typePin(R.id.psw_input, R.id.btn_enter_complete, "123456");
		BTBBPOSSign sign = (BTBBPOSSign) PayFixture.follow(swipe);
		charged("45.60", pan);
		signed(sign, UITradeManageActivity.class);
	}

	/**
	 * The N38 reader, bound as a new user binds it (its device-list row, the bind screen with the
	 * reader plugged in, the bind list's set-up), reads the card and the PIN typed on it; the next
	 * sale reads the next card presented.
	 */
	@Test
	public void n38CardAndPinReachTheHostAndAreSigned() throws Exception {
		// The host has the N38's SN in stock before the bind screen asks for it.
		PayFixture.host.stock(CardInfoController.deviceSn, "N38");
		// Marked unbound, so the bind flow runs as it does for a new user.
		AppContext.setDeviceIsBind(AppContext.appContext, false);
		// Granted before the bind screen opens; the N38 is read over the headset jack.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		UIDeviceList list = PayFixture.open(UIDeviceList.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_device_list);
		// Row 10 is the N38's row in the device list.
		PayFixture.row(rows, 10).findViewById(R.id.rl_device_root).performClick();
		// Fetched anew after the first tap, so the button is looked up in the row as it is laid
		// out now.
		PayFixture.row(rows, 10).findViewById(R.id.btn_device_init).performClick();
		final BindDevice bind = (BindDevice) PayFixture.follow(list);
		// Plugged in only after the bind screen is open, so the screen sees the plug broadcast.
		plug(1);
		PayFixture.await("the reader's SN", new Callable<Boolean>() {
			public Boolean call() {
				return CardInfoController.deviceSn.equals(((TextView) bind.findViewById(R.id.bind_feedback_tip)).getText().toString());
			}
		});
		bind.findViewById(R.id.bind_sure).performClick();
		UIBindList bound = (UIBindList) PayFixture.follow(bind);
		final RecyclerView boundRows = (RecyclerView) bound.findViewById(R.id.rv_list_view);
		PayFixture.await("the bound readers", new Callable<Boolean>() {
			public Boolean call() {
				return boundRows.getAdapter().getItemCount() > 0;
			}
		});
		// No upper bound: the reader must be listed, or row() fails once past the last row.
		int n38 = 0;
		while (!CardInfoController.deviceSn.equals(((TextView) PayFixture.row(boundRows, n38).findViewById(R.id.tv_device_sn)).getText().toString())) {
			n38++;
		}
		PayFixture.row(boundRows, n38).findViewById(R.id.rl_device_root).performClick();
		// Opens the set-up screen that the tap on the bound reader started.
		PayFixture.follow(bound);
		PayFixture.await("the reader set up", new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.isInitSuccess();
			}
		});
		String pan = cardOnSimReader();
		N38Sign sign = (N38Sign) PayFixture.follow(swipeAsked("78.90"));
		charged("78.90", pan);
		signed(sign, UITradeManageActivity.class);
		// A second card on the same reader shows that the reader reads the next card, not the last
		// one again.
		String second = cardOnSimReader();
		PayFixture.follow(swipeAsked("1500.00"));
		charged("1500.00", second);
	}

	/** The family's reader found by its search and set up, the user's reader of that type. */
	private static void readerOf(DevizeType type, Class<? extends BaseBlueTools> family, String search, String userType)
			throws Exception {
		AppContext.initDevice(AppContext.appContext, type);
		PayFixture.readerSignedIn(family, search);
		// Set after sign-in, as the user's reader type that the consume screen goes by.
		AppContext.setUserDevizeType(AppContext.appContext, userType);
	}

	/** The host's newest order is the amount on the card, and the card's balance is lowered by it. */
	private static void charged(String yuan, String pan) throws Exception {
		// newCard() numbers have 19 digits, so substring(15) is the last four; the masked prefix
		// is always 621226.
		assertEquals(yuan + " 621226******" + pan.substring(15), PayFixture.hostOrders().get(0));
		// Yuan with exactly two decimals turns into fen by dropping the dot: "311.07" is 31107,
		// "1500.00" is 150000.
		assertEquals(PayFixture.OPENING - Long.parseLong(yuan.replace(".", "")), PayFixture.host.balance(pan));
	}

	/** The N38 reader plugged into (1) or out of (0) the headset jack. */
	private static void plug(int state) {
		AppContext.appContext.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		PayFixture.idle();
	}

	/** The swipe screen that the consume screen opens for the amount, the swipe confirmed. */
	public static Activity swipeAsked(String yuan) throws Exception {
		final ConsumeScreen consume = amountTyped(yuan);
		// the swipe goes to the reader only once the screen has the merchant's readers from the host
		PayFixture.await("the reader lookup", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Field readers = ConsumeScreen.class.getDeclaredField("mDeviceList");
				readers.setAccessible(true);
				return readers.get(consume) != null;
			}
		});
		consume.findViewById(R.id.bt_go_swip).performClick();
		// The swipe goes on only after this confirm dialog is accepted.
		confirm(R.id.btn_go_on);
		return PayFixture.follow(consume);
	}

	/**
	 * The amount typed and the swipe confirmed on the given swipe screen (the card already presented), the PIN
	 * dialog confirmed empty; the trace number of the host's order once the sign screen opens.
	 */
	public static String traceOfSaleWithoutPin(Class<? extends Activity> swipeScreen, String yuan,
			Class<? extends Activity> sign) throws Exception {
		Activity swipe = swipeScreen.cast(swipeAsked(yuan));
		// The empty PIN is confirmed as typed, for a sale without a PIN.
		PayFixture.typePin(R.id.psw_input, R.id.btn_enter_complete, "");
		assertEquals(sign.getName(), PayFixture.opened(swipe));
		String order = PayFixture.host.lastOrder();
		// The trace number is the last space-separated word of the host's newest order.
		return order.substring(order.lastIndexOf(' ') + 1);
	}

	/** The cardholder signs; the signature stored, the result screen opens. */
	public static void signed(Activity sign, Class<? extends Activity> result) throws Exception {
		PayFixture.sign(sign, R.id.es_canvas_02);
		sign.findViewById(R.id.sign_sure).performClick();
		assertEquals(result.getName(), PayFixture.opened(sign));
	}

	/** A new card presented to the simulated reader, whose holder types 975310 on its keypad; its number. */
	private static String cardOnSimReader() {
		String pan = newCard();
		SimReader.setCard(pan + "=2512101000001230", null);
		SimReader.setPin("975310");
		return pan;
	}

	/** A card the host has not seen (it opens with PayHost.OPENING_BALANCE). */
	private static String newCard() {
		// "621226" plus 13 zero-padded digits of nanoTime gives 19 digits. Calls give distinct
		// numbers while they lie less than 10^13 ns (about 2.8 hours) apart.
		return "621226" + String.format("%013d", System.nanoTime() % 10000000000000L);
	}

	/** The consume screen with its fee data loaded and the amount typed. */
	private static ConsumeScreen amountTyped(String yuan) throws Exception {
		final ConsumeScreen consume = PayFixture.open(ConsumeScreen.class);
		PayFixture.awaitFeeData(consume);
		((EditText) consume.findViewById(R.id.et_input_swip_acc)).setText(yuan);
		PayFixture.idle();
		return consume;
	}

	private static void confirm(final int buttonId) throws Exception {
		PayFixture.await("the confirm dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Waits for a dialog that has this button, so a progress dialog shown first is not
				// the one clicked.
				return d != null && d.isShowing() && d.findViewById(buttonId) != null;
			}
		});
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		PayFixture.idle();
	}
}
