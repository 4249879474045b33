package com.rennemex.kdbib.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * The manage menu of a credit card: edit, delete, cancel. Like CreditManagerDeleteDialog, the
 * context is the Activity (a View.OnClickListener) that handles the three clicks by their ids and
 * closes the dialog itself.
 */
public class CreditManagerDialog extends Dialog {

	public CreditManagerDialog(Context context) {
		super(context, R.style.round_dialogs);
		// The context must itself implement View.OnClickListener, or this throws
		// ClassCastException; a wrapper around the Activity does not do.
		View.OnClickListener listener = (View.OnClickListener) context;
		LinearLayout menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.addView(item(context, R.id.tv_edit, "编辑", listener));
		menu.addView(item(context, R.id.tv_delete, "删除", listener));
		menu.addView(item(context, R.id.tv_cancel, "取消", listener));
		setContentView(menu);
		// Shown at the bottom of the screen as a menu of three rows.
		getWindow().setGravity(Gravity.BOTTOM);
	}

	private static TextView item(Context context, int id, String text, View.OnClickListener listener) {
		TextView view = new TextView(context);
		view.setId(id);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		// 16 dp in pixels: 48 at a density of 3.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setOnClickListener(listener);
		return view;
	}
}
