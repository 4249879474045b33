/*
 * Builds the share sheet in code as a white horizontal row of four equal-width text items, each
 * with a resource id the click listener can switch on. The popup spans the screen width, wraps its
 * height and takes focus.
 */
package com.rennemex.kdbib.mobile.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * The share sheet: one row per platform (WeChat, WeChat moments, Weibo, QQ), each handing its click
 * (by its id) to the screen's listener, which shares and dismisses the sheet.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LinearLayout menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.HORIZONTAL);
		menu.setBackgroundColor(Color.WHITE);
		// The listener tells the rows apart by getId, and the order of these calls is the
		// left-to-right order on screen.
		menu.addView(item(context, R.id.weixin_ll, "微信", itemsOnClick));
		menu.addView(item(context, R.id.weixin_circle_ll, "朋友圈", itemsOnClick));
		menu.addView(item(context, R.id.sina_ll, "新浪微博", itemsOnClick));
		menu.addView(item(context, R.id.qq_ll, "QQ", itemsOnClick));
		setContentView(menu);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key input while it is shown, so keys such as back reach it
		// first.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private static View item(Activity context, int id, String text, View.OnClickListener listener) {
		TextView view = new TextView(context);
		view.setId(id);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		// Converts 16 dp to pixels and truncates the result; density 2.75 gives 44 px at the top
		// and the bottom.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		view.setPadding(0, padding, 0, padding);
		// A width of 0 with weight 1 splits the row evenly among the four items.
		view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		view.setOnClickListener(listener);
		return view;
	}
}
