package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Phone top-up: opening the top-up account, its balance from the host, the host's price of a top-up
 * and the refusal of one the balance does not cover.
 */
@RunWith(RobolectricTestRunner.class)
public class UIKcMainTest {

	@Before
	public void setUp() {
		// A fresh app: the top-up home loads the balance when it shows.
		AppContext.KCisNeedLoad = true;
		PayHost.stopRunning();
	}

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void aTopUpTheBalanceDoesNotCoverIsRefused() throws Exception {
		PayHost host = Screens.pointAtHost();
		// The top-up screens need a merchant logged in.
		Screens.merchant(host, "13700001111", "abc12345");

		UIKCphone open = Screens.open(UIKCphone.class);
		// Opens the top-up account for the merchant's own number.
		Screens.type(open, R.id.kc_xy_cellphones, "13700001111");
		Screens.click(open, R.id.kc_xy_cell_btn);
		assertEquals(UIKcSuccessOrFail.class.getName(), Screens.waitForStart(open));

		final UIKcMain main = Screens.open(UIKcMain.class);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new account's balance shows as 0.00 once the host answers.
				return "0.00".equals(((TextView) main.findViewById(R.id.kc_main_money)).getText().toString());
			}
		}));
		Screens.click(main, R.id.kc_main_sjcz);
		final UIKcRechargePhone phone = (UIKcRechargePhone) Screens.follow(Screens.waitForNext(main));
		Screens.type(phone, R.id.kc_cz_phonenum, "13800002222");
		// The price of the preselected 50 yuan comes first (the screen asks for one price at a time).
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 49.75 is 50 less 0.5%.
				return ((TextView) phone.findViewById(R.id.kc_recharge_phone_truemoney)).getText().toString().contains("49.75");
			}
		}));
		((RadioGroup) phone.findViewById(R.id.kc_recharge_30).getParent()).check(R.id.kc_recharge_30);
		// The host's price of 30 yuan (0.5% off).
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 30 less 0.5% (0.15) is 29.85.
				return ((TextView) phone.findViewById(R.id.kc_recharge_phone_truemoney)).getText().toString().contains("29.85");
			}
		}));
		Screens.click(phone, R.id.kc_recharge_phone_btn);
		// A 0.00 balance does not cover 29.85, so the top-up is refused.
		assertEquals(phone.getString(R.string.kjsk_check_money_err), Screens.waitForToast());
	}

	@Test
	public void aTopUpTappedWhileThePriceIsAskedIsSent() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700001111", "abc12345");

		// A balance of 100 covers the 50 yuan price of 49.75.
		UIKcRechargePhone phone = Screens.open(UIKcRechargePhone.class,
				new Intent(AppContext.appContext, UIKcRechargePhone.class).putExtra("balance", 100.0));
		// The number asks for the price of 50 yuan; the tap comes before its answer.
		Screens.type(phone, R.id.kc_cz_phonenum, "13800002222");
		// Tapped before the price answer comes, the top-up is still sent.
		Screens.click(phone, R.id.kc_recharge_phone_btn);
		assertEquals(UIKcSuccessOrFail.class.getName(), Screens.waitForStart(phone));
	}

	@Test
	public void aFaceValueChosenWhileAPriceIsAskedGetsItsOwnPrice() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700001111", "abc12345");

		final UIKcRechargePhone phone = Screens.open(UIKcRechargePhone.class,
				new Intent(AppContext.appContext, UIKcRechargePhone.class).putExtra("balance", 100.0));
		// 30 yuan is chosen before the price of the preselected 50 yuan has come.
		Screens.type(phone, R.id.kc_cz_phonenum, "13800002222");
		((RadioGroup) phone.findViewById(R.id.kc_recharge_30).getParent()).check(R.id.kc_recharge_30);
		// The 30 yuan price shows even though the 50 yuan price was asked for first.
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) phone.findViewById(R.id.kc_recharge_phone_truemoney)).getText().toString().contains("29.85");
			}
		}));
	}
}
