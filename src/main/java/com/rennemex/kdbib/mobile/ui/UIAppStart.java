/*
 * Start-up screen that prepares local state and then either shows a three-second ad or goes
 * straight to the next screen. onCreate resets the activity registry, clears push notifications
 * and the launcher badge, stores device id and screen size, and creates storage folders when
 * external storage is mounted. A logged-in user who is not in the excluded list and has a bound
 * device gets an ad request plus a countdown; every other case calls redirectTo after 500 ms. The
 * isback flag is shared by the click handler, the Back key and the countdown, so that only one of
 * them starts the next screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.rennemex.merchantedition.kdb.mobile.shortcutbadger.ShortcutBadger;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.AdMoudel;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.information.UIImproveInformation;
import com.rennemex.kdbib.mobile.ui.invite.UIOrderDetails;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.GenerateDeviceUniqueID;
import com.rennemex.kdbib.mobile.utils.NetUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.mobile.wxapi.WXPayEntryActivity;
import com.rennemex.kdbib.okhttp.requestBean.AdCoordinate;
import com.rennemex.kdbib.okhttp.requestBean.AdMedia;
import com.rennemex.kdbib.okhttp.requestBean.AdMobile;
import com.rennemex.kdbib.okhttp.requestBean.AdNetwork;
import com.rennemex.kdbib.okhttp.requestBean.AdReq;
import com.rennemex.kdbib.okhttp.requestBean.AdRequest;
import com.rennemex.kdbib.okhttp.responseBean.AdResponse;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;

import java.io.File;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UIAppStart extends BasicActivity {
    @BindView(R.id.start_ad_ima)
    ImageView imageView;
    private String m_Turn_mcc;
    private AdMoudel adMoudel;
    @BindView(R.id.ad_jump_s)
    TextView jump;
    @BindView(R.id.ad_jump_lay)
    LinearLayout jump_lay;
    /**
     * Created only on the ad path; in every other case it stays null, which is why onDestroy and
     * the ad callback check it before cancelling.
     */
    MessageSendCountDownTimer timer;
    /**
     * Set by a click or the Back key to keep the countdown's onFinish from starting a second
     * screen after the user has already moved on.
     */
    boolean isback;
    /**
     * Event id that redirectTo passes to Tools.dataCount for each deep-link target.
     */
    private String page_event_id = "user_remind";
    /**
     * Ad list from the last response whose code was "1"; it stays null until then, and the click
     * handler checks for that.
     */
    private ArrayList<AdResponse.Ad> ad = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        ButterKnife.bind(this);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The registry is emptied and this activity is registered, so later getActivity checks
        // only see screens opened after this launch.
        AppManager.getInstance();
        AppManager.map.clear();
        AppManager.getInstance().putActivity(this);
        //隐藏通知消息
        JPushInterface.clearAllNotifications(this);
        AppContext.isFirstIn=true;
        ShortcutBadger.removeCount(this);
        /* 设置设备信息 */
        initDevUniqueID();
        /* 创建目录 */
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            Tools.showToast(this, getString(R.string.sdcard_tips));
        } else {

            String[] dirs = new String[] { AppConfig.SDCARD_FOLDER, AppConfig.RAISE_LIMIT_PIC_FOLDER, AppConfig.CCPB_CACHE_FOLDER, AppConfig.CACHE_FOLDER, AppConfig.SAVEPATH, AppConfig.PIC_FOLDER };
            for (String dir : dirs)
                createDirs(dir);
        }
        if (AppContext.isLoginStatus()){
            // 指定商户或未绑定设备时不展示广告
            if ("86111772937".equals(AppContext.getCustomerNo()) || "86111972169".equals(AppContext.getCustomerNo()) || "86111672330".equals(AppContext.getCustomerNo())
                    || "86111872932".equals(AppContext.getCustomerNo()) || "86111603764".equals(AppContext.getCustomerNo()) || "86111503835".equals(AppContext.getCustomerNo())
                    || "86111218274".equals(AppContext.getCustomerNo()) || "86111018435".equals(AppContext.getCustomerNo()) || "86111018465".equals(AppContext.getCustomerNo())
                    || "86111318321".equals(AppContext.getCustomerNo()) || !AppContext.isDeviceIsBind()) {
                // Waits 500 ms on the main looper before choosing the next screen, so the splash
                // layout is seen briefly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redirectTo();
                    }
                }, 500);

            } else {
                // The ad request runs asynchronously; its result is handled by adsim.
                adMoudel = new AdMoudel();
                adMoudel.getAd(buildADinfo(), adsim);
                // Started right after the request, so it runs alongside it: if the ad never loads,
                // onFinish still leaves after three seconds, ticking once per second.
                timer = new MessageSendCountDownTimer(3000, 1000);
                timer.start();
            }
        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    redirectTo();
                }
            }, 500);
        }


    }
    /**
     * Picks the next screen from the launch intent's data and the stored login state, then always
     * finishes this activity.
     */
    private void redirectTo(){
        Uri data=this.getIntent().getData();

        // Deep link: the query's customerNo must match the stored customer number or user name.
        // Otherwise UINavi opens, and an unmatched typeId opens nothing before finish.
        if (data!=null){
            if (AppContext.isLoginStatus()){
                AppContext.isFromBrowser="YES";
                String typeId=data.getQueryParameter("typeId");
                String customerNo=data.getQueryParameter("customerNo");
                if (AppContext.getCustomerNo().equals(customerNo)||AppContext.getUserName().equals(customerNo)){
                    if ("authenticate".equals(typeId)){
                        Tools.dataCount(this, page_event_id, "推荐有奖微信提醒", "完善信息");
                        startActivity(new Intent(this,UIImproveInformation.class));

                    }else if ("authenticateAddCard".equals(typeId)){
                        Tools.dataCount(this, page_event_id, "推荐有奖微信提醒", "绑定结算卡");
                        startActivity(new Intent(this,UIAddSettlementCard.class));

                    }else if ("envelopeDrawing".equals(typeId)){
                        Tools.dataCount(this, page_event_id, "推荐有奖微信提醒", "免费领机具");
                        startActivity(new Intent(this,WXPayEntryActivity.class));

                    }else if ("lookShopInformation".equals(typeId)){
                        Tools.dataCount(this, page_event_id, "推荐有奖微信提醒", "查看发货信息");
                        startActivity(new Intent(this, UIOrderDetails.class));

                    } else if ("trasDrawing".equals(typeId)){
                        Tools.dataCount(this, page_event_id, "推荐有奖微信提醒", "首次交易");
                        startActivity(new Intent(this,UINavi.class));

                    }
                }else {
                    startActivity(new Intent(this,UINavi.class));
                }
            }else{
                startActivity(new Intent(this,UILogin.class));

            }

        }else{
            A.e("UIAppStart====isLoginStatus+"+AppContext.isLoginStatus());
            // Normal launch: a first start shows the introduction. After that, a logged-in user
            // with an empty or null new-person flag goes back to login; "Y" selects UINavi and any
            // other value MeUINavi.
            if(AppContext.isFirstStart()){    // 判断是否是第一次开启应用
                startActivity(new Intent(this, UIIntroduction.class));
            }else{
                try{
                    if(AppContext.isLoginStatus()){    //  判断是否是登录状态
                        String isNewPerson = AppContext.getIsNewPerson();//获取是否为新人
                        A.i("isNewPerson appstart" +isNewPerson);
                        if(isNewPerson == null || "".equals(isNewPerson)){
                            startActivity(new Intent(this, UILogin.class));
                        }else{
                            if(TextUtils.equals(isNewPerson, "Y")) {
                                startActivity(new Intent(this, UINavi.class));    //新人进入首页
                            }else{
                                startActivity(new Intent(this, MeUINavi.class));     //老人进入首页
                            }
                        }
                    }else{
                        startActivity(new Intent(this, UILogin.class));
                    }
                }catch (Exception e){
                    // Any exception while reading the login state falls back to UINavi, so the
                    // user is never left on this screen.
                    startActivity(new Intent(this, UINavi.class));
                    e.printStackTrace();
                }


            }
        }

        // Runs on every branch, so the splash is never kept in the back stack.
        finish();
    }
    /**
     * 设置设备信息
     */
    private void initDevUniqueID() {
        if ("".equals(AppContext.getDevUniqueID()))
            try {
                AppContext.setDevUniqueID(this,
                        new GenerateDeviceUniqueID().uniqueId(this));
            } catch (Exception e) {
                A.e("appStart--initDevUniqueID--err===" + e);
            }

        // Screen size is measured once, when either stored dimension is zero. Both comparisons are
        // plain booleans, so the non-short-circuit | gives the same result as ||.
        if (0 == AppContext.getDisplayWidth() | 0 == AppContext.getDisplayHeight()) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            AppContext.setDisplayWidth(this, dm.widthPixels);
            AppContext.setDisplayHeight(this, dm.heightPixels);
        }
    }

    /**
     * 创建文件夹
     */
    private void createDirs(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
    }

    @Override
    protected void onResume() {
        JPushInterface.onResume(this);
        AppContext.whichPage = NaviPage.MAIN;
        super.onResume();

    }

    @Override
    protected void onPause() {
        JPushInterface.onPause(this);
        super.onPause();
    }

    /**
     * Builds the ad request from stored and device values; request id, app, device, network and
     * location sections are filled in that order.
     */
    private AdRequest buildADinfo() {
        AdRequest adRequest = new AdRequest();
        adRequest.setAppKey("YOUR_AD_APP_KEY");
        adRequest.setSlotId("YOUR_AD_SLOT_ID");
        AdReq adReq = new AdReq();
        try {
            // The WebView user agent is created only once and cached in AppContext, then reused
            // below as the network ua.
            if (TextUtils.isEmpty(AppContext.getWebus())) {
                String userAgent = new WebView(this).getSettings().getUserAgentString();
                AppContext.setWebus(this, userAgent);
            }
            // The request id is a fixed prefix followed by the current time in milliseconds, so
            // each request gets a different id.
            adReq.setReqid("5000041.1.63168.12.1.1437104605." + System.currentTimeMillis());
            adRequest.setReq_info(adReq);
            AdMedia adMedia = new AdMedia();
            adMedia.setApp_version(AppContext.versionName);
            adMedia.setPackage_name("com.rennemex.kdbib");
            adRequest.setMedia(adMedia);
            AdMobile adMobile = new AdMobile();
            adMobile.setOperator(Tools.getOperator(this));
            // The network state number is turned into a string by concatenation.
            adMobile.setNetwork(NetUtils.getNetworkState(this) + "");
            adMobile.setWidth(Tools.getPhonewith(this));
            adMobile.setHeight(Tools.getPhoneHeiht(this));
            adMobile.setOs("1");
            adMobile.setOs_version(Build.VERSION.RELEASE);
            adMobile.setVendor(Build.BRAND);
            adMobile.setModel(Build.MODEL);
            adMobile.setMac(Tools.getMacAddress(this));
            adMobile.setAndroid_id(Settings.System.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            adMobile.setIdentify_type("imei");
            adMobile.setUdid(Tools.getIMEI(this));
            adRequest.setMobile(adMobile);

            AdNetwork adNetwork = new AdNetwork();
            adNetwork.setIp(AppContext.getOutIp());
            adNetwork.setUa(AppContext.getWebus());
            adRequest.setNetwork(adNetwork);
            AdCoordinate coordinate= new AdCoordinate();
            // Coordinates are set only when stored. A stored value that Double.valueOf cannot
            // parse throws, so the catch below returns the request with coordinate and later
            // fields left unset.
            if (!TextUtils.isEmpty(AppContext.getlatitude())){
                coordinate.setLat(Double.valueOf(AppContext.getlatitude()));
            }
            if (!TextUtils.isEmpty(AppContext.getlongitude())){
                coordinate.setLng(Double.valueOf(AppContext.getlongitude()));
            }
            coordinate.setTimestamp(System.currentTimeMillis());
            adRequest.setCoordinate(coordinate);

        }catch (Exception e){
            e.printStackTrace();
        }
        return adRequest;
    }
    /**
     * Handles the ad response on the path opened in onCreate.
     */
    private SimpleObserver<AdResponse> adsim = new SimpleObserver<AdResponse>() {

        @Override
        public void onParse(AdResponse response) {
            if ("1".equals(response.getCode())) {
                ad = response.getAd();
                try {
                    // Downloads only when the first ad's mime is jpg, png or webp and its src is
                    // non-empty. For example, "png" with a src gives (false || false), which is
                    // negated to true. "gif" makes the left side true, so nothing loads and the
                    // countdown simply runs out. An empty ad list throws in get(0), which the
                    // catch absorbs.
                    if (!((!"jpg".equals(response.getAd().get(0).getMime()) && !"png".equals(response.getAd().get(0).getMime()) && !"webp".equals(response.getAd().get(0).getMime())) || TextUtils.isEmpty(response.getAd().get(0).getSrc()))) {

                        adMoudel.downLoadFile(response.getAd().get(0).getSrc())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(new Func1<ResponseBody, Bitmap>() {
                                    @Override
                                    public Bitmap call(ResponseBody body) {
                                        if (body.byteStream() != null) {
                                            return BitmapFactory.decodeStream(body.byteStream());
                                        }
                                        return null;
                                    }
                                })
                                .subscribe(new Subscriber<Bitmap>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    // The skip control appears only once an image has arrived, and
                                    // impressions are reported only then.
                                    @Override
                                    public void onNext(Bitmap bitmap) {
                                        jump_lay.setVisibility(View.VISIBLE);
                                        imageView.setBackground(new BitmapDrawable(bitmap));
                                        sendUrl();
                                    }
                                });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }else{
                // For any code other than "1", the countdown is stopped and the next screen is
                // chosen at once, so redirectTo is not raced by onFinish.
                if(null != timer){
                    timer.cancel();
                }
                redirectTo();

            }

        }

        // The countdown is left running, so after a failed request the screen still moves on when
        // the three seconds end.
        @Override
        public void onError(Throwable e) {

            e.printStackTrace();
            super.onError(e);
        }
    };
    @OnClick({R.id.start_ad_ima, R.id.ad_jump_lay })
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_ad_ima:
                // Set first, so the countdown cannot start another screen before finish takes
                // effect.
                isback=true;
                Intent it = new Intent(this, UIADWebShow.class);
                //广告连接url添加
                if(null != ad && null!=ad.get(0)) {
                    if (null != ad && null != ad.get(0)) {
                        it.putStringArrayListExtra("ad",ad.get(0).getClk());
                        it.putExtra("url",ad.get(0).getUrl());
                        startActivity(it);
                    }else{
                        if(TextUtils.equals(AppContext.getIsNewPerson(), "Y")) {
                            startActivity(new Intent(this, UINavi.class));
                        }else{
                            startActivity(new Intent(this, MeUINavi.class));
                        }
                    }
                }else{
                    if(TextUtils.equals(AppContext.getIsNewPerson(), "Y")) {
                        startActivity(new Intent(this, UINavi.class));
                    }else{
                        startActivity(new Intent(this, MeUINavi.class));
                    }
                }
                finish();
                break;
            // The skip control always opens UINavi, whatever the new-person flag says.
            case R.id.ad_jump_lay:
                isback=true;
                startActivity(new Intent(this, UINavi.class));
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back sets isback, and before the check, so the inner start of UINavi never runs;
        // Back just falls through to the default handling. Other keys leave the countdown to
        // navigate.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            isback=true;
            if(!AppManager.getInstance().getActivity(UINavi.class)) {
                if (!isback) {
                    Intent intent = new Intent(this, UINavi.class);
                    startActivity(intent);
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Counts down the ad display, showing the remaining whole seconds, then moves on unless a
     * click or Back already did.
     */
    private class MessageSendCountDownTimer extends CountDownTimer {

        public MessageSendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 剩余时长
            jump.setText(""+millisUntilFinished / 1000);
        }

        /**
         * Chooses the same target as redirectTo for a logged-in user. The target starts only if it
         * is not already registered in AppManager and isback is still false; isback is set first
         * so no second start follows.
         */
        @Override
        public void onFinish() {
            if(TextUtils.equals(AppContext.getIsNewPerson(), "Y")) {
                if (!AppManager.getInstance().getActivity(UINavi.class)) {
                    if (!isback) {
                        isback=true;
                        startActivity(new Intent(UIAppStart.this, UINavi.class));
                    }
                }
            }else{
                if(!AppManager.getInstance().getActivity(MeUINavi.class)) {
                    if(!isback) {
                        isback=true;
                        startActivity(new Intent(UIAppStart.this, MeUINavi.class));
                    }
                }
            }
            // Called even when nothing was started, for example after Back, so the splash always
            // closes at the end.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled so it cannot navigate after this screen is gone.
        if(null!=timer)
        timer.cancel();
    }
    /**
     * Reports impressions by sending one request per URL in each ad's nested imp lists, skipping
     * null or empty lists. Results and errors are ignored.
     */
    private void sendUrl(){
        try {
            if (null != ad && ad.size() > 0) {
                for (int i = 0; i < ad.size(); i++) {
                    if (null != ad.get(i).getImp() && ad.get(i).getImp().size() > 0) {
                        for (int j = 0; j < ad.get(i).getImp().size(); j++) {
                            if (null != ad.get(i).getImp().get(j) && ad.get(i).getImp().get(j).size() > 0) {
                                for (int k = 0; k < ad.get(i).getImp().get(j).size(); k++) {
                                    // Each send runs on the io scheduler; the empty subscriber
                                    // only triggers the request.
                                    adMoudel.send(ad.get(i).getImp().get(j).get(k))
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Subscriber<Void>() {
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
                        }
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
