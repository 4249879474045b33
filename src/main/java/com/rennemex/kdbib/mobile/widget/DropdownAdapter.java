/*
 * List adapter that additionally supplies a title string for each item index.
 */
package com.rennemex.kdbib.mobile.widget;

import android.widget.ListAdapter;

public interface DropdownAdapter extends ListAdapter {
    String getTitleString(int index);
}
