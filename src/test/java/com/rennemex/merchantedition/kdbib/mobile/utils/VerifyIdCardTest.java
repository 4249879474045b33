package com.rennemex.merchantedition.kdbib.mobile.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ID number check of the register and card-holder screens: an 18-digit number by its check
 * character, an old 15-digit number after its conversion to 18 digits.
 */
public class VerifyIdCardTest {

    @Test
    public void a15DigitNumberPassesAndATypoIsRefused() {
        assertTrue(VerifyIdCard.verify("11010519491231002X"));
        // The 15-digit number is the same one with a two-digit year (49 for 1949) and no check
        // character.
        assertTrue(VerifyIdCard.verify("110105491231002"));
        assertFalse(VerifyIdCard.verify("11010519491231a02X"));
    }
}
