package com.rennemex.kdbib.mobile.base;

/**
 * Base of the trading screens.
 */
public class BaseTrans extends BasicActivity {
}
