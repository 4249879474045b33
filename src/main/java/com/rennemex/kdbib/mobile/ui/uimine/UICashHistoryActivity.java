/*
 * Shows the user's cash account history as a paged list with pull-to-refresh and
 * pull-to-load-more. A page request starts from onResume when the list is empty, or from either
 * pull gesture after a one-second delay. Every request goes through the shared mCashHistoryCall
 * observer. The observer closes the progress dialog, ends the pull animation and posts an EventBus
 * Message. Code 1500 means a first load or refresh, 1600 means load-more, and -1500 means failure.
 * onMessage handles these on the main thread: it replaces the list, appends to it, or shows an
 * error. The activity is subscribed only between onStart and onStop, so it does not receive
 * messages posted outside that window.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.CashHistoryListAdapter;
import com.rennemex.kdbib.mobile.adptr.ishua.TradeReSignElement;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.CashHistoryBean;
import com.rennemex.kdbib.okhttp.responseBean.CashItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 现金账户
 */

public class UICashHistoryActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {
    /**
     * Built over orderRecordList itself, so that list must be changed in place; if the field were
     * pointed at a new list, the adapter would keep showing the old one.
     */
    CashHistoryListAdapter adapter;
    /**
     * Holds the most recent page received from onMessage; its size is also used to find the scroll
     * target after a load-more.
     */
    ArrayList<CashItemBean> newOrderList;
    PtrClassicFrameLayout mPtrFrame;
    private TextView mHeaderLeftBtn;
    //消息列表
    private StickyListHeadersListView mListView;
    //Ui组件
    private TextView mHeaderTitle;
    private TextView mCashMoney;
    private TextView mCashBtn;
    private LinearLayout mEmpty;
    private TextView mFailedReason;
    private TradeReSignElement mTradeReSign;
    //交易数据源
    private ArrayList<CashItemBean> orderRecordList = new ArrayList<>();
    /**
     * The frame from the latest pull gesture; it stays null until the first gesture, which is why
     * the observer only touches it when a gesture flag is set.
     */
    private PtrFrameLayout mFrame;
    /**
     * IS_FLASH and IS_LOARMORE are set as a pair by the gestures, and at most one of them is true.
     * Both are false for the first load from onResume, and that load is then handled as a refresh
     * (1500).
     */
    private boolean IS_FLASH;
    private boolean IS_LOARMORE;
    /**
     * Page number sent to the server; it is reset to 1 on the first load and on refresh, and
     * raised by one for each load-more, so the load-more after a refresh asks for page 2.
     */
    private int pageindex = 0;
    private CustomerAppModel mAppModel;
    private String mProductType;
    private String orderno;

    /**
     * Analytics event id passed to Tools.dataCount on clicks.
     */
    private String event_id = "cash_history_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_manage);
        mAppModel = CustomerAppModel.getInstance();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);

        //判断网络是否连接
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else {
            // Loads only when nothing has been fetched yet, so coming back from the detail screen
            // keeps the list and the current paging.
            if (orderRecordList.isEmpty()) {
                pageindex = 1;
                Tools.showDialog(this);
                mAppModel.loadCashHistoryData(String.valueOf(pageindex), mCashHistoryCall);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so while stopped the activity receives no
        // messages from the observer.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void initViews() {
        mHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        mHeaderTitle.setText(getResources().getString(R.string.ui_cash_history));

        mHeaderLeftBtn = (TextView) findViewById(R.id.tv_header_left_btn);
        mCashMoney = (TextView) findViewById(R.id.tv_cash_money);
        mCashBtn = (TextView) findViewById(R.id.tv_cash_btn);
        mFailedReason = (TextView) findViewById(R.id.tv_tradeerr_reason);
        mEmpty = (LinearLayout) findViewById(R.id.ll_tradeinfo_empty);

        mCashBtn.setOnClickListener(this);
        mHeaderLeftBtn.setVisibility(View.VISIBLE);


        mHeaderLeftBtn.setOnClickListener(this);
        mListView = (StickyListHeadersListView) findViewById(R.id.trade_manage_list);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setHorizontalScrollBarEnabled(false);
        mListView.setScrollbarFadingEnabled(false);
        mListView.setFastScrollEnabled(false);
        mListView.setOnItemClickListener(this);
        mListView.setOnHeaderClickListener(this);
        // The adapter is attached to the same list instance that onMessage later clears and
        // refills.
        adapter = new CashHistoryListAdapter(this, orderRecordList);
        mListView.setAdapter(adapter);


        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                pageindex++;
                mFrame = frame;
                IS_LOARMORE = true;
                IS_FLASH = false;
                // The request waits one second, and the customer number is checked only when the
                // delayed task runs.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // No request is made without a customer number; a notice is shown instead.
                        if (AppContext.getCustomerNo() != null) {
                            Tools.showDialog(UICashHistoryActivity.this);
                            mAppModel.loadCashHistoryData(String.valueOf(pageindex), mCashHistoryCall);
                        } else {
                            Tools.showNotify(UICashHistoryActivity.this, getResources().getString(R.string.ui_empty_customer_no));
                        }
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pageindex = 1;
                mFrame = frame;
                IS_FLASH = true;
                IS_LOARMORE = false;
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppContext.getCustomerNo() != null) {
                            Tools.showDialog(UICashHistoryActivity.this);
                            mAppModel.loadCashHistoryData(String.valueOf(pageindex), mCashHistoryCall);
                        } else {
                            Tools.showNotify(UICashHistoryActivity.this, getResources().getString(R.string.ui_empty_customer_no));
                        }
                    }
                }, 1000);
            }
        });

        // Ties the pull header's last-updated time to this activity.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this,event_id,"cash_history",getResources().getString(R.string.btn_back));
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, UINewCashDetail.class);
        Bundle bundle = new Bundle();
        // The click position is used directly as an index into orderRecordList, and the selected
        // bean is passed to the detail screen under "cashBean".
        bundle.putSerializable("cashBean", orderRecordList.get(position));
        intent.putExtras(bundle);
        Tools.dataCount(this,event_id,"cash_history",getResources().getString(R.string.ui_cash_historylist));
        startActivity(intent);
    }

    /**
     * ThreadMode.MAIN delivers messages on the UI thread, so the handler can change views even
     * when the post came from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            // obj is null when onError posted the message, so the generic network error text is
            // shown; otherwise the server's reason is added after the colon text.
            case -1500:
                A.i("请求数据失败");
                String reason = (String) msg.obj;
                if (reason == null) {
                    Tools.showNotify(this, getResources().getString(R.string.network_request_error));
                } else {
                    Tools.showNotify(this, getResources().getString(R.string.network_request_error_colon) + reason);
                }
                break;
            // A first load or refresh replaces the whole list. An empty page hides the list frame
            // and shows the empty view with the no-history text.
            case 1500:
                if (msg.obj != null) {
                    newOrderList = (ArrayList<CashItemBean>) msg.obj;
                    if (newOrderList.size() > 0) {
                        mPtrFrame.setVisibility(View.VISIBLE);
                        mEmpty.setVisibility(View.GONE);
                        orderRecordList.clear();
                        orderRecordList.addAll(newOrderList);
                        adapter.notifyDataSetChanged();
                        A.i("下拉刷新adapter刷新成功---orderno---" + orderno);
                    } else {
                        mPtrFrame.setVisibility(View.GONE);
                        mEmpty.setVisibility(View.VISIBLE);
                        mFailedReason.setText(getResources().getString(R.string.ui_cash_nohistory));
                    }
                }
                break;
            // A load-more adds the new page after the existing items.
            case 1600:
                A.i("下拉加载成功");
                //获取刷新数据
                if (msg.obj != null) {
                    newOrderList = (ArrayList<CashItemBean>) msg.obj;
                }
                if (orderRecordList.size() > 0) {
                    for (CashItemBean item : newOrderList) {
                        A.e("newOrderList--->" + newOrderList.size());
                        orderRecordList.add(item);
                    }
                } else {
                    // This branch fills the same, empty list instance that the adapter holds.
                    orderRecordList.addAll(newOrderList);
                }
                adapter.notifyDataSetChanged();
                // Scrolls to the first item of the new page: with 20 items held and 10 received,
                // the size becomes 30 and selection goes to 30 - 10 = 20.
                mListView.setSelection(orderRecordList.size() - newOrderList.size());
                A.i("上拉加载adapter刷新成功---orderno---" + orderno);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }


    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {

    }

    /**
     * 充值提现列表回调接口
     */
    private SimpleObserver<CashHistoryBean> mCashHistoryCall = new SimpleObserver<CashHistoryBean>() {


        // http请求返回错误调用

        @Override
        public void onError(Throwable e) {
            // Stops the pull animation if a gesture started this request, then posts -1500 with no
            // reason.
            super.onError(e);
            if (IS_LOARMORE || IS_FLASH) {
                mFrame.refreshComplete();
            }
            EventBus.getDefault().post(UIHelper.obtainMsg(-1500));
        }

        // http请求成功返回文件调用
        @Override
        public void onParse(CashHistoryBean bean) {
            // The dialog is closed and the pull animation ended before any early return, so
            // neither stays visible when the response is empty.
            Tools.closeDialog();
            if (IS_LOARMORE) {
                mFrame.refreshComplete();
            } else if (IS_FLASH) {
                mFrame.refreshComplete();
            }
            A.e("获取信息返回---");
            // A null bean or empty success field ends handling silently, and no message is posted.
            if (bean == null || TextUtils.isEmpty(bean.success)) {
                return;
            }
            // Success is checked as the exact string "true"; any other value is treated as a
            // failure and passes bean.reason on.
            if (TextUtils.equals(bean.success, "true")) {
                A.i(" success");
                // Only load-more produces 1600; refresh and the first load both produce 1500,
                // which replaces the list.
                if (IS_LOARMORE) {
                    A.i("IS_LOARMORE");
                    EventBus.getDefault().post(UIHelper.obtainMsg(1600, bean.getData()));
                } else {
                    A.i("IS_REFERSH");
                    EventBus.getDefault().post(UIHelper.obtainMsg(1500, bean.getData()));
                }
            } else {
                A.e("fail");
                EventBus.getDefault().post(UIHelper.obtainMsg(-1500, bean.reason));
            }
        }
    };


}
