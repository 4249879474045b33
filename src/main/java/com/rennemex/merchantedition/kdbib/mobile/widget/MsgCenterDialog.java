/*
 * A dialog whose content is a message layout with a content text and two button-like texts, with
 * the window width set to 0.66 of the display width. Each constructor inflates the layout and
 * passes the three text views to a callback held in a static field. That callback must be
 * registered through onMsgCenterDialogInter before the dialog is constructed, because it is
 * invoked only during construction.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

public class MsgCenterDialog extends Dialog {
	private Context mContext;
	private View view;
	private TextView tv_left;
	private TextView tv_right;
	private TextView tv_content;
	/**
	 * Static, so one registration is shared by every instance created afterwards until it is
	 * replaced.
	 */
	private static OnMsgCenterDialogInter msg;
	public MsgCenterDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}
	
	public MsgCenterDialog(Context context, int theme) {
		super(context, theme);
		// Only this constructor stores mContext; the other two leave it null.
		this.mContext = context;
		init(mContext);
	}
	
	public MsgCenterDialog(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		if(view == null){
			view = LayoutInflater.from(context).inflate(
					R.layout.me_msg_center_home_dialog, null);
			processShow();
		}else{
			processShow();
		}
	}
	
	private void processShow(){
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		tv_left = (TextView) view.findViewById(R.id.tv_cancel);
		tv_right = (TextView) view.findViewById(R.id.tv_to_start);

		setContentView(view);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 宽度为屏幕宽度的0.66
		lp.width = (int) (AppContext.getDisplayWidth() * 0.66);
		dialogWindow.setAttributes(lp);

		// With no callback registered, the texts stay as inflated from the layout.
		if (msg != null) {
			msg.onMsgCenterDialog(tv_content, tv_left, tv_right);
		}
	}

	public static void onMsgCenterDialogInter(OnMsgCenterDialogInter msg){
		MsgCenterDialog.msg = msg;
	}
	
	public interface OnMsgCenterDialogInter{
		public void onMsgCenterDialog(TextView contentTv,TextView leftTv, TextView rightTv);
	}
}
