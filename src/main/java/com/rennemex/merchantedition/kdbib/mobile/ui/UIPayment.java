/*
 * Shows a paged list of settlement bills for the current customer, loaded through an
 * AutoRefreshListView. The first load at creation and each pull-to-refresh fetch the first page
 * with the index "-1", while onLoadMore fetches the page after the last item's settleId.
 * loadLvData runs fetchPayData on a worker thread and posts either the list (what 787) or a
 * WSError (HANDLE_ERR) to the handler built by getLvHandler. That handler merges the list through
 * handleLvData, updates the list view state and refreshes the adapter. isSending is shared by
 * these steps so only one load runs at a time, and only the handler clears it.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.PayOrdersAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.PaymentVO;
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

public class UIPayment extends Activity implements AutoRefreshListView.IAutoListListener,
		View.OnClickListener {

	private AutoRefreshListView lvPayOrders;
	private Handler listDataHandler;
    private List<PaymentVO> payList = new ArrayList<PaymentVO>();
    private PayOrdersAdapter lvPayAdapter;
    private boolean isSending = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sub_pay);
        initViews();
        initListView();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.main_head_title);
        tvTitle.setText(R.string.tab_title_pay);

        ImageView ivBack = (ImageView) findViewById(R.id.main_head_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
    }

    private void initListView() {
        lvPayAdapter = new PayOrdersAdapter(this, payList,
                R.layout.me_sub_pay_listitem);
        lvPayOrders = (AutoRefreshListView) findViewById(R.id.sub_pay_list_listview);
        lvPayOrders.enablePullLoad(true);
        lvPayOrders.setAdapter(lvPayAdapter);
        lvPayOrders.setAutoListListener(this);
        // Page size 10 matches the "length" of 10 sent in fetchPayData and the pageSize passed to
        // the handler.
        lvPayOrders.setPageSize(10);

        listDataHandler = getLvHandler(lvPayOrders, lvPayAdapter,
                10);

		// payList is still the new empty list at this point in onCreate, so the first refresh
		// always starts here.
		if (payList.isEmpty()) {
		    lvPayOrders.startRefresh(false);
		}
	}
	
	
	private void loadLvData(final String indexId,
			final Handler lvHandler, final int action) {
        // A call made while a load is running is ignored, and the list view is not told; isSending
        // clears only when the handler receives a reply.
        if (!isSending) {
            isSending = true;

            new Thread() {
                @Override
                public void run() {
                    // Only the INIT, REFRESH and SCROLL actions fetch data. For any other action
                    // the thread does nothing, and no reply is sent.
                    if (action == MeA.LISTVIEW_ACTION_REFRESH
                            || action == MeA.LISTVIEW_ACTION_SCROLL
                            || action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            List<PaymentVO> list = fetchPayData(indexId);

                            // 787 marks a successful page, and arg1 carries the action so the
                            // handler knows how to merge it.
                            UIHelper.sendMsgToHandler(lvHandler,
                                    787, action,
                                    list);

                        } catch (WSError error) {
                            UIHelper.sendMsgToHandler(lvHandler,
                                    MeA.HANDLE_ERR, action, error);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            // Unexpected failures are wrapped as a FINAL_ERR WSError, so the handler
                            // has a single error path.
                            WSError err = new WSError(
                                    MeA.FINAL_ERR);

                            UIHelper.sendMsgToHandler(lvHandler,
                                    MeA.HANDLE_ERR, action, err);
                        }
                    }
                }
            }.start();
        }
    }

	// 异步加载数据处理Handler
	private Handler getLvHandler(final AutoRefreshListView lv,
            final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            @Override
			public void handleMessage(final Message msg) {
                isSending = false;

                if (msg.what == 787) {
                    List<PaymentVO> list = (List<PaymentVO>) msg.obj;

                    // handleLvData returns the number of items in the fetched page (0 when it is
                    // empty), passed to setResultSize; the error branch passes -1 instead.
                    int res = handleLvData(list, msg.arg1);

                    lvPayOrders.setResultSize(res);

                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    lvPayOrders.setResultSize(-1);

                    WSError err = (WSError) msg.obj;

                    // Error code 788 goes to UIHelper.commErrProcess; other errors are shown by
                    // showCommonErr when it handles them, or else as a toast.
                    if (err.getErrCode() == 788) {
                        UIHelper.commErrProcess(UIPayment.this,
                                err);
                    } else if (!MeTools
                            .showCommonErr(UIPayment.this,
                                    err)) {
                        MeTools
                                .showToast(UIPayment.this,
                                        err.getMessage());
                    }

                }

                // Both branches end the refresh and notify the adapter, so the list view leaves
                // its loading state on success and on error.
                lv.stopRefresh();

                adapter.notifyDataSetChanged();
            }
        };
    }

	/**
	 * INIT and REFRESH replace the contents of payList, while SCROLL appends only items whose
	 * settleId is not already present, checked by a linear scan. An empty page changes nothing and
	 * returns 0. The return value counts duplicates too: a page of 10 with 3 already shown returns
	 * 10 but adds 7.
	 */
	private int handleLvData(final Object listInfo, final int what) {
    int size = 0;
    List<PaymentVO> lvData = (List<PaymentVO>) listInfo;
    if (!lvData.isEmpty()) {
    	size = lvData.size();
        switch (what) {
            case MeA.LISTVIEW_ACTION_INIT:
                payList.clear();
                payList.addAll(lvData);
                break;
            case MeA.LISTVIEW_ACTION_REFRESH:
                payList.clear();
                payList.addAll(lvData);
                break;
            case MeA.LISTVIEW_ACTION_SCROLL:
				if (payList.size() > 0) {
                    for (PaymentVO paymentVO : lvData) {

                        boolean b = false;

                        for (PaymentVO aPayList : payList) {
                            if (aPayList.settleId.equals(paymentVO.settleId)) {
                                b = true;
                                break;
                            }
                        }

                        if (!b) {
                            payList.add(paymentVO);
                        }

                    }
                } else {
                    // When payList is empty, the fetched list object itself becomes payList.
                    payList = lvData;
                }
                break;
            default:
                break;
        }
    }
    return size;
}
	
	private List<PaymentVO> fetchPayData(final String indexId) throws WSError{

        // With no network the request is not attempted, and WSError NET_UNAVAILABLE goes to the
        // error branch.
        if (!MeTools.isNetAvail(this)) {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(10));
        // "-1" requests the first page, so no settleId is sent; any other value is the settleId of
        // the last item shown, used as the cursor.
        if(!"-1".equals(indexId)) {
        	params.put("settleId", indexId);
        }
        // Posted with the login key to settle/getsettlebilllist; the parsed reply's orderList is
        // the page returned to the worker thread.
        String resp = Caller.doPost1(params, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP + "settle/getsettlebilllist");

        return LefuTMsgParser.parsePayOrderData(resp).orderList;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

		case R.id.main_head_back:
			finish();
			break;

		}

	}

	@Override
	public void onLoadMore() {
		// More is loaded only when at least one item is shown, since the cursor is the last item's
		// settleId.
		if(payList.size()>0){
			loadLvData(payList.get(payList.size()-1).settleId, listDataHandler,
	                MeA.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
        loadLvData("-1", listDataHandler,
                MeA.LISTVIEW_ACTION_REFRESH);
	}
}
