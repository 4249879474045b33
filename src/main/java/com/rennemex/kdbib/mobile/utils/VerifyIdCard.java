package com.rennemex.kdbib.mobile.utils;

/**
 * The merchant edition's ID-number check under the name the kdbib screens import.
 */
public class VerifyIdCard extends com.rennemex.merchantedition.kdbib.mobile.utils.VerifyIdCard {
}
