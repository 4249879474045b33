/*
 * Shows a paged list of rollin orders in a pull-to-refresh list and lets the user cancel one of
 * them. Each load runs on a background thread that calls fetchOrdersData and posts either the page
 * or a WSError to listDataHandler. On the main thread, listDataHandler merges the page into
 * orderList according to the action and stops the list's indicators. When handler receives a
 * message with what 1 carrying an HqbRollinVO under "lidata", it stores that order's code and
 * shows Mydialog; the dialog's OK button sets cancelreason and calls cancelOrder, whose reply
 * returns to handler and refreshes the list on success. Loads and cancels share one isSending
 * flag, so only one request runs at a time, and whichever handler receives the reply clears it.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.HqbRollinListAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbCancelOrderResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbRollinVO;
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

public class UIHqbRollinList extends Fragment implements AutoRefreshListView.IAutoListListener
{

    private HqbRollinListAdapter depositAdapter;
    /**
     * Backing list handed to the adapter. INIT and REFRESH clear and refill this same list in
     * place, so the adapter keeps showing it.
     */
    private List<HqbRollinVO> orderList = new ArrayList<HqbRollinVO>();
    private AutoRefreshListView lvDepositOrders;

    private Activity activity;
    private Handler listDataHandler;
    /**
     * Set in handler case 1 before the dialog is shown, and read later by the cancel thread when
     * it builds its request.
     */
    private String cancelOrderCode;
    /**
     * Starts as the intent's "cancelreason" extra, which is null when the extra is absent. The
     * dialog's OK button overwrites it before each cancel.
     */
    private String cancelreason;

    /**
     * Shared by loadLvData and cancelOrder. While it is set, both return without starting a
     * thread.
     */
    private boolean isSending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.me_hqb_fragment_deposit, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        cancelreason = activity.getIntent().getStringExtra("cancelreason");
        initListViews();
    }

    private void initListViews() {
        // The adapter receives the cancel handler, not listDataHandler, so any message it sends is
        // handled by the cancel flow below.
        depositAdapter = new HqbRollinListAdapter(activity, orderList, R.layout.me_hqb_frg_deposit_listitem, handler);
        lvDepositOrders = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_deposit_listview);
        lvDepositOrders.enablePullLoad(true);
        lvDepositOrders.setAdapter(depositAdapter);
        lvDepositOrders.setAutoListListener(this);
        // The page size of 10 matches the "length" parameter that fetchOrdersData sends.
        lvDepositOrders.setPageSize(10);
        listDataHandler = getLvHandler(lvDepositOrders, depositAdapter, 10);
        // Only an empty list starts a load automatically. A recreated view that still holds orders
        // keeps them.
        if (orderList.isEmpty()) {
            lvDepositOrders.startRefresh(false);
        }
    }

    /**
     * indexId is the paging cursor, and "-1" asks for the first page. action travels back to the
     * handler in arg1, so the reply can be merged correctly.
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    List<HqbRollinVO> result = null;
                    // Only the INIT, REFRESH and SCROLL actions fetch anything. Any other action
                    // starts a thread that posts nothing and leaves isSending set.
                    if (action == MeA.LISTVIEW_ACTION_REFRESH || action == MeA.LISTVIEW_ACTION_SCROLL ||
                            action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            result = fetchOrdersData(indexId);
                            // 1031: list data loaded
                            UIHelper.sendMsgToHandler(handler, 1031, action, result);
                        } catch (WSError e) {
                            // Errors are sent as what HANDLE_ERR with the action in arg1, so the
                            // list handler can tell them apart from data messages.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            // Any unexpected failure is posted as a FINAL_ERR WSError, so the UI
                            // thread always receives a WSError it can show.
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
            public void handleMessage(Message msg) {
                // Stays -1 on the error path. On success it becomes the size of the returned page.
                int result = -1;
                // Cleared before the message type is checked, so every reply, whether data or
                // error, frees the next request.
                isSending = false;
                if (msg.what == 1031) {
                    result = handleLvData(msg.obj, msg.arg1);
                    lvDepositOrders.setResultSize(result);
                    // The load-more footer is given a label with the current local time appended.
                    lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    lvDepositOrders.setResultSize(result);
                    WSError err = (WSError) msg.obj;
                    // Error code 786 goes to UIHelper.commErrProcess. Other errors go to
                    // MeTools.showCommonErr, and a toast with the error message is shown only when
                    // that call returns false.
                    if (err.getErrCode() == 786) {
                        UIHelper.commErrProcess(activity, err);
                    } else if (!MeTools.showCommonErr(activity, err)) {
                        MeTools.showToast(activity, err.getMessage());
                    }
                }
                // Runs for every message, so the refresh indicator stops and the list redraws
                // after both success and error.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }

        };
    }

    /**
     * Returns the number of orders in the page; an empty page returns 0 and leaves orderList
     * untouched. INIT and REFRESH both replace the whole list with the page.
     */
    private int handleLvData(Object obj, int action) {
        int result = 0;
        List<HqbRollinVO> list = (List<HqbRollinVO>) obj;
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
                break;
            // Appends only orders whose orderCode is not already listed. Example: with A, B, C
            // shown and a page of C, D, only D is added.
            case MeA.LISTVIEW_ACTION_SCROLL: // 上拉加载
                if (orderList.size() > 0) {
                    for (HqbRollinVO item : list) {
                        boolean b = false;
                        for (HqbRollinVO temp : orderList) {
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

        // The "-1" cursor makes fetchOrdersData leave out the orderCode parameter, so the server
        // returns the first page.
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
     * Fetches one page of up to 10 rollin orders after lastItem. With no network it throws WSError
     * NET_UNAVAILABLE before any request is sent.
     */
    private List<HqbRollinVO> fetchOrdersData(String lastItem) throws WSError {
        if (!MeTools.isNetAvail(activity)) {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(10));
        // On the first page no orderCode is sent. On later pages the last shown code is sent.
        if (!"-1".equals(lastItem)) {
            params.put("orderCode", lastItem);
        }
        String value = Caller.doPost1(params, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP
                + "fund/getincomelist");

        return LefuTMsgParser.praseHqbRollinListResult(value).orderList;
    }

    /**
     * Checks the network on the calling thread and shows a toast if it is unavailable. Otherwise
     * it shows the progress dialog and posts the server reply, what 1029, or a WSError to handler.
     */
    private void cancelOrder() {
        getActivity().getIntent().getStringExtra("cancelreason");
        if (!MeTools.isNetAvail(activity)) {
            MeTools.showNetUnavailable(activity);
            return;
        } else {
            // This flag is set before the isSending check, so it is set even when another request
            // blocks this cancel.
            AppContext.isNeedLoad = true;
            if (!isSending) {
                isSending = true;
                MeTools.showDialog(activity);
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        // Both fields are read when the thread runs, so they hold the values set
                        // by the dialog just before the call.
                        params.put("orderCode", cancelOrderCode);
                        params.put("revokeReason", cancelreason);
                        try {
                            String value = Caller.doPost1(params, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP
                                    + "fund/cancelorder");
                            HqbCancelOrderResult object = LefuTMsgParser.praseHQBCancelOrder(value);
                            // 1029: order cancelled
                            UIHelper.sendMsgToHandler(handler, 1029, object);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            WSError wsError = new WSError(MeA.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, wsError);
                        }
                    }
                }.start();
            }
        }
    }

    private Dialog dialog;

    /**
     * Every message, including case 1, closes the progress dialog and clears isSending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            isSending = false;
            switch (msg.what) {
            case 1029:
                onRefresh();
                break;
            case 1: // 撤单
                Bundle bundle = msg.getData();
                HqbRollinVO item = (HqbRollinVO) bundle.getSerializable("lidata");
                cancelOrderCode = item.orderCode;
                // Kept in a field so that Mydialog's own onClick can dismiss it.
                dialog = new Mydialog(activity, R.style.MyDialogs);
                dialog.show();

                break;
            case MeA.HANDLE_ERR:
                WSError err = (WSError) msg.obj;
                // Error code 1030 reloads the list first and then passes the error to
                // UIHelper.commErrProcess.
                if (err.getErrCode() == 1030) {
                    onRefresh();
                    UIHelper.commErrProcess(activity, err);
                } else if (!MeTools.showCommonErr(activity, err)) {
                    MeTools.showToast(activity, err.getMessage());
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Inner dialog that asks for a cancel reason. It writes the fragment's cancelreason field and
     * calls cancelOrder directly.
     */
    class Mydialog extends Dialog implements android.view.View.OnClickListener {
        public Mydialog(Context context) {
            super(context);
        }

        public Mydialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.me_cancelreason);
            findViewById(R.id.cancle_ok).setOnClickListener(this);
            findViewById(R.id.cancle_cancle).setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.cancle_cancle:
                dialog.dismiss();
                break;
            case R.id.cancle_ok:
                EditText cancelreason_editext = (EditText) findViewById(R.id.cancelreason_editext);
                cancelreason = cancelreason_editext.getText().toString();
                // If the field is left empty, a default reason from string resources is used
                // instead.
                if ("".equals(cancelreason) | cancelreason == null) {
                    cancelreason = getString(R.string.hqb_cancle_xtreason);
                }
                // cancelOrder runs before the dialog closes. It reads cancelOrderCode, which was
                // set when the dialog was opened.
                cancelOrder();
                dialog.dismiss();
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        listDataHandler = null;
        handler = null;
    }

}
