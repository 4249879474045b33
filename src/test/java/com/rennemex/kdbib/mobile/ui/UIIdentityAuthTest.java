package com.rennemex.kdbib.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The identity check from the home page: the ID card the scanner reads must be the merchant's own
 * before the face check opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UIIdentityAuthTest {

	@After
	public void tearDown() {
		PayHost.stopRunning();
	}

	@Test
	public void theMerchantsOwnIdCardLeadsToTheFaceCheck() throws Exception {
		PayHost host = Screens.pointAtHost();
		Screens.merchant(host, "13700004444", "abc12345");
		// The stored ID number is what the scanned number is compared with; it equals the number
		// in the scanner's result below.
		AppContext.setIdCard(AppContext.appContext, "110101198001011232");
		// Camera, storage and phone state are granted up front so the screen does not stop on a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE);

		UISubMain home = Screens.open(UISubMain.class);
		Screens.pageSays((WebView) home.findViewById(R.id.wv_sub_main), "{\"typeId\":\"faceRec\"}");
		UIIdentityAuth auth = (UIIdentityAuth) Screens.follow(Screens.waitForNext(home));
		Screens.click(auth, R.id.tv_start_scan);
		Intent scan = Screens.waitForNext(auth);
		// The scan starts by this action, and the test answers it as the external scanner would.
		assertEquals("com.jf.bankCard_sdk.ScaningIdCard", scan.getAction());
		// What the ID card scanner hands back: the fields it read, the number last.
		shadowOf(auth).receiveResult(scan, Activity.RESULT_OK, new Intent()
				.putExtra("recogResult", "Name: Zhang San,ID No: 110101198001011232").putExtra("headpath", "/tmp/head.jpg"));
		// Only because the scanned number matches the stored one does the face check start.
		assertEquals(UIFaceRecogntion.class.getName(), Screens.waitForStart(auth));
	}
}
