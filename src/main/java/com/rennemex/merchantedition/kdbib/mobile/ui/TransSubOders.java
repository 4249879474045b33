/*
 * Lists transaction orders with pull-to-refresh and load-more, and opens UITransDetail for a
 * tapped row. initListView wires the adapter, a row-click listener, this fragment as list listener
 * and a result Handler, then starts a refresh when the list is empty. onRefresh and onLoadMore
 * call loadLvData, which the isSending flag limits to one worker thread. The worker calls
 * fetchOrdersData and posts the page with code 785, or a WSError with HANDLE_ERR, carrying the
 * list action in arg1. The Handler clears the flag, merges the page into orderList through
 * handleLvData and stops the list's progress indicators.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.TransOrdersAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.TransOrderVO;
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

public class TransSubOders extends Fragment implements View.OnClickListener,
		AutoRefreshListView.IAutoListListener {

	private Activity activity;
	private AutoRefreshListView lvTransOrders;
	private TransOrdersAdapter lvTransAdapter;
	private Handler listDataHandler;

	/**
	 * Backs the adapter, and the row-click listener indexes it; INIT and REFRESH results are
	 * copied into it in place.
	 */
	private List<TransOrderVO> orderList = new ArrayList<TransOrderVO>();

	/**
	 * Set before a worker starts and cleared only in the Handler, so requests made while one is in
	 * flight are dropped.
	 */
	private boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me_trans_orders, null);
	}

	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initListView();
	};

	private void initListView() {
		lvTransAdapter = new TransOrdersAdapter(activity, orderList,
				R.layout.me_trans_orders_listitem);
		lvTransOrders = (AutoRefreshListView) getView().findViewById(
				R.id.trans_order_list_listview);
		lvTransOrders.enablePullLoad(true);
		lvTransOrders.setAdapter(lvTransAdapter);
		lvTransOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 位置0是headerview，不处理
				if (position == 0) {
					return;
				}
				// The header takes position 0, so list position 1 maps to orderList.get(0).
				TransOrderVO order = orderList.get(position - 1);
				if (order == null) {
					return;
				}
				MeA.i("order:" + order.externalId + "position:"
						+ position);
				// The detail screen gets only the order's externalId as the "externalId" extra.
				Intent intent = new Intent(activity, UITransDetail.class);
				intent.putExtra("externalId", order.externalId);
				startActivity(intent);
			}
		});

		lvTransOrders.setAutoListListener(this);
		// Matches the length of 10 that fetchOrdersData sends with each request.
		lvTransOrders.setPageSize(10);

		listDataHandler = this.getLvHandler(lvTransOrders, lvTransAdapter, 10);

		// A rebuilt view with rows already in orderList shows them without fetching.
		if (orderList.isEmpty()) {
			lvTransOrders.startRefresh(false);
		}
	}

	private void loadLvData(String indexId, Handler handler, int action) {
		if (!isSending) {
			isSending = true;

			new Thread(theOrdersSeachThreadStuff(indexId, handler, action))
					.start();
		}
	}

	private Runnable theOrdersSeachThreadStuff(final String indexId,
			final Handler handler, final int action) {
		return new Runnable() {
			@Override
			public void run() {
				// Only the INIT, REFRESH and SCROLL (load more) list actions send a request
				if (action == MeA.LISTVIEW_ACTION_REFRESH
						|| action == MeA.LISTVIEW_ACTION_SCROLL
						|| action == MeA.LISTVIEW_ACTION_INIT) {
					try {
						List<TransOrderVO> codesList = fetchOrdersData(indexId);

						// arg1 carries the action so the Handler can choose between replacing and
						// appending; 785 is the success code it checks.
						UIHelper.sendMsgToHandler(handler,
								785, action,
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
				// Cleared before anything else so the next pull works after success or error.
				isSending = false;
				if (msg.what == 785) {
					int curListSize = handleLvData(msg.obj, msg.arg1);

					lvTransOrders.setResultSize(curListSize);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvTransOrders.setResultSize(-1);
					WSError feObj = (WSError) msg.obj;
					// Error code 786 goes to UIHelper.commErrProcess; for other codes
					// showCommonErr is tried first, with a toast of the message only when it
					// returns false.
					if (feObj.getErrCode() == 786) {
						UIHelper.commErrProcess(activity, feObj);
					} else {
						if (!MeTools.showCommonErr(activity, feObj)) {
							MeTools.showToast(activity, feObj.getMessage());
						}
					}
				}
				// Runs for every message so the indicators stop and the rows redraw in every case.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the size of the received page, or 0 for an empty page, which leaves orderList
	 * unchanged. INIT and REFRESH replace all rows, while SCROLL appends only orders whose
	 * externalId is not yet in the list. Example: rows with externalIds X, Y and a page Y, Z
	 * append Z and return 2.
	 */
	private int handleLvData(Object object, int what) {
		int rtSize = 0;
		List<TransOrderVO> newOrderList = (List<TransOrderVO>) object;
		if (!newOrderList.isEmpty()) {
			rtSize = newOrderList.size();
			MeA.i("newOrderList.size()---------->"
					+ newOrderList.size());
			switch (what) {
			case MeA.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				if (orderList.size() > 0) {
					for (TransOrderVO order : newOrderList) {
						boolean isExist = false;
						for (TransOrderVO itemOrder : orderList) {
							if (itemOrder.externalId.equals(order.externalId)) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							orderList.add(order);
						}
					}
				} else {
					orderList = newOrderList;
				}
				break;
			default:
				break;
			}
		}

		return rtSize;
	}

	/**
	 * Throws NET_UNAVAILABLE when the network is down. It sends the customer number, a page length
	 * of 10 and, unless indexId is "-1", the orderId to page after, then returns the parsed
	 * orderList.
	 */
	private List<TransOrderVO> fetchOrdersData(String indexId) throws WSError {
		List<TransOrderVO> rtList = null;
		if (!MeTools.isNetAvail(activity)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		String ltLoginKey = AppContext.getLtLoginKey();
		Map<String, String> para = new HashMap<String, String>();
		para.put("customerNo", AppContext.getCustomerNo());
		para.put("length", String.valueOf(10));
		if (!"-1".equals(indexId)) {
			para.put("orderId", indexId);
		}
		String url = MeA.LEFU_CUSTOMERAPP_NEW + "order/getorderlist";
		String xmlResp = Caller.doPost1(para, ltLoginKey, url);

		rtList = LefuTMsgParser.parseTransOrderData(xmlResp).orderList;

		return rtList;
	}

	@Override
	public void onLoadMore() {
		// The last row's orderId is the cursor for the next page; an empty list starts no load.
		if (orderList.size() > 0) {
			loadLvData(orderList.get(orderList.size() - 1).orderId,
					listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		}

	}

	@Override
	public void onRefresh() {
		// "-1" makes fetchOrdersData omit orderId, so the first page is requested.
		loadLvData("-1", listDataHandler,
				MeA.LISTVIEW_ACTION_REFRESH);
	}

	/**
	 * The switch has only a default branch, so clicks delivered here have no effect.
	 */
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}
}
