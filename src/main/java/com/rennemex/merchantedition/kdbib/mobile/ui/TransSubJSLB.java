/*
 * Shows a paged list of settlement records with pull-to-refresh and load-more, fetching each page
 * on a worker thread and applying it on the main thread. initListView wires the adapter, this
 * fragment as list listener and a result Handler, then starts a refresh when the list is empty.
 * onRefresh and onLoadMore go through loadLvData, which the isSending flag limits to one running
 * request. The worker calls fetchPayData and posts either the parsed page or a WSError to the
 * Handler. The Handler clears the flag, merges the page into payList through handleLvData and
 * stops the list's progress indicators.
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

public class TransSubJSLB extends Fragment implements AutoRefreshListView.IAutoListListener {

	private Activity activity;
	private AutoRefreshListView lvPayOrders;
	private PayOrdersAdapter lvPayAdapter;
	private Handler listDataHandler;

	/**
	 * Backs the adapter, which receives this list in initListView; INIT and REFRESH results are
	 * copied into it in place.
	 */
	private List<PaymentVO> payList = new ArrayList<PaymentVO>();

	/**
	 * Set before a worker starts and cleared only in the Handler, so a pull made while a request
	 * is in flight is dropped, not queued.
	 */
	private boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me_sub_pay, null);
	}

	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// Runs here rather than in onCreateView because initListView needs getView(), which
		// returns the inflated layout only after onCreateView has returned.
		initListView();
	};

	private void initListView() {
		lvPayAdapter = new PayOrdersAdapter(activity, payList,
				R.layout.me_sub_pay_listitem);
		lvPayOrders = (AutoRefreshListView) getView().findViewById(
				R.id.sub_pay_list_listview);
		lvPayOrders.enablePullLoad(true);
		lvPayOrders.setAdapter(lvPayAdapter);

		lvPayOrders.setAutoListListener(this);
		// Matches the length of 10 that fetchPayData sends with each request.
		lvPayOrders.setPageSize(10);

		listDataHandler = this.getLvHandler(lvPayOrders, lvPayAdapter, 10);

		// When the view is rebuilt while payList still holds rows, nothing is fetched and the
		// existing rows are shown.
		if (payList.isEmpty()) {
			lvPayOrders.startRefresh(false);
		}
	}

	private void loadLvData(String indexId, Handler handler, int action) {
		if (!isSending) {
			isSending = true;

			new Thread(thePaySeachThreadStuff(indexId, handler, action))
					.start();
		}
	}

	private Runnable thePaySeachThreadStuff(final String indexId,
			final Handler handler, final int action) {
		return new Runnable() {
			@Override
			public void run() {
				// Only the INIT, REFRESH and SCROLL (load more) list actions send a request
				if (action == MeA.LISTVIEW_ACTION_REFRESH
						|| action == MeA.LISTVIEW_ACTION_SCROLL
						|| action == MeA.LISTVIEW_ACTION_INIT) {
					try {
						List<PaymentVO> codesList = fetchPayData(indexId);

						// arg1 carries the action so the Handler can tell handleLvData whether to
						// replace or append; 787 is the success code the Handler checks.
						UIHelper.sendMsgToHandler(handler,
								787, action,
								codesList);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								action, e);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								action, new WSError(MeA.FINAL_ERR));
					}
				}
			}
		};
	}

	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pagSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first, on success and on error alike, so the next pull can start a
				// request.
				isSending = false;
				if (msg.what == 787) {
					int curListSize = handleLvData(msg.obj, msg.arg1);

					lvPayOrders.setResultSize(curListSize);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvPayOrders.setResultSize(-1);
					WSError feObj = (WSError) msg.obj;
					// Error code 788 goes to UIHelper.commErrProcess; for any other code
					// showCommonErr gets the first chance, and a toast of the raw message is shown
					// only when it returns false.
					if (feObj.getErrCode() == 788) {
						UIHelper.commErrProcess(activity, feObj);
					} else {
						if (!MeTools.showCommonErr(activity, feObj)) {
							MeTools.showToast(activity, feObj.getMessage());
						}
					}
				}
				// Runs for every message, so the refresh and load-more indicators stop and the
				// list redraws even after an error.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the size of the received page, not the number of rows added; an empty page returns 0
	 * and leaves payList untouched. INIT and REFRESH replace all rows, while SCROLL appends only
	 * records whose settleId is not yet present. Example: rows A, B, C and a page C, D append D
	 * and return 2.
	 */
	private int handleLvData(Object object, int what) {
		int rtSize = 0;
		List<PaymentVO> newOrderList = (List<PaymentVO>) object;
		if (!newOrderList.isEmpty()) {
			rtSize = newOrderList.size();
			switch (what) {
			case MeA.LISTVIEW_ACTION_INIT:
				payList.clear();
				payList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				payList.clear();
				payList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				if (payList.size() > 0) {
					for (PaymentVO order : newOrderList) {
						boolean isExist = false;
						for (PaymentVO itemOrder : payList) {
							if (itemOrder.settleId.equals(order.settleId)) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							payList.add(order);
						}
					}
				} else {
					payList = newOrderList;
				}
				break;
			default:
				break;
			}
		}

		return rtSize;
	}

	/**
	 * Throws NET_UNAVAILABLE before any request when the network is down. Sends the customer
	 * number, a page length of 10 and, unless indexId is "-1", the settleId to page after.
	 */
	private List<PaymentVO> fetchPayData(String indexId) throws WSError {
		List<PaymentVO> rtList = null;
		if (!MeTools.isNetAvail(activity)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		String ltLoginKey = AppContext.getLtLoginKey();
		Map<String, String> para = new HashMap<String, String>();
		para.put("customerNo", AppContext.getCustomerNo());
		para.put("length", String.valueOf(10));
		if (!"-1".equals(indexId)) {
			para.put("settleId", indexId);
		}
		String url = MeA.LEFU_CUSTOMERAPP
				+ "settle/getsettlebilllist";
		String xmlResp = Caller.doPost1(para, ltLoginKey, url);

		rtList = LefuTMsgParser.parsePayOrderData(xmlResp).orderList;

		return rtList;
	}

	@Override
	public void onLoadMore() {
		// The last row's settleId is the cursor for the next page; with no rows, load-more does
		// nothing.
		if (payList.size() > 0) {
			loadLvData(payList.get(payList.size() - 1).settleId,
					listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		}

	}

	@Override
	public void onRefresh() {
		// "-1" makes fetchPayData omit settleId, so the first page is requested.
		loadLvData("-1", listDataHandler,
				MeA.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}

}
