/*
 * Shows an article in a scroll-aware web view with a share action. As the page scrolls, onScroll
 * switches the header between a transparent look with white icons and an opaque white look with
 * gray icons. The share button fills shareAction with a title, text, image and link, then opens
 * the share popup. A platform click then sets that platform and shares, and umShareListener toasts
 * the result. The two SHARE_MEDIA.WEIXIN choices also report the channel to a server through
 * initData on a worker thread, and analytics page tracking starts in onResume and ends in onPause.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.ObservableWebView;
import com.rennemex.kdbib.mobile.widget.SelectPicPopupWindow;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class UIHomeDetailsActvity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback {
    @BindView(R.id.tv_header_left_btn)
    TextView mTvLeft;
    @BindView(R.id.rl_header_root)
    View mRlHeaderRoot;
    @BindView(R.id.home_details)
    ObservableWebView home_details;
    @BindView(R.id.iv_header_right_btn)
    ImageView shareBtn;
    private SelectPicPopupWindow sharePopupWindow;
    private SHARE_MEDIA share_media;
    private ShareAction shareAction;
    /**
     * Event name passed to Tools.dataCount for each button tap counted in onClick.
     */
    private String event_id = "artical_detial";
    /**
     * Checked and set inside initData's worker thread before the share report is sent.
     */
    private Boolean isSending = false;


    /**
     * Toasts the platform with a success or failure message; a cancelled share shows nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(UIHomeDetailsActvity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(UIHomeDetailsActvity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };


    @Override
    public void initViews() {
        sharePopupWindow = new SelectPicPopupWindow(this, this);
        // Stored for onScroll, which divides the web view's vertical scroll offset by it.
        mDensity = getResources().getDisplayMetrics().density;
        // Starts in the unscrolled look (transparent header, white share and back icons), matching
        // the else branch of onScroll.
        mRlHeaderRoot.setBackgroundColor(getResources().getColor(com.jf.ocr.sdk.R.color.transparent));
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setBackgroundResource(R.drawable.icon_share);
        setDrawableLeft(R.drawable.icon_return_white);
        // One ShareAction is reused: its content is set when the share button is tapped and its
        // platform when an item is chosen.
        shareAction = new ShareAction(this);
    }

    //上传分享类型给服务器
    private void initData(final String type) {
        // The report runs on a new thread, so onClick goes on to the share call without waiting
        // for it.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // When offline, returns before the flag is set, so no report is made for this
                // share.
                if (!MeTools.isNetAvail(UIHomeDetailsActvity.this)) {
                    MeTools.showToast(UIHomeDetailsActvity.this, getString(R.string.network_not_connected));
                    return;
                }
                if (!isSending) {
                    isSending = true;

                    try {

                        String url = "http://wxtest.appserver.example/wxcustomer-front/wxzdshare/shareSenderRecord/index";

                        // Sent as a GET query holding the sender's customer number, the
                        // shareChannel passed in ("appMessage" or "timeline" from onClick) and a
                        // fixed resource value.
                        String reqParams = "senderUserNo=" +
                                AppContext.customerNo + "&"+
                                "shareChannel=" +
                                type + "&" + 
                                "resource=" +
                                "LFT";
                        // The response is only logged, and any failure is caught and logged too,
                        // so the share itself goes ahead either way.
                        String reqXml = Caller.doGet1("",url + "?" + reqParams);
                        System.out.println(" rev-----------------> " + reqXml);
                        MeA.i("分享上送状态--返回值--" + reqXml);

                    } catch (Exception e) {
                        MeA.e("分享异常上送状态异常-------" + e);
                    }

                }

            }
        }.start();
    }


    @Override
    @OnClick(R.id.iv_header_right_btn)
    public void onClick(View v) {
        // The base class handles the click first; the id switch below runs after it.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "article", "返回");
                finish();
                break;
            case R.id.iv_header_right_btn:
                Tools.dataCount(this, event_id, "article", "分享");
                // Fills the share content here, before a platform is picked, then shows the popup
                // at the bottom centre of the R.id.ll view.
                shareAction.withTitle("微信分享测试")
                        .withText("微信分享就是这么简单")
                        .withMedia(new UMImage(this, "http://icache.appserver.example/apk/jpush/art_thumb_1479956254741.png"))
                        .withTargetUrl("http://image.baidu.com/search/index?tn=baiduimage&ps=1&ct=201326592&lm=-1&cl=2&nc=1&ie=utf-8&word=%E4%B8%9D%E8%A2%9C");
                sharePopupWindow.showAtLocation((View) findViewById(R.id.ll),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.weixin_ll:
                Tools.dataCount(this, event_id, "article_share", "微信");
                // Only the two WEIXIN cases call initData; the SINA and QQ cases share without
                // reporting.
                initData("appMessage");
                share_media = SHARE_MEDIA.WEIXIN;
                // Each platform case sets the platform and callback on the shared ShareAction,
                // starts the share, then closes the popup.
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
            case R.id.weixin_circle_ll:
                Tools.dataCount(this, event_id, "article_share", "微信朋友圈");
                initData("timeline");
                share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public int layoutResId() {
        return R.layout.home_details;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to UMShareAPI so that platform shares returning through an activity
        // result can complete and reach umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private float mDensity;

    @Override
    public void onScroll(int l, int t) {
        // For example, with density 2 a scroll of 400 px gives y = 200, which is compared directly
        // with the d145 dimension in pixels.
        int offset = getResources().getDimensionPixelSize(R.dimen.d145);
        float y = t / mDensity;
        A.e(y + "<-----" + offset);
        // Past the offset, the header turns white with gray icons. The else-if covers every other
        // value, since any y not above offset is below offset + 10, so the header goes back to
        // transparent with white icons.
        if (y > offset) {
            shareBtn.setBackgroundResource(R.drawable.icon_share_gray);
            mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.white));
            setDrawableLeft(R.drawable.icon_return2);
        } else if (y < offset + 10) {
            shareBtn.setBackgroundResource(R.drawable.icon_share);
            mRlHeaderRoot.setBackgroundColor(getResources().getColor(com.jf.ocr.sdk.R.color.transparent));
            setDrawableLeft(R.drawable.icon_return_white);
        }
    }

    /**
     * Sets only the left drawable of the back text view; the top, right and bottom drawables are
     * cleared.
     */
    private void setDrawableLeft(@DrawableRes int r) {
        mTvLeft.setCompoundDrawablesWithIntrinsicBounds(r, 0, 0, 0);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the local class name, and onPause ends tracking under that same name.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
