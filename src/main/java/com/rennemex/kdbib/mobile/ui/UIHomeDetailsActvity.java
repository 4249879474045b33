/*
 * Shows an article in a web view, picked by the "id" intent extra, under a header whose
 * background, back icon and share icon switch between a transparent style and a white style as the
 * page scrolls. Sharing takes two steps. The share icon asks the server for the article's share
 * info, and a successful reply fills the shared ShareAction and opens a platform picker popup.
 * Picking a platform on that popup sends the share and closes the popup. Page and click analytics
 * are reported along the way, and activity results are passed on to the share SDK.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.WebJSInterface;
import com.rennemex.kdbib.mobile.widget.ObservableWebView;
import com.rennemex.kdbib.mobile.widget.SelectPicPopupWindow;
import com.rennemex.kdbib.okhttp.responseBean.ArticleShareInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class UIHomeDetailsActvity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback {
    /**
     * Event name that onClick passes to Tools.dataCount for every back and share click.
     */
    private String event_id = "artical_detial";

    @BindView(R.id.tv_header_left_btn) TextView mTvLeft;
    @BindView(R.id.rl_header_root) View mRlHeaderRoot;
    /**
     * Found by hand in initViews from the same id as mRlHeaderRoot, so both fields point at the
     * same header view; this one is the target of the fade animations.
     */
    RelativeLayout relativeLayout;
    @BindView(R.id.iv_header_right_btn) ImageView shareBtn;

    @BindView(R.id.home_details)
    ObservableWebView webView;

    private MobileExtraserverModel mMesModel;
    /**
     * Platform chosen by the most recent pick in the share popup.
     */
    private SHARE_MEDIA share_media;
    private ShareAction shareAction;
    /**
     * Created only after a successful share-info reply; the platform cases in onClick call dismiss
     * on it, so they rely on that reply having arrived first.
     */
    private SelectPicPopupWindow sharePopupWindow;
    private String id;
    /**
     * True while the header is in its white style, so onScroll starts the fade only when the style
     * flips and not on every scroll event.
     */
    private boolean isShow = false;
    /**
     * Screen density, set in initViews before the scroll callback is registered, so onScroll never
     * divides by the zero default.
     */
    private float mDensity;

    /**
     * Receives the share-info reply requested in onClick and either opens the platform picker or
     * shows a failure toast.
     */
    private SimpleObserver<ArticleShareInfoBean> articleShareInfoObserver =
            new SimpleObserver<ArticleShareInfoBean>() {

                @Override
                public void onError(Throwable e) {
                    A.i("---------------------------- UIHomeDetailsActvity  Observer  -->  onError " + e.toString());
                    super.onError(e);
                    Tools.showToast(UIHomeDetailsActvity.this, getResources().getString(R.string.share_form_failed));
                }

                @Override
                public void onParse(ArticleShareInfoBean responseBean) {
                    Tools.closeDialog();
                    // Only a return code of "0000" counts as success, with surrounding spaces
                    // ignored; any other code, including an empty or null one, shows the same
                    // toast as a request error.
                    if (!TextUtils.isEmpty(responseBean.returnCode)
                            && responseBean.returnCode.trim().equals("0000")) {
                        A.i("---------------------------- UIHomeDetailsActvity  Observer   -->  onNext " + responseBean.object.toString());
                        setupShareData(responseBean);
                        sharePopupWindow = new SelectPicPopupWindow(UIHomeDetailsActvity.this, UIHomeDetailsActvity.this);
                        // The popup is anchored to the view with id ll, at the bottom centre of
                        // the window.
                        sharePopupWindow.showAtLocation((View) UIHomeDetailsActvity.this.findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    } else {
                        Tools.showToast(UIHomeDetailsActvity.this, getResources().getString(R.string.share_form_failed));
                    }
                }

            };


    /**
     * Share outcome callbacks; success, failure and cancel are all ignored.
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


    @Override
    public void initViews() {
        Tools.figureCount(this, "load_credit_article_detail");
        relativeLayout = (RelativeLayout) findViewById(R.id.rl_header_root);
        mDensity = getResources().getDisplayMetrics().density;
        // Starts the header transparent with white icons, the same style onScroll restores when
        // the page is back near the top.
        mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.transparent));
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setBackgroundResource(R.drawable.icon_share);
        // Attaches the JavaScript bridge to the web view before initData loads the page into it.
        WebJSInterface interface2 = new WebJSInterface(this);
        interface2.initParams(webView);
        webView.setOnScrollChangedCallback(this);

        setDrawableLeft(R.drawable.icon_return_white);
        // Must run after the web view is bound, because initData loads the page URL into it.
        initData();
    }

    private void initData() {
        shareAction = new ShareAction(this);
        // The launching intent must carry an extras bundle holding an "id" string.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString("id");
        mMesModel = MobileExtraserverModel.getInstance();
        // The article id is appended as-is as the id query parameter of the article page URL.
        webView.loadUrl(A.LEFU_MES+"article/articleInfo?id=" + id);

    }

    /**
     * 设置分享数据
     */
    private void setupShareData(ArticleShareInfoBean responseBean) {
        // Each field falls back to an empty string when the reply leaves it null or empty, so the
        // share builder never gets null; responseBean.object itself must be non-null.
        String title = "";
        String summary = "";
        String shareUrl = "";
        String thumbUrl = "";
        if (!TextUtils.isEmpty(responseBean.object.title)) {
            title = responseBean.object.title;
        }
        if (!TextUtils.isEmpty(responseBean.object.summary)) {
            summary = responseBean.object.summary;
        }
        if (!TextUtils.isEmpty(responseBean.object.shareUrl)) {
            shareUrl = responseBean.object.shareUrl;
        }
        if (!TextUtils.isEmpty(responseBean.object.thumbUrl)) {
            thumbUrl = responseBean.object.thumbUrl;
        }
        System.out.println("tilte : " + title + " : " + "summary : " + summary + " : " + "shareUrl : " + shareUrl + " : " + "thumbUrl : " + thumbUrl + " : ");
        // Only fills the builder; the platform is set and the share is sent later in onClick, when
        // a row in the popup is picked.
        shareAction.withTitle(title)
                .withText(summary)
                .withMedia(new UMImage(this, thumbUrl))
                .withTargetUrl(shareUrl);
    }


    @Override
    public int layoutResId() {
        return R.layout.home_details;
    }

    @OnClick(R.id.iv_header_right_btn)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The binding wires only the share icon to this method; the other cases run only when
        // those views deliver their clicks here.
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "article", "返回");
                finish();
                break;
            case R.id.iv_header_right_btn:
                Tools.dataCount(this, event_id, "article", "分享");
                Tools.figureCount(this, "click_credit_article_share");
                // The loading dialog is closed in the observer's onParse.
                Tools.showDialog(this);
                // Asynchronous; the popup appears only when articleShareInfoObserver gets a "0000"
                // reply.
                mMesModel.getArticleShareInfo(id, articleShareInfoObserver);
                break;
            case R.id.weixin_ll:
                Tools.dataCount(this, event_id, "article_share", "微信");
                share_media = SHARE_MEDIA.WEIXIN;
                // Reuses the builder filled by setupShareData, so the title, text, image and link
                // come from the latest share-info reply.
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            case R.id.weixin_circle_ll:
                Tools.dataCount(this, event_id, "article_share", "微信朋友圈");
                share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            case R.id.sina_ll:
                Tools.dataCount(this, event_id, "article_share", "新浪微博");
                share_media = SHARE_MEDIA.SINA;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            case R.id.qq_ll:
                Tools.dataCount(this, event_id, "article_share", "QQ");
                share_media = SHARE_MEDIA.QQ;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
            default:
                break;
        }
    }


    @Override
    public void destroy() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to the share SDK so it can finish shares that return
        // through another app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onScroll(int l, int t) {
        // The threshold is read in pixels from the d12 dimension, while y is the vertical scroll
        // offset divided by the density; for example, with density 2.0 a scroll of t = 100 gives y
        // = 50, which passes a threshold of 24 and switches the header to white.
        int height = getResources().getDimensionPixelSize(R.dimen.d12);
        float y = t/mDensity ;
        A.e(y+"<-----"+height);
        // Past the threshold the header turns white with a grey share icon and a dark back icon;
        // the colour and drawables are set on every scroll event, but the 2-second fade from
        // transparent to opaque plays only when isShow flips.
        if (y > height ) {
            if (!isShow) {
                isShow = true;
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation1.setDuration(2000);
                relativeLayout.startAnimation(alphaAnimation1);
            }
            shareBtn.setBackgroundResource(R.drawable.icon_share_gray);
            mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.white));
            setDrawableLeft(R.drawable.icon_return2);
        } else if(y<height+10){
            if (isShow) {
                isShow = false;
                // Leaving the white style replays the same 0-to-1 fade rather than a fade-out.
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation1.setDuration(2000);
                relativeLayout.startAnimation(alphaAnimation1);
            }
            shareBtn.setBackgroundResource(R.drawable.icon_share);
            mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.transparent));
            setDrawableLeft(R.drawable.icon_return_white);
        }
    }

    /**
     * Sets only the left compound drawable of the back text and clears the other three sides.
     */
    private void setDrawableLeft(@DrawableRes int resId){
        mTvLeft.setCompoundDrawablesWithIntrinsicBounds(resId,0,0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and page end are paired in onResume and onPause under the same local class
        // name.
        MobclickAgent.onPageStart(getLocalClassName()); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
