/*
 * Helpers for Activity screens: they show communication errors as toasts, return to the navigation
 * screen, hide the soft keyboard, post Handler messages and load an error page into a WebView. The
 * error page is error.html with its "#Error-Pic#" placeholder replaced by a network or server
 * image. The image is chosen by whether the code appears in netErrorCode, which is filled by the
 * static block when the class loads.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.io.IOException;

/**
 * UI相关helper
  */

public class UIHelper {

	public static final int NET_ERROR = -2;
	public static final int SERVER_ERROR = -7;
	private static int [] netErrorCode = new int [5];

	/**
	 * 通信错误的处理流程
	 * @param e
	 */
	public static void commErrProcess(Activity mActivity, WSError e){
		// The exception's message is used as a lookup code. The text found for it under
		// CodeType.LT is what the toast shows.
		MeTools.showToast(mActivity,
				AppContext.mEMsgCodeMap.getByCode(e.getMessage(), CodeType.LT));
	}

	/**
	 * 返回处理主流程页面的Activity.
	 */
	public static void backToNavi(Activity mActivity, MeNaviPage page){
		// The target page goes into a shared static field before the navigation screen starts. The
		// current activity then finishes, so it leaves the back stack.
		AppContext.mEWhichPage = page;
		mActivity.startActivity(new Intent().setClassName(mActivity, "com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi"));
		mActivity.finish();
	}

	static {
		// Static initialisers run in source order at class load, so these values are set before
		// any method runs, even though this block follows methods in the file.
		netErrorCode[0]= -6;
		netErrorCode[1]= -2;
		netErrorCode[2]= -8;
		netErrorCode[3]= -1;
		netErrorCode[4]= -10;
	}

	/**
	 * 隐藏输入法.
	 *
	 * @param activity 当前显示的Activity.
	 *
	 */
	public static void hideInputMethod(Activity activity){
		if (activity.getCurrentFocus() == null) {
			return;
		}
		((InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE
				)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS
		);
	}

	/**
	 * 隐藏输入法(与hideInputMethod相同).
	 *
	 * @param activity 当前显示的Activity.
	 *
	 */
	public static void showInputMethod(Activity activity){
		((InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE
		)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS
		);
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 * @param obj 消息结果.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType, Object obj){
		if(wsHandler != null){
			Message msg = new Message();
			msg.what = msgType;
			msg.obj = obj;
			wsHandler.sendMessage(msg);
		}
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType){

		// A null handler drops the message. The same holds for every overload here.
		if(wsHandler != null){
			wsHandler.sendEmptyMessage(msgType);
		}


	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 * @param message 消息结果对象.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType, int message){

		if(wsHandler != null){
			Message msg = new Message();
			msg.what = msgType;
			msg.arg1 = message;
			wsHandler.sendMessage(msg);
		}
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 * @param message 消息结果对象.
	 * @param delay 延迟时长.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType, int message, long delay){

		if(wsHandler != null){
			Message msg = new Message();
			msg.what = msgType;
			msg.arg1 = message;
			wsHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param handler Handler对象.
	 * @param what 消息类型.
	 * @param arg1 消息结果.
	 * @param message 消息对象.
	 */
	static public void sendMsgToHandler(Handler handler, int what, int arg1,
			Object message) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 显示错误页面.
	 *
	 * @param activity 显示该页面的Activity.
	 *
	 */
	public static void showErrorPage(Activity activity, WebView mWebView, int errorCode){
		String html = null;
		try {
			// If the asset cannot be opened, the exception is logged and html stays null, so the
			// replace calls below throw NullPointerException.
			html = MeTools.readData(activity.getAssets().open("error.html"), "UTF-8");
		} catch (IOException e) {
			MeA.e("", e);
		}
		MeA.i("E-C:"+errorCode);
		// Example: -1 is listed in netErrorCode and gives net_error.png. SERVER_ERROR (-7) is not
		// listed and gives server_error.png.
		if(isNetError(errorCode)){
			mWebView.loadDataWithBaseURL("file:///android_asset/", html.replace("#Error-Pic#","net_error.png"), "text/html", "utf-8", null);
		}else{
			mWebView.loadDataWithBaseURL("file:///android_asset/", html.replace("#Error-Pic#","server_error.png"), "text/html", "utf-8", null);
		}
	}

	/**
	 * 判断错误是否是网络连接错误
	 * @param errorCode
	 * @return
	 */
	private static boolean isNetError(int errorCode){
		int i=0;
		boolean isNetError=false;
		// This searches the five codes in order and returns false once the index runs past the
		// end.
		while(netErrorCode[i]!=errorCode){
			i++;
			if(i>=netErrorCode.length){
				return isNetError;
			}
		}
		isNetError=true;
		return isNetError;
	}
}
