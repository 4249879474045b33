/*
 * Shows the customer's transfer history as a paged list in an AutoRefreshListView. Pull-to-refresh
 * restarts from page 0 and load-more moves on to the next page. Each request runs on a background
 * thread that posts the parsed rows, or a WSError, to a Handler on the UI thread. That handler
 * merges rows into historylist through handleLvData, reports the result size to the list and
 * clears isSending, which keeps a second request from starting while one is pending. Conversion
 * turns the server's total record count into a last page index kept in page, and fetchOrdersData
 * requests no page beyond it.
 */
package com.rennemex.kdbib.mobile.ui;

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

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KKMyAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HistoryBean;
import com.rennemex.kdbib.mobile.client.bean.lefut.HistorylistResult;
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

public class UIHistoryActivity extends BasicActivity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

	private boolean isSending = false;
	private List<HistoryBean> historylist= new ArrayList<HistoryBean>();
	private TextView  main_head_title;
	private ImageView  main_head_back;
	private AutoRefreshListView xListView;
	private KKMyAdapter adapter;
	private Handler handler;
	/**
	 * Zero-based index of the page most recently requested; load-more raises it and a failed
	 * load-more lowers it again.
	 */
	private int pageindex = 0;
	/**
	 * Last page index as a string, taken from the server's total via Conversion, and reset to "0"
	 * together with pageindex on refresh.
	 */
	private String page = "0";

	protected static final int IMPOART_SUCCESS = 0;

	protected static final int IMPOART_FAIL = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		Tools.figureCount(UIHistoryActivity.this, "load_card_to_card_history");
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setVisibility(View.VISIBLE);
		main_head_title.setText("转账记录");

		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);

		xListView = (AutoRefreshListView) findViewById(R.id.xListView);
		adapter = new KKMyAdapter(this, historylist);
		setListView();
	}

	private void setListView() {
		xListView.setAdapter(adapter);
		xListView.enablePullLoad(true);
		// This is the same 10 by which Conversion divides the total record count.
		xListView.setPageSize(10);
		xListView.setAutoListListener(this);
		// The handler is built once, after the list and adapter exist; the pageindex passed in is
		// its value at that moment, 0.
		handler = getLvHandler(xListView, adapter, pageindex);
		// Only an empty list triggers the initial refresh here.
		if(historylist.isEmpty()){
			xListView.startRefresh(false);
		}
	}

	@Override
	public void onRefresh() {
		pageindex = 0;
		page = "0";
		// REFRESH replaces the list contents, SCROLL appends, and INIT also replaces; these codes
		// are echoed back as msg.arg1.
		loadLvData(String.valueOf(pageindex), handler, A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// pageindex is raised before the request only when no other request is in flight.
		if (isSending) {
			return;
		}
		pageindex++;
		loadLvData(String.valueOf(pageindex), handler, A.LISTVIEW_ACTION_SCROLL);
	}

	/*
	 * 数据获取(分页)
	 * */
	private void loadLvData(final String indexId, final Handler handler, final int action) {

			// The flag is set on the UI thread before the thread starts and is cleared only in the
			// handler, so at most one request is outstanding.
			if (isSending) {
				return;
			}
			isSending = true;
			new Thread(){

				@Override
				public void run() {
					try {
						if(action == A.LISTVIEW_ACTION_REFRESH || action == A.LISTVIEW_ACTION_SCROLL || action == A.LISTVIEW_ACTION_INIT){
							// Runs the network call off the UI thread; the result goes back to the
							// handler as message 1033, and any failure as HANDLE_ERR.
							UIHelper.sendMsgToHandler(handler, 1033, action, fetchOrdersData(indexId));
						}
					} catch (WSError e) {
						// Server errors and unexpected exceptions both reach the handler as
						// HANDLE_ERR with the original action in arg1; an unexpected exception is
						// logged and then wrapped as FINAL_ERR.
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action,  e);
					} catch (Exception e) {
						AppConfig2.logError("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, new WSError(A.FINAL_ERR));
					}
				}

			}.start();
	}

	/**
	 * 创建处理列表数据结果的Handler
	 * @param lv
	 * @param adapter
	 * @param pageindex first page = 0
	 */
	private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageindex){
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Cleared for every message, so the next refresh or load-more can start.
				isSending = false;
				if(msg.what == 1033) {
					int resultSize = handleLvData(msg.obj, msg.arg1);
					// The list gets the number of rows just received on success, and -1 on error.
					xListView.setResultSize(resultSize);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
				}else if(msg.what == A.HANDLE_ERR){
					xListView.setResultSize(-1);
					// A failed load-more lowers the field again, so the next load-more asks for
					// the same page; UIHistoryActivity.this is used because the handler's own
					// pageindex parameter is a copy fixed when it was created.
					if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL && UIHistoryActivity.this.pageindex > 0) {
						UIHistoryActivity.this.pageindex--;
					}
					WSError error = (WSError) msg.obj;
					// Error 786 goes to UIHelper.commErrProcess; any other code is shown as a
					// toast only when Tools.showCommonErr did not handle it.
					if(error.getErrCode() == 786){
						UIHelper.commErrProcess(UIHistoryActivity.this, error);
					}else{
						if(!Tools.showCommonErr(UIHistoryActivity.this, error)){
							Tools.showToast(UIHistoryActivity.this, error.getMessage());
						}
					}
				}
				// Both outcomes stop the refresh indicator and redraw the adapter.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}

		};
	}

	/**
	 * 添加新数据到列表中
	 * @return	结果集数量
	 */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj, int action){
		List<HistoryBean> res = (List<HistoryBean>) obj;
		int resultSize = 0;
		// An empty result leaves historylist untouched for every action, so a refresh that returns
		// no rows keeps the old rows and reports a size of 0.
		if(!res.isEmpty()){
			resultSize = res.size();
			switch(action){
			case A.LISTVIEW_ACTION_REFRESH:
				historylist.clear();
				historylist.addAll(res);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				for (HistoryBean q : res) {
					historylist.add(q);
				}
				break;
			case A.LISTVIEW_ACTION_INIT:
				historylist.clear();
				historylist.addAll(res);
				break;
			}
		}
		return resultSize;
	}

	/**
	 * 获取转账历史数据(分页)
	 * @return 转账记录集合
	 * @throws WSError
	 */

	private List<HistoryBean> fetchOrdersData(String pageNo) throws WSError {
		// Thrown as a WSError so the worker thread forwards it to the handler like a server error.
		if(!Tools.isNetAvail(this)){
			throw new WSError(A.NET_UNAVAILABLE);
		}
		double num = Tools.parse(String.valueOf(page));
		// A request is sent only while pageindex has not passed the last page index in page; past
		// it, an empty list is returned without a network call and handleLvData counts it as zero
		// rows.
		if(Tools.parse(String.valueOf(pageindex)) <= num){
			Map<String, String> content = new HashMap<String, String>();
			content.put("customerNo", AppContext.getCustomerNo());
			content.put("pageNo", pageNo);
			String result = Caller.doPost1(content, AppContext.getLtLoginKey(),AppConfig2.LEFU_MES + "transferHistory");

			HistorylistResult  historyResult = LefuTMsgParser.historyResponseYHlstype(result);
			// Updated from every reply, so the next request checks against the latest total.
			page = Conversion(historyResult.totalNum);
			return historyResult.historylist;
		}
		return new ArrayList<HistoryBean>();
	}

	/**
	 * 该函数完成页数的转换
     */
    private String Conversion(String temp) {
        // An empty total gives null.
        if(TextUtils.isEmpty(temp)){
            return null;
        }
        int total = 0;
        try {
            total = Integer.parseInt(temp);
            // Converts a total row count into the zero-based index of the last page of ten: 25
            // gives 25 / 10 = 2 (pages 0 to 2), 30 gives 3 - 1 = 2, and 0 gives -1. The integer
            // division already truncates before Math.floor sees the value.
            if (total % 10 == 0) {
                return String.valueOf((
                        int) Math.floor(total / 10) - 1);
            } else {
                return String.valueOf(
                        (int)Math.floor(total / 10));
            }
        } catch (Exception e) {
            // A total that is not an integer is logged, and an empty string is returned.
            AppConfig2.logError("Conversion :" + e);
        }
        return "";
    }

	@Override
	public void onDestroy() {
		Tools.closeDialog();
		// Removes any results already queued for the handler before the field is cleared.
		handler.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
				// Back leads to UIImportCodeActivity instead of the previous screen; the key
				// handler below does the same.
				startActivity(new Intent(UIHistoryActivity.this,UIImportCodeActivity.class));
				finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key event, repeated or not, starts the import-code screen and finishes this
		// one; the event is then still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(UIHistoryActivity.this,UIImportCodeActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
