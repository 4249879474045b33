package com.rennemex.kdbib.mobile.utils;

/**
 * The message-centre helpers of U (deleteOneMouthAgoData) under the name the screens import.
 */
public class CommonUtils extends U {
}
