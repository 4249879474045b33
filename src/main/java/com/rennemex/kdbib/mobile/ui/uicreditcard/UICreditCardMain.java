/*
 * Runs the credit card home screen: an ad carousel loaded over HTTP, a recommendation list in a
 * RecyclerView, an article guide list built by inflating rows by hand, and four entry buttons.
 * onResume starts the loads and each response fills its section. Repayment runs as a chain: the
 * click checks the bound customer, initDevice checks the bound device, processRepay screens out
 * one device type, and getBindCardList asks for the bound cards. mCardListObserver then posts an
 * EventBus Message with what 2100 or -2100, and onMessage opens the card chooser or the scan
 * screen. onMessage only receives while registered between onStart and onStop.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.AdptRecommendList;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.bean.request.ImageBean;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIAdService;
import com.rennemex.kdbib.mobile.ui.UIHomeDetailsActvity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ADInfo;
import com.rennemex.kdbib.mobile.widget.ImageCycleView;
import com.rennemex.kdbib.okhttp.responseBean.ArticleListBean;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.okhttp.responseBean.RecommendListBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.StringCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.logger.Logger;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 信用卡首页
 */
public class UICreditCardMain extends BaseActivity {

    @BindView(R.id.view_gray)
    View mGrayView;
    @BindView(R.id.open_card_online)
    LinearLayout mOpenCard;
    @BindView(R.id.my_credit_card)
    LinearLayout mCreditCard;
    @BindView(R.id.ll_credit_guide)
    LinearLayout mGuide;//攻略
    @BindView(R.id.rl_all_activities)
    RelativeLayout mAllActivity;//活动
    @BindView(R.id.rv_credit_activitys)
    RecyclerView mCreditActivities;//活动列表
    @BindView(R.id.ll_credit_guides)
    LinearLayout mCreditGuides;//攻略列表
    @BindView(R.id.ll_credit_acivities)
    LinearLayout mActivities;//活动
    @BindView(R.id.credit_card_repay)//信用卡还款
            LinearLayout mRepayment;

    public static String pm;
    /**
     * Both models come from getInstance, so requests made here go through objects shared with
     * other screens.
     */
    private MobileExtraserverModel mExtraserverModel = MobileExtraserverModel.getInstance();
    private CustomerAppModel mCaModel = CustomerAppModel.getInstance();
    @BindView(R.id.image_cycle_view)//轮转图
            ImageCycleView mAdView;
    //轮播图
    private ArrayList<ADInfo> IMAinfos = new ArrayList<>();

    private boolean isSending = false;
    private AdptRecommendList mRecommendAdapter;
    /**
     * Backs mRecommendAdapter directly, so it is changed in place with clear and addAll and never
     * replaced, keeping the adapter's reference valid.
     */
    private List<RecommendListBean.ListBean> mRecommendList = new ArrayList<>();
    private ArrayList<View> editViews = new ArrayList<View>();
    private List<ImageBean> result = new ArrayList<>();
    /**
     * Passed as the event id to every Tools.dataCount and TCAgent call on this screen, so all its
     * statistics share one id.
     */
    private String event_id = "credit_card_main";

    /**
     * Handles the article guide request sent from onResume and closes the progress dialog that
     * onResume opened before the request.
     */
    private SimpleObserver<ArticleListBean> articleListObserver = new SimpleObserver<ArticleListBean>() {
        @Override
        public void onError(Throwable e) {
            A.i("---------------------------- articleListObserver  -->  onError");
            super.onError(e);
            Tools.showNotify(UICreditCardMain.this, getResources().getString(R.string.creditcard_guide_failed));
        }

        @Override
        public void onParse(ArticleListBean response) {
            // The five sections are shown before the return code is checked, so a failed code
            // still leaves them visible, with the guide list possibly empty.
            mActivities.setVisibility(View.VISIBLE);
            mGuide.setVisibility(View.VISIBLE);
            mGrayView.setVisibility(View.VISIBLE);
            mCreditActivities.setVisibility(View.VISIBLE);
            mCreditGuides.setVisibility(View.VISIBLE);

            Tools.closeDialog();
            Logger.e("信用卡攻略列表——" + response.object.toString());
            // Only "0000", after trimming, counts as success, and an empty code counts as failure.
            if (!TextUtils.isEmpty(response.returnCode) && response.returnCode.trim().equals("0000")) {
                Logger.e("信用卡攻略列表");
                addView(response);
            } else {
                Tools.showNotify(UICreditCardMain.this,
                        getResources().getString(R.string.creditcard_guide_failed));
            }
        }
    };
    /**
     * Handles the recommendation request, which onResume only sends while mRecommendList is empty.
     */
    private SimpleObserver<RecommendListBean> recommendListObserver = new SimpleObserver<RecommendListBean>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Logger.i("请求推荐列表------------- recommendListObserver  -->  onError---" + e.toString());
            Tools.showNotify(UICreditCardMain.this, getResources().getString(R.string.creditcard_recommend_failed));

        }

        @Override
        public void onParse(RecommendListBean response) {
            mActivities.setVisibility(View.VISIBLE);
            mGuide.setVisibility(View.VISIBLE);
            mGrayView.setVisibility(View.VISIBLE);
            mCreditActivities.setVisibility(View.VISIBLE);
            mCreditGuides.setVisibility(View.VISIBLE);

            Logger.e("请求推荐列表——" + response.object.toString());
            if (!TextUtils.isEmpty(response.code) && response.code.trim().equals("0000")) {
                Logger.e("请求推荐列表");
                // setRecommendData is given response.object even if it is null, and the adapter is
                // still notified.
                setRecommendData(response.object);
            } else {
                Tools.showNotify(UICreditCardMain.this, getResources().getString(R.string.creditcard_recommend_failed));
            }
        }
    };

    /**
     * Hides the shared header view and attaches the adapter to the live mRecommendList, so later
     * changes to that list only need notifyDataSetChanged.
     */
    @Override
    public void initViews() {
        findViewById(R.id.rl_header_root).setVisibility(View.GONE);
        mRecommendAdapter = new AdptRecommendList(this, mRecommendList);
        mCreditActivities.setLayoutManager(new LinearLayoutManager(this));
        mCreditActivities.setAdapter(mRecommendAdapter);

        Tools.figureCount(this, "load_credit_card");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recommendations are fetched only while the list is empty, so a resumed screen keeps what
        // it loaded before. The article list and carousel images are fetched again on every
        // resume.
        if (mRecommendList.size() <= 0 || mRecommendList == null) {
            mExtraserverModel.getRecommendList(recommendListObserver);
        }

        // The dialog opened here is closed in articleListObserver.onParse.
        Tools.showDialog(this);
        //请求攻略
        mExtraserverModel.getArticleList("0", "10", articleListObserver);
        getImagePath();

        // Umeng page timing: onPageStart and onResume here pair with onPageEnd and onPause in
        // onPause.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    /**
     * Clears the guide rows first so repeated resumes do not stack copies. A null or empty object
     * leaves the section empty. For example, 7 articles give showData(true): 5 rows plus "查看更多". 3
     * articles give showData(false) and 3 rows with no button.
     */
    private void addView(ArticleListBean response) {
        mCreditGuides.removeAllViews();

        if (response != null && response.object != null && response.object.size() > 0) {
            if (response.object.size() <= 5) {//当list只有5个或者少于5个数据的时候不需要查看更多
                showData(response, false);
            } else {//当list数据多于5个，布局中增加“查看更多”并设置OnClick事件
                showData(response, true);
            }
        }
    }

    /**
     * flag true caps the rows at 5 and appends an expand button. flag false renders every article.
     * Each row carries its article id as its view tag.
     */
    private void showData(final ArticleListBean response, boolean flag) {
        //创建控件
        int size = 0;
        if (flag) {
            size = 5;
        } else {
            size = response.object.size();
        }

        for (int i = 0; i < size; i++) {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.home_interest_item, null);
            TextView content1 = (TextView) view.findViewById(R.id.content1);
            TextView content2 = (TextView) view.findViewById(R.id.content2);
            content1.setText(response.object.get(i).title);
            // A null tag leaves the second line empty.
            if (response.object.get(i).tag != null) {
                // Commas in the tag become separators, so a tag of "a,b" shows as "a | b".
                content2.setText(response.object.get(i).tag.replace(",", " | "));
            }

            if (!TextUtils.isEmpty(response.object.get(i).thumbUrl)) {
                ((SimpleDraweeView) view.findViewById(R.id.image)).setImageURI(Uri.parse(response.object.get(i).thumbUrl));
            }

            // The click listener reads the id back from the tag, so the tag must be set for every
            // row.
            view.setTag(response.object.get(i).id);//将文章ID存入标签
            // Copies the loop index into a final local so the listener can report which position
            // was clicked, such as "文章2" for the third row.
            final int finalI = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //根据文章id跳转到详情
                    Intent intent = new Intent(UICreditCardMain.this, UIHomeDetailsActvity.class);
                    intent.putExtra("id", v.getTag().toString());
                    startActivity(intent);
                    System.out.println("--------------------------  " + v.getTag().toString());
                    //信用卡矩阵统计
                    Tools.dataCount(UICreditCardMain.this, event_id, "credit_info", "文章" + finalI);
                }
            });

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mCreditGuides.addView(view, lp);
            // Rows are also collected in editViews, which keeps growing across reloads because it
            // is not cleared here.
            editViews.add(view);
        }

        if (flag) {
            final TextView textView = new TextView(this);
            textView.setText("查看更多");
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, 10, 0, 10);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mCreditGuides.addView(textView, lp);
            // Expanding clears the container and re-renders with flag false, so all rows are
            // rebuilt and no button is added. With 7 articles the click yields 7 rows.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//当list数据量大于5进行展开
                    if (response.object.size() > 5) {
                        mCreditGuides.removeAllViews();
                        showData(response, false);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Opening cards online and viewing all activities need no checks. "My credit card" and
     * repayment first require Tools.checkIsBindCustomer to pass.
     */
    @Override
    @OnClick({R.id.credit_card_repay, R.id.rl_all_activities, R.id.open_card_online, R.id.my_credit_card})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_card_online://在线办卡
                Tools.dataCount(this, event_id, "opencard_online", "在线办卡");
                startActivity(new Intent(this, UIOpenCardOnLine.class));
                break;
            case R.id.my_credit_card://我的信用卡
                if (Tools.checkIsBindCustomer(this)) {
                    Tools.dataCount(this, event_id, "my_credit", "我的信用卡");
                    startActivity(new Intent(this, UIMyCreditCard.class));
                }
                break;
            case R.id.rl_all_activities://查看所有活动
                Tools.dataCount(this, event_id, "all_activity", "查看所有活动");
                startActivity(new Intent(this, UICreditCardActivity.class));
                break;
            case R.id.credit_card_repay://信用卡还款
                if (Tools.checkIsBindCustomer(this)) {//判断是否绑定客户
                    Tools.dataCount(this, event_id, "credit_repay", "信用卡还款");
                    // Each click records the statistic before processRepay runs its device checks,
                    // so a blocked repayment is still counted.
                    processRepay();
                }
                break;
        }
    }

    /**
     * Continues only when initDevice passes. An M188 device type gets a warning and no card
     * request. Any other type moves on to getBindCardList.
     */
    private void processRepay() {
        if (initDevice()) {
            if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                Tools.showNotify(this, getString(R.string.kc_warm_xykhk));
            } else {
                //请求信用卡列表
                Logger.i("获取绑定卡列表");
                getBindCardList();
            }
        }
    }

    /**
     * A null list keeps the old recommendations, but the adapter is still notified.
     */
    private void setRecommendData(ArrayList<RecommendListBean.ListBean> data) {
        if (data != null) {
            Logger.e("list.size---" + data.size());
            mRecommendList.clear();
            mRecommendList.addAll(data);
        }
        mRecommendAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the ad URL from AppContext.userName. The callback's onError is empty, so a failed
     * request leaves the carousel as it was. Without network only a toast is shown.
     */
    private void getImagePath() {
        if (Tools.isNetAvail(this)) {
            String url = "https://ads.example/be/api/adv/ads/" + AppContext.userName + "/1.htm";
            OkHttpUtils.get().url(url).build().execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    List<ADInfo> data = LefuTMsgParser.parseDsImagePathResult(response);
                    setImage(data);

                }

                @Override
                public void onError(Call call, Exception e, int id) {

                }
            });
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * A null or empty list leaves IMAinfos and the carousel images untouched, but the change
     * listener is still installed.
     */
    private void setImage(List<ADInfo> list) {
        //轮转图
        if (list != null && list.size() > 0) {

            IMAinfos.clear();
            IMAinfos.addAll(list);
            mAdView.setImageResources(IMAinfos, mAdCycleViewListener);
        }
        mAdView.setOnImageChangeListener(new ImageCycleView.OnImageChangeListener() {
            @Override
            public void onActive(int page_index) {
                // page_index can grow past the list length, so it wraps around. For example, page
                // 7 with 3 ads gives index 1.
                int index = page_index % IMAinfos.size();
                ADInfo info = IMAinfos.get(index);
                String id = info.getId();
                // AppContext.mPmCatch records, by ad id, that an ad's exposure URLs were sent.
                // Each ad's pm list is requested only the first time the ad becomes active while
                // the entry is missing or false.
                Boolean bool = (Boolean) AppContext.mPmCatch.get(id);
                if (bool == null || bool == false) {
                    AppContext.mPmCatch.put(id, true);
                    List<String> pmList = info.getListpm();
                    for (String pm : pmList
                            ) {
                        getrequestpm(pm);
                    }
                }
            }
        });
    }

    /**
     * Handles carousel taps and image loading. The tap path records statistics to dataCount and
     * TalkingData before opening the ad.
     */
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
        @Override
        public void onImageClick(com.rennemex.kdbib.mobile.widget.ADInfo info, int position, View imageView) {
            Logger.i("图片点击----" + position);

            String urlcm;
            try {

                HashMap<String, String> map = new HashMap<>();
                map.put("广告内容", "第" + position + "个广告");
                Tools.dataCount(UICreditCardMain.this, event_id, "credit_banner", "广告" + position);
                //TalkingData统计
                TCAgent.onEvent(UICreditCardMain.this, event_id, "点击轮播广告");

                // The position is checked against IMAinfos before indexing. Either branch opens
                // UIAdService with the ad's content as "title" and its URL as "webcm".
                if (IMAinfos != null && IMAinfos.size() > position) {
                    urlcm = IMAinfos.get(position).getGgURL();
                    MeA.e("url =======" + urlcm);
                    if (urlcm.contains("needkey")) {
                        Intent intent = new Intent(UICreditCardMain.this, UIAdService.class);
                        intent.putExtra("title", IMAinfos.get(position).getContent());
                        intent.putExtra("webcm", urlcm);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(UICreditCardMain.this, UIAdService.class);
                        intent.putExtra("title", IMAinfos.get(position).getContent());
                        intent.putExtra("webcm", urlcm);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                A.e("广告点击跳转异常" + e.toString());
            }
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // Images are loaded through the Universal Image Loader singleton.
            ImageLoader.getInstance().displayImage(imageURL, imageView);// 使用ImageLoader对图片进行加装！
        }
    };

    /**
     * Delivered on the main thread from the Messages posted by mCardListObserver. The code -2100
     * always opens the scan screen with from=main and ignores msg.obj.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case -2100:
                Intent intent1 = new Intent(this, UICreditScan.class);
                intent1.putExtra("from", "main");
                startActivity(intent1);
                break;
            case 2100:
                // 2100 carries the bound card list. A non-empty list is passed to
                // UICreditCardChoose as the Serializable extra "cardList". A null or empty list
                // falls back to the scan screen, the same as -2100.
                List mInfos = (List) msg.obj;

                if (mInfos != null && mInfos.size() > 0) {
                    Intent intent = new Intent(this, UICreditCardChoose.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cardList", (Serializable) mInfos);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, UICreditScan.class);
                    intent.putExtra("from", "main");
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop, so a card list response that arrives
        // after the screen stops is posted with no subscriber in this activity.
        EventBus.getDefault().register(this);
    }

    /**
     * Reports one exposure URL through CustomerAppModel. Without network it shows a toast and
     * skips the request, and the mPmCatch flag stays set by then.
     */
    private void getrequestpm(String pm) {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }
        mCaModel.exposureAd(pm);
    }

    /**
     * Returns false only when initDevice passes and the device count is not 1. Then UIDeviceList
     * opens with "isShow" true for -1, and with false for 0 after the device is marked unbound.
     * Other counts, such as 2, open it with no extra. In every other case it returns true.
     */
    private boolean initSuccess() {
        if (initDevice()) {
            if (AppContext.getDeviceAmount() != 1) {
                Intent i = new Intent();
                i.setClass(this, UIDeviceList.class);
                if (AppContext.getDeviceAmount() == -1) {//设备未知
                    i.putExtra("isShow", true);
                } else if (AppContext.getDeviceAmount() == 0) {//该用户无任何设备
                    AppContext.setDeviceIsBind(this, false);
                    i.putExtra("isShow", false);
                }
                startActivity(i);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 初始化设备
     */
    private boolean initDevice() {
        // 判断该客户是否有绑定的设备，如果没有，则跳转至设备列表查询选择设备
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            // An unbound device, or a device type of "N", sends the user to the device list and
            // stops the caller.
            startActivity(new Intent(this, UIDeviceList.class));
            return false;
        }
        // The device type string is comma separated, so "a,b" gives two entries. The one-device
        // flag is set only for exactly one entry and is never cleared here.
        String[] devTornos = AppContext.getUserDevizeType().split(",");
        if (devTornos.length == 1) {
            A.i("only one device:" + devTornos[0]);
            AppContext.isBindOneDevice = true;
        }
        return true;
    }

    /**
     * Turns the bound card request into EventBus Messages for onMessage: 2100 with response.object
     * on success, -2100 with response.msg on a bad code, and -2100 on an error.
     */
    private SimpleObserver<CreditCardListInfo> mCardListObserver = new SimpleObserver<CreditCardListInfo>() {
        @Override
        public void onError(Throwable e) {
            Logger.i("---------------------------- UICreditCardMain  mCreditInfoObserver  -->  onError " + e.toString());
            super.onError(e);
            Tools.showNotify(UICreditCardMain.this, getResources().getString(R.string.creditcard_cardlist_failed));
            EventBus.getDefault().post(UIHelper.obtainMsg(-2100));
        }

        @Override
        public void onParse(CreditCardListInfo response) {

            // Closes the dialog that getBindCardList opened, before the code is checked.
            Tools.closeDialog();

            if (!TextUtils.isEmpty(response.code) && response.code.trim().equals("0000")) {
                Logger.i("---------------------------- UICreditCardMain  mCreditInfoObserver   -->  onNext " + response.object);
                EventBus.getDefault().post(UIHelper.obtainMsg(2100, response.object));
            } else {
                Logger.i("---------------------------- UICreditCardMain  mCreditInfoObserver   -->  onNext exception " + response.code);
                Tools.showNotify(UICreditCardMain.this, getResources().getString(R.string.creditcard_cardlist_failed));

                EventBus.getDefault().post(UIHelper.obtainMsg(-2100, response.msg));
            }

        }
    };

    /**
     * Checks network first and then the customer number. Either failure only shows a notice and
     * sends no request. Otherwise a dialog is shown until mCardListObserver answers.
     */
    private void getBindCardList() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else {
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
            } else {
                Logger.i("请求绑定信用卡列表");
                Tools.showDialog(this);
                mExtraserverModel.getCardBindList(mCardListObserver);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters in step with onStart, so the subscriber is not registered twice when the
        // activity restarts.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void destroy() {

    }

    @Override
    public int layoutResId() {
        return R.layout.activity_creditcard;
    }
}
