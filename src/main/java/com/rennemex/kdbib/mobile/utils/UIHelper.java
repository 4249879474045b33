/*
 * Screen helpers: turning a web-service error into a toast and, for one error code, a forced
 * logout; returning to the navigation screen; hiding the keyboard; building and sending Handler
 * messages; and showing an error page in a WebView. commErrProcess looks up the toast text through
 * AppContext.msgCodeMap using the error's message as the code. backToNavi stores the target page
 * in the shared AppContext.whichPage before starting UINavi, so that screen can read it when it
 * starts. showErrorPage reads the error.html asset through Tools.readData and swaps in a network
 * or server image chosen by isNetError.
 */
package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

import java.io.IOException;
import java.io.InputStream;

public class UIHelper {
    /**
     * Codes that isNetError counts as network failures; filled once by the static block, with
     * NET_ERROR (-2) among them and SERVER_ERROR (-7) not.
     */
    private static int[] netErrorCode = new int[5];
    // 请求网络失败
    public static final int NET_ERROR = -2;
    // 服务器端失败
    public static final int SERVER_ERROR = -7;

    static {
        netErrorCode[0] = -6;
        netErrorCode[1] = -2;
        netErrorCode[2] = -8;
        netErrorCode[3] = -1;
        netErrorCode[4] = -10;
    }

    /**
     * The error's message string is the lookup code; the mapped LT text is shown as a toast for
     * every error.
     */
    public static void commErrProcess(Activity act, WSError err) {
        Tools.showToast(act, AppContext.msgCodeMap.getByCode(err.getMessage(), CodeType.LT));

        // Code "23" also clears the session, opens the login screen and exits through AppManager;
        // the login activity is started before exit runs.
        if ("23".equals(err.getMessage())) {
            AppContext.logout(act);
            act.startActivity(new Intent(act, UILogin.class));
            AppManager.getInstance().exit();
        }

    }

    /**
     * The page is stored in AppContext before UINavi starts, and finish removes the current screen
     * from the back stack.
     */
    public static void backToNavi(Activity act, NaviPage whichPage) {
        AppContext.whichPage = whichPage;
        act.startActivity(new Intent(act, UINavi.class));
        act.finish();
    }

    public static void hideInputMethod(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Checking the focused view first avoids dereferencing null when nothing has focus.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /***
     * 与 hideInputMethod 相同，隐藏输入法
     */
    public static void showInputMethod(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 向 Handler 发送消息
     */
    public static void sendMsgToHandler(Handler handler, int what, Object data) {
        if (handler != null) {
            // Message.obtain takes a message from the system pool instead of allocating one; the
            // other overloads below allocate with new Message.
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds a message without sending it, so the caller chooses the handler and timing.
     */
    public static Message obtainMsg(int msgWhat, Object data) {
        Message msg = Message.obtain();
        msg.what = msgWhat;
        msg.obj = data;
        return msg;
    }

    public static Message obtainMsg(int msgWhat) {
        Message msg = Message.obtain();
        msg.what = msgWhat;
        return msg;
    }

    public static void sendMsgToHandler(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void sendMsgToHandler(Handler handler, int what, int indicator) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = indicator;
            handler.sendMessage(msg);
        }
    }

    /**
     * The delay goes to sendMessageDelayed, which takes milliseconds.
     */
    public static void sendMsgToHandler(Handler handler, int what, int indicator, long delaySeconds) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = indicator;
            handler.sendMessageDelayed(msg, delaySeconds);
        }
    }

    public static void sendMsgToHandler(Handler handler, int what, int arg1, Object obj) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    public static void showErrorPage(Activity activity, WebView webView, int error) {
        InputStream is = null;

        String content = null;
        try {
            is = activity.getAssets().open("error.html");
            content = Tools.readData(is, "UTF-8");
        } catch (IOException e) {
            A.e("", e);
        }

        A.i("E-C:" + error);
        // Error -2 is in netErrorCode and gives net_error.png; -7 or any unlisted code gives
        // server_error.png.
        if (isNetError(error)) {
            content = content.replace("#Error-Pic#", "net_error.png");
        } else {
            // server error
            content = content.replace("#Error-Pic#", "server_error.png");
        }

        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
    }

    private static boolean isNetError(int error) {
        boolean isNet = false;
        for (int i = 0; i < netErrorCode.length; i++) {
            if (netErrorCode[i] == error) {
                isNet = true;
                break;
            }
        }
        return isNet;
    }
}
