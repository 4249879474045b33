/*
 * Shows a paged list of the customer's withdrawal records, loaded from the queryWithdrawList
 * endpoint. The list widget calls onRefresh and onLoadMore, and both go through getCashRecordList.
 * That method posts customerNo, loginKey and a page number. On a successful reply it hands the
 * page data to the handler from getLvHandler, which merges it into cashRecordList through
 * handleLvData and redraws the adapter. The pageindex, isSending, IS_FLASH and IS_LOARMORE fields
 * are shared by these methods and the callbacks: they track the current page, block overlapping
 * requests and tell which list indicator must be stopped.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.CashDetailAdapter;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CashRecordDataBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CashRecordItemBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

public class UICashDetail extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

    /**
     * Backing list shared with CashDetailAdapter; it is changed only in handleLvData, and the
     * handler tells the adapter afterwards.
     */
    private List<CashRecordItemBean> cashRecordList = new ArrayList<>();
    private Handler listDataHandler;
    private String page = "0";
    /**
     * True while a request is in flight; it is set before the post and cleared on each exit path,
     * including the handler, so repeated pulls are dropped rather than queued.
     */
    private boolean isSending = false;
    private AutoRefreshListView lv_cash;
    /**
     * Set by onLoadMore and cleared once its footer indicator has been stopped; when both flags
     * are set, the load-more branch is checked first and wins.
     */
    private boolean IS_LOARMORE;
    private boolean IS_FLASH;
    /**
     * Last page loaded: a refresh resets it to 1, and it only advances after a load-more succeeds.
     */
    private int pageindex = 0;
    private CashDetailAdapter cashDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_cash_detail_layout);
        initListView();
    }

    private void initListView() {
        ((TextView) findViewById(R.id.main_head_title)).setText("提现明细");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        cashDetailAdapter = new CashDetailAdapter(this, cashRecordList);
        lv_cash = (AutoRefreshListView) findViewById(R.id.lv_cash);
        lv_cash.setVisibility(View.VISIBLE);
        lv_cash.enablePullLoad(true);
        lv_cash.setAdapter(cashDetailAdapter);
        lv_cash.setAutoListListener(this);

        // The handler is bound to this list and adapter, so messages from the request callbacks
        // update this screen's list.
        listDataHandler = getLvHandler(lv_cash, cashDetailAdapter, 10);
        // On first creation nothing is loaded yet, so a refresh is started instead of leaving the
        // list empty.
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
        // Refresh restarts at page 1, and handleLvData then replaces the whole list with that
        // page.
        pageindex = 1;
        IS_FLASH = true;
        getCashRecordList(String.valueOf(pageindex), MeA.LISTVIEW_ACTION_REFRESH, listDataHandler);
    }

    @Override
    public void onLoadMore() {
        IS_LOARMORE = true;
        // Requests the page after the last one loaded: after a refresh pageindex is 1, so page "2"
        // is asked for. pageindex is not changed here, so a failed load-more retries the same
        // page.
        getCashRecordList(String.valueOf(pageindex + 1), MeA.LISTVIEW_ACTION_SCROLL, listDataHandler);
    }

    private void getCashRecordList(final String page, final int action, final Handler handler) {

        // Without a network no request is made; only the indicator that is spinning is stopped and
        // its flag cleared.
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            if (IS_LOARMORE) {
                lv_cash.stopLoadMore();
                IS_LOARMORE = false;
            } else if (IS_FLASH) {
                lv_cash.stopRefresh();
                IS_FLASH = false;
            }
        } else {
            // A call made while another request is pending does nothing.
            if (!isSending) {
                isSending = true;
                // A blank customer number ends the attempt before any request. Both indicators are
                // stopped, both flags cleared and isSending reset, so a later pull can try again.
                if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                    MeTools.showToast(UICashDetail.this, "用户编号为空");
                    isSending = false;
                    lv_cash.stopRefresh();
                    lv_cash.stopLoadMore();
                    IS_FLASH = false;
                    IS_LOARMORE = false;
                    return;
                }
                MeA.i("CustomerNo" + AppContext.getCustomerNo());
                try {
                    // The progress dialog opened here is closed by each callback and by the catch
                    // block.
                    MeTools.showDialog(UICashDetail.this);
                    String url = MeA.LEFU_CUSTOMERAPP + "/zztx/queryWithdrawList";
                    OkHttpUtils
                            .post()
                            .url(url)
                            .addParams("customerNo", AppContext.getCustomerNo())
                            .addParams("loginKey", AppContext.getLoginKey())
                            .addParams("page", page)
                            .build()
                            .execute(new GenericsCallback<CashRecordDataBean>(new JsonGenericsSerializator()) {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    MeTools.closeDialog();
                                    isSending = false;
                                    if (!TextUtils.isEmpty(e.toString())) {
                                        if (IS_LOARMORE) {
                                            lv_cash.stopLoadMore();
                                            IS_LOARMORE = false;
                                        } else if (IS_FLASH) {
                                            lv_cash.stopRefresh();
                                            IS_FLASH = false;
                                        }
                                        MeA.i("历史查询错误！" + e);
                                        if (!TextUtils.isEmpty(e.toString()))
                                            MeTools.showToast(UICashDetail.this, "获取数据失败");
                                    }
                                }

                                @Override
                                public void onResponse(CashRecordDataBean response, int id) {
                                    MeTools.closeDialog();
                                    isSending = false;
                                    // The reply's success field is a string, and only the exact
                                    // text "true" counts as success.
                                    if (!TextUtils.isEmpty(response.success)) {
                                        if (response.success.equals("true")) {
                                            // The index advances before the data is posted: a
                                            // load-more from page 1 makes it 2, so the next
                                            // load-more asks for 3.
                                            if (action == MeA.LISTVIEW_ACTION_SCROLL) pageindex++;
                                            // The handler reads the action from arg1 and the page
                                            // list from obj.
                                            UIHelper.sendMsgToHandler(handler, MeA.LOAD_CASH_RECORD_SUCCESS, action, response.data);
                                            if (IS_LOARMORE) {
                                                lv_cash.stopLoadMore();
                                                IS_LOARMORE = false;
                                            } else if (IS_FLASH) {
                                                lv_cash.stopRefresh();
                                                IS_FLASH = false;
                                            }
                                        } else {
                                            isSending = false;
                                            MeTools.showToast(UICashDetail.this, "获取历史列表失败");
                                            if (IS_LOARMORE) {
                                                lv_cash.stopLoadMore();
                                                IS_LOARMORE = false;
                                            } else if (IS_FLASH) {
                                                lv_cash.stopRefresh();
                                                IS_FLASH = false;
                                            }
                                        }
                                    }

                                }

                            });
                } catch (Exception e) {
                    // Reached if building or sending the request throws. The dialog and isSending
                    // are reset, and the refresh header is stamped with the current time and
                    // stopped.
                    MeTools.closeDialog();
                    isSending = false;
                    lv_cash.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                    lv_cash.stopRefresh();
                    MeA.e("msg center group unRead exception" + e);
                }
            }
        }
    }

    /**
     * Creates the main-thread handler that applies a loaded page. On LOAD_CASH_RECORD_SUCCESS it
     * merges the data, gives the new item count to the list and stops the footer with a
     * last-update time. For any message it then stops the header and refreshes the adapter.
     */
    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isSending = false;
                if (msg.what == MeA.LOAD_CASH_RECORD_SUCCESS) {
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    MeA.e("newDataSum--->" + newDataSum);
                    // The number of items in this page is passed on, e.g. 0 when the page came
                    // back empty.
                    lv_cash.setResultSize(newDataSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                }
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Merges one page into cashRecordList according to the action and returns how many items the
     * page held. INIT and REFRESH replace the list, SCROLL appends, and an empty page leaves the
     * list unchanged and returns 0. For example, 10 listed items plus a scroll page of 4 gives 14
     * items and returns 4.
     */
    private int handleLvData(Object o, int what) {
        // The object is taken as the list of CashRecordItemBean that onResponse posted as the
        // message's obj.
        List<CashRecordItemBean> retList = (List<CashRecordItemBean>) o;
        int sumData = 0;
        if (!retList.isEmpty()) {
            sumData = retList.size();
            MeA.i("newOrderList.size()---------->" + sumData);
            switch (what) {
                case MeA.LISTVIEW_ACTION_INIT:
                    cashRecordList.clear();
                    cashRecordList.addAll(retList);
                    break;
                case MeA.LISTVIEW_ACTION_REFRESH:
                    cashRecordList.clear();
                    cashRecordList.addAll(retList);
                    break;
                case MeA.LISTVIEW_ACTION_SCROLL:
                    // Both branches append; with an empty list addAll is used directly.
                    if (cashRecordList.size() > 0) {
                        for (CashRecordItemBean cg : retList) {
                            MeA.e("newOrderList--->" + retList.size());
                            cashRecordList.add(cg);
                        }
                    } else {
                        cashRecordList.addAll(retList);
                    }
                    break;
            }
        }
        return sumData;
    }

}
