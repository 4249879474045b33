package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.baidu.location.LocationClient;
import com.rennemex.kdbib.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guide screen locates the phone: the fix the location device reports reaches the screen's
 * listener, which keeps it as the app's location.
 */
@RunWith(RobolectricTestRunner.class)
public class UIIntroductionTest {

	@After
	public void noFix() {
		// The simulated fix is cleared so it cannot reach another test's location client.
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void theFixBecomesTheAppsLocation() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Clearing the client makes the screen create a new one, which picks up the simulated fix
		// set next.
		AppContext.locClient = null;
		LocationClient.setSimulatedFix(39.91234, 116.40432, "北京市", "北京市东城区东长安街");

		Screens.open(UIIntroduction.class);

		// The coordinates are kept as strings with the digits the fix reported.
		assertEquals("39.91234", AppContext.latitude);
		assertEquals("116.40432", AppContext.longitude);
		assertEquals("39.91234", AppContext.getlatitude());
		assertEquals("116.40432", AppContext.getlongitude());
		// one fix: the listener stops the client
		assertFalse(AppContext.locClient.isStarted());
	}
}
