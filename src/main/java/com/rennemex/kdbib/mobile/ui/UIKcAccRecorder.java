/*
 * Shows a deprecated, paged history list of merchant charge records. Refresh and load-more
 * callbacks call loadLvData, which fetches one page on a background thread by POSTing customerNo
 * and page, then posts the records or a WSError to a Handler. The Handler, on the main thread,
 * merges records into orderList, which backs KcAccountAdapter. isSending allows one fetch at a
 * time, pageIndex tracks the last page loaded, and page holds the last page index the server
 * reported.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.KcAccountAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.CCPBVO;
import com.rennemex.kdbib.mobile.client.bean.lefut.KcRecorderResult;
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

@Deprecated
public class UIKcAccRecorder extends BasicActivity implements View.OnClickListener,AutoRefreshListView.IAutoListListener {

	private AutoRefreshListView listview;
	private KcAccountAdapter kcAdapter;
	private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
	private Handler listDataHandler;
	/**
	 * Set before a fetch thread starts and cleared only in the Handler, so load requests made
	 * while one is pending are dropped.
	 */
	private boolean isSending = false;
	/**
	 * Zero-based index of the last page appended; onRefresh resets it and only a successful
	 * load-more advances it.
	 */
	private int pageIndex = 0;
	/**
	 * Highest page index allowed, derived from totalNum by Conversion; starting at "0" lets the
	 * first request for page 0 through.
	 */
	private String page = "0"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_recorder);
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.kc_history_title));
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
		findViewById(R.id.kc_recroder_delete).setOnClickListener(this);
		//默认隐藏
		findViewById(R.id.kc_recorder_lay876).setVisibility(View.GONE);

		//给listview 绑定 adapter
		kcAdapter=new KcAccountAdapter(this, orderList,R.layout.ccpb_listitem);
		listview=(AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
		listview.enablePullLoad(true);
		listview.setAdapter(kcAdapter);
		listview.setPageSize(10);
		listview.setAutoListListener(this);
		//listview绑定handle方法
		listDataHandler=getLvHandler(listview, kcAdapter, 10);
		if (orderList.isEmpty())
			listview.startRefresh(false);
	}
	
	/**
	 * 加载listview 的数据
	 */
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			public void run() {
				// 257、258：刷新；259：加载更多
				if(action == A.LISTVIEW_ACTION_REFRESH || action == A.LISTVIEW_ACTION_SCROLL || action == A.LISTVIEW_ACTION_INIT){
					try {
						// Success is sent as what 1031 with the action in arg1 and the record list
						// in obj, the fields the Handler reads.
						UIHelper.sendMsgToHandler(handler,
								1031, action,fetchOrdersData(indexId));
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler,
								A.HANDLE_ERR, action, e);
					}catch(Exception er){
						AppConfig2.logError("final err,",er);
						UIHelper.sendMsgToHandler(handler,
								A.HANDLE_ERR, action, new WSError(A.FINAL_ERR));
					}
				}

			}
		}.start();
	}

	/**
	 * 通用的Handler
	 */
	private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
			final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Created on the main thread in initViews, so this runs on the UI thread; clearing
				// isSending first frees the next load.
				isSending = false;
				// 1031：成功；512：异常
				if (msg.what == 1031) {
					if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
						// After a refresh pageIndex is 0, so load-more asks for "1"; once that
						// succeeds it becomes 1 and the next load-more asks for "2".
						pageIndex++;
					}
					int size = handleLvData(msg.obj, msg.arg1);   //返回数据长度
						listview.setResultSize(size);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time)
									+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					listview.setResultSize(-1);
					WSError er = (WSError) msg.obj;
					// Error code 786 goes to the shared error flow; other errors show a common
					// message, falling back to a toast when showCommonErr returns false.
					if (er.getErrCode() == 786) {
						UIHelper.commErrProcess(UIKcAccRecorder.this, er);
					}else if (!Tools.showCommonErr(UIKcAccRecorder.this, er)) {
						Tools.showToast(UIKcAccRecorder.this, er.getMessage());
				}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}

		};
	}

	/**
	 * 处理listview 数据
	 * @return 数据长度
	 */
	private int handleLvData(Object object, int action) {
		int size=0;
		List<CCPBVO> list=(List<CCPBVO>) object; 
		// An empty result returns 0 and leaves orderList unchanged.
		if(list.isEmpty()){
			return size;
		}
		size=list.size();
		switch (action) {
		case A.LISTVIEW_ACTION_REFRESH:
			orderList.clear();
			orderList.addAll(list);
			break;
			case A.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(list);
			break;
		case A.LISTVIEW_ACTION_SCROLL:
			if(orderList.size() >0){
				for(CCPBVO order:list){
					orderList.add(order);
				}
			}else{
				orderList=list;
			}
		
			break;
		}
		return size;
	}

	/**
	 * 查询交易记录
	 */
	private ArrayList<CCPBVO> fetchOrdersData(String pageNo) throws WSError {
		//返回的结果集
		KcRecorderResult ccpbResult= new KcRecorderResult();
		//判断网络是否连接
		if (Tools.isNetAvail(UIKcAccRecorder.this)) {
			// This local pageIndex holds the last allowed page from the page field and shadows the
			// member; a requested page beyond it gets an empty list without any network call.
			double pageIndex = Tools.parse(String.valueOf(page)); // 总页数
			double nextPage = Tools.parse(String.valueOf(pageNo)); // 加载页数
			if (nextPage <= pageIndex) {
					String httpUrl=AppConfig2.LEFU_CUSTOMERAPP+"vas/getmerchantchargehistory";

					Map<String, String> params=new HashMap<String,String>();
					params.put("customerNo",AppContext.getCustomerNo());
					params.put("page", pageNo);

					String message=Caller.doPost1(params, AppContext.getLtLoginKey(), httpUrl);
					ccpbResult=LefuTMsgParser.parseCCPBResultKCA(message);
					// Each response updates page, so the limit follows the latest total count.
					page=Conversion(ccpbResult.totalNum);
					return (ArrayList<CCPBVO>) ccpbResult.ccpbList;
			} else {
				return new ArrayList<CCPBVO>();
			}
		}
		// No network connection is reported as NET_UNAVAILABLE.
		throw new WSError(A.NET_UNAVAILABLE);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Resetting page to "0" too lets page 0 pass the limit check in fetchOrdersData before a
		// new total arrives.
		pageIndex = 0;
		page="0";
		loadLvData(String.valueOf(pageIndex), listDataHandler,  A.LISTVIEW_ACTION_REFRESH);
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		loadLvData(String.valueOf(pageIndex + 1), listDataHandler,  A.LISTVIEW_ACTION_SCROLL);
	}
	
	/**
	 * Turns a total record count into the last zero-based page index at ten per page: 30 gives 3 -
	 * 1 = 2, 25 gives 2, and 0 gives -1. An empty count returns null and a non-numeric one an
	 * empty string.
	 */
	private String Conversion(String totalNum){
		if (TextUtils.isEmpty(totalNum)) {
			return null;
		}
		try {
			int dec=Integer.parseInt(totalNum);
			if(dec%10==0){
				return String.valueOf((int)Math.floor(dec/10)-1);
			}else {
				return String.valueOf((int)Math.floor(dec/10));
			}
		} catch (Exception e) {
			return "";
		}
		
	}

}
