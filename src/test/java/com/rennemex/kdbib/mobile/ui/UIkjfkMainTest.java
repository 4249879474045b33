/*
 * Runs quick collection against a local PayHost. The first test goes from the home page's
 * onLineCard message through the agreement, the amount and the payer's phone, the new-card form
 * and the SMS code to the success screen. The second opens the card form as the known-payer path
 * does and checks that a two-digit expiry year is passed on as four digits. Each test uses its own
 * merchant, and the host is stopped after each.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Quick collection from the home page: opening it, then a payer's credit card charged with the SMS
 * code the host sends to the payer's phone.
 */
@RunWith(RobolectricTestRunner.class)
public class UIkjfkMainTest {

	/**
	 * The payer's phone: typed into the collection form and used to read back the SMS code the
	 * host issued.
	 */
	private static final String PAYER = "13812340000";

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void aPayerPaysByCreditCardWithTheSmsCode() throws Exception {
		final PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13733330001", "abc12345");

		UISubMain home = Screens.open(UISubMain.class);
		// The onLineCard typeId opens the quick-collection agreement screen.
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"onLineCard\"}");
		UIKjfkXY open = (UIKjfkXY) Screens.follow(Screens.waitForNext(home));
		((CheckBox) open.findViewById(R.id.kjsk_open_checkbox)).setChecked(true);
		Screens.click(open, R.id.kjsk_open_ok);
		UIkjfkMain main = (UIkjfkMain) Screens.follow(Screens.waitForNext(open));

		Screens.click(main, R.id.kjsk_sk);
		UIkjskSK collect = (UIkjskSK) Screens.follow(Screens.waitForNext(main));
		Screens.type(collect, R.id.kjsk_sk_amount, "100");
		Screens.type(collect, R.id.kjsk_sk_cellphones, PAYER);
		Screens.click(collect, R.id.kjsk_sk_ok);
		// No card of this payer yet: the card form.
		final UIkjakAddBankCard card = (UIkjakAddBankCard) Screens.follow(Screens.waitForNext(collect));
		// The bank name in kjsk_add_card_cardzl fills in after the card number is typed, not at
		// once, so it is polled before the form goes on.
		Screens.type(card, R.id.kjsk_sk_bank_num, "6258021234567891");
		Screens.type(card, R.id.kjsk_sk_name, "Li Si");
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "CMB".equals(((TextView) card.findViewById(R.id.kjsk_add_card_cardzl)).getText().toString());
			}
		}));
		Screens.type(card, R.id.kjsk_addnewcard_uid, "440304199003072013");
		// The expiry year is typed as two digits ("30").
		Screens.type(card, R.id.kjsk_sk_card_year, "30");
		Screens.type(card, R.id.kjsk_sk_card_mounth, "12");
		Screens.type(card, R.id.kjsk_sk_card_uid_num, "123");
		Screens.click(card, R.id.kjsk_addcard_btn);
		UIKjskAddCardPay pay = (UIKjskAddCardPay) Screens.follow(Screens.waitForNext(card));

		Screens.click(pay, R.id.kjsk_sk_third_get_simcode);
		// the code sent and the order's answer taken by the screen (it pays only with the order)
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return host.smsCode(PAYER) != null && "发送验证码成功".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		// The code is read back from the host, not typed by hand.
		Screens.type(pay, R.id.kjsk_sk_third_simcode, host.smsCode(PAYER));
		Screens.click(pay, R.id.kjsk_sk_third_btn);
		assertEquals(UIKjskSuccess.class.getName(), Screens.waitForStart(pay));
	}

	@Test
	public void aNewCardOfAKnownPayerGoesOnWithTheFullExpiryYear() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13733330002", "abc12345");

		// The payer's kept card list offers "add a new card": the name and ID number are known.
		final UIkjakAddBankCard card = Screens.open(UIkjakAddBankCard.class,
				new Intent(AppContext.appContext, UIkjakAddBankCard.class).putExtra("flog", "AddNewCard")
						.putExtra("phoneNum", PAYER).putExtra("payerName", "Li Si")
						.putExtra("cerNo", "440304199003072013").putExtra("amount", "100"));
		Screens.type(card, R.id.kjsk_sk_bank_num, "6258021234567891");
		Screens.type(card, R.id.kjsk_sk_card_year, "30");
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "CMB".equals(((TextView) card.findViewById(R.id.kjsk_add_card_cardzl)).getText().toString());
			}
		}));
		Screens.type(card, R.id.kjsk_sk_card_mounth, "12");
		Screens.type(card, R.id.kjsk_sk_card_uid_num, "123");
		Screens.click(card, R.id.kjsk_addcard_btn);
		// "30" typed as the year reaches the next screen as "2030" in the expireYear extra of the
		// intent the form starts.
		assertEquals("2030", Screens.waitForNext(card).getStringExtra("expireYear"));
	}
}
