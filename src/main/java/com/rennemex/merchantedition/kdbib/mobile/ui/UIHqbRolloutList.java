/*
 * Shows a paged list of rollout (sell) orders in a pull-to-refresh list. onRefresh and onLoadMore
 * start a background thread through loadLvData, which calls fetchOrdersData and posts either the
 * page (what 1033) or a WSError to listDataHandler. That handler runs on the main thread, merges
 * the page into orderList according to the action carried in arg1, clears isSending and stops the
 * list's indicators. The isSending flag keeps a single load in flight at a time.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.HqbRollOutListAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollOutVO;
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

/**
 * 活期宝-赎回单列表
 * 
 */
public class UIHqbRolloutList extends Fragment implements AutoRefreshListView.IAutoListListener {

    private HqbRollOutListAdapter rolloutAdapter;

    /**
     * Backing list handed to the adapter. INIT clears and refills this same list in place, so the
     * adapter keeps showing it.
     */
    private List<HqbRollOutVO> orderList = new ArrayList<HqbRollOutVO>();
    private AutoRefreshListView lvDepositOrders;

    private Activity activity;
    private Handler listDataHandler;

    /**
     * Set by loadLvData and cleared only when listDataHandler receives a reply. While it is set,
     * further refresh or load-more requests are dropped.
     */
    private boolean isSending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_hqb_fragment_rollout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        initListViews();
    }

    private void initListViews() {
        rolloutAdapter = new HqbRollOutListAdapter(activity, orderList, R.layout.me_hqb_frg_rollout_listitem);
        lvDepositOrders = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_rollout_listview);
        lvDepositOrders.setAdapter(rolloutAdapter);
        lvDepositOrders.enablePullLoad(true);
        lvDepositOrders.setAutoListListener(this);
        // The page size of 10 matches the "length" parameter that fetchOrdersData sends.
        lvDepositOrders.setPageSize(10);
        listDataHandler = getLvHandler(lvDepositOrders, rolloutAdapter, 10);
        // The first load starts automatically only when no orders are held yet.
        if (orderList.isEmpty()) {
            lvDepositOrders.startRefresh(false);
        }
    }

    /**
     * indexId is the sellOrderCode cursor, and "-1" asks for the first page.
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    List<HqbRollOutVO> result = null;
                    // Only the INIT, REFRESH and SCROLL actions fetch anything. Any other action
                    // posts nothing and leaves isSending set until the fragment is rebuilt.
                    if (action == MeA.LISTVIEW_ACTION_REFRESH || action == MeA.LISTVIEW_ACTION_SCROLL
                            || action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            result = fetchOrdersData(indexId);
                            // 1033: list data loaded
                            UIHelper.sendMsgToHandler(handler, 1033, action, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            WSError wsError = new WSError(MeA.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, wsError);
                        }
                    }
                }
            }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            @SuppressWarnings("rawtypes")
            @Override
            public void handleMessage(Message msg) {
                // Stays -1 on the error path. On success it becomes the size of the returned page.
                int result = -1;
                isSending = false;
                if (msg.what == 1033) {
                    result = handleLvData(msg.obj, msg.arg1);
                    lvDepositOrders.setResultSize(result);
                    lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    // Error code 786 goes to UIHelper.commErrProcess. Other errors go to
                    // MeTools.showCommonErr, and a toast is shown only when that call returns
                    // false.
                    lvDepositOrders.setResultSize(result);
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == 786) {
                        UIHelper.commErrProcess(activity, err);
                    } else if (!MeTools.showCommonErr(activity, err)) {
                        MeTools.showToast(activity, err.getMessage());
                    }
                }
                // Runs after both data and error messages, so the refresh indicator always stops.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the number of orders in the page; an empty page returns 0 and leaves orderList
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private int handleLvData(Object obj, int action) {
        int result = 0;
        List<HqbRollOutVO> list = (List<HqbRollOutVO>) obj;
        if (!list.isEmpty()) {
            result = list.size();
            switch (action) {
            case MeA.LISTVIEW_ACTION_INIT:
                orderList.clear();
                orderList.addAll(list);
                break;
            case MeA.LISTVIEW_ACTION_REFRESH:
                orderList.clear();
                orderList.addAll(list);
            // Adds only orders whose orderCode is not already present. Example: with X, Y shown
            // and a page of Y, Z, only Z is appended.
            case MeA.LISTVIEW_ACTION_SCROLL: // 上拉加载
                if (orderList.size() > 0) {
                    for (HqbRollOutVO item : list) {
                        boolean b = false;
                        for (HqbRollOutVO temp : orderList) {
                            if (temp.orderCode.equals(item.orderCode)) {
                                b = true;
                                break;
                            }
                        }
                        if (!b) {
                            orderList.add(item);
                        }
                    }
                } else {
                    orderList = list;
                }
                break;
            }
        }
        return result;
    }

    @Override
    public void onRefresh() {
        // The "-1" cursor makes fetchOrdersData leave out sellOrderCode, so the server returns the
        // first page.
        loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // The last order's code is the cursor for the next page. With nothing listed, no request
        // is made.
        if (orderList.size() > 0) {
            loadLvData(orderList.get(orderList.size() - 1).orderCode, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
        }
    }

    /**
     * Requests up to 10 sell orders. The cursor goes in sellOrderCode, and "-1" means the first
     * page. With no network it throws WSError NET_UNAVAILABLE.
     */
    private List<HqbRollOutVO> fetchOrdersData(String lastItem) throws WSError {
        if (!MeTools.isNetAvail(getActivity())) {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(10));
        if (!"-1".equals(lastItem)) {
            params.put("sellOrderCode", lastItem);
        }
        String value = Caller.doPost1(params, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP
                + "fund/getselllist");

        return LefuTMsgParser.praseHQBRollOutlist(value).orderList;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        listDataHandler = null;
    }

}
