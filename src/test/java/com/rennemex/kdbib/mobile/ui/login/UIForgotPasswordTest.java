/*
 * Tests password recovery from the login screen through the Screens helpers and a PayHost.
 * findPassword carries the phone and the host's SMS code from the login screen to the new-password
 * screen, where the tests continue. The first test uses the host from Screens.pointAtHost; the
 * others start one with MeHost.start, on which openMerchant adds a second merchant on the same
 * phone, so the reset screen lists two merchants and asks for that merchant's ID number and card.
 * Each test logs out after setting up the account so the login starts empty, and tearDown stops
 * the host after every test.
 */
package com.rennemex.kdbib.mobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Screens;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.common.PayFixture;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeHost;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Password recovery from the login screen: the SMS code of the host (for a merchant with its real name
 * too), the new password, then a login with it; for a phone on which the bank also opened a big-POS merchant, that merchant's ID number and
 * card, and the choice of the merchant at the login.
 */
@RunWith(RobolectricTestRunner.class)
public class UIForgotPasswordTest {

	@After
	public void tearDown() {
		// Stopped after every test, so the next test's host starts fresh.
		PayHost.stopRunning();
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
		final PayHost host = Screens.pointAtHost();
		final String phone = "13788880001";
		Screens.merchant(host, phone, "abc12345");
		// Logs out after creating the account, so the recovery starts from a login screen with
		// nobody signed in.
		AppContext.logout(AppContext.appContext);

		UILogin login = Screens.open(UILogin.class);
		UIForgotPwd2 reset = findPassword(login, host, phone);
		Screens.type(reset, R.id.et_forgot_new_pwd, "newpw888");
		Screens.type(reset, R.id.et_forgot_repwd, "newpw888");
		Screens.click(reset, R.id.tv_next);
		// The new password is accepted when both fields match; the success toast is the signal.
		assertEquals(reset.getString(R.string.chg_success), Screens.waitForToast());

		// A new login screen is opened; logging in with the new password leads to the main
		// navigation.
		login = Screens.open(UILogin.class);
		Screens.type(login, R.id.et_login_name, phone);
		Screens.type(login, R.id.et_login_password, "newpw888");
		Screens.click(login, R.id.tv_login);
		assertEquals(UINavi.class.getName(), Screens.waitForStart(login));
	}

	@Test
	public void theBankOpenedMerchantIsFoundAndChosenAtTheLogin() throws Exception {
		final PayHost host = MeHost.start();
		final String phone = "13788880002";
		Screens.registered(host, phone, "abc12345");
		AppContext.logout(AppContext.appContext);
		// The returned customer number is the one the final login must select.
		String bigPos = host.openMerchant(phone, "Big Shop", "李四", "110105198503152014", "6222020000000001");

		UILogin login = Screens.open(UILogin.class);
		UIForgotPwd2 reset = findPassword(login, host, phone);
		Screens.click(reset, R.id.tv_choose_custom);
		RecyclerView merchants = (RecyclerView) reset.findViewById(R.id.rv_customer_list);
		// Two rows: the account's own merchant and the one opened on the host.
		assertEquals(2, merchants.getAdapter().getItemCount());
		// Row 1 is the merchant opened on the host, as the check of bigPos after the final login
		// confirms.
		PayFixture.row(merchants, 1).performClick();
		// An ID number different from the one the merchant was opened with, so the reset fails
		// with the host's literal message.
		Screens.type(reset, R.id.et_forgot_id, "110101199001011237");
		Screens.type(reset, R.id.et_forgot_card, "6222020000000001");
		Screens.type(reset, R.id.et_forgot_new_pwd, "newpw888");
		Screens.type(reset, R.id.et_forgot_repwd, "newpw888");
		Screens.click(reset, R.id.tv_next);
		assertEquals("ID number or settlement card does not match", Screens.waitForToast());
		// Only the ID number is corrected; the card number stays as typed, and the reset now
		// succeeds.
		Screens.type(reset, R.id.et_forgot_id, "110105198503152014");
		Screens.click(reset, R.id.tv_next);
		assertEquals(reset.getString(R.string.chg_success), Screens.waitForToast());

		// The first login screen is still open and is reused here.
		Screens.type(login, R.id.et_login_name, phone);
		Screens.type(login, R.id.et_login_password, "newpw888");
		Screens.click(login, R.id.tv_login);
		// With two merchants on the phone, the login first opens the merchant choice, where row 1
		// is chosen again.
		UIChooseCustomer choose = (UIChooseCustomer) Screens.follow(Screens.waitForNext(login));
		PayFixture.row((RecyclerView) choose.findViewById(R.id.rv_customer_list), 1).performClick();
		MeUINavi home = (MeUINavi) Screens.follow(Screens.waitForNext(choose));
		// Choosing the opened merchant makes its number the current customer and opens the
		// merchant edition's main tab.
		assertEquals(bigPos, AppContext.getCustomerNo());
		assertEquals(MeNaviPage.MAIN.toString(), home.getTabHost().getCurrentTabTag());
	}

	@Test
	public void leavingTheBankOpenedMerchantForTheOwnOneLeavesNextUsable() throws Exception {
		final PayHost host = MeHost.start();
		final String phone = "13788880003";
		Screens.registered(host, phone, "abc12345");
		AppContext.logout(AppContext.appContext);
		host.openMerchant(phone, "Big Shop", "李四", "110105198503152014", "6222020000000001");

		UIForgotPwd2 reset = findPassword(Screens.open(UILogin.class), host, phone);
		Screens.click(reset, R.id.tv_choose_custom);
		RecyclerView merchants = (RecyclerView) reset.findViewById(R.id.rv_customer_list);
		PayFixture.row(merchants, 1).performClick();
		Screens.type(reset, R.id.et_forgot_id, "110105198503152014");
		Screens.type(reset, R.id.et_forgot_card, "6222020000000001");
		// After the opened merchant is filled in, the choice goes back to row 0, the account's own
		// merchant.
		Screens.click(reset, R.id.tv_choose_custom);
		PayFixture.row(merchants, 0).performClick();
		Screens.type(reset, R.id.et_forgot_new_pwd, "newpw888");
		Screens.type(reset, R.id.et_forgot_repwd, "newpw888");
		// With the own merchant chosen again, the passwords alone enable the next button, even
		// though ID and card values remain from the other merchant.
		assertTrue(reset.findViewById(R.id.tv_next).isEnabled());
	}

	/** From the login screen to the new password's screen: the phone and the SMS code the host sent. */
	private static UIForgotPwd2 findPassword(UILogin login, final PayHost host, final String phone) throws Exception {
		Screens.click(login, R.id.tv_forgot_password);
		UIForgotPassword forgot = (UIForgotPassword) Screens.follow(Screens.waitForNext(login));
		Screens.type(forgot, R.id.et_phone, phone);
		// Requests the code for the phone from the host and types the code it sent.
		Screens.typeSmsCode(forgot, host, phone);
		// the screen's answer to the code request (its toast), so that it does not come after the next tap
		Screens.waitForToast();
		Screens.click(forgot, R.id.btn_next);
		// The next button opens the new-password screen, which is returned live for the caller to
		// fill.
		return (UIForgotPwd2) Screens.follow(Screens.waitForNext(forgot));
	}
}
