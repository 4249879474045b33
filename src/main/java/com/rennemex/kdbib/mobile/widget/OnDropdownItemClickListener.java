package com.rennemex.kdbib.mobile.widget;

import android.widget.AdapterView;

/**
 * An item of a DropdownMenu's list was chosen.
 */
public interface OnDropdownItemClickListener {
	/**
	 * Same arguments as AdapterView.OnItemClickListener; position counts from 0.
	 */
	void onItemClick(AdapterView<?> adapterView, android.view.View view, int position, long id);
}
