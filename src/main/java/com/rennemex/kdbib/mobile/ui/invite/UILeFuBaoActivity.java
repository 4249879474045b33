/*
 * Shows a partner web page in a WebView and hands it the user's session through query parameters,
 * a LOGINKEY cookie and a LOGINKEY header. initViews reads a PartnerBean from the "partner" intent
 * extra, records its host, builds the URL and loads it. MyWebViewClient then loads every in-page
 * navigation itself, adding the header only when isLoginKeyHost matches. While started, the
 * activity also listens on the default EventBus and either closes or shows a notice, depending on
 * the message text.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.ShareWebChromeClient;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.PartnerBean;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UILeFuBaoActivity extends BaseActivity {
  @BindView(R.id.ui_wv_instruction) WebView mWebView;
  @BindView(R.id.wv_main_progressbar) ProgressBar mProgress;
  private String mPartnerHost;

  @Override public void destroy() {

  }

  @Override public int layoutResId() {
    return R.layout.layout_invite_main;
  }

  @Override public void initViews() {
    setTitle(R.string.invite_goods_address_title);
    CookieSyncManager.createInstance(this);
    CookieManager manager = CookieManager.getInstance();
    manager.setAcceptCookie(true);
    // The cookie is set before the first load, so the very first request to the A.LEFU_CUSTOMERAPP
    // address already carries LOGINKEY.
    manager.setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY=" + AppContext.getLtLoginKey());
    WebSettings webSet = mWebView.getSettings();
    mWebView.setWebViewClient(new MyWebViewClient());
    mWebView.setWebChromeClient(new ShareWebChromeClient(this, mProgress));
    webSet.setDefaultTextEncodingName("UTF-8");
    webSet.setJavaScriptEnabled(true);
    webSet.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSet.setSavePassword(false);
    // TextUtils.isEmpty treats null and "" alike, so either case falls back to the user name.
    String customerNo =
        TextUtils.isEmpty(AppContext.getCustomerNo()) ? AppContext.getUserName()
            : AppContext.getCustomerNo();
    PartnerBean partence = (PartnerBean) getIntent().getSerializableExtra("partner");
    // isLoginKeyHost reads this field later; String.valueOf turns a null URL into "null", and
    // Uri.parse gives that no host, so mPartnerHost becomes null and only the A.LEFU_CUSTOMERAPP
    // host can match.
    mPartnerHost = Uri.parse(String.valueOf(partence.getUrl())).getHost();
    String url = partence.getUrl()
        + "?customerNo="
        + customerNo
        + "&operatorCode="
        + AppContext.getOperatorCode()
        + "&loginKey="
        + AppContext.getLoginKey()
        + "&phoneMAC="
        + AppContext.getDevUniqueID()
        + "&partnerCode="
        + partence.getPartnerCode();
    mWebView.loadUrl(url);
  }

  @Override protected void onStart() {
    super.onStart();
    // Registration here is paired with unregistration in onStop, so messages are delivered only
    // while the activity is started.
    EventBus.getDefault().register(this);
  }

  @Override protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onMessage(Message msg) {
    // Only messages whose what is 0x346 are handled; obj must be non-null for toString. Text
    // containing "submitSuccBtn" closes the page, and any other text is shown as a notice.
    if (msg.what == 0x346) {
      String str = msg.obj.toString();
      if (str.contains("submitSuccBtn")) {
        finish();
      } else {
        Tools.showNotify(getBaseContext(), str);
      }
    }
  }

  /**
   * Returns true only when the URL's host equals, ignoring case, either the host of
   * A.LEFU_CUSTOMERAPP or mPartnerHost; a URL with no host returns false.
   */
  private boolean isLoginKeyHost(String url) {
    String host = Uri.parse(String.valueOf(url)).getHost();
    if (host == null) {
      return false;
    }
    String lefuHost = Uri.parse(String.valueOf(A.LEFU_CUSTOMERAPP)).getHost();
    return host.equalsIgnoreCase(lefuHost) || host.equalsIgnoreCase(mPartnerHost);
  }

  /**
   * 用来处理不在APP webview上跳转
   */
  private class MyWebViewClient extends WebViewClient {
    /**
     * Returning true after loading the URL itself keeps navigation inside this WebView. Extra
     * headers on loadUrl cover only that one request, so each link followed passes through here
     * again to get LOGINKEY.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (isLoginKeyHost(url)) {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
        view.loadUrl(url, extraHeaders); //url为返回的需要打开的网页地址
      } else {
        view.loadUrl(url);
      }
      return true;
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // 证书错误时停止加载页面内容
      handler.cancel();
    }
  }
}
