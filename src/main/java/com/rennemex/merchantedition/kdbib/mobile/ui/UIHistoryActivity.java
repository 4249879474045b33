/*
 * Shows a paged list of transfer records with pull-to-refresh and load-more. onRefresh and
 * onLoadMore pass a page index to loadLvData, which runs fetchOrdersData on a worker thread and
 * posts either the rows or a WSError to the handler built by getLvHandler. That handler runs on
 * the main thread, merges rows into historylist through handleLvData and updates the list view.
 * isSending allows one request at a time and is cleared only in the handler. pageindex and page
 * (the last page index derived from the server total) decide whether a fetch reaches the network,
 * and both back paths open UIImportCodeActivity and finish this screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.KKMyAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistorylistResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHistoryActivity extends Activity implements AutoRefreshListView.IAutoListListener,
        View.OnClickListener {
    private AutoRefreshListView xListView;
    private TextView main_head_title;
    private ImageView main_head_back;
    protected static final int IMPOART_SUCCESS = 0;
    protected static final int IMPOART_FAIL = 0;
    private Handler handler;
    private KKMyAdapter adapter;
    /**
     * Set before the worker thread starts and reset only when the handler receives a result or an
     * error, so refresh and load-more calls made in between send no request.
     */
    private boolean isSending = false;

    private List<HistoryBean> historylist = new ArrayList();// 列表集合
    /**
     * Zero-based page number sent as pageNo: reset to 0 on refresh, incremented on load-more, and
     * decremented again when that load-more fails.
     */
    private int pageindex = 0;
    /**
     * Last valid page index as a string, set by Conversion from the server's total after each
     * fetch; it starts at "0", so until a response arrives only page 0 passes the bound check in
     * fetchOrdersData.
     */
    private String page = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_history);
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_title.setVisibility(View.VISIBLE);
        main_head_title.setText("转账记录");
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        main_head_back.setVisibility(View.VISIBLE);
        // 返回
        main_head_back.setOnClickListener(this);
        xListView = (AutoRefreshListView) findViewById(R.id.xListView);
        adapter = new KKMyAdapter(UIHistoryActivity.this, historylist);
        setListView();
    }

    private void setListView() {
        xListView.setAdapter(adapter);
        xListView.enablePullLoad(true);
        // Ten rows per page, the same divisor Conversion uses to turn the server total into a last
        // page index.
        xListView.setPageSize(10);
        xListView.setAutoListListener(this);
        handler = getLvHandler(xListView, adapter, pageindex);
        if (historylist.isEmpty()) {// 如果为空
            xListView.startRefresh(false);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting both fields lets page 0 pass the pageindex > page check again; for example,
        // after a total of 0 has set page to "-1", a refresh would otherwise return an empty list
        // without asking the server.
        pageindex = 0;
        page = "0";
        // 为下来刷新
        loadLvData(String.valueOf(pageindex), handler, MeA.LISTVIEW_ACTION_REFRESH);

    }

    @Override
    public void onLoadMore() {
        // Incremented only when no other request is in flight, so a dropped load keeps the index.
        if (isSending) {
            return;
        }
        // The new index is passed as text and is also read back from the field by the bound check
        // in fetchOrdersData.
        pageindex++;
        // 为上拉刷新
        loadLvData(String.valueOf(pageindex), handler, MeA.LISTVIEW_ACTION_SCROLL);
    }

    /**
     * The REFRESH, SCROLL (load more) and INIT list actions are the only ones that send a request;
     * results come back as what 1033 for data or HANDLE_ERR for an error, with the action in arg1.
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        // The flag is set here on the calling thread, before the worker starts, so a second call
        // made before the result arrives is ignored.
        if (!isSending) {
            isSending = true;
            new Thread(){
                @Override
                public void run(){
                    // 如果是刷新，或者Load More操作，都需要向服务器端发送请求
                    if (action == MeA.LISTVIEW_ACTION_REFRESH
                            || action == MeA.LISTVIEW_ACTION_SCROLL
                            || action == MeA.LISTVIEW_ACTION_INIT) {
                        try {

                            // May return an empty list without any request when the index is past
                            // the last page; that still goes out as what 1033.
                            List<HistoryBean> orders = fetchOrdersData(indexId);
                            UIHelper.sendMsgToHandler(handler, 1033, action, orders);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);

                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            // Any non-WSError failure is reported as a FINAL_ERR WSError so the
                            // handler can always cast msg.obj to WSError.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
                        }
                    }

                }
            }.start();

        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageIndex) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared for results and errors alike, so the next refresh or load-more can send
                // again.
                isSending = false;
                if (msg.what == 1033) {
                    // handleLvData returns how many rows arrived (0 for an empty page), and the
                    // list view receives that count.
                    int dataSize = handleLvData(msg.obj, msg.arg1);
                    xListView.setResultSize(dataSize);
                    // The footer label gets the current local time appended to the last-update
                    // text.
                    final String dateStr = getString(R.string.ptr_last_update_time) + new Date().toLocaleString();
                    lv.stopLoadMore(dateStr);
                } else if (msg.what == MeA.HANDLE_ERR) {
                    // -1 is passed as the result size for any failed request.
                    xListView.setResultSize(-1);
                    // Rolls back the increment made in onLoadMore so the same page is asked for
                    // again; for example, a failed load of page 3 leaves pageindex at 2, and the
                    // next load-more requests 3 again. The > 0 check keeps the index from going
                    // below zero.
                    if (msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL && UIHistoryActivity.this.pageindex > 0) {
                        UIHistoryActivity.this.pageindex--;
                    }
                    // The cast holds because loadLvData sends only WSError objects with
                    // HANDLE_ERR.
                    WSError err = (WSError) msg.obj;
                    // Code 786 goes to UIHelper.commErrProcess; any other error goes to
                    // MeTools.showCommonErr, and only when that returns false is the raw message
                    // shown as a toast.
                    if (err.getErrCode() == 786) {
                        UIHelper.commErrProcess(UIHistoryActivity.this, err);
                    } else if (!MeTools.showCommonErr(UIHistoryActivity.this, err)) {
                        MeTools.showToast(UIHistoryActivity.this, err.getMessage());
                    }
                }
                // Runs after both outcomes, so the refresh indicator stops and the adapter redraws
                // even on error.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * 处理列表数据
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private int handleLvData(Object obj, int what) {
        List<HistoryBean> lvData = (List<HistoryBean>) obj;
        int dataSize = 0;
        // An empty page returns 0 and leaves historylist untouched, so a refresh that gets no rows
        // keeps the rows already shown.
        if (!lvData.isEmpty()) {
            dataSize = lvData.size();

            switch (what) {
                // Load more (SCROLL) appends; REFRESH and INIT replace the whole list.
                case MeA.LISTVIEW_ACTION_SCROLL:
                    for (HistoryBean bd : lvData) {
                        historylist.add(bd);
                    }
                    break;
                case MeA.LISTVIEW_ACTION_REFRESH:
                    historylist.clear();
                    historylist.addAll(lvData);
                    break;
                case MeA.LISTVIEW_ACTION_INIT:
                    historylist.clear();
                    historylist.addAll(lvData);
                    break;
            }// switch end.
        }// if end.

        return dataSize;
    }

    /**
     * 转账记录
     *
     * @throws WSError
     */
    private List<HistoryBean> fetchOrdersData(String pageNo) throws WSError {
        // Offline is reported as a NET_UNAVAILABLE WSError, which loadLvData forwards as
        // HANDLE_ERR.
        if (!MeTools.isNetAvail(this)) {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }


        // Reads the pageindex field rather than the pageNo argument and compares it with the last
        // page index; for example, a total of 25 gives page "2", so pageindex 3 returns an empty
        // list without a request.
        double a = Double.parseDouble(String.valueOf(page));
        double b = Double.parseDouble(String.valueOf(pageindex));
        if (b > a) {
            return new ArrayList<HistoryBean>();
        }

        Map<String, Object> reqParamMap = new HashMap<String, Object>();
        // The request carries the customer number and the requested page number, and is posted
        // with the login key to the transferHistory endpoint.
        reqParamMap.put("customerNo", AppContext.getCustomerNo());

        reqParamMap.put("pageNo", pageNo);
        String reqXml = Caller.doPost1(reqParamMap, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP_NEW + "transferHistory");

        // Parses the server response into the total record count and this page's rows.
        HistorylistResult respDTO = LefuTMsgParser.historyResponseYHlstype(reqXml);

        // Updates the last page index from the server's total; a null result here would make the
        // Double.parseDouble on the next call throw, which loadLvData reports as FINAL_ERR.
        page = Conversion(respDTO.totalNum);
        return respDTO.historylist;

    }

    /**
     * Turns a total record count into the zero-based index of the last ten-row page. A total of 25
     * gives 25/10 = 2, and 30 gives 3 - 1 = 2 because an exact multiple has no partial page. A
     * total of 0 gives "-1", so later loads are cut off by the bound check. An empty total returns
     * null, and a non-numeric one returns an empty string after logging.
     */
    private String Conversion(String totalNum) {
        if (TextUtils.isEmpty(totalNum)) {
            return null;
        }
        String result = "";
        try {
            int i = Integer.parseInt(totalNum);
            if (i % 10 == 0) {
                result = String.valueOf((int) Math.floor((i / 10)) - 1);
            } else {
                result = String.valueOf((int) Math.floor((i / 10)));
            }
        } catch (Exception e) {
            MeA.e("Conversion :" + e);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Closes any dialog MeTools holds and removes messages still queued for the handler before
        // the handler is nulled.
        MeTools.closeDialog();
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // The header back button opens UIImportCodeActivity and finishes this screen
                // instead of just returning.
                Intent intent = new Intent(this, UIImportCodeActivity.class);
                this.startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does the same, and super.onKeyDown is still called afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, UIImportCodeActivity.class);
            this.startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
