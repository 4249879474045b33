/*
 * Drives an NFC card payment end to end under Robolectric: the test types an amount, moves to the
 * NFC pay screen, and hands it a mock tag through onNewIntent. The Card shadow stands in for the
 * IsoDep behind that tag, answering each command the app sends by its hex prefix with canned TLV
 * replies. The setup creates the merchant and turns NFC on before each test, and the host is
 * stopped after it. The test then checks the track 2 data the app keeps and the balance the host
 * holds.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.rennemex.host.PayHost;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NFCSign;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NfcTrading;
import com.rennemex.merchantedition.kdbib.mobile.ui.UINfcPay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * NFC consume: the amount typed on the NFC consume screen, a contactless bank card held to the
 * phone on the NFC pay screen (read through the phone's IsoDep: payment environment, application,
 * processing options, records), no PIN typed; the card and amount reach the host, which charges
 * the card, and the signature screen follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcConsumeScreenTest.Card.class)
public class NfcConsumeScreenTest {

    /** A contactless bank card: answers the reader commands the phone sends it. */
    @Implements(IsoDep.class)
    public static class Card extends ShadowIsoDep {
        static final String TRACK2 = "6214831234567890D25122011234567890";

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            // Uppercasing lets the prefix checks below match however bytesToHexString cases its
            // hex digits.
            String c = ISO8583Utile.bytesToHexString(command).toUpperCase();
            // Any command not matched below gets this status word alone, with no data.
            String answer = "6A82";
            if (c.startsWith("00A404000E")) {
                answer = tlv("6F", tlv("84", "325041592E5359532E4444463031")
                        + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", "A000000333010101"))))) + "9000";
            } else if (c.startsWith("00A4040008A000000333010101")) {
                answer = tlv("6F", tlv("84", "A000000333010101") + tlv("A5", tlv("50", "50424F43") + tlv("9F38", "9F02069F3704")))
                        + "9000";
            } else if (c.startsWith("80A80000")) {
                answer = tlv("80", "7C00" + "08010100") + "9000";
            } else if (c.equals("00B2010C00")) {
                // Answers only the exact record read; the track 2 placed here is what the test
                // checks in AppContext later.
                answer = tlv("70", tlv("57", TRACK2) + tlv("5F34", "01") + tlv("9F26", "A1B2C3D4E5F60708")
                        + tlv("9F27", "80")) + "9000";
            }
            // Each answer ends with a status word after any TLV data, so the shown replies all
            // parse as whole bytes.
            return ISO8583Utile.hexStringToByte(answer);
        }

        private static String tlv(String tag, String value) {
            // The length is the value's byte count as two hex digits, so tlv("5F34", "01") gives
            // "5F340101"; values must be even-length hex under 256 bytes, or the length field is
            // wrong.
            return tag + String.format("%02X", value.length() / 2) + value;
        }
    }

    @Before
    public void merchant() throws Exception {
        MePay.merchant();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the feature flag and an enabled adapter are set, so NfcAdapter.getDefaultAdapter
        // returns an adapter that reports itself on.
        shadowOf(AppContext.appContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(AppContext.appContext)).setEnabled(true);
    }

    @After
    public void stopHost() {
        PayHost.stopRunning();
    }

    @Test
    public void theCardHeldToThePhoneIsCharged() throws Exception {
        Activity consume = MePay.open(NfcConsumeScreen.class, MePay.intent(NfcConsumeScreen.class));
        MePay.type(consume, R.id.consume_input_edit, "18.80");
        MePay.click(consume, R.id.ok);
        Activity pay = MePay.follow(consume);
        assertEquals(UINfcPay.class, pay.getClass());
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] { 1, 2, 3, 4 }),
                ClassParameter.from(int[].class, new int[] { 3 }),
                ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }),
                ClassParameter.from(long.class, 0L));
        Intent tapped = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // onNewIntent is protected on Activity, so reflection delivers the tap as the system
        // would.
        ReflectionHelpers.callInstanceMethod(Activity.class, pay, "onNewIntent", ClassParameter.from(Intent.class, tapped));
        // The card needs no PIN, so an empty one is submitted.
        MePay.typePin("");
        Activity trading = MePay.follow(pay);
        assertEquals(NfcTrading.class, trading.getClass());
        // The card gives track 2 with a D separator; the app keeps it with = in its place.
        assertEquals("6214831234567890=25122011234567890", AppContext.track2Data);
        assertEquals(NFCSign.class, MePay.follow(trading).getClass());
        // 18.80 typed becomes 1880 in the host's minor units.
        assertEquals(PayHost.OPENING_BALANCE - 1880, MePay.host.balance("6214831234567890"));
    }
}
