package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.app.Activity;
import android.widget.CompoundButton;

/**
 * A screen that PstSetting works for: it is told when the login password was checked.
 */
public abstract class ISettingsView extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Called once the login password was checked and accepted.
     */
    public abstract void checkPwdSuccess();
}
