package com.rennemex.kdbib.mobile.widget;

import android.content.Context;

/**
 * The merchant edition's message-centre dialog under the name the kdbib screens import.
 */
public class MsgCenterDialog extends com.rennemex.merchantedition.kdbib.mobile.widget.MsgCenterDialog {

	/**
	 * theme is a style resource id, handed unchanged to the merchant edition's dialog.
	 */
	public MsgCenterDialog(Context context, int theme) {
		super(context, theme);
	}
}
