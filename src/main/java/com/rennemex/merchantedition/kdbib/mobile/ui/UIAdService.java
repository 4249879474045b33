/*
 * Loads the page URL passed in the webcm extra into a WebView and lets that page start a social
 * share. A Chrome client injects JavaScriptObject under the name shar, and a static weak reference
 * to this activity lets that object reach it, for example to call shard. shard fills the share
 * action with a title, text, image and link, then shows the platform popup. A tap in the popup
 * lands in onClick, which records the event and shares to the chosen platform; for the two WeChat
 * targets it also reports the share on a background thread through initData. Analytics page
 * tracking follows onResume and onPause.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.addsection.repair.JavaScriptObject;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.kdbib.mobile.widget.SelectPicPopupWindow;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.lang.ref.WeakReference;

/**
 * 公用广告链接界面
 *
 */
public class UIAdService extends Activity implements View.OnClickListener {

    private WebView mWebView;
    String cmUrl;
    private TextView mMainHeadTitle;
    //分享
    public ShareAction shareAction = new ShareAction(this);
    private SelectPicPopupWindow sharePopupWindow;
    private SHARE_MEDIA share_media;
    /**
     * Event id passed to Tools.dataCount with every platform tap.
     */
    private String event_id = "artical_detial";
    /**
     * Gates the report request in initData; a report is skipped while this is true.
     */
    private Boolean isSending = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_adservice_webview);
        // This activity is the popup's click listener, so the platform buttons arrive in onClick.
        sharePopupWindow = new SelectPicPopupWindow(this, this);
        A.i("adddddd ------" +"https://share.example/wxcustfront/wxzdshare/openNotwxSharePage/index?resource=LFT&currentUserNo=" + AppContext.getCustomerNo());
        mWebView = (WebView) findViewById(R.id.web_view);
        ImageView back = (ImageView) findViewById(R.id.main_head_back);
        mMainHeadTitle = (TextView) findViewById(R.id.main_head_title);

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        cmUrl = getIntent().getStringExtra("webcm");

        A.i("cmUrl------" + cmUrl);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Turning off the app cache, using no-cache mode and calling clearCache(true) make each
        // opening fetch the page from the network.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        mWebView.clearCache(true);

        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(cmUrl);
        // Held weakly, so the static field does not keep a finished activity alive.
        JavaScriptObject.mUIAdService = new WeakReference<>(UIAdService.this);

        // shar is the name under which the page's scripts see JavaScriptObject.
        InjectedChromeClient client = new InjectedChromeClient("shar", JavaScriptObject.class) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The header follows the title of the loaded page.
                mMainHeadTitle.setText(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // JavaScript alerts are confirmed at once with no dialog; returning true marks
                // them as handled.
                result.confirm();
                return true;
            }
        };

        mWebView.setWebChromeClient(client);
        mWebView.setWebViewClient(new WebViewClient() {
                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                          A.i("Uidservice------" + url);
                                          // Returning false lets the WebView load every URL
                                          // itself; the URL is only logged.
                                          return false;
                                      }

                                      @Override
                                      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                          // Any SSL error cancels the load instead of proceeding.
                                          handler.cancel();
                                      }
                                  }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.sina_ll:
                // Each platform case records the tap, selects the platform, shares the content set
                // by shard and dismisses the popup.
                Tools.dataCount(UIAdService.this, event_id, "article_share", "新浪微博");
                /** 新浪微博分享*/
                share_media = SHARE_MEDIA.SINA;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            case R.id.qq_ll:
                Tools.dataCount(UIAdService.this, event_id, "article_share", "QQ");
                /**  QQ分享*/
                share_media = SHARE_MEDIA.QQ;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            case R.id.weixin_ll:
                Tools.dataCount(UIAdService.this, event_id, "article_share", "微信");
                /** 微信分享*/
                initData("appMessage");
                share_media = SHARE_MEDIA.WEIXIN;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            case R.id.weixin_circle_ll:
                Tools.dataCount(UIAdService.this, event_id, "article_share", "微信朋友圈");
                /** 微信朋友圈分享*/
                initData("timeline");
                share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            default:
                break;
        }
    }


    /**
     * 分享回调
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };


    /**
     * 分享上传状态
     *
     * @param shareType
     */
    private void initData(final String shareType) {
        // The network check and the report request run on a new thread; with no network, a toast
        // is requested instead of a report.
        new Thread() {

            @Override
            public void run() {
                super.run();
                if (!MeTools.isNetAvail(UIAdService.this)) {
                    MeTools.showToast(UIAdService.this,
                            getString(R.string.network_not_connected));
                }else{
                    try {
                        if(!isSending){
                            isSending = true;
                            String result = "";
                            // Sends the sender's customer number, the channel and the resource in
                            // the query string; the reply is only logged.
                            result = Caller
                                    .doGet1("",
                                            "https://share.example/wxcustfront/wxzdshare/shareSenderRecord/index?senderUserNo=" + AppContext.customerNo + "&shareChannel=" + shareType + "&resource=LFT");

                            System.out.println(" rev-----------------> " + result);
                            MeA.i("分享上送状态--返回值--" + result);
                        }
                    } catch (Exception e) {
                        // Failures are only logged, and the share started in onClick is not
                        // affected.
                        MeA.e("分享异常上送状态异常-------" + e);
                    }

                }
            }
        }.start();


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Page start and resume here pair with page end and pause in onPause for analytics.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes on back and still passes the key on to the default handling.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 分享事件
     *
     * @param titles  分享title
     * @param text    分享text
     * @param imgUrl  分享图片
     * @param advUrl  分享链接
     */
    public void shard(String titles, String text, String imgUrl, String advUrl) {
        // Builds the share content from the page's values, with the image loaded from imgUrl, then
        // shows the popup at the bottom of the ll layout; any exception is logged and no popup
        // appears.
        try {
            UMImage image = new UMImage(this, imgUrl);
            shareAction.withTitle(titles)
                    .withText(text)
                    .withMedia(image)
                    .withTargetUrl(advUrl);

            sharePopupWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (Exception e) {
            A.i("J01---" + e);
        }
    }
}
