package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.AdMoudel;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;

import java.util.ArrayList;

import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 广告页: the landing page of a tapped ad ("url"). The ad's click-tracking urls ("ad") are each
 * sent once when the page opens; their answers are not used. The splash screen closes when it
 * opens this page, so leaving it opens the home screen unless one is already open.
 */
public class UIADWebShow extends BasicActivity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.ui_wv_001);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links loading in this view instead of an outside browser.
		webView.setWebViewClient(new WebViewClient());

		ArrayList<String> clicks = getIntent().getStringArrayListExtra("ad");
		if (clicks != null) {
			AdMoudel adMoudel = new AdMoudel();
			for (String click : clicks) {
				// Sent on an io thread. The empty callbacks drop the answer and any error, so a
				// failed send is not retried.
				adMoudel.send(click).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Void>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(Void v) {
					}
				});
			}
		}
		String url = getIntent().getStringExtra("url");
		// Without a url the page stays blank, but the click urls above are still sent.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Returning true keeps the system from also finishing the activity, which would skip
			// the page history and the home check.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// Back walks the page history first; only the first page leaves the screen.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		// A home opens only when neither edition's home is open. A "Y" from getIsNewPerson picks
		// UINavi; anything else picks MeUINavi.
		if (!AppManager.getInstance().getActivity(UINavi.class) && !AppManager.getInstance().getActivity(MeUINavi.class)) {
			startActivity(new Intent(this, TextUtils.equals(AppContext.getIsNewPerson(), "Y") ? UINavi.class : MeUINavi.class));
		}
		finish();
	}
}
