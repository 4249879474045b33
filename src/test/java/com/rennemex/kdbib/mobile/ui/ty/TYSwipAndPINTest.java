/*
 * Runs the balance, repayment and top-up jobs of the TY reader from the swipe screen, each with a
 * card made fresh so the host starts it at its opening balance. setUp resets the simulated reader,
 * sets up the merchant and signs the reader in, and every test then goes through swipe, which
 * opens the screen for a business type and types the PIN. follow walks from each screen to the
 * next one it starts. Host balances are compared in cents against PayFixture.OPENING.
 */
package com.rennemex.kdbib.mobile.ui.ty;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.landicorp.robert.comm.api.SimReader;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The card jobs other than consume with the TY reader, each from the swipe screen the program
 * opens for it (business type 41 balance, 51 credit card repayment, 71 top-up by card): the card
 * read and the PIN typed there, the trade with the host, the host's answer on the result screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TYSwipAndPINTest {

	@Before
	public void signedInReader() throws Exception {
		SimReader.reset();
		PayFixture.merchant();
		AppContext.initDevice(AppContext.appContext, DevizeType.TY);
		PayFixture.readerSignedIn(TyTools.class, "TY");
		// Stores the user's device type after the sign-in.
		AppContext.setUserDevizeType(AppContext.appContext, "TY633");
	}

	@Test
	public void balanceOfTheSwipedCardComesFromTheHost() throws Exception {
		SimReader.setCard(newCard() + "=25121010000012300000", null);
		// The balance job's swipe screen, after the card read and the PIN, starts TYBalanceQuery.
		final TYBalanceQuery result = (TYBalanceQuery) PayFixture.follow(swipe(41));
		PayFixture.await("the balance", new Callable<Boolean>() {
			public Boolean call() {
				// The balance view may not be there yet when the screen opens, so the test waits
				// for it before reading its text.
				return result.findViewById(R.id.balance) != null;
			}
		});
		// A card the host has not seen shows 10000.00.
		assertEquals("\uffe510000.00", ((TextView) result.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void repaymentOfACreditCardIsChargedToTheSwipedCard() throws Exception {
		String debit = newCard();
		SimReader.setCard(debit + "=25121010000012300000", null);
		// The card being repaid, kept apart from the card swiped to pay; the masked form is what
		// the screen shows.
		AppContext.creditCardNoField48 = "4380880000000018";
		AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
		amount("500.00");
		final TYCCPBTrading result = (TYCCPBTrading) PayFixture.follow(swipe(51));
		PayFixture.await("the repayment's result", new Callable<Boolean>() {
			public Boolean call() {
				// The repayment is done once the in-progress layout is no longer shown; only then
				// is the result text read.
				return !result.findViewById(R.id.payback_ing_layout).isShown();
			}
		});
		assertEquals(result.getString(R.string.ccpb_pay_result_ok),
				((TextView) result.findViewById(R.id.transaction_result)).getText().toString());
		// The swiped debit card pays the 500.00, which is 50000 in the host's cents.
		assertEquals(PayFixture.OPENING - 50000, PayFixture.host.balance(debit));
	}

	@Test
	public void topUpByCardIsChargedAndSigned() throws Exception {
		String card = newCard();
		SimReader.setCard(card + "=25121010000012300000", null);
		amount("30.00");
		TYKcTrading trading = (TYKcTrading) PayFixture.follow(swipe(71));
		// swipe, trading and signature screens in turn; the card is charged 3000 cents for the
		// 30.00 before anything is signed.
		TYSign sign = (TYSign) PayFixture.follow(trading);
		assertEquals(PayFixture.OPENING - 3000, PayFixture.host.balance(card));
		PayFixture.sign(sign, R.id.es_canvas_02);
		// The signature is drawn on the canvas first; confirming then opens UIPaySuccess.
		sign.findViewById(R.id.sign_sure).performClick();
		assertEquals(UIPaySuccess.class.getName(), PayFixture.opened(sign));
	}

	@Test
	public void aPinBlockTheReaderCannotMakeClosesTheSwipeScreen() throws Exception {
		SimReader.setCard(newCard() + "=25121010000012300000", null);
		String pin = SimReader.pin();
		// With no PIN set the reader cannot make a PIN block; the finally block restores the
		// earlier PIN even when the wait fails.
		SimReader.setPin(null);
		try {
			final TYSwipAndPIN swipe = swipe(41);
			PayFixture.await("the swipe screen closed", new Callable<Boolean>() {
				public Boolean call() {
					return swipe.isFinishing();
				}
			});
		} finally {
			SimReader.setPin(pin);
		}
	}

	/** The swipe screen of the business type, the card read and the PIN typed in its dialog. */
	private static TYSwipAndPIN swipe(int businessType) throws Exception {
		Intent intent = new Intent(AppContext.appContext, TYSwipAndPIN.class);
		intent.putExtra("businessType", businessType);
		TYSwipAndPIN swipe = PayFixture.open(TYSwipAndPIN.class, intent);
		// Types 123456 into the PIN dialog and confirms it, so the returned screen goes on to the
		// card read with the PIN given.
		PayFixture.typePin(R.id.input_pwd_32, R.id.pwd_ok_btn_14, "123456");
		return swipe;
	}

	private static void amount(String yuan) {
		// The three static amounts are set together: the two display strings and the amount passed
		// through Tools.formatAmount.
		AppContext.amountForShow = yuan;
		AppContext.ccpbAmountForShow = yuan;
		AppContext.amount = Tools.formatAmount(yuan);
	}

	/** A card the host has not seen (it opens with PayHost.OPENING_BALANCE). */
	private static String newCard() {
		// Eight digits from the clock after the prefix, so repeated runs give cards the host has
		// not charged yet.
		return "62220212" + String.format("%08d", System.nanoTime() % 100000000);
	}
}
