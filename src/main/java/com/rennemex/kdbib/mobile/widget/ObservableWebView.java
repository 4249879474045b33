package com.rennemex.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells its callback where it is scrolled to (the article page fades its header in
 * as the text moves up).
 */
public class ObservableWebView extends WebView {

	public interface OnScrollChangedCallback {
		/** The page is now scrolled to (l, t), in pixels. */
		void onScroll(int l, int t);
	}

	private OnScrollChangedCallback mCallback;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The WebView handles the scroll first; the callback then hears only the new position.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCallback != null) {
			// oldl and oldt are dropped, so the callback works from absolute offsets: t is 0 at
			// the top and grows as the text moves up.
			mCallback.onScroll(l, t);
		}
	}
}
