package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The items of a DropdownMenu, one text each, shown in the item layout (a TextView with the id
 * android.R.id.text1).
 */
public class ArrayDropdownAdapter extends ArrayAdapter<String> {

	public ArrayDropdownAdapter(Context context, int resource, String[] objects) {
		// Each row of resource must contain a TextView with id android.R.id.text1.
		super(context, resource, android.R.id.text1, objects);
	}
}
