/*
 * Shows a web page whose address comes from the "webcm" extra, in a JavaScript-enabled WebView
 * that fits the page to the screen width. The header title follows the page's title, and
 * onPageStarted hides the header for URLs containing one fixed string and shows it for all others.
 * The page is reloaded on every onResume, the back arrow steps back through web history, and
 * downloads go to whichever app handles ACTION_VIEW.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

/**
 * 友米页面
 */
public class UIYouMiService extends BasicActivity implements View.OnClickListener,DownloadListener{
    private WebView webView;
    private RelativeLayout titleLayout;
    private TextView mMainHeadTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with AppManager before its view is set up.
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.adservice_webview);
        webView=(WebView) findViewById(R.id.web_view);
        titleLayout = (RelativeLayout) findViewById(R.id.main_header_relativelayout);
        ImageView ib=(ImageView) findViewById(R.id.main_head_back);
        mMainHeadTitle = (TextView) findViewById(R.id.main_head_title);
        ib.setVisibility(View.VISIBLE);
        // The header starts hidden; onPageStarted then shows or hides it for each URL.
        titleLayout.setVisibility(View.GONE);
        ib.setOnClickListener(this);
        String cm = getIntent().getStringExtra("webcm");

        webView.setDownloadListener(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); // 设定支持viewport
        settings.setLoadWithOverviewMode(true); // 自适应屏幕

        settings.setBlockNetworkImage(false);
        webView.loadUrl(cm);
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mMainHeadTitle.setText(title);
            }
        };
        webView.setWebChromeClient(wvcc);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                A.e("优米url == " + url);
                // This is a substring test, so any URL containing this exact text, with any
                // parameters after it, keeps the header hidden.
                if (url.contains("http://umi.example/index.html?appId=YOUR_APP_ID&jf_phone="))
                    titleLayout.setVisibility(View.GONE);
                else
                    titleLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only the default handling runs here, and the default WebViewClient cancels a
                // load that has an SSL error.
                super.onReceivedSslError(view, handler, error);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        //页面不给事件 只有刷新 点左侧返回箭头均刷新页面
        webView.reload();
    }

    @Override
    public void onClick(View v) {
        // The back arrow is the only view wired to this listener; the activity is not finished
        // here, even when there is no history.
        webView.goBack();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are handed to whichever app handles ACTION_VIEW for the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
