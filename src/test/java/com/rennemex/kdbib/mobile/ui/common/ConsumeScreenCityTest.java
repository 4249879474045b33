package com.rennemex.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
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
 * The city code that the payments carry: the consume screen locates the phone and looks the city
 * of the fix up in the bundled city table (assets/city_json3.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumeScreenCityTest {

	@After
	public void noFix() {
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void theCityOfTheFixGetsItsCodeFromTheCityTable() throws Exception {
		PayFixture.merchant();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Cleared so the screen builds a new client, and that client gets the simulated fix.
		AppContext.locClient = null;
		// The city code is emptied first, so the assertion passes only if the screen sets it.
		AppContext.setLocateCity(AppContext.appContext, "");
		LocationClient.setSimulatedFix(23.12908, 113.26436, "广州市", "广东省广州市越秀区府前路1号");

		PayFixture.open(ConsumeScreen.class);
		PayFixture.idle();

		// "4401" is the table's code for the city named in the fix.
		assertEquals("4401", AppContext.getLocateCity());
	}
}
