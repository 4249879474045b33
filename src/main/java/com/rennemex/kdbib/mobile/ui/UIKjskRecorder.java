/*
 * Shows the merchant's quick-collection records in a pull-to-refresh list that loads one page per
 * request. A refresh resets to page 1 and replaces the rows. Loading more asks for the next page
 * and appends it. Each load runs on a worker thread and posts its result, tagged with the action,
 * to a handler, which merges the rows, updates the list state and reports errors. The page count
 * from each reply caps how far loading more can go.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KjskTransAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskTransRecorderResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收款记录
 */
@Deprecated
public class UIKjskRecorder extends BasicActivity implements View.OnClickListener,AutoRefreshListView.IAutoListListener{
	private AutoRefreshListView listview;
	private List<KjskTransRecorderVO> orderList = new ArrayList<KjskTransRecorderVO>();
	/**
	 * Lets only one load run at a time; every message the list handler receives clears it.
	 */
	private boolean isSending = false;
	private KjskTransAdapter adapter;
	private Handler listDataHandler;
	/**
	 * Page to request next.
	 */
	private int pageIndex = 1;
	/**
	 * Last page number from the server's latest reply, used as an upper bound for pageIndex.
	 */
	private int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_sk_recorder);
		initViews();
	}
	private void initViews() {
		adapter = new KjskTransAdapter(this, orderList,R.layout.kjsk_trans_order_item);
		((TextView) findViewById(R.id.main_head_title)).setText("收款记录");
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		listview = (AutoRefreshListView) findViewById(R.id.kjsk_sk_recorder_listview);
		listview.enablePullLoad(true);
		listview.setAdapter(adapter);
		listview.setAutoListListener(this);
		// The handler reads and decrements the pageIndex field directly, so the value passed here
		// is not used inside it.
		listDataHandler = getLvHandler(listview, adapter, pageIndex);
		// Always true on first creation, so the screen starts with a refresh of the list.
		if (orderList.isEmpty()) {
			listview.startRefresh(false);
		}
	}
	/**
	 * 异步载入数据
	 * 
	 * @param indexId
	 *            页码
	 * @param action
	 *            257:初始化 258:下拉刷新数据 259:加载更多
	 */
	private void loadLvData(final String indexId, final Handler handler,final int action) {
		// A call made while a load is running is dropped with no reply.
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Message msg = new Message();
					// Only the INIT, REFRESH and SCROLL actions post a reply. Any other action leaves isSending true
					// with no reply, so later loads would be blocked.
					if(action==A.LISTVIEW_ACTION_REFRESH||action==A.LISTVIEW_ACTION_SCROLL||action==A.LISTVIEW_ACTION_INIT){
						// from server
						try {
							List<KjskTransRecorderVO> lvData = fetchOrdersData(indexId);
							msg.what = A.KJSK_ORDER_LIST_SUCCESS;
							msg.obj = lvData;
						} catch (WSError e) {
							msg.what = A.HANDLE_ERR;
							msg.obj = e;
						} catch (Exception e) {
							AppConfig2.logError("final err,", e);
							msg.what = A.HANDLE_ERR;
							// Unexpected failures are wrapped as a FINAL_ERR WSError so the handler only
							// ever has to deal with WSError.
							msg.obj = new WSError(A.FINAL_ERR);
						}
						// The handler treats arg1 as this action when merging rows or rolling back
						// the page.
						UIHelper.sendMsgToHandler(handler, msg.what, action, msg.obj);
					}
				}
			}.start();
		}
	}
	private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,int pageIndex) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// isSending is cleared first, so success and error both allow the next load.
				isSending = false;
				// 1093: 成功, 512: 失败
				if (msg.what == A.KJSK_ORDER_LIST_SUCCESS) {
					// setResultSize gets the number of rows in this page, and -1 on error.
					int lvDataSize = handleLvData(msg.obj, msg.arg1);
					listview.setResultSize(lvDataSize);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					listview.setResultSize(-1);
					// A failed load-more undoes the page step, so the same page is tried again:
					// for example, pageIndex 3 falls back to 2, and the next load-more asks for 3.
					if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
						UIKjskRecorder.this.pageIndex -= 1;
					}
					WSError e = (WSError) msg.obj;
					if(e.getErrCode()==A.KJSK_ORDER_LIST_FAILDE){
						UIHelper.commErrProcess(UIKjskRecorder.this, e);
					}
					else if (!Tools.showCommonErr(UIKjskRecorder.this, e)) {
						Tools.showToast(UIKjskRecorder.this, e.getMessage());
					}
				}
				// Runs for both outcomes so that the list's refresh indicator never stays on.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}
	/**
	 * what is the list action. INIT and REFRESH replace the rows and SCROLL appends them. An empty
	 * page changes nothing, so an empty refresh keeps the old rows.
	 */
	private int handleLvData(Object data, int what) {
		List<KjskTransRecorderVO> orders = (List<KjskTransRecorderVO>) data;
		int lvDataSize = orders.isEmpty() ? 0 : orders.size();
		if (!orders.isEmpty()) {
		switch (what) {
			case A.LISTVIEW_ACTION_INIT:
				// 初始化
				orderList.clear();
				orderList.addAll(orders);
				break;
			case A.LISTVIEW_ACTION_REFRESH:
				// 下拉刷新数据 / 更新
				orderList.clear();
				orderList.addAll(orders);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				// 加载更多
				for (KjskTransRecorderVO t : orders) {
					orderList.add(t);
				}
				break;
			default:
				break;
		}
		}
		return lvDataSize;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * 加载数据
	 */

private List<KjskTransRecorderVO> fetchOrdersData(String tpName) throws WSError{
	// The network check comes first, so being offline gives NET_UNAVAILABLE even past the last
	// page.
	if(!Tools.isNetAvail(UIKjskRecorder.this)){
		throw new WSError(A.NET_UNAVAILABLE);
	}
	double parsePage = Tools.parse(String.valueOf(page));
	double parsePageIndex = Tools.parse(String.valueOf(pageIndex));
	// Past the last page, no request is sent. With page 3, load-more moves pageIndex to 4, an
	// empty list is returned, and the handler gets size 0.
	if(parsePageIndex <= parsePage){
	Map<String,String> pp=new HashMap<String,String>();
	pp.put("customerNo",AppContext.getCustomerNo());
    pp.put("page", tpName);
	 String result=Caller.doPost1(pp, AppContext.getLtLoginKey(), AppConfig2.LEFU_CUSTOMERAPP+ "fastPay/fastPayOrderQuery");
	 KjskTransRecorderResult transRecorderResult= LefuTMsgParser.parseKjskTransRecorderResult(result);
	 // Throws NumberFormatException if the reply has no numeric page. That case becomes a
	 // FINAL_ERR WSError in loadLvData.
	 page = Integer.parseInt(transRecorderResult.page);
	return transRecorderResult.list;
	}else{
		return new ArrayList<KjskTransRecorderVO>();
	}
}
	@Override
	public void onRefresh() {
		// page is reset too, so the page-1 request always passes the bound check; if a load is
		// running, the reset stays but the request is dropped.
		pageIndex = 1;
		page = 1;
		loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
	}
	@Override
	public void onLoadMore() {
		// Skipped while a load is in flight, so pageIndex only advances for a request that is sent.
		if (isSending) {
			return;
		}
		// Advances before sending; the error handler steps it back if the page fails.
		pageIndex += 1;
		loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_SCROLL);
	}
	
}
