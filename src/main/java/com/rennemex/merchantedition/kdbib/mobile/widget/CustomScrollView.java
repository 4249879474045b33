/*
 * A ScrollView that reports no focusable descendants, so focus searches that ask it for candidates
 * inside the scrolled content find nothing to move focus to.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class CustomScrollView extends ScrollView{
    public CustomScrollView(Context context){
        super(context);
    }

    public CustomScrollView(Context context,AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
    }

    public CustomScrollView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Ignores direction and returns a fresh empty list on every call.
     */
    @Override
    public ArrayList<View> getFocusables(int direction){
        return new ArrayList<>();
    }
}
