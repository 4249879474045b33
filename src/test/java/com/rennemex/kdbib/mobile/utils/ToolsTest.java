/*
 * Checks the Tools string and number helpers, and the TLV parser, by giving each a known input and
 * its expected output: amounts turned into fen and display text, masked card, phone and ID
 * numbers, card and phone checks, bit tests, city extraction, six-digit trace numbers and hex
 * decoding.
 */
package com.rennemex.kdbib.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void amountsBecomeTwelveDigitFenAndDisplayText() {
        assertEquals("000000001234", Tools.formatAmount("12.34"));
        // 0.105 yuan is 10.5 fen and comes out as 11, so the half fen is rounded up.
        assertEquals("000000000011", Tools.formatAmount("0.105"));
        // Text that is not a number and null both give twelve zeros instead of throwing.
        assertEquals("000000000000", Tools.formatAmount("abc"));
        assertEquals("000000000000", Tools.formatAmount(null));
        // 12.34 times 100 is 1234, printed with two decimals.
        assertEquals("1234.00", Tools.changerY2F(12.34));
        assertEquals("12,345.60", Tools.amountFormat("12345.6"));
        assertEquals(0.0, Tools.parse(" "), 0);
    }

    @Test
    public void cardPhoneAndIdNumbersAreMasked() {
        // The first six and last four digits stay; the nine between become stars.
        assertEquals("622202*********0123", Tools.hideCardNo("6222021234567890123"));
        // A ten-digit number comes back unmasked.
        assertEquals("1234567890", Tools.hideCardNo("1234567890"));
        assertEquals("0123", Tools.showLastFour("6222021234567890123"));
        assertEquals("138****5678", Tools.hidePhoneNo("13812345678"));
        // The first three and last four characters stay and the eleven between are starred.
        assertEquals("110***********1234", Tools.encryptIdNo("110101199001011234"));
    }

    @Test
    public void checksAcceptValidInputOnly() {
        assertTrue(Tools.checkCreditCard("4111111111111111"));
        assertFalse(Tools.checkCreditCard("4111111111111112"));
        // Twelve digits are refused, although "411111111111" repeats the same digits as the valid
        // number above.
        assertFalse(Tools.checkCreditCard("411111111111"));
        assertTrue(Tools.isMobileNo("13812345678"));
        // Eleven digits starting with 13 pass, a 12 prefix fails, and so do ten digits.
        assertFalse(Tools.isMobileNo("12812345678"));
        assertFalse(Tools.isMobileNo("1381234567"));
        // 3 is binary 11 and contains the bit 2; 1 is binary 01 and does not.
        assertTrue(Tools.bitContains(3, 2));
        assertFalse(Tools.bitContains(1, 2));
        assertEquals("深圳市", Tools.lefuGetCify("广东省深圳市南山区科技园"));
        assertEquals("北京市", Tools.lefuGetCify("北京市朝阳区"));
    }

    @Test
    public void traceNumberKeepsSixDigitsAndWraps() {
        assertEquals("000042", Tools.formatSystemTrackingNo(42));
        assertEquals("999999", Tools.formatSystemTrackingNo(999999));
        // 1000000 has seven digits and comes back as 000001, so the trace number starts again
        // after 999999.
        assertEquals("000001", Tools.formatSystemTrackingNo(1000000));
    }

    @Test
    public void hexAndTlvAreDecoded() {
        // Each hex pair becomes one character: 0x30 is the ASCII digit zero.
        assertEquals("00", Tools.convertHexToString("3030"));
        // 5F24 (two-byte tag), 57 (one byte), 9F10 with a long-form length of 0x81 0x02.
        Map<String, Tlv> map = TlvUtils.builderTlvMap("5F2403251231" + "5702ABCD" + "9F10810211FF");
        assertEquals("251231", map.get("5F24").getValue());
        assertEquals("ABCD", map.get("57").getValue());
        assertEquals("11FF", map.get("9F10").getValue());
        // A 0x81 length byte means the length is in the one byte that follows, here 2, so the
        // value is the next two bytes.
        assertEquals(2, map.get("9F10").getLength());
    }
}
