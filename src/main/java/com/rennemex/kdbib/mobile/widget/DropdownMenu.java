package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A filter button that shows its chosen item (the first one at the start); a tap opens the list of
 * items below it, a choice shows that item, closes the list and is handed to the listener.
 * MenuManager.group makes menus close each other.
 */
public class DropdownMenu extends TextView {

	private final ListView mListView;
	private final PopupWindow mPopup;
	private ListAdapter mAdapter;
	private OnDropdownItemClickListener mListener;
	/**
	 * Set by MenuManager.group; it holds this menu too, which the loop below skips.
	 */
	DropdownMenu[] group;

	public DropdownMenu(Context context) {
		this(context, null);
	}

	public DropdownMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		mListView = new ListView(context);
		mListView.setBackgroundColor(Color.WHITE);
		mPopup = new PopupWindow(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background drawable is what lets a touch outside the list dismiss it.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The button shows String.valueOf of the item, so items that are not strings show
				// their toString().
				setText(String.valueOf(mAdapter.getItem(position)));
				mPopup.dismiss();
				if (mListener != null) {
					mListener.onItemClick(parent, view, position, id);
				}
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap on an open menu closes it.
				if (mPopup.isShowing()) {
					mPopup.dismiss();
					return;
				}
				if (group != null) {
					for (DropdownMenu other : group) {
						if (other != DropdownMenu.this) {
							other.collapse();
						}
					}
				}
				// Nothing opens while the adapter is unset or empty.
				if (mAdapter != null && mAdapter.getCount() > 0) {
					mPopup.showAsDropDown(DropdownMenu.this);
				}
			}
		});
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(adapter);
		// Setting an adapter resets the shown choice to the first item; adapter must not be null.
		setText(adapter.getCount() > 0 ? String.valueOf(adapter.getItem(0)) : "");
	}

	public ListView getListView() {
		return mListView;
	}

	public void setOnItemClickListener(OnDropdownItemClickListener listener) {
		mListener = listener;
	}

	/** Closes the list if it is open. */
	public void collapse() {
		mPopup.dismiss();
	}
}
