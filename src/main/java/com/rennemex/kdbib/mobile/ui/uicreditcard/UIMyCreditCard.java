/*
 * Shows the signed-in customer's bound credit cards as a list, or an empty state with an add
 * button when there are none. Each onResume calls getBindCardList, which checks the network and
 * customer number and then asks MobileExtraserverModel for the list. mCardListObserver does not
 * touch views; it posts a Message through EventBus, and onMessage updates the shared cardList and
 * switches between list and empty views. onMessage only receives posts while the activity is
 * registered, between onStart and onStop. The add views open UICreditScan, and tapping a card
 * opens UIMyCreditCardDetail with that card.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.AdptMyCreditCard;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能：我的信用卡
 */
public class UIMyCreditCard extends BaseActivity implements AdptMyCreditCard.MyItemClickListener{
    private AdptMyCreditCard adptMyCreditCard;
    /**
     * This is the same list instance the adapter was built with, so onMessage changes it in place
     * (clear, then addAll) and notifies the adapter; assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<CreditCardListInfo.CardInfoBean> cardList = new ArrayList<>();
    private MobileExtraserverModel mExtraserverModel;
    @Override
    public int layoutResId() {
        return R.layout.my_credit_card;
    }

    @Override
    public void initViews() {
        mExtraserverModel = MobileExtraserverModel.getInstance();
        this.setTitle(getResources().getString(R.string.creditcard_my_card));
        ImageView iv = (ImageView) findViewById(R.id.iv_header_right_btn);
        iv.setVisibility(View.VISIBLE);
        iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_tjxyk));
        iv.setOnClickListener(this);
        RecyclerView rvMyCreditCard = (RecyclerView) findViewById(R.id.rv_my_credit_card);
        adptMyCreditCard = new AdptMyCreditCard(this, cardList);
        adptMyCreditCard.setOnItemClickListener(this);
        rvMyCreditCard.setLayoutManager(new LinearLayoutManager(this));
        rvMyCreditCard.setAdapter(adptMyCreditCard);
    }

    @Override
    public void destroy() {

    }

    /**
     * The list reloads on every resume, so returning from the scan or detail screens shows fresh
     * data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("获取绑定卡列表");
        getBindCardList();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // ll_add only gets this activity as its click listener in the empty-state branch of
            // onMessage; both views open the scan screen in "add" mode.
            case R.id.ll_add:
            case R.id.iv_header_right_btn:
                Intent intent = new Intent(this, UICreditScan.class);
                intent.putExtra("from", "add");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(this, UIMyCreditCardDetail.class);
        // The position indexes cardList, which is also the adapter's data, so the two stay in
        // step; the detail screen reads this back with getSerializableExtra("item").
        intent.putExtra("item", cardList.get(position));
        startActivity(intent);
    }

    /**
     * Checks run in order, network first and then customer number. If either fails, no request is
     * sent and the current list stays on screen.
     */
    private void getBindCardList() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())){
            Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
        } else {
            Logger.i("请求绑定信用卡列表");
            Tools.showDialog(this);
            mExtraserverModel.getCardBindList(mCardListObserver);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread whatever thread the observer posts from, so
     * views can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message message) {
        switch (message.what){
            case 2400:
                // a failed request posts its message text instead of a list
                List<CreditCardListInfo.CardInfoBean> list = message.obj instanceof List
                        ? (List<CreditCardListInfo.CardInfoBean>) message.obj : null;
                // Only a non-empty list shows the list. A null obj, an empty list, or the message
                // text posted by a failed response all fall to the empty state; for example, a
                // reply with zero cards shows iv_no_credit and ll_add.
                if (list != null && list.size()>0){
                    findViewById(R.id.iv_header_right_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.rv_my_credit_card).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_add).setVisibility(View.GONE);
                    findViewById(R.id.iv_no_credit).setVisibility(View.GONE);
                    cardList.clear();
                    cardList.addAll(list);
                    adptMyCreditCard.notifyDataSetChanged();
                    Tools.figureCount(this, "load_my_credit_card_list");
                }else {
                    findViewById(R.id.iv_header_right_btn).setVisibility(View.GONE);
                    findViewById(R.id.rv_my_credit_card).setVisibility(View.GONE);
                    findViewById(R.id.ll_add).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_add).setOnClickListener(this);
                    findViewById(R.id.iv_no_credit).setVisibility(View.VISIBLE);
                }
                break;
            // Only mCardListObserver.onError posts this code; the views are left as they were.
            case -2400:
                Tools.showNotify(this, "请求数据失败，请稍后重试");
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop are paired, so a reply that arrives while
        // the screen is stopped is not delivered to onMessage.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private SimpleObserver<CreditCardListInfo> mCardListObserver = new SimpleObserver<CreditCardListInfo>(){
        @Override
        public void onError(Throwable e) {
            Logger.i("---------------------------- UIMyCreditCard  mCreditInfoObserver  -->  onError " + e.toString());
            super.onError(e);
            Tools.showNotify(UIMyCreditCard.this, getResources().getString(R.string.creditcard_cardlist_failed));
            EventBus.getDefault().post(UIHelper.obtainMsg(-2400));
        }

        @Override
        public void onParse(CreditCardListInfo cardListInfo) {
            Tools.closeDialog();
            // Success requires a non-empty code that equals "0000" after trimming; the card list
            // in object is posted as obj. Any other code posts msg under the same what value,
            // which onMessage shows as the empty state.
            if (!TextUtils.isEmpty(cardListInfo.code) && cardListInfo.code.trim().equals("0000")) {
                Logger.i("---------------------------- UIMyCreditCard  mCreditInfoObserver   -->  onNext " + cardListInfo.object.toString());
                EventBus.getDefault().post(UIHelper.obtainMsg(2400, cardListInfo.object));
            } else {
                Tools.showNotify(UIMyCreditCard.this, getResources().getString(R.string.creditcard_cardlist_failed));
                EventBus.getDefault().post(UIHelper.obtainMsg(2400, cardListInfo.msg));
            }
        }
    };

}
