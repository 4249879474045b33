package com.rennemex.kdbib.mobile.ui.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.login.AdptCustom;
import com.rennemex.kdbib.mobile.ui.login.UIForgotPassword2;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;

import java.util.List;

/**
 * Lists the customers of a phone number (password recovery, UIForgotPassword2); the adapter hands
 * the picked one to the screen. The merchant edition has the same dialog for its own screen.
 */
public class DialogCustomSelect extends Dialog {

	/**
	 * This takes UIForgotPassword2 itself as context, so only that screen can open this dialog.
	 */
	public DialogCustomSelect(UIForgotPassword2 context, List<CustomBean> dataList) {
		super(context, R.style.round_dialogs);
		View view = View.inflate(context, R.layout.me_dialog_custom_select, null);
		((ListView) view.findViewById(R.id.lv_list_view)).setAdapter(new AdptCustom(this, context, dataList));
		setContentView(view);
	}
}
