/*
 * Bridges a WebView page to native screens. JavaScript alert and confirm dialogs are answered at
 * once, and alert text is read as a command that does one of three things: finishes the host
 * Activity, starts a camera-permission check, or is packed into a Message posted to the Handler.
 * Page load progress drives an optional ProgressBar and the window progress feature, and full
 * progress posts code 900. Page titles go to an optional TextView. onProgressChanged and
 * onReceivedTitle check their optional Handler and TextView for null, but the alert and scan paths
 * post to mHandler directly, so they rely on a constructor that supplied one.
 */
package com.rennemex.kdbib.mobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIQrCodePay;

import org.json.JSONObject;

public class MyWebChromeClient extends WebChromeClient {
	private Activity act;
    private Handler mHandler;
	private ProgressBar progressBar;
    private static final int SCANNIN_GREQUEST_CODE = 1;
    private TextView mTitle;
    /**
     * These fields are overwritten by each JSON alert and keep the last values received; only
     * their copies in the Bundle leave this class.
     */
    private String typeId;
    private String title;
    private String desc;
    private String imgUrl;
    private String link;
    private String taskTip;
    private String taskDesc;

	/**
	 * The constructors differ only in which of the progress bar, title view and Handler they
	 * store; any not passed stays null.
	 */
	public MyWebChromeClient(Activity act,Handler mHandler) {
		super();
		this.act = act;
        this.mHandler = mHandler;
    }

	public MyWebChromeClient(Activity act,
			ProgressBar progressBar) {
		super();
		this.act = act;
		this.progressBar = progressBar;
	}

	public MyWebChromeClient(Activity act, ProgressBar progressBar,
			Handler mHandler) {
		super();
		this.act = act;
		this.progressBar = progressBar;
        this.mHandler = mHandler;
	}

    public MyWebChromeClient(Activity act, TextView mTitle, ProgressBar progressBar,
                             Handler mHandler) {
        super();
        this.act = act;
        this.progressBar = progressBar;
        this.mHandler = mHandler;
        this.mTitle = mTitle;
    }

	@Override
	public boolean onConsoleMessage(ConsoleMessage cmsg) {
		ConsoleMessage.MessageLevel level = cmsg.messageLevel();
		ConsoleMessage.MessageLevel.ERROR.compareTo(level);
		return super.onConsoleMessage(cmsg);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
							   JsResult result) {
		// Every confirm dialog is accepted without showing anything, so window.confirm in the page
		// always gets true.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		// Null or empty text skips all command matching, but the dialog is still confirmed below.
		if (!TextUtils.isEmpty(message)) {
			// Pipe-separated commands carry their argument third, e.g. "mobile|scaningMoney|12.50"
			// splits into three parts with split[2] = "12.50".
			String[] split = message.split("\\|");
            Message msg = Message.obtain();
			// Branches are tried in order with substring tests, so the first pattern found
			// anywhere in the text wins. When AppContext.isNotification is set, UINavi is started
			// before finishing so the user lands on it.
			if (message.contains("close:leshouyin")) {
				if (AppContext.isNotification) {
					Intent intent = new Intent(act, UINavi.class);
                    act.startActivity(intent);
					act.finish();
				} else {
					act.finish();
				}
			} else if (message.contains("mobile|native")) {
                // The image URL is added only when there are at least three parts; with fewer, the
                // handler gets the code and an empty Bundle.
                msg.what = U.QRCODE_DOWN_IMAGE;
                Bundle data = new Bundle();
                if (split.length >= 3)
                    data.putString("image_url", split[2]); // 发送h5后面的数据给handler
                msg.setData(data);
                mHandler.sendMessage(msg);
            } else if (message.contains("mobile|scaningMoney")) {
				// A missing third part leaves amount null, which handleScan turns away with a
				// notice.
				String amount = split.length >= 3 ? split[2] : null;

                handleScan(amount);

			} else if (message.contains("java:colse:yunPiao")) {
                Intent intent = new Intent(act, UINavi.class);
                act.startActivity(intent);
				act.finish();
			}else if (message.contains("open:scanning")) {
                    // Handler code 819 is sent with no data attached.
                    msg.what= 819;
                    mHandler.sendMessage(msg);
            }else if(message.startsWith("{")&&message.contains("typeId")){
                JSONObject jo;
                try {
                    jo = new JSONObject(message);
                    typeId = jo.optString("typeId");
                    title = jo.optString("title");
                    desc = jo.optString("desc");
                    link = jo.optString("link");
                    imgUrl = jo.optString("imgUrl");
                    taskTip = jo.optString("taskTip");
                    taskDesc = jo.optString("taskDesc");
                    Bundle data = new Bundle();
                    data.putString("title", title);    //--挂载数据
                    data.putString("desc", desc);
                    data.putString("link", link);
                    data.putString("imgUrl", imgUrl);
                    data.putString("taskTip", taskTip);
                    data.putString("taskDesc", taskDesc);
                    msg.setData(data);
                    // typeId picks the Message code, and the credit variants reuse 820 and 821. An
                    // unknown typeId leaves what at 0 from Message.obtain(), and the message is
                    // still sent.
                    if("weChat".equals(typeId)){
                        msg.what= 820;
                    }else if("friends".equals(typeId)){
                        msg.what= 821;
                    }else if("authenticate".equals(typeId)){
                        msg.what= 839;
                    }else if("authenticateAddCard".equals(typeId)){
                        msg.what= 840;
                    }else if("envelopeDrawing".equals(typeId)){
                        msg.what= 825;
                    }else if("lookShopInformation".equals(typeId)){
                        msg.what= 838;
                    }else if("trasDrawing".equals(typeId)){
                        msg.what= 833;
                    }else if("promptingMess".equals(typeId) || "promptingMessTran".equals(typeId)){
                        msg.what= 841;
                    }else if("completeInformationCredit".equals(typeId)){
                        msg.what= 848;
                    }else if("weChatCredit".equals(typeId)){
                        msg.what= 820;
                    }else if("friendsCredit".equals(typeId)){
                        msg.what= 821;
                    }
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    Tools.showNotify("返回数据有误");
                }
            } else if("".equals(message)){
                msg.what= 837;
                mHandler.sendMessage(msg);
            }
		}
		// Confirming and returning true marks the alert as handled, so WebView shows no dialog of
		// its own and the page script resumes.
		result.confirm();
		return true;
	}

    /**
     * Stores the amount for UIQrCodePay before validating it, so an empty or null value is stored
     * too. A non-empty amount leads to a scan request posted to mHandler. On Android 6.0 and
     * later, that request waits behind a runtime camera-permission request with request code 1.
     */
    private void handleScan(final String amount) {
        UIQrCodePay.amount = amount;    //发送至下个页面
        if (!TextUtils.isEmpty(amount)) {
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){//6.0才用动态权限
                MPermissionUtils.requestPermissionsResult(act, 1, new String[]{Manifest.permission.CAMERA}
                        , new MPermissionUtils.OnPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                Message msg = Message.obtain();
                                msg.what = U.QRCODE_SCAN;
                                mHandler.sendMessage(msg);
                            }

                            @Override
                            public void onPermissionDenied() {
                                Tools.showNotify(act, "");
                            }
                        });
            }else{
                Message msg = Message.obtain();
                msg.what = U.QRCODE_SCAN;
                mHandler.sendMessage(msg);
            }
        } else{
            Tools.showNotify(act, "");
        }
    }

	@Override
	public void onReceivedTitle(WebView view, String url_title) {
		// Titles containing "http", such as a bare URL, are kept out of the TextView.
		if (!TextUtils.isEmpty(url_title) && !url_title.contains("http")) {
			if(mTitle!=null)
				mTitle.setText(url_title);
		}
		A.e("url_title================" + url_title);
		super.onReceivedTitle(view, url_title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Code 900 is posted when the page reports full progress, but only if a Handler was
		// supplied.
		if (newProgress == 100&&mHandler!=null) {
			mHandler.sendEmptyMessage(900);
		}
		if (progressBar != null) {
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
			// The window progress feature runs from 0 to 10000, so 45 percent becomes 4500.
			act.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
		}
		super.onProgressChanged(view, newProgress);
	}


}
