/*
 * Forwards each non-empty JavaScript alert text to the default EventBus as an android.os.Message
 * with what 838 and the text in obj. It accepts all alert and confirm dialogs without showing
 * them. Load progress toggles an optional ProgressBar and drives the window progress feature.
 */
package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.greenrobot.eventbus.EventBus;

public class ShareWebChromeClient extends WebChromeClient {
	private Activity act;
    private ProgressBar progressBar;

	public ShareWebChromeClient(Activity act,
			ProgressBar progressBar) {
		super();
		this.act = act;
		this.progressBar = progressBar;
	}
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
							 final JsResult result) {
		if (!TextUtils.isEmpty(message)) {
			Message msg = Message.obtain();
			msg.obj = message;
			msg.what = 838;
			// Subscribers receive the Message object itself; no Handler is involved, so delivery
			// follows each subscriber's EventBus thread mode.
			EventBus.getDefault().post(msg);
		}
		result.confirm();
		return true;
	}
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
                               JsResult result) {
		result.confirm();
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (progressBar != null) {
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
			// Progress is scaled to the window range of 0 to 10000, e.g. 80 becomes 8000.
			act.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
		}
		super.onProgressChanged(view, newProgress);
	}


}
