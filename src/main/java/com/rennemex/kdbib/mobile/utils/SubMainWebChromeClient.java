/*
 * Bridges page JavaScript to native code: the page calls alert() with either the plain text "E0"
 * or a JSON object, and onJsAlert turns it into a Message posted to the Handler given at
 * construction. For JSON, the text is parsed with Gson into a SubMainBean, and its typeId picks
 * the numeric what code that the Handler's owner acts on. Every alert and confirm is answered in
 * code, so the page never shows a native dialog. A parse or dispatch failure shows a notification
 * through the Activity instead of posting.
 */
package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.okhttp.responseBean.SubMainBean;

public class SubMainWebChromeClient extends WebChromeClient {
    /**
     * Used here only to show the notification when parsing or dispatch fails.
     */
    private Activity act;
    /**
     * Receives every Message built in onJsAlert; the meaning of each what code lives with this
     * Handler's owner.
     */
    private Handler mHandler;
    private Gson mGson = new Gson();


    public SubMainWebChromeClient(Activity act, Handler handler) {
        this.act = act;
        this.mHandler = handler;

    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Returning true tells the WebView the alert is handled, so no dialog appears;
     * result.confirm() lets the blocked JavaScript alert() call return.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (!TextUtils.isEmpty(message)) {
            A.e("message===========" + message);
            // Obtained before the "E0" check so both the plain-text path and the JSON path fill
            // the same Message.
            Message msg = Message.obtain();
            // "E0" is not JSON, so it is matched before Gson sees it and is sent with no obj
            // attached.
            if ("E0".equals(message)) {
                msg.what = 837;
                mHandler.sendMessage(msg);
                result.confirm();
                return true;
            }
            try {
                // Malformed JSON throws and lands in the catch below; the JSON literal null yields
                // a null bean, so the next line throws and is caught the same way.
                SubMainBean bean = mGson.fromJson(message, SubMainBean.class);

                String id = bean.getId();
                String partnerCode = bean.getUrl();
                String link = bean.getUrl();
                String actNo = bean.getActNo();
                String activityPath = bean.getActivityPath();
                String userType = bean.getUserType();

                A.e("id=====" + id);
                A.e("partnerCode=====" + partnerCode);
                A.e("link=====" + link);
                A.e("actNo=====" + actNo);
                A.e("activityPath=====" + activityPath);
                A.e("userType=====" + userType);

                // The whole bean rides along so the Handler can read id, link, actNo and the other
                // fields for any code.
                msg.obj = bean;
                // A null typeId makes the string switch throw a NullPointerException, which is
                // caught below; "error" and any unlisted type leave what at the value
                // Message.obtain() gave it, yet the message is still sent.
                switch (bean.getTypeId()) {
                    //首页数据请求异常
                    case "error":
                        A.e("首页数据请求异常" + bean.getMsg());
                        break;

                    //首页数据请求成功
                    case "success":
                        A.e("首页已经完成加载success");
                        // Clears the shared flag once the page reports a successful load.
                        AppContext.isReLoadFirstPage = false;
                        msg.what = 921;
                        break;

                    case "pos":
                        msg.what = 1024;
                        break;

                    case "QR":
                        msg.what = 1025;
                        break;

                    case "NFC":
                        msg.what = 1026;
                        break;

                    //点击新闻
                    case "clickNews":
                        msg.what = 1027;
                        break;

                    case "closeNotice":
                        msg.what = 1042;
                        break;

                    //交易管理
                    case "dealManage":
                        msg.what = 1028;
                        break;

                    case "onLineCard":
                        msg.what = 1029;
                        break;

                    //还款
                    case "creditCardRepayment":
                        msg.what = 1030;
                        break;

                    //转账
                    case "transferAccounts":
                        msg.what = 1031;
                        break;


                    case "balanceQuery":
                        //余额查询
                        msg.what = 1032;
                        break;

                    case "addDebitCard":
                        msg.what = 1033;
                        break;

                    case "getMoney":
                        //提现
                        msg.what = 1045;
                        break;

                    //顶部广告位
                    case "clickTopAD":
                        msg.what = 1040;
                        break;
                    //底部广告位
                    case "clickBottomAD":
                        msg.what = 1041;
                        break;

                    case "getMachine":
                        //领取机具
                        msg.what = 1043;
                        break;

                    case "getRedBag":
                        msg.what = 1044;
                        break;

                    case "faceRec":
                        //人脸识别
                        msg.what = 1046;
                        break;

                }

                // Runs for every bean that parsed, whichever case matched.
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                // The only feedback on failure, and no Message is sent; the alert is still
                // confirmed after this block.
                Tools.showNotify(act, "数据解析异常");
            }

        }

        // Also reached for empty messages, so the JavaScript alert() call returns in every case.
        result.confirm();
        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Every confirm() from the page returns true without asking the user.
        result.confirm();
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // 100 means the load is complete; this only logs and sends nothing to the Handler.
        if (newProgress == 100) {
            A.e("首页已经完成加载");
        }
    }


}
