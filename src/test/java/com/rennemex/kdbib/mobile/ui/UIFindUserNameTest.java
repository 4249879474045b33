package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding the user name from the login screen: the first step checks the ID number with
 * RegularUtil, whose pattern is blank (a hidden string), so every number is refused there and
 * nothing goes to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class UIFindUserNameTest {

	@Before
	public void setUp() {
		// Before and after, so no host from another test is running.
		PayHost.stopRunning();
	}

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theIdNumberIsRefusedAtTheFirstStep() throws Exception {
		PayHost host = Screens.pointAtHost();
		UILogin login = Screens.open(UILogin.class);
		Screens.click(login, R.id.tv_find_user_name);
		// The login screen starts the screen; it is awaited, then opened as the system would.
		UIFindUserName find = (UIFindUserName) Screens.follow(Screens.waitForNext(login));
		Screens.type(find, R.id.fu_name_et_001, "Zhang San");
		Screens.type(find, R.id.fu_certi_et_001, "110101198001011232");
		Screens.type(find, R.id.fu_card_et_001, "6222021234567890123");
		Screens.type(find, R.id.fu_goso_et_001, "800000000001");
		Screens.click(find, R.id.next_btn_001);
		assertEquals("您输入的证件号码有误请重新输入", Screens.waitForToast());
		// Still on step 1: the error keeps the screen from going on.
		assertEquals(View.VISIBLE, find.findViewById(R.id.step_01_layout).getVisibility());
		assertEquals(View.GONE, find.findViewById(R.id.step_03_layout).getVisibility());
		// The refusal comes before any request, so the host saw no step-1 call.
		assertTrue(host.received("findusernamestep1").isEmpty());
	}
}
