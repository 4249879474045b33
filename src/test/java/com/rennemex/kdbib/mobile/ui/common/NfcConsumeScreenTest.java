/*
 * Drives one contactless consume end to end. Before each test it sets up the merchant session, NFC
 * on, GPS on and a simulated fix, and it clears the fix afterwards. The test types an amount once
 * the fee data and the fix have arrived, hands a mock tag to the NFC pay screen and confirms an
 * empty PIN. It then checks the trading screen, the signature screen it opens and the card's
 * balance at the host.
 */
package com.rennemex.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;

import com.baidu.location.LocationClient;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UINfcPay;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NFCSign;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NfcTrading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

/**
 * NFC consume: the amount typed on the NFC consume screen, the contactless card (the merchant
 * edition test's IsoDep card) held to the phone on the NFC pay screen, no PIN; the card and amount
 * reach the host through the NFC trading screen, and the approval opens the signature screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.rennemex.merchantedition.kdbib.mobile.ui.common.NfcConsumeScreenTest.Card.class)
public class NfcConsumeScreenTest {

	/**
	 * merchant() runs first because it also closes screens left over from an earlier test and
	 * resets the event bus.
	 */
	@Before
	public void merchant() throws Exception {
		PayFixture.merchant();
		// Hardware, system feature and adapter state are set in turn, so the phone reports NFC as
		// present and on.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(AppContext.appContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(AppContext.appContext)).setEnabled(true);
		shadowOf((LocationManager) AppContext.appContext.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The phone's fix, which the NFC consume screen takes before it lets the payment on.
		AppContext.locClient = null;
		LocationClient.setSimulatedFix(39.90420, 116.40740, "北京市", "北京市东城区东长安街");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void noFix() {
		// Clears the simulated fix so a later test does not inherit it.
		LocationClient.setSimulatedFix(null, null, null, null);
	}

	@Test
	public void consumeReachesHostAndOpensSignature() throws Exception {
		final EditText amount = (EditText) PayFixture.open(NfcConsumeScreen.class).findViewById(R.id.consume_input_edit);
		final String limit = amount.getContext().getString(R.string.select_limit, Tools.amountFormat("50000.0"));
		// merchant() left locate data "116.40,39.90,110100", so the second condition holds only
		// once the screen has replaced it from the fix. Both conditions must hold before the
		// amount is typed.
		PayFixture.await("the fee data and the fix", new Callable<Boolean>() {
			public Boolean call() {
				return limit.equals(String.valueOf(amount.getHint())) && AppContext.getLocateData().startsWith("T");
			}
		});
		amount.setText("18.80");
		Activity consume = (Activity) amount.getContext();
		consume.findViewById(R.id.ok).performClick();
		// follow waits up to 30 s for the consume screen to start its next screen, then opens that
		// screen with the same intent.
		Activity pay = PayFixture.follow(consume);
		assertEquals(UINfcPay.class, pay.getClass());
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] { 1, 2, 3, 4 }),
				ClassParameter.from(int[].class, new int[] { 3 }),
				ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }),
				ClassParameter.from(long.class, 0L));
		// onNewIntent is protected, so it is called by reflection with the tech-discovered intent
		// that carries the tag.
		ReflectionHelpers.callInstanceMethod(Activity.class, pay, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)));
		// Confirms the PIN dialog with an empty PIN.
		PayFixture.typePin(R.id.input_pwd_32, R.id.pwd_ok_btn_14, "");
		Activity trading = PayFixture.follow(pay);
		assertEquals(NfcTrading.class, trading.getClass());
		// opened waits for the trading screen to start its next screen; if none starts, it fails
		// with the texts shown and the last toast.
		assertEquals(NFCSign.class.getName(), PayFixture.opened(trading));
		// OPENING is in fen, so the 18.80 yuan typed above comes off as 1880 fen.
		assertEquals(PayFixture.OPENING - 1880, PayFixture.host.balance("6214831234567890"));
	}
}
