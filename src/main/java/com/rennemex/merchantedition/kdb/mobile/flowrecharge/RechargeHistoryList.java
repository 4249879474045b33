/*
 * Shows a paged history of phone data-plan recharges for the current customer, filtered by the
 * phone number in the search box. Pull-to-refresh and search reset the page counter to 1, while
 * scrolling to the bottom advances it and asks for the next page; each request posts the customer,
 * page, page size and phone to the server through OkHttp. Rows that come back travel as a message
 * to the handler built in getLvHandler, which merges them into rows_canche through handleLvData
 * and redraws the adapter that holds that same list. The IS_FLASH and IS_LOARMORE flags record
 * which list spinner must be stopped when the reply or error arrives.
 */
package com.rennemex.merchantedition.kdb.mobile.flowrecharge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargeHistoryDataBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargehistoryItemBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

public class RechargeHistoryList extends BasicActivity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    /**
     * 1-based page number sent as the page parameter; onRefresh sets it to 1, onLoadMore adds one,
     * and a failed request subtracts one so the same page is asked for again.
     */
    private int flash_nm = 1;
    /**
     * Page size sent as rows; it is also the list view's starting result size.
     */
    private int DEFALUT_ROWS = 10;
    private TextView main_head_title;
    private ImageView main_head_back;
    private EditText num_phone;
    private Button p_id_ser_nums;

    private AutoRefreshListView rechargelist;
    private RechargeHsitoryAdapter historyrecharge;
    private RechargeHistoryDataBean databean;//整个json对应的对象
    /**
     * Backing list shared by reference with the adapter, so handleLvData changes it in place and
     * never replaces it; the adapter shows whatever it holds after notifyDataSetChanged.
     */
    private List<RechargehistoryItemBean> rows_canche = new ArrayList<>();
    protected static final int RECHARGELIST_SUCCES = 0x0;
    protected static final int PRECHARGELIST_FAIL = 0x01;

    private boolean isSending = false;
    private Handler listDataHandler;
    /**
     * Set by onRefresh and onLoadMore and cleared in the callbacks after the matching stopRefresh
     * or stopLoadMore; when both are set, load-more is checked first.
     */
    private boolean IS_FLASH;
    private boolean IS_LOARMORE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_recharge_history_list);
        // initView must run before onRefresh, which reads num_phone and passes listDataHandler,
        // both assigned there.
        initView();
        AppContext.LoginkeyType = "LLCZ";
        onRefresh();
    }

    /**
     * Sends the page in flash_nm. On success the rows go to the handler as message 785, with
     * action in arg1: a refresh replaces the list and a scroll appends to it.
     */
    private void getListrecharge(final int action, final Handler handler) {
        databean = null;
        // Without a customer number the method returns before any request, leaving flash_nm and
        // both flags as they were.
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(this, "获取数据失败");
            return;
        }
        MeA.i("历史查询！");
        String url = MeA.LEFU_CUSTOMERAPP + "vas/getPhoneDataPlanHistory";
        // Form-encoded POST; the phone filter is whatever the field holds, so it may be an empty
        // string.
        OkHttpUtils.post().url(url)
                .addParams("customerNo", AppContext.customerNo)
                .addParams("page", String.valueOf(flash_nm))
                .addParams("rows", String.valueOf(DEFALUT_ROWS))
                .addParams("phone", num_phone.getText().toString() == null ? "" : num_phone.getText()
                        .toString())
                .build()
                .execute(new GenericsCallback<RechargeHistoryDataBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Rolls the page counter back; e.g. a load-more that moved it from 2 to 3
                        // returns it to 2, so the next scroll asks for page 3 again.
                        flash_nm--;
                        if (IS_LOARMORE) {
                            rechargelist.stopLoadMore();
                            IS_LOARMORE = false;
                        } else if (IS_FLASH) {
                            rechargelist.stopRefresh();
                            IS_FLASH = false;
                        }
                        MeA.i("历史查询错误！" + e);
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeTools.showToast(RechargeHistoryList.this, "获取数据失败");
                        }

                    }

                    @Override
                    public void onResponse(RechargeHistoryDataBean response, int id) {
                        rechargelist.stopLoadMore();
                        MeA.i("aaaa流量充值历史list----" + response.data);
                        // An empty success field matches neither branch: no message is sent, the
                        // counter is kept and only the stopLoadMore above has run.
                        if (!TextUtils.isEmpty(response.success)) {
                            if (response.success.equals("true")) {
                                // Rows are handed to the handler before the flags are cleared;
                                // only the spinner for the mode in progress is stopped here.
                                UIHelper.sendMsgToHandler(handler, 785, action, response.data.rows);
                                if (IS_LOARMORE) {
                                    rechargelist.stopLoadMore();
                                    IS_LOARMORE = false;
                                } else if (IS_FLASH) {
                                    rechargelist.stopRefresh();
                                    IS_FLASH = false;
                                }

                            } else {
                                MeTools.showToast(RechargeHistoryList.this, "获取历史列表失败");
                                // A reply whose success is anything but "true" is handled like a
                                // network error: toast, page counter rolled back, spinner stopped.
                                flash_nm--;
                                if (IS_LOARMORE) {
                                    rechargelist.stopLoadMore();
                                    IS_LOARMORE = false;
                                } else if (IS_FLASH) {
                                    rechargelist.stopRefresh();
                                    IS_FLASH = false;
                                }

                            }
                        }
                    }
                });
    }

    private void initView() {
        num_phone = (EditText) findViewById(R.id.et_code_num_phone);//手机号
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        p_id_ser_nums = (Button) findViewById(R.id.id_ser_nums);
        p_id_ser_nums.setOnClickListener(this);// 搜索按钮
        rechargelist = (AutoRefreshListView) findViewById(R.id.rechargelist);
        // The adapter receives rows_canche itself, so every change handleLvData makes is what the
        // list draws.
        historyrecharge = new RechargeHsitoryAdapter(RechargeHistoryList.this, rows_canche);
        rechargelist.setAdapter(historyrecharge);
        // 默认每页显示10项
        rechargelist.setResultSize(DEFALUT_ROWS);
        // 开启下拉刷新功能和加载更多功能
        rechargelist.enablePullRefresh(true);
        rechargelist.enablePullLoad(true);
        rechargelist.setAutoListListener(this);

        main_head_back.setOnClickListener(this);
        main_head_title.setText("充值记录");
        // Built after the adapter exists, because the handler captures both the list view and the
        // adapter.
        listDataHandler = this.getLvHandler(rechargelist, historyrecharge, 10);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the search button and the back arrow use this listener; any other id does nothing.
        if (id != R.id.id_ser_nums) {
            // 返回
            if (id == R.id.main_head_back) {
                RechargeHistoryList.this.finish();
            }
        } else {
            // 搜索
            if (!TextUtils.isEmpty(num_phone.getText().toString().trim())) {
                // Dropping the shared rows first means the next redraw starts from the new
                // search's results only.
                rows_canche.clear();
                onRefresh();
                getListrecharge(MeA.LISTVIEW_ACTION_REFRESH, listDataHandler);

            } else {
                MeTools.showToast(RechargeHistoryList.this, "手机号不能为空");
            }
        }
    }

    @Override
    public void onRefresh() {
        // Resets to page 1 so a refresh always asks for the first page.
        flash_nm = 1;
        IS_FLASH = true;
        getListrecharge(MeA.LISTVIEW_ACTION_REFRESH, listDataHandler);
    }

    @Override
    public void onLoadMore() {
        IS_LOARMORE = true;
        // Incremented before the request so it asks for the following page; the error paths undo
        // this.
        flash_nm++;
        getListrecharge(MeA.LISTVIEW_ACTION_SCROLL, listDataHandler);
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int defaultSize) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isSending = false;
                // Only message 785 carries rows; any other message just stops the refresh spinner
                // and redraws.
                if (msg.what == 785) {
                    int newDataSum = handleLvData(msg.obj,
                            msg.arg1);
                    MeA.e("newDataSum--->" + newDataSum);
                    // Reports to the list view how many rows this page returned, 0 when the page
                    // was empty.
                    rechargelist.setResultSize(newDataSum);
                    // The load-more footer gets the configured text followed by the current local
                    // time.
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                }
                lv.stopRefresh();
                // Runs for every message, so the adapter redraws from rows_canche even when
                // nothing was added.
                adapter.notifyDataSetChanged();
            }
        };
    }

    private int handleLvData(Object object, int action) {
        // Unchecked cast: obj must be the row list sent by getListrecharge.
        List<RechargehistoryItemBean> newOrderList = (List<RechargehistoryItemBean>) object;
        int newDataSize = 0;
        // An empty page leaves rows_canche untouched in every mode, so a refresh that returns no
        // rows keeps the old rows on screen and the method returns 0.
        if (!newOrderList.isEmpty()) {
            newDataSize = newOrderList.size();
            MeA.i("newOrderList.size()---------->" + newDataSize);
            switch (action) {
                // An init replaces the list the same way a refresh does.
                case MeA.LISTVIEW_ACTION_INIT:
                    rows_canche.clear();
                    rows_canche.addAll(newOrderList);
                    break;
                // 重新加载
                case MeA.LISTVIEW_ACTION_REFRESH:
                    rows_canche.clear();
                    rows_canche.addAll(newOrderList);
                    break;
                // 加载更多
                case MeA.LISTVIEW_ACTION_SCROLL:
                    // Both branches append in arrival order; e.g. 10 cached rows plus a page of 4
                    // gives 14.
                    if (rows_canche.size() > 0) {
                        for (RechargehistoryItemBean orderItem : newOrderList) {
                            MeA.e("newOrderList--->" + newOrderList.size());
                            rows_canche.add(orderItem);
                        }
                    } else {
                        // 保持适配器持有的同一列表
                        rows_canche.addAll(newOrderList);
                    }
                    break;
            }
        }
        // Returns the size of the incoming page, not of the merged list.
        return newDataSize;
    }


    private void close(Context ctx, View v) {
        InputMethodManager imm =
                (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
