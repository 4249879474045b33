package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * The screen that sets a new gesture (PstGestureSet works for it).
 */
public abstract class IGestureSetView extends Activity implements View.OnClickListener,
        GestureLockViewGroup.OnGestureLockViewListener {

    public abstract GestureLockViewGroup getGlv();

    /**
     * Handed the new gesture once it has been set.
     */
    public abstract void setHandSuccess(String gesture);

    /**
     * The line where prompts about the pattern are shown.
     */
    public abstract TextView getTvNotify();
}
