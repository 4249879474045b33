/*
 * Shows a paged list of HqbProfitVO income records in a pull-to-refresh list, fetching ten rows
 * per request on a background thread. onActivityCreated builds the adapter and list view, and it
 * starts a refresh when orderList is empty. The list widget then calls onRefresh or onLoadMore,
 * which go through loadLvData to fetchOrdersData. Results or WSError objects come back as Messages
 * to the handler from getLvHandler, which merges data into orderList through handleLvData and
 * redraws the list. The isSending flag is set before a request and cleared in the handler, so only
 * one request runs at a time.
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
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.HqbProfitListAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbProfitVO;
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

public class UIHqbProfitList extends Fragment implements AutoRefreshListView.IAutoListListener {
	/**
	 * The adapter is built over this list, so handleLvData changes it on the main thread and the
	 * handler then calls notifyDataSetChanged.
	 */
	private List<HqbProfitVO> orderList = new ArrayList<HqbProfitVO>();
	/**
	 * Stays true from the moment loadLvData starts a thread until the handler receives that
	 * thread's message; while it is true, further refresh or load-more requests are dropped.
	 */
	private boolean isSending = false;
	private Handler listDataHandler;
	private AutoRefreshListView lvhisOrders;
	private Activity activity;
	private HqbProfitListAdapter profityAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_hqb_fragment_history, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// initListViews calls getView(), so it can only run after onCreateView has returned the
		// inflated layout.
		initListViews();
	}
	
	private void initListViews() {
		profityAdapter = new HqbProfitListAdapter(this, orderList, R.layout.me_hqb_frg_history_item);
		lvhisOrders = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_history_listview);
		lvhisOrders.setAdapter(profityAdapter);
		lvhisOrders.enablePullLoad(true);
		lvhisOrders.setAutoListListener(this);
		// The same 10 is sent as the length parameter in fetchOrdersData.
		lvhisOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvhisOrders, profityAdapter, 10);
		if(orderList.isEmpty()) {
			lvhisOrders.startRefresh(false);//初始化数据
		}
	}
	
	/**
	 * Builds the main-thread handler that receives the worker thread's success or error message
	 * and updates the widget and adapter it was given.
	 */
	private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int loadSize) {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Cleared for every message, success or error, so the next pull can start a new
				// request.
				isSending = false;
				if (msg.what == 1041) {
					// arg1 is passed on to handleLvData as the list action that decides how the
					// page is merged.
					int sizeData = handleLvData(msg.obj, msg.arg1);
					// The row count of this page is reported to the widget, or 0 for an empty
					// page; the error branch below reports -1.
					lvhisOrders.setResultSize(sizeData);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvhisOrders.setResultSize(-1);
					WSError wse = (WSError) msg.obj;
					if(wse.getErrCode()==1042){
						UIHelper.commErrProcess(activity, wse);
					} else if (!MeTools.showCommonErr(activity, wse)) {
						MeTools.showToast(activity,wse.getMessage());
					}
				}
				// Runs for every message, so the refresh indicator is stopped after any response.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
				
			}
			
		};
	}
	
	/**
	 * Merges one fetched page into orderList according to the action and returns the page size. An
	 * empty page returns 0 and leaves orderList unchanged. Example: a load-more page of 10 rows
	 * whose first incomeDate equals that of an existing row adds only the other 9 rows, but it
	 * still returns 10.
	 */
	private int handleLvData(Object list, int what) {
		List<HqbProfitVO> datas = (List<HqbProfitVO>) list;
		int rtnSize = 0;
		   if (!datas.isEmpty()) {
			rtnSize = datas.size();
			switch (what) {
			case MeA.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(datas);
				break;
			// REFRESH replaces the list and then falls into the SCROLL merge; every new row is
			// already present there, so that merge adds nothing more.
			case MeA.LISTVIEW_ACTION_REFRESH:
				orderList.clear();
				orderList.addAll(datas);
				// fall through
			case MeA.LISTVIEW_ACTION_SCROLL:
				// 列表为空时直接使用新数据，否则只添加日期不重复的数据
				if (orderList.size() > 0) {
					// Each new row is compared by incomeDate against every existing row, so the
					// cost grows with list length times page size.
					for (HqbProfitVO vo : datas) {
						boolean isSame = false;
						for (int i = 0; i < orderList.size(); i++) {
							HqbProfitVO vo1 = orderList.get(i);
							if (vo1.incomeDate.equals(vo.incomeDate)) {
								isSame = true;
								break;
							}
						}
						if (!isSame) {
							orderList.add(vo);
						}
					}
				} else {
					orderList = datas;
				}
				
				break;
			default:
				break;
			}
		} 
		return rtnSize;
	}

	/*
	 * 刷新或初始化时加载的页面
	 */
	@Override
	public void onRefresh() {
		// -1 marks a first page: fetchOrdersData leaves out startDate when it sees this value.
		String startDateStr = "-1";
		loadLvData(startDateStr, listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}
	
	@Override
	public void onLoadMore() {
		// Nothing is requested while the list is empty; the last row's incomeDate is the starting
		// point for the next page.
		if(orderList.size()>0){
			String startDateStr = orderList.get(orderList.size()-1).incomeDate;
			loadLvData(startDateStr, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		}
	}
	
	/**
	 * 发起请求并把结果发给handler
	 * @param startDateStr
	 * @param handler
	 * @param action
	 */
	private void loadLvData(final String startDateStr, final Handler handler, final int action) {
		// A second call while a request is in flight is ignored, not queued.
		if (!isSending) {
			isSending=true;
			new Thread() {
				public void run() {
					// Only the INIT, REFRESH and SCROLL actions are fetched. Any other value starts
					// a thread that does nothing and sends no message, which leaves isSending stuck
					// at true.
					if (action == MeA.LISTVIEW_ACTION_REFRESH || action == MeA.LISTVIEW_ACTION_SCROLL || action == MeA.LISTVIEW_ACTION_INIT) {
						try {
							List<HqbProfitVO> list = fetchOrdersData(startDateStr);
							// Success is posted with what code 1041, which the handler treats as
							// data.
							UIHelper.sendMsgToHandler(handler, 1041, action, list);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * 网络请求查询的四个参数，组合数据
	 * @param startDateStr
	 * @return
	 * @throws WSError
	 */
	private List<HqbProfitVO> fetchOrdersData(String startDateStr) throws WSError {
		// 检查网络
		if (!MeTools.isNetAvail(activity)) {
			// NET_UNAVAILABLE reaches the handler's HANDLE_ERR branch in the same way as a server
			// error.
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		List<HqbProfitVO> rtnList = null;
		// 准备参数
		Map<String, String> params = new HashMap<String, String>();
		// Every request asks for ten rows for this customer and product; startDate is added only
		// for load-more calls.
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		params.put("productCode", AppConfig.productCode);
		if (!"-1".equals(startDateStr)) {
			params.put("startDate", startDateStr);
		}

		String newUrl = MeA.LEFU_CUSTOMERAPP + "fund/userprofitlist";
		String ltLoginKey = AppContext.getLtLoginKey();
		// Runs on the worker thread; a WSError thrown here propagates to loadLvData, which posts
		// it to the handler.
		String jsonStr = Caller.doPost1(params, ltLoginKey, newUrl);
		rtnList = LefuTMsgParser.praseHqbProfitListResult(jsonStr).orderList;
		return rtnList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler=null;
	}

	
}
