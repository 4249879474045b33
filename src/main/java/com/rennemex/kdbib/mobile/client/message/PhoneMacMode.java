/*
 * Chooses how MAC keys are picked before and after login, both when packing and when parsing.
 */
package com.rennemex.kdbib.mobile.client.message;

public enum PhoneMacMode {
    MSG_MAC_TYPE_LOGIN, // 登录后
    MSG_MAC_TYPE_UNLOGIN; // 登录前
}
