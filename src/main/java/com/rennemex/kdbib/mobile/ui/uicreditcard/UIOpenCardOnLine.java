/*
 * Shows a web page in a WebView and passes the stored login key to the customer-app site, both as
 * a cookie and as a header on in-page links to that site. initViews sets the cookie, the settings
 * and the two clients, then loads the start page. MyWebViewClient routes each navigation and hands
 * downloads to another app. MyWebChromeClient drives the progress bar. The back key and the
 * header's left button step back through the page history before they close the screen.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UMHybrid;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UIOpenCardOnLine extends BaseActivity implements View.OnClickListener{


    @BindView(R.id.tv_header_left_btn)
    TextView mHeaderLeftBtn;
    @BindView(R.id.ui_wv_instruction)
    WebView mWebView;
    /**
     * Found in initViews. The chrome client checks it for null, because progress events may come
     * before that lookup.
     */
    private ProgressBar progressBar;
    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.creditcard_activity_openonline));
        Tools.figureCount(this,"load_card_on_line");
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        //同步cookies
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie must be set before loadUrl below so the first request to the customer-app
        // site already carries LOGINKEY. isCustomerAppUrl compares against the same constant.
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY=" + AppContext.getLtLoginKey());
        WebSettings webSettings = mWebView.getSettings();
        // Two separate instances are made, one as download listener and one as page client. The
        // class holds no state, so both act alike.
        mWebView.setDownloadListener(new MyWebViewClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        progressBar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript must stay on for the javascript: call made in onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // 1024 * 1024 = 1,048,576 bytes of application cache.
        webSettings.setAppCacheMaxSize(1024 * 1024);
        webSettings.setSavePassword(false);
        mWebView.loadUrl("https://cards.example/html/credit-index.html?appId=YOUR_APP_ID&jf_phone="+AppContext.getUserName());
    }

    private class MyWebViewClient extends WebViewClient implements DownloadListener{
        @Override
        public void onPageFinished(WebView view, String url) {
            // Called after each page finishes. It asks the loaded page to run its setWebViewFlag
            // function.
            view.loadUrl("javascript:setWebViewFlag()");
            // Matches only when the URL ends exactly in that segment. A URL like
            // ".../pageToOnlineForCreditCard?x=1" does not count.
            if (url!=null&&url.endsWith("/pageToOnlineForCreditCard")) {
                MobclickAgent.onPageStart("pageToOnlineForCreditCard");

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(url.startsWith("umeng"))
            {
                try {
                    A.d("UMHybrid: shouldOverrideUrlLoading url:" + url);
                    // The URL is percent-decoded before it is handed on, so "%3D" reaches UMHybrid
                    // as "=".
                    url= URLDecoder.decode(url, "UTF-8");
                    UMHybrid.getInstance(UIOpenCardOnLine.this).execute(url,view);
                } catch (Exception e) {
                    // Failures in decoding or in UMHybrid are printed and swallowed, and the
                    // current page stays as it is.
                    e.printStackTrace();
                }
            } else if (isCustomerAppUrl(url)) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // A new map is built for each navigation, so the header always carries the login
                // key as it is at that moment.
                extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
                view.loadUrl(url,extraHeaders);

            } else {
                // Any other URL is loaded as it is, with no login header.
                view.loadUrl(url);
            }

            // Returning true stops the WebView from loading the URL itself, so each branch above
            // must do its own loading or the navigation is lost.
            return true;
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            //用浏览器下载
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The download URL is handed to whichever app handles ACTION_VIEW for it. If no app
            // does, startActivity throws ActivityNotFoundException.
            startActivity(intent);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load without asking the user.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Matches when host and scheme both equal those of A.LEFU_CUSTOMERAPP, ignoring case. A
     * relative URL or "about:blank" has no host and gives false, and so does an http URL when the
     * base scheme is https.
     */
    private boolean isCustomerAppUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(A.LEFU_CUSTOMERAPP);
        return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) {
                // At 100 the bar is hidden. The next load below 100 shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                // The window progress feature uses a 0 to 10000 scale, so 37 percent becomes 3700.
                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.layout_introduction;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                //返回
                if (mWebView != null) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is used up only while there is page history to go back to. Otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
