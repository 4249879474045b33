/*
 * Builds a dialog in the round_dialogs style that lists CustomBean entries for a UIForgotPassword2
 * screen. The constructor stores the screen and the list, then init inflates the layout and binds
 * its list view to an AdptCustom adapter that is also given this dialog.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.adptr.login.AdptCustom;
import com.rennemex.merchantedition.kdbib.mobile.ui.login.UIForgotPassword2;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;

import java.util.List;

public class DialogCustomSelect extends Dialog {

	private ListView mLvData;
	private UIForgotPassword2 mContext;
	private List<CustomBean> mDataList;
	private  AdptCustom mAdapter;
	

	public DialogCustomSelect(UIForgotPassword2 pContext , List<CustomBean> pDataList) {
		super(pContext, R.style.round_dialogs);
		this.mContext = pContext;
		this.mDataList = pDataList;
		// init must run after both fields are set, because inflating the view and building the
		// adapter read mContext and mDataList.
		init() ;
	}

	private void init() {
        View view = View.inflate(mContext, R.layout.me_dialog_custom_select, null);
        mLvData = (ListView) view.findViewById(R.id.lv_list_view);
        mAdapter = new AdptCustom(DialogCustomSelect.this , mContext , mDataList);
        mLvData.setAdapter(mAdapter);
        setContentView(view);

	}
	
	
}
