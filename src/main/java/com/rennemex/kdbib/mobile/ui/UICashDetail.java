/*
 * Shows the user's cash withdrawal records as a paged pull-to-refresh list. Pulling down calls
 * onRefresh, which asks for page 1, and scrolling to the end calls onLoadMore, which asks for the
 * page after pageindex. Both go through getCashRecordList, which checks the network, a pending
 * request and the customer number before calling CustomerAppModel. On success it posts the records
 * to the Handler from getLvHandler, which merges them through handleLvData and refreshes the
 * adapter. IS_FLASH and IS_LOARMORE record which gesture is running so the matching spinner can be
 * stopped.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.CashDetailAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.kdbib.okhttp.responseBean.CashRecordDataBean;
import com.rennemex.kdbib.okhttp.responseBean.CashRecordItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 提现明细
 */

public class UICashDetail  extends BasicActivity implements View.OnClickListener,AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView lv_cash;
    /**
     * The adapter is built on this same list object, and handleLvData changes it in place, so
     * reassigning the field would leave the adapter showing the old list.
     */
    private List<CashRecordItemBean> cashRecordList = new ArrayList<>();
    private Handler listDataHandler;
    private CashDetailAdapter cashDetailAdapter;
    private String page = "0";
    /**
     * Set while a request is pending; getCashRecordList returns early when it is set, and it is
     * cleared in onParse, in onError and in the Handler.
     */
    private boolean isSending = false;
    /**
     * Holds the last page loaded. Refresh resets it to 1, and load-more asks for pageindex + 1 but
     * only stores it after a successful scroll response; for example, after a refresh, load-more
     * asks for "2" and pageindex becomes 2 only when that reply succeeds.
     */
    private int pageindex = 0;

    private boolean IS_FLASH;
    private boolean IS_LOARMORE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_detail_layout);
        initListView();
    }
    private void initListView() {
        ((TextView) findViewById(R.id.main_head_title)).setText("提现明细");

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        cashDetailAdapter = new CashDetailAdapter(UICashDetail.this,cashRecordList);
        lv_cash = (AutoRefreshListView) findViewById(R.id.lv_cash);
        lv_cash.setVisibility(View.VISIBLE);

        lv_cash.enablePullLoad(true);
        lv_cash.setAdapter(cashDetailAdapter);
        lv_cash.setAutoListListener(this);
        // The Handler is built after the adapter and the list are wired, because it captures both
        // to update them when results arrive.
        listDataHandler = getLvHandler(lv_cash,cashDetailAdapter, 10);
        // The list is always empty when the activity is created, so the first screen starts in the
        // refreshing state.
        if (cashRecordList.isEmpty()) {
            lv_cash.startRefresh(false);
            lv_cash.stopLoadMore();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts from the first page, dropping any position reached by earlier
        // load-more calls.
        pageindex = 1;
        IS_FLASH = true;
        getCashRecordList(String.valueOf(pageindex), A.LISTVIEW_ACTION_REFRESH,
                listDataHandler);
    }

    @Override
    public void onLoadMore() {
        IS_LOARMORE = true;
        getCashRecordList(String.valueOf(pageindex + 1), A.LISTVIEW_ACTION_SCROLL,
                listDataHandler);
    }
    private void getCashRecordList(String pageNo, final int action, final Handler handler){
        // When offline, the method stops whichever spinner is running and returns before isSending
        // is set, so a later retry is not blocked.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if(IS_LOARMORE){
                lv_cash.stopLoadMore();
                IS_LOARMORE = false;
            }else if(IS_FLASH){
                lv_cash.stopRefresh();
                IS_FLASH = false;
            }
            return;
        }
        // A gesture made while another request is pending is ignored.
        if (isSending) {
            return;
        }
        isSending = true;
        // With no customer number, no request is made; both spinners and both flags are reset so
        // the list does not stay stuck in a loading state.
        if(TextUtils.isEmpty(AppContext.getCustomerNo())){
            Tools.showToast(this,"用户编号为空");
            isSending = false;
            lv_cash.stopRefresh();
            lv_cash.stopLoadMore();
            IS_FLASH = false;
            IS_LOARMORE = false;
            return;
        }
        AppConfig2.logInfo("CustomerNo"+AppContext.getCustomerNo());
        try {
            // The dialog is closed in onParse, in onError, or in the catch below.
            Tools.showDialog(this);
            CustomerAppModel.getInstance().getCashRecordList(pageNo, new SimpleObserver<CashRecordDataBean>() {
                @Override
                public void onParse(CashRecordDataBean result) {
                    Tools.closeDialog();
                    isSending = false;
                    if(!TextUtils.isEmpty(result.success) ){
                        // Only the exact string "true" counts as success. The page counter moves
                        // only for load-more, so a refresh stays on page 1.
                        if (result.success.equals("true")) {
                            if (action == A.LISTVIEW_ACTION_SCROLL) pageindex++;
                            // The records travel as msg.obj, with the action in arg1, so the
                            // Handler knows whether to replace the list or append to it.
                            UIHelper.sendMsgToHandler(handler, A.LOAD_CASH_RECORD_SUCCESS, action, result.data);
                            // Load-more is checked first, so if both flags are set, only the
                            // load-more spinner is stopped here.
                            if(IS_LOARMORE){
                                lv_cash.stopLoadMore();
                                IS_LOARMORE = false;
                            }else if(IS_FLASH){
                                lv_cash.stopRefresh();
                                IS_FLASH = false;
                            }
                        } else{
                            Tools.showToast(UICashDetail.this,"获取历史列表失败");
                            if(IS_LOARMORE){
                                lv_cash.stopLoadMore();
                                IS_LOARMORE = false;
                            }else if(IS_FLASH){
                                lv_cash.stopRefresh();
                                IS_FLASH = false;
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Tools.closeDialog();
                    isSending = false;
                    if(!TextUtils.isEmpty(e.toString())){
                        if(IS_LOARMORE){
                            lv_cash.stopLoadMore();
                            IS_LOARMORE = false;
                        }else if(IS_FLASH){
                            lv_cash.stopRefresh();
                            IS_FLASH = false;
                        }
                        AppConfig2.logInfo("历史查询错误！"+e);
                        if(!TextUtils.isEmpty(e.toString()))
                            Tools.showToast(UICashDetail.this,"获取数据失败");
                    }
                }
            });

        }catch (Exception e){
            // This catches exceptions thrown while the request is being started; it updates the
            // last-refresh time and stops only the refresh spinner.
            Tools.closeDialog();
            lv_cash.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
            lv_cash.stopRefresh();
            AppConfig2.logError("msg center group unRead exception" + e);
        }

    }

    /**
     * The Handler is created on the thread running onCreate, so handleMessage changes the list and
     * the adapter on that thread. Any message clears isSending, stops the refresh spinner and
     * redraws the list; only the success code merges data and reports how many rows arrived.
     */
    private Handler getLvHandler(final AutoRefreshListView lv,
                                 final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                isSending = false;
                if (msg.what == A.LOAD_CASH_RECORD_SUCCESS) {
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    AppConfig2.logError("newDataSum--->" + newDataSum);
                    lv_cash.setResultSize(newDataSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                                    + new Date().toLocaleString());
                }
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }
    /**
     * Casts the message payload to a list of records. An empty page returns 0 and keeps the rows
     * already shown. Init and refresh replace the list, and scroll appends to it: with 10 rows
     * shown, a scroll page of 4 gives 14 rows and returns 4.
     */
    private int handleLvData(Object resback, int action) {
        int newDataSum = 0;
        List<CashRecordItemBean> newOrderList;
        newOrderList = (List<CashRecordItemBean>)resback;
        if (!newOrderList.isEmpty()) {
            newDataSum = newOrderList.size();
            AppConfig2.logInfo("newOrderList.size()---------->" + newDataSum);
            switch (action) {
                case A.LISTVIEW_ACTION_INIT:
                    cashRecordList.clear();
                    cashRecordList.addAll(newOrderList);
                    break;
                // 刷新
                case A.LISTVIEW_ACTION_REFRESH:
                    cashRecordList.clear();
                    cashRecordList.addAll(newOrderList);
                    break;
                // 加载更多
                case A.LISTVIEW_ACTION_SCROLL:
                    // Both branches append the new page in its original order.
                    if (cashRecordList.size() > 0) {
                        for (CashRecordItemBean bean : newOrderList) {
                            AppConfig2.logError("newOrderList--->" + newOrderList.size());
                            cashRecordList.add(bean);
                        }
                    } else {
                        cashRecordList.addAll(newOrderList);
                    }
            }
        }
        return newDataSum;
    }
}
