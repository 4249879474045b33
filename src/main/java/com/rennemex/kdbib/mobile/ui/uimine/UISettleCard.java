/*
 * Shows the user's settlement cards in a swipeable pager with a dot indicator, and opens the
 * card-change or change-history screens. On each resume with a network available, it shows a
 * dialog and asks the model to load the cards. The load observer stores a successful result in
 * mCardBean and posts a Message with what 1000 or -1000 to EventBus. onMessage receives it on the
 * main thread, but only while the activity is registered, between onStart and onStop. onMessage
 * fills the card list, the pager adapter and the dots. While paging, the red dot moves, the masked
 * holder name, area and branch are refreshed, and the selected card becomes the one the change
 * button acts on.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.AdptSettleCard;
import com.rennemex.kdbib.mobile.adptr.SettleCardAdapter;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.SettleCardVO;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.ChangeSettleCardRecordList;
import com.rennemex.kdbib.mobile.ui.information.UIChangeSettlementCard;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBackBean;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UISettleCard extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    @BindView(R.id.tv_bank_info)
    TextView mBankInfo;
    @BindView(R.id.tv_card_address)
    TextView mCardAddress;
    @BindView(R.id.ll_info_empty)
    LinearLayout mEmptyInfo;
    @BindView(R.id.tv_err_reason)
    TextView mErrorReason;
    @BindView(R.id.ll_gray_dot)
    LinearLayout mGrayDot;
    @BindView(R.id.tv_cardholder_name)
    TextView mHoldername;
    @BindView(R.id.ll_settle_card)
    LinearLayout mLlSettleCard;
    @BindView(R.id.iv_red)
    ImageView mRedDot;
    @BindView(R.id.tv_header_right_btn)
    TextView mRightBtn;
    @BindView(R.id.rl_dot)
    RelativeLayout mRlDot;
    @BindView(R.id.vp_bind_card)
    ViewPager mVpBindCard;
    @BindView(R.id.tv_change_info)
    TextView tv_change_info;
    /**
     * Last successful load result delivered through onMessage. onClick reads its typeFlag,
     * taskFlag and updateFlag; it stays null until the first success.
     */
    MySettleCardBackBean response;
    private List<ImageView> mList;
    /**
     * Pixel distance between the left edges of the first two gray dots, measured after layout. It
     * stays 0 until measured, so the red dot does not move before then.
     */
    private int mPitch;
    private ImageView red_Iv;
    private List<SettleCardVO> cardList = new ArrayList<>();
    private List<View> viewList;
    private SettleCardAdapter adapter;
    private View view;
    private boolean isSending = false;
    /**
     * Set by the load observer on return code "0000" before it posts, so onMessage and
     * onPageScrolled can read it.
     */
    private MySettleCardBackBean mCardBean;
    /**
     * Mirrors the latest response's card list in pager order; onPageSelected indexes it by
     * position.
     */
    private ArrayList<MySettleCardBean> mDataList = new ArrayList<>();
    /**
     * Event tag passed to Tools.dataCount when the back button is pressed.
     */
    private String event_id = "settle_card_page";

    @Override
    public int layoutResId() {
        return R.layout.settle_card_layout;
    }

    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.sd_settle_title));
        Tools.figureCount(this, "load_mine_my_settle_card");
        // The right header button gets its label here and is routed through onClick to the
        // change-record list.
        mRightBtn.setText("变更记录");
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setOnClickListener(this);
    }

    @Override
    @OnClick({R.id.tv_header_left_btn, R.id.tv_change_info, R.id.tv_header_right_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "settle_card", "返回");
                finish();
                break;
            // The checks run in order: typeFlag, then taskFlag, then updateFlag. Only the literal
            // string "false" blocks a step, so null or any other value lets it pass.
            case R.id.tv_change_info://判断是否可以更改
                // Before any successful load, the tap does nothing.
                if (response != null) {
                    if ("false".equals(response.typeFlag)) {
                        Tools.showNotify(this, "企业商户变更结算卡，请联系客服");
                        break;
                    }
                    if ("false".equals(response.taskFlag)) {
                        Tools.showNotify(this, "当前有审核中的结算卡,暂时无法修改");
                    } else {
                        if ("false".equals(response.updateFlag)) {
                            Tools.showNotify(this, "本月变更次数已用尽");
                            return;
                        }
                        //跳转:
                        if (mySettleCardBean != null) {
                            // A card type of "OPEN" blocks the change. Any other type is handed to
                            // the change screen under "infoBean", so the bean must be Serializable
                            // or Parcelable for putExtra to accept it.
                            if ("OPEN".equals(mySettleCardBean.getCardType())) {
                                Tools.showNotify(this, "对公结算卡不可以修改");
                            } else {
                                Intent intent = new Intent(this, UIChangeSettlementCard.class);
                                intent.putExtra("infoBean", mySettleCardBean);
                                startActivity(intent);
                            }
                        }
                    }
                }
                break;
            case R.id.tv_header_right_btn:
                Intent intent2 = new Intent(this, ChangeSettleCardRecordList.class);
                startActivity(intent2);
                break;
        }
    }

    private void initData(int count) {
        initDot(count);
    }

    private void initListener() {
        mVpBindCard.addOnPageChangeListener(this);
    }

    /**
     * Rebuilds the gray indicator. removeAllViews comes first so that a reload does not stack
     * extra dots. Each dot is d8 square and gets a d8 left margin, except the first; if d8 were
     * 16px, the dots would sit at left 0, 32 and 64, giving a pitch of 32.
     */
    private void initDot(int count) {
        mGrayDot.removeAllViews();
        int distance = getResources().getDimensionPixelSize(R.dimen.d8);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.dot_normal_gray);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(distance, distance);
            if (i != 0) {
                layoutParams.leftMargin = distance;
            }
            dot.setLayoutParams(layoutParams);
            mGrayDot.addView(dot);

            // When the second dot is added, a layout listener is registered to measure the pitch
            // once real positions exist. It removes itself on API 16 and above; below that it
            // stays registered and recomputes the pitch on every layout.
            if (mGrayDot.getChildCount() == 2) {
                mGrayDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {//两个灰点之间的距离
                        mPitch = mGrayDot.getChildAt(1).getLeft() - mGrayDot.getChildAt(0).getLeft();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mGrayDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    private AdptSettleCard pagerAdapter = null;
    private MySettleCardBean mySettleCardBean;

    /**
     * A new adapter is built on each load. The offscreen limit keeps up to five pages on each side
     * alive, and d5 sets the gap between pages.
     */
    private void intiFragments(MySettleCardBackBean bean) {
        pagerAdapter = new AdptSettleCard(getApplicationContext(), bean.getCardList());
        mVpBindCard.setAdapter(pagerAdapter);
        mVpBindCard.setOffscreenPageLimit(5);
        mVpBindCard.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.d5));
    }

    @Override
    public void destroy() {
    }

    /**
     * Registering here and unregistering in onStop means load results posted while the activity is
     * stopped are not delivered to it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Reloads every time the activity resumes, so returning from the change screen shows fresh
     * data. When offline, only a notice is shown: there is no request and no dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
        if (Tools.isNetAvail(this)) {
            Tools.showDialog(this);
            CustomerAppModel.getInstance().loadSettleCard(mLoadSettleCardCall);
        } else {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The red dot's left margin equals pitch × (position + offset), with only the offset part
        // rounded. For pitch 32, position 1 and offset 0.5, the margin is 16 + 32 = 48.
        int distance = Math.round(mPitch * positionOffset) + position * mPitch;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRedDot.getLayoutParams();
        layoutParams.leftMargin = distance;
        mRedDot.setLayoutParams(layoutParams);
        // The text follows the page at position, which during a drag is the left-hand page.
        // mCardBean supplies the data.
        if (mCardBean != null) {
            // Every character of the holder name except the last becomes '*', so a three-character
            // name shows as "**" plus its last character. An empty or null name leaves the
            // previous text in place.
            if (!TextUtils.isEmpty(mCardBean.getCardList().get(position).getAccountName())) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int index = 0; index < mCardBean.getCardList().get(position).getAccountName().length() - 1; index++) {
                    stringBuffer.append("*");
                }
                mHoldername.setText(stringBuffer.append(mCardBean.getCardList().get(position).getAccountName().substring(
                        mCardBean.getCardList().get(position).getAccountName().length() - 1, mCardBean.getCardList().get(position).getAccountName().length())).toString());
            }
            mCardAddress.setText(mCardBean.getCardList().get(position).getArea());
            mBankInfo.setText(mCardBean.getCardList().get(position).getBranchBank());
        }
    }

    @Override
    public void onPageSelected(int position) {
        // mDataList holds the same list the adapter was built from, so the pager position maps
        // straight to the card.
        mySettleCardBean = mDataList.get(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        // For -1000, obj is the server's return message, possibly null, in which case only the
        // generic error text is shown. For 1000, obj is the loaded bean.
        switch (msg.what) {
            case -1000:
                mLlSettleCard.setVisibility(View.INVISIBLE);
                mEmptyInfo.setVisibility(View.VISIBLE);
                A.i("请求数据失败");
                String error = (String) msg.obj;
                if (error == null) {
                    Tools.showNotify(this, getResources().getString(R.string.network_request_error));
                } else {
                    Tools.showNotify(this, getResources().getString(R.string.network_request_error_colon) + error);
                }

                break;
            case 1000:
                A.e("请求数据成功");
                response = (MySettleCardBackBean) msg.obj;
                A.e("response.getCardsList().size()" + "-----" + response.getCardList().size());
                // An empty list clears the selection, so the change button does nothing, and the
                // empty view replaces the card area.
                if (response.getCardList().isEmpty()) {
                    mySettleCardBean = null;
                    mDataList.clear();
                    mLlSettleCard.setVisibility(View.INVISIBLE);
                    mEmptyInfo.setVisibility(View.VISIBLE);
                    break;
                }
                mLlSettleCard.setVisibility(View.VISIBLE);
                mEmptyInfo.setVisibility(View.GONE);
                // The first card is preselected because onPageSelected does not fire for the
                // initial page.
                mySettleCardBean = response.getCardList().get(0);
                // With a single card, the texts are filled directly and neither the dots nor the
                // page listener are set up. With several cards, dots are built and the page
                // listener added, and onPageScrolled then fills the texts.
                if (response.getCardList().size() == 1) {
                    if (!TextUtils.isEmpty(mCardBean.getCardList().get(0).getAccountName())) {
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int index = 0; index < mCardBean.getCardList().get(0).getAccountName().length() - 1; index++) {
                            stringBuffer.append("*");
                        }
                        mHoldername.setText(stringBuffer.append(mCardBean.getCardList().get(0).getAccountName().substring(mCardBean.getCardList().get(0).getAccountName().length() - 1, mCardBean.getCardList().get(0).getAccountName().length())).toString());
                    }
                    mCardAddress.setText(response.getCardList().get(0).getArea());
                    mBankInfo.setText(response.getCardList().get(0).getBranchBank());

                } else {
                    mRlDot.setVisibility(View.VISIBLE);
                    mRedDot.setVisibility(View.VISIBLE);
                    initData(response.getCardList().size());
                    initListener();
                }
                // The list is refreshed before the adapter is built, so page positions and list
                // indexes refer to the same response.
                mDataList.clear();
                mDataList.addAll(response.getCardList());
                intiFragments(response);
                break;
        }
    }

    private String returnMsg;
    private String isCanModify;
    /**
     * On return code "0000", it records isCanModify from the response object; it also records
     * returnMsg. Completion closes the progress dialog, and errors show their message.
     */
    private SimpleObserver<JSONEntity<MySettleCardBackBean>> geIsModiftCardCall = new SimpleObserver<JSONEntity<MySettleCardBackBean>>() {
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onParse(JSONEntity<MySettleCardBackBean> settleCardBackBeanJSONEntity) {
            MySettleCardBackBean mySettleCardBackBean = settleCardBackBeanJSONEntity.getObject();
            if (settleCardBackBeanJSONEntity != null) {
                returnMsg = settleCardBackBeanJSONEntity.getReturnMsg();
                if ("0000".equals(settleCardBackBeanJSONEntity.getReturnCode())) {
                    isCanModify = mySettleCardBackBean.isCanModify;
                }
            }

        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }
    };

    /**
     * Closes the dialog before anything else. If the bean is null or its return code is empty,
     * nothing is posted and the screen keeps its current state.
     */
    private SimpleObserver<MySettleCardBackBean> mLoadSettleCardCall = new SimpleObserver<MySettleCardBackBean>() {
        @Override
        public void onParse(MySettleCardBackBean mySettleCardBackBean) {
            Tools.closeDialog();
            A.e("请求结算卡信息返回");
            if (mySettleCardBackBean != null && !TextUtils.isEmpty(mySettleCardBackBean.returnCode)) {
                if (TextUtils.equals(mySettleCardBackBean.returnCode, "0000")) {
                    // mCardBean is set before the post because onMessage and onPageScrolled read
                    // it.
                    mCardBean = mySettleCardBackBean;
                    A.i(" success");
                    A.e("response-----" + mySettleCardBackBean.toString());
                    EventBus.getDefault().post(UIHelper.obtainMsg(1000, mySettleCardBackBean));
                } else {
                    A.e("fail");
                    // Any non-"0000" code sends the server's return message, which onMessage
                    // appends to its error notice.
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1000, mySettleCardBackBean.returnMsg));
                }
            }

        }
    };
}
