package com.rennemex.kdbib.mobile.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base of the amount entry screens: a tap outside the views the screen names (filterViewByIds)
 * while one of its fields (hideSoftByEditViewIds) is being typed into closes the soft keyboard
 * and takes the focus from that field.
 */
public abstract class BaseKeyboardActivity extends BaseActivity {

    /** Taps on these views leave the keyboard open. */
    public abstract View[] filterViewByIds();

    /** The ids of the fields whose keyboard a tap elsewhere closes. */
    public abstract int[] hideSoftByEditViewIds();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a new touch (ACTION_DOWN) is checked, and the event is always passed on, so the tap
        // still reaches the view under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !touches(filterViewByIds(), ev)) {
            View focus = getCurrentFocus();
            if (focus instanceof EditText && contains(hideSoftByEditViewIds(), focus.getId())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                focus.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Both sides are screen coordinates: the view's global visible rectangle and the raw touch
     * point. A null array, null entries and views with nothing visible count as not touched.
     */
    private static boolean touches(View[] views, MotionEvent ev) {
        if (views == null) {
            return false;
        }
        Rect bounds = new Rect();
        for (View view : views) {
            if (view != null && view.getGlobalVisibleRect(bounds) && bounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list matches no id.
     */
    private static boolean contains(int[] ids, int id) {
        if (ids != null) {
            for (int each : ids) {
                if (each == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A colour of the app's resources. */
    protected int color(int resId) {
        return getResources().getColor(resId);
    }
}
