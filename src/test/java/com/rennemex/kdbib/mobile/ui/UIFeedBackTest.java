/*
 * Types a feedback text and submits it to a local PayHost. It checks the "SUCCESS" toast and that
 * the host got the same text.
 */
package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Feedback reaches the host, which thanks the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class UIFeedBackTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void feedbackReachesTheHost() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700002222", "abc12345");

		UIFeedBack feedback = Screens.open(UIFeedBack.class);
		Screens.type(feedback, R.id.et_feedback, "The receipts print too light");
		Screens.click(feedback, R.id.bt_submit_red);
		assertEquals("SUCCESS", Screens.waitForToast());
		// received returns what the host got at that path; get(0) is the first request, and its
		// content field holds the typed text.
		assertEquals("The receipts print too light", host.received("user/feedback").get(0).get("content"));
	}
}
