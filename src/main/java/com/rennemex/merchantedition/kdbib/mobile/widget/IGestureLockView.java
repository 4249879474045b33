package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.app.Activity;
import android.view.View;

/**
 * The screen that unlocks with the gesture (PstGestureLock works for it): it holds the pattern
 * view and is told when the password check for a forgotten gesture passed.
 */
public abstract class IGestureLockView extends Activity implements View.OnClickListener,
        GestureLockViewGroup.OnGestureLockViewListener {

    public abstract GestureLockViewGroup getGlvView();

    /**
     * Told when the password check for a forgotten gesture passed.
     */
    public abstract void checkSuccess();
}
