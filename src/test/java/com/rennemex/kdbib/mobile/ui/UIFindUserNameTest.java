package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUserRegistBean;
import com.rennemex.kdbib.mobile.client.business.BusinessSMSVerifyCodeImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUserRegistImpl;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RegistData;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding the user name from the login screen: the merchant proves who it is (name, ID, card,
 * merchant number), then its phone with the host's code, and sets a new password.
 */
@RunWith(RobolectricTestRunner.class)
public class UIFindUserNameTest {

	private static final String PHONE = "13722220001";

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theMerchantProvesItselfAndSetsANewPassword() throws Exception {
		final PayHost host = Screens.pointAtHost();
		// A merchant registered with its real name, ID and settlement card (the business registration).
		RequestSMSVerifyCodeBean sms = new RequestSMSVerifyCodeBean();
		sms.field5 = "phone-1";
		sms.setData(PHONE);
		new BusinessSMSVerifyCodeImpl().send(sms);
		RegistData data = new RegistData();
		data.setPhone(PHONE);
		data.setLoginPwd("abc12345");
		data.setShopName("Shop");
		data.setAccountName("Zhang San");
		data.setIdNo("110101198001011232");
		data.setBankCardNo("6222021234567890123");
		data.setIdCardAddress("Street 1");
		RequestUserRegistBean reg = new RequestUserRegistBean();
		reg.field5 = "phone-1";
		reg.setData(data);
		assertEquals("00", new BusinessUserRegistImpl().send(reg).responseCode);
		UILogin login = Screens.open(UILogin.class);
		Screens.type(login, R.id.et_login_name, PHONE);
		Screens.type(login, R.id.et_login_password, "abc12345");
		Screens.click(login, R.id.tv_login);
		Screens.waitForStart(login);
		String customerNo = AppContext.getCustomerNo();
		AppContext.logout(AppContext.appContext);

		login = Screens.open(UILogin.class);
		Screens.click(login, R.id.tv_find_user_name);
		final UIFindUserName find = (UIFindUserName) Screens.follow(Screens.waitForNext(login));
		Screens.type(find, R.id.fu_name_et_001, "Zhang San");
		Screens.type(find, R.id.fu_certi_et_001, "110101198001011232");
		Screens.type(find, R.id.fu_card_et_001, "6222021234567890123");
		Screens.type(find, R.id.fu_goso_et_001, customerNo);
		Screens.click(find, R.id.next_btn_001);
		boolean third = shows(find, R.id.step_03_layout);
		assertTrue(ShadowToast.getTextOfLatestToast(), third);

		Screens.type(find, R.id.fu_phoneno_et_001, PHONE);
		Screens.click(find, R.id.fu_veri_code_btn_001);
		assertTrue(Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return host.smsCode(PHONE) != null;
			}
		}));
		Screens.type(find, R.id.fu_veri_code_et_001, host.smsCode(PHONE));
		Screens.click(find, R.id.next_btn_003);
		boolean fourth = shows(find, R.id.step_04_layout);
		assertTrue(ShadowToast.getTextOfLatestToast(), fourth);

		Screens.type(find, R.id.fu_pwd_et_001, "new12345");
		Screens.type(find, R.id.fu_pwd_again_et_001, "new12345");
		Screens.click(find, R.id.next_btn_004);
		assertEquals(find.getString(R.string.fu_finish_tip), Screens.waitForToast());

		login = Screens.open(UILogin.class);
		Screens.type(login, R.id.et_login_name, PHONE);
		Screens.type(login, R.id.et_login_password, "new12345");
		Screens.click(login, R.id.tv_login);
		assertEquals(UINavi.class.getName(), Screens.waitForStart(login));
	}

	private static boolean shows(final UIFindUserName find, final int step) throws Exception {
		return Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find.findViewById(step).getVisibility() == View.VISIBLE;
			}
		});
	}
}
