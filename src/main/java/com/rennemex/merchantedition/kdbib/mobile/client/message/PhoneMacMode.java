/*
 * Picks the parser's MAC key rule and the packager's time suffix.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

public enum PhoneMacMode
{
    MSG_MAC_TYPE_LOGIN, MSG_MAC_TYPE_UNLOGIN;
}
