package com.rennemex.kdbib.mobile.base;

import android.app.Activity;

/**
 * Base of the kdbib screens.
 */
public class BasicActivity extends Activity {
}
