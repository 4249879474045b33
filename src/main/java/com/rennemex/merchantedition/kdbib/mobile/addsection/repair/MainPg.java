/*
 * Hosts a service-center WebView that is loaded from a local asset and routes every link that page
 * follows. initeView sets the title bar, the WebSettings and two clients, then loads
 * serviceMenu.html. shouldOverrideUrlLoading decodes each URL and matches it by substring: most
 * matches log a MeA.getCheck event and then either start a native activity or load the URL into
 * this same WebView. The header back image starts hidden and appears only for the chat and FAQ
 * pages. onClick and the back key both step back through WebView history before finishing the
 * activity.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.MyDebitCardsNew;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUIMyRightsNew;

import java.net.URLDecoder;

@SuppressLint("JavascriptInterface")
public class MainPg extends Activity implements View.OnClickListener {
    /**
     * Assigned once in initeView. The URL client, onClick and onKeyDown all read or move its
     * history.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.me_page_main);
        super.onCreate(savedInstanceState);
        initeView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initeView() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText("服务中心");
        ImageView img=(ImageView)findViewById(R.id.main_head_back);
        // The back image starts hidden. The chat and FAQ branches show it and wire it to onClick.
        img.setVisibility(View.GONE);
        webView = (WebView) findViewById(R.id.id_wbs);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);// 是否允许使用JavaScript脚本语言
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setAppCacheEnabled(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setBlockNetworkImage(false);
        ws.setBlockNetworkLoads(false);
        // This second call replaces the cache mode set three lines above, so pages come from the
        // cache when present and from the network otherwise.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.clearCache(true);
        // Remote content debugging is turned on only when the device runs API 19 (KITKAT) or later
        // and the application flags mark the app as debuggable.
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The undecoded URL is kept because matching runs on the decoded form, while
                // loadUrl and the certificationCarry test use the raw one.
                String rawUrl = url;
                url = URLDecoder.decode(url);
                AppConfig2.logDebug("url = " + rawUrl);
                // Branches are tested in order and the first match wins; for example, a decoded
                // URL that contains both chatClient and serviceSomeQuestion takes the chat branch.
                if(url.startsWith("tel:")) {
                    // 打电话，直接调用系统模块
                    MeA.getCheck(AppContext.getCustomerNo(), "客服热线", AppContext.versionName);
                    // ACTION_VIEW with a tel: URI hands the number to the system dialer instead of
                    // loading it in the WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if(url.contains("chatClient")) {
                    // 在线客服
                    MeA.getCheck(AppContext.getCustomerNo(), "在线客服", AppContext.versionName);
                    // 动态出现关闭页面按钮
                    webView.loadUrl(rawUrl);
                    ImageView img=(ImageView)findViewById(R.id.main_head_back);
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(MainPg.this);
                    return true;
                } else if(url.contains("objc|posRepair|")) {
                    // 机具维修，仅响应本地服务菜单页面发起的请求
                    String pageUrl = view.getUrl();
                    // Repair may be opened only by a page served from the app's assets; a request
                    // from any other page, or one made while no page URL exists yet, is consumed
                    // and ignored.
                    if (pageUrl == null || !pageUrl.startsWith("file:///android_asset/")) {
                        return true;
                    }
                    MeA.getCheck(AppContext.getCustomerNo(), "机具维修", AppContext.versionName);
                    int start = url.indexOf("objc|posRepair|");
                    // 15 is the length of "objc|posRepair|", so value is everything after the
                    // marker; for example "objc|posRepair|abc/page" yields "abc/page".
                    String value = url.substring(start + 15).trim();
                    MeA.logInfo("objc|posRepair|------" + value);
                    Intent intent = new Intent(MainPg.this, WebActy.class);
                    // Following that example, the target becomes "abc/page?customerNo=" plus the
                    // current customer number plus "&source=LFT", and it is passed to WebActy
                    // under the extra key ur_l.
                    final String ur_l = value + "?customerNo=" + AppContext.getCustomerNo() + "&source=LFT";
                    intent.putExtra("ur_l", ur_l);
                    startActivity(intent);
                    MeA.logInfo("objc|posRepair|------" + ur_l);
                } else if(url.contains("serviceSomeQuestion")) {
                    // 常见问题
                    AppConfig2.logError("进入serviceSomeQuestion");
                    MeA.getCheck(AppContext.getCustomerNo(), "常见问题", AppContext.versionName);
                    webView.loadUrl(rawUrl);
                    ImageView img=(ImageView)findViewById(R.id.main_head_back);
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(MainPg.this);
                    return true;
                } else if(url.contains("objc|debitCard")) {
                    // 结算卡变更
                    MeA.getCheck(AppContext.getCustomerNo(), "结算卡变更", AppContext.versionName);
                    Intent intent = new Intent(MainPg.this,MyDebitCardsNew.class);
                    startActivity(intent);
                } else if(url.contains("objc|frozenAccount")) {
                    // 商户解冻
                    MeA.getCheck(AppContext.getCustomerNo(), "商户解冻", AppContext.versionName);
                    Intent intent = new Intent(MainPg.this,ThawTheAccountActivity.class);
                    startActivity(intent);
                }else if(rawUrl.contains("certificationCarry")){
                    Intent intent = new Intent(MainPg.this,MeUIMyRightsNew.class);
                    startActivity(intent);
                } else {
                    // Any link that matches nothing stays inside this WebView.
                    webView.loadUrl(rawUrl);
                    return true;
                }
                // Every path returns true, so the WebView never navigates on its own, and the
                // branches that start an activity leave the current page in place.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // Alerts and confirms are accepted at once without showing any dialog, so a script's
            // confirm() always gets true.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                result.confirm();
                return true;
            }
        });

        // 加载本地页面
        webView.loadUrl("file:///android_asset/myService/html/serviceMenu.html");
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.main_head_back) {
            // One step back also hides the header image again; when there is no history left, the
            // button closes the screen.
            if(webView.canGoBack()) {
                webView.goBack();
                ImageView img=(ImageView)findViewById(R.id.main_head_back);
                img.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppConfig2.logError("calling keyDown and keyEvent = " + event.getAction() + " , keyCode = " +keyCode);
        // Only the first ACTION_DOWN of a back press is handled here; repeats and other keys go to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(webView.canGoBack())
            {
                webView.goBack();// 返回上一页面
            } else {
                this.finish();
            }
            // The event is consumed both when it went back and when it finished the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
