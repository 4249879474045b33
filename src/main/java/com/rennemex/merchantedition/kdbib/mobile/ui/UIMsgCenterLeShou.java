/*
 * Activity that lists the messages of group LS_XMS, kept in the local database table "leshou" and
 * shown in a pull-to-refresh list 20 rows at a time. On create it sends a readGroup request and
 * calls U.deleteOneMouthAgoData on the table. On each resume it asks the server for messages from
 * the id returned by queryMaxOrMinById, adds them to the table, re-reads the whole table into
 * leShouData and copies the first page into msgCenterListPage, the list the adapter shows.
 * Pull-down repeats that query, pull-up copies the next 20 rows, and the clear button, once
 * confirmed, empties the group on the server and then the table.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.MsgCenterLeShouAdapter;
import com.rennemex.merchantedition.kdbib.mobile.db.DBManager;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.U;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.merchantedition.kdbib.mobile.widget.MsgCenterDialog;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * Serves as its own click listener for the header buttons and as the list's refresh and load-more
 * listener.
 */
public class UIMsgCenterLeShou extends Activity implements View.OnClickListener,AutoRefreshListView.IAutoListListener {
	
	private TextView tv_empty_text;
	private LinearLayout ll_msg_empty;
	private AutoRefreshListView lv_leshou;
	/**
	 * Scratch list that processSort refills with each response's rows before they are passed to
	 * db.add; it is not the list the adapter shows.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
	//分页
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
	//乐收银数据库
	private List<MsgCenterListVO> leShouData;
	/**
	 * Opened in onCreate and closed in onDestroy, so it is usable in every callback between those
	 * two.
	 */
	private DBManager db;
	/**
	 * Replaced by a new adapter on each processFirstPage call; it wraps msgCenterListPage, so any
	 * change to that list needs notifyDataSetChanged on this adapter.
	 */
	private MsgCenterLeShouAdapter msgCenterLeShouAdapter;
	/**
	 * Count of 20-row pages already copied into msgCenterListPage: processFirstPage sets it to 1
	 * and each successful onLoadMore step adds one.
	 */
	private int page = 0;
	/**
	 * Read from the intent on every resume; when true, leaving this screen by back button or back
	 * key starts MeUINavi before finishing.
	 */
	private boolean isNotification;
	/**
	 * Assigned in processClear only after the dialog callback is registered; the callback's button
	 * listeners read this field when clicked, which is after it is set and shown.
	 */
	private MsgCenterDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_msg_center_le_shou);
		
		// Must be created before readLeShou and deleteOneMouthAgoData, since the latter passes db
		// to U.
		db = new DBManager(UIMsgCenterLeShou.this);
		
		initView();
		
		//已读乐收银
		readLeShou();
		
		//删除一个月前本地数据
		deleteOneMouthAgoData();
	}
	
	@Override
	protected void onResume() {
		
		// getIntent returns the intent that started the activity, so this value stays the same
		// across resumes unless a new intent is set.
		isNotification = getIntent().getBooleanExtra("isNotification", false);
		
		//请求最新乐收银消息
		queryLeShouData(false,0);
		
		super.onResume();
	}
	
	private void initView(){
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_lsxms);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		
		((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setOnClickListener(this);
		
		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
		
		lv_leshou = (AutoRefreshListView) findViewById(R.id.lv_leshou);
		// The page size of 20 matches the fixed 20-row steps used in processFirstPage and
		// onLoadMore.
		lv_leshou.enablePullLoad(true);
		lv_leshou.setAutoListListener(this);
		lv_leshou.setPageSize(20);
		lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			if(isNotification){
				Intent intent = new Intent(UIMsgCenterLeShou.this, MeUINavi.class);
				startActivity(intent);
				finish();
			}else{
				finish();
			}
			break;
		case R.id.main_head_right_text:
			processClear();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Registers the dialog's content callback first, then builds and shows the dialog; cancel only
	 * dismisses, confirm dismisses and calls clearGroupData.
	 */
	private void processClear(){
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
			
			@Override
			public void onMsgCenterDialog(TextView content, TextView cancel,
					TextView confirm) {
				
				content.setText(getString(R.string.msg_center_tip_clear_content));
				cancel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				confirm.setText(getString(R.string.msg_center_clear));
				confirm.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
						//清空分组消息
						clearGroupData();
					}
				});
			}
		});
		dialog = new MsgCenterDialog(this, R.style.my_dialog);
		dialog.show();
	}
	
	/*
	 * 下拉刷新
	 */
	public void onRefresh() {
		// refresh=true makes every callback of the query stop the pull-down indicator and show its
		// own toasts.
		queryLeShouData(true,0);
	}
	
	/*
	 * 上拉加载更多
	 */
	public void onLoadMore() {
		// leShouData is only filled by processFirstPage; before a successful query there is
		// nothing to page through.
		if(leShouData == null){
			lv_leshou.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
			return;
		}
		int size = leShouData.size();
		// Example with 45 stored rows: page 1 copies indices 20 to 39 and calls dataComplete(20);
		// page 2 copies 40 to 44 and calls dataComplete(5); page 3 finds 45 not above 60 and calls
		// dataComplete(45), which dataComplete turns into a result size of 5.
		if(size > page * 20){
			if(size>(page + 1)*20){
				for (int i = page*20; i < page*20+20; i++) {
					MeA.i("page leshou index"+i);
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(20);
			}else{
				for (int i = page*20; i < size; i++) {
					MeA.i("page leshou index"+i);
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(size - page*20);
			}
			
			// The adapter holds msgCenterListPage itself, so appending to it and notifying is
			// enough to show the new rows.
			msgCenterLeShouAdapter.notifyDataSetChanged();
			page++;
		}else{
			// Passing the full table size makes dataComplete take its size-equals-total branch.
			dataComplete(size);
		}
		
		lv_leshou.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
		MeTools.showToast(this,"加载成功");
	}
	
	/*
	 * 乐收银消息请求
	 */
	@SuppressWarnings("deprecation")
	private void queryLeShouData(final boolean refresh,int id){
		
		// Without a network the refresh indicator must still be stopped, or the pull-down header
		// would stay in its refreshing state.
		if (!MeTools.isNetAvail(UIMsgCenterLeShou.this)) {
			MeTools.toastNoNetWork(UIMsgCenterLeShou.this);
			if(refresh){
				lv_leshou.stopRefresh();
			}
			return;
		}
		
		//获取乐收银数据库ID
		try {
			// The id argument is replaced here by the id of the first row this query returns; if
			// the query throws, the caller's value (0 from both callers) is kept.
			List<MsgCenterListVO> content = db.queryMaxOrMinById("leshou");
			if(content!=null && content.size()>0){
				MeA.i("query max id"+content.get(0).id);
				id = content.get(0).id;
			}else{
				// An empty table sends begin_msg_id=0.
				id = 0;
			}
		} catch (Exception e) {
			MeA.e("query leshou data exception"+e);
		}
		
		if(TextUtils.isEmpty(AppContext.getCustomerNo())){
			MeTools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
			if(refresh){
				lv_leshou.stopRefresh();
			}
			return;
		}
		
		MeA.i("CustomerNo"+AppContext.getCustomerNo());
		/*
		 * 网络请求
		 */
		try {
			// The loading dialog opened here is closed in onError, onResponse and the catch below.
			MeTools.showDialog(this);//打开加载框
			
			String requestUrl = MeA.LEFU_CUSTOMERAPP+"mc/queryMsgs";
			OkHttpUtils
				.get()
				.url(requestUrl + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LS_XMS&begin_msg_id=" + id + "&loginKey=" + AppContext.getLoginKey())
				.build().execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {

					public void onError(Call arg0, Exception e,
							int arg2) {
						MeTools.closeDialog();
						if(refresh){
							lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
							lv_leshou.stopRefresh();
						}
						MeTools.showToast(UIMsgCenterLeShou.this,getResources().getString(R.string.error_final_server));
						if(!TextUtils.isEmpty(e.toString())){
							MeA.e("msg center query leshou data fail:", e);
						}
					}

					public void onResponse(MsgCenterLCXMSBean respone,
							int arg11) {
						MeTools.closeDialog();
						// Refresh path: only a "0000" response with rows stores them and re-reads
						// the table; for any response the indicator time is updated and the
						// indicator stopped.
						if(refresh){
							// A null response or empty code on this path gives no toast, only the
							// indicator stop below.
							if(respone!=null && !TextUtils.isEmpty(respone.code)){
								if(TextUtils.equals(respone.code, "0000")){
									
									if(respone.content!=null && respone.content.size() > 0){
										List<MsgCenterListVO> dbContent = processSort(respone);
										// db.add and processFirstPage share one try, so if storing
										// fails the list is not re-read.
										try {
											//数据添加数据库
											db.add(dbContent, "leshou");
											processFirstPage();
										} catch (Exception e) {
											MeA.e("refresh data add db fail"+e);
										}
									}
									MeTools.showToast(UIMsgCenterLeShou.this, "刷新成功");
								}else{
									if(!TextUtils.isEmpty(respone.msg)){
										MeTools.showToast(UIMsgCenterLeShou.this, respone.msg);
									}else{
										MeTools.showToast(UIMsgCenterLeShou.this, "系统异常");
									}
								}
							}
							lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
							lv_leshou.stopRefresh();
						}else{
							// Non-refresh path: processLeShouData re-reads the table even when the
							// response has no rows, so the first load still shows stored messages.
							if(respone!=null && !TextUtils.isEmpty(respone.code)){
								if(TextUtils.equals(respone.code, "0000")){
									MeA.i("msg center query leshou data success");
									processLeShouData(respone);
								}else{
									if(!TextUtils.isEmpty(respone.msg)){
										MeTools.showToast(UIMsgCenterLeShou.this, respone.msg);
									}else{
										MeTools.showToast(UIMsgCenterLeShou.this, "系统异常");
									}
									MeA.e("msg center query leshou data fail");
								}
							}else{
								MeTools.showToast(UIMsgCenterLeShou.this, "查询数据失败");
							}
						}
					}
				});
		} catch (Exception e) {
			// Catches exceptions thrown while building or queuing the request, before any callback
			// runs.
			MeTools.closeDialog();
			if(refresh){
				lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				lv_leshou.stopRefresh();
				MeTools.showToast(UIMsgCenterLeShou.this, "系统异常");
			}
			MeA.e("msg center query leshou data exception"+e);
		}
	}
	
	/**
	 * Sorts the response by id in ascending order before storing it, then refills
	 * msgCenterListVO with only these rows and returns that field rather than a new list.
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean respone){
		//按照msg_id升序
		try {
			// Cleared first so rows from an earlier response are not stored a second time.
			msgCenterListVO.clear();
			// A single row needs no sorting and is copied directly.
			if(respone.content.size()>1){
				// newList is the response's own list, so the sort reorders respone.content in
				// place; ids 7, 3, 5 become 3, 5, 7.
				List<MsgCenterListVO> newList = respone.content;
				Collections.sort(newList,new Comparator<MsgCenterListVO>() {

					public int compare(MsgCenterListVO lhs,
							MsgCenterListVO rhs) {
						// A null id makes compareTo throw; the catch below then leaves
						// msgCenterListVO empty, because addAll has not run yet.
						return lhs.id.compareTo(rhs.id);
					}
				});
				msgCenterListVO.addAll(newList);
			}else{
				msgCenterListVO.add(respone.content.get(0));
			}
		} catch (Exception e) {
			MeA.e("leshou sort error"+e);
		}
		return msgCenterListVO;
	}
	
	private void processFirstPage(){
		// Re-reads the whole table, so the page holds stored rows as well as those just added, in
		// the order db.query returns.
		leShouData = db.query("leshou");
		msgCenterListPage.clear();
		if(leShouData!=null && leShouData.size()>0){
			//分页
			MeA.i("le shou data size"+leShouData.size());
			ll_msg_empty.setVisibility(View.GONE);
			((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
			// The first page is copied below, so the next onLoadMore starts at index 20.
			page = 1;
			// Example: 12 rows are all copied and dataComplete(12) sees the full size; 30 rows
			// copy indices 0 to 19 and call dataComplete(20).
			if(leShouData.size() <= 20){//初始化前20条数据
				msgCenterListPage.addAll(leShouData);
				dataComplete(leShouData.size());
			}else{
				for (int i = 0; i < 20; i++) {
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(20);
			}
		}else{
			showEmptyData();
		}
		
		// A fresh adapter is set on every call, including when the table is empty, so the list
		// always shows the current msgCenterListPage.
		msgCenterLeShouAdapter = new MsgCenterLeShouAdapter(UIMsgCenterLeShou.this, msgCenterListPage);
		lv_leshou.setAdapter(msgCenterLeShouAdapter);
	}
	
	/**
	 * 设置列表的结果数量
	 * @param size 页面数据大小
	 */
	public void dataComplete(int size) {
		// leShouData is null before the first processFirstPage and after a successful clear, so
		// nothing is reported then.
		if(msgCenterListPage == null || leShouData == null){
			return;
		}
		
		// A size equal to the whole table's row count is replaced by 5; any other size is passed
		// through unchanged.
		if(size == leShouData.size()){
			lv_leshou.setResultSize(5);
		}else{
			lv_leshou.setResultSize(size);
		}
	}
	
	/*
	 * 处理乐收银消息数据
	 */
	protected void processLeShouData(MsgCenterLCXMSBean respone){
		if(respone.content!=null && respone.content.size()>0){
			List<MsgCenterListVO> dbContent = processSort(respone);
			//数据存储
			try {
				// A failed store is only logged, and the table is still re-read below, showing the
				// rows it already held.
				db.add(dbContent, "leshou");
			} catch (Exception e) {
				MeA.e("store leshou data to db fail");
			}
			//获取数据展示
			try {
				processFirstPage();
			} catch (Exception e) {
				MeA.e("query leshou data fail");
			}
		}else{//无新数据时展示本地数据
			// With no new rows the stored rows are shown, or the empty view when the table has
			// none.
			try{
				processFirstPage();
			}catch(Exception e){
				MeA.e("query leshou db fail"+e);
			}
		}
	}
	
	/*
	 * 删除一个月前数据
	 */
	private void deleteOneMouthAgoData(){
		// Failures are only logged so onCreate still finishes.
		try {
			U.deleteOneMouthAgoData(db,"leshou");
		} catch (Exception e) {
			MeA.e("delete leshou one mouth ago data fail"+e);
		}
	}
	
	/**
	 * 乐收银已读
	 */
	private void readLeShou(){
		// Called from both onCreate and onStop; it opens no loading dialog, and apart from the
		// onError toast its results are only logged.
		if (!MeTools.isNetAvail(UIMsgCenterLeShou.this)) {
			MeTools.toastNoNetWork(UIMsgCenterLeShou.this);
			return;
		}
		
		if(TextUtils.isEmpty(AppContext.getCustomerNo())){
			MeTools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
			return;
		}
		
		MeA.i("CustomerNo"+AppContext.getCustomerNo());
		/*
		 * 网络请求
		 */
		try {			
			String requestUrl = MeA.LEFU_CUSTOMERAPP+"mc/readGroup";
			
			OkHttpUtils
				.get()
				.url(requestUrl + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LS_XMS&loginKey=" + AppContext.getLoginKey())
				.build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {

					public void onError(Call arg0, Exception e,
							int arg2) {
						MeTools.showToast(UIMsgCenterLeShou.this,getResources().getString(R.string.error_final_server));
						if(!TextUtils.isEmpty(e.toString())){
							MeA.e("msg center read leshou fail", e);
						}
					}

					public void onResponse(MsgCenterGroupUnreadBean respone,
							int arg1) {
						if(respone!=null && !TextUtils.isEmpty(respone.code)){
							if(TextUtils.equals(respone.code, "0000")){
								MeA.i("msg center read leshou success");
							}else{
								if(!TextUtils.isEmpty(respone.msg)){
									MeA.e("msg center read leshou fail"+respone.msg);
								}else{
									MeA.e("msg center read leshou fail");
								}
							}
						}
					}
				});
		} catch (Exception e) {
			MeA.e("msg center read leshou exception"+e);
		}
	}
	
	/*
	 * 清除乐收银分组消息
	 */
	private void clearGroupData(){
		if (!MeTools.isNetAvail(UIMsgCenterLeShou.this)) {
			MeTools.toastNoNetWork(UIMsgCenterLeShou.this);
			return;
		}
		
		if(TextUtils.isEmpty(AppContext.getCustomerNo())){
			MeTools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
			return;
		}
		
		MeA.i("CustomerNo"+AppContext.getCustomerNo());
		/*
		 * 网络请求
		 */
		try {
			// The loading dialog is closed in both callbacks and in the catch.
			MeTools.showDialog(this);//打开加载框
			
			String requestUrl = MeA.LEFU_CUSTOMERAPP+"mc/emptyMsgs";
			
			OkHttpUtils
				.get()
				.url(requestUrl + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LS_XMS&loginKey=" + AppContext.getLoginKey())
				.build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {

					public void onError(Call arg0, Exception e,
							int arg2) {
						MeTools.closeDialog();
						MeTools.showToast(UIMsgCenterLeShou.this,getResources().getString(R.string.error_final_server));
						if(!TextUtils.isEmpty(e.toString())){
							MeA.e("clear leshou data fail:", e);
						}
					}

					public void onResponse(MsgCenterGroupUnreadBean respone,
							int arg1) {
						MeTools.closeDialog();
						if(respone!=null && !TextUtils.isEmpty(respone.code)){
							// On success the shown rows are cleared and leShouData set to null, so
							// onLoadMore and dataComplete return early until the next
							// processFirstPage; then the table is cleared and the empty view
							// shown.
							if(TextUtils.equals(respone.code, "0000")){
								MeA.i("clear leshou data success");
								MeTools.showToast(UIMsgCenterLeShou.this, getResources().getString(R.string.msg_center_clear_data_success));
								if(msgCenterListPage!=null){
									msgCenterListPage.clear();
									leShouData = null;
									if(msgCenterLeShouAdapter!=null){
										msgCenterLeShouAdapter.notifyDataSetChanged();
									}
								}
								try {
									// clearDBDataByTable already catches its own exceptions, so
									// this outer catch only adds a second log path.
									clearDBDataByTable();
								} catch (Exception e) {
									MeA.e("clear leshou db data fail"+e);
								}
								showEmptyData();
							}else{
								if(!TextUtils.isEmpty(respone.msg)){
									MeTools.showToast(UIMsgCenterLeShou.this, respone.msg);
								}else{
									MeTools.showToast(UIMsgCenterLeShou.this, "系统异常");
								}
								MeA.e("clear leshou data fail");
							}
						}
					}
				});
		} catch (Exception e) {
			MeTools.closeDialog();
			MeA.e("clear leshou data fail"+e);
		}
	}
	
	/*
	 * 清空乐收银数据库数据
	 */
	protected void clearDBDataByTable(){
		try {
			db.clearDataByTable("leshou");
		} catch (Exception e) {
			MeA.e("clear leshou db data fail"+e);
		}
	}
	
	/**
	 * 声音按键监控
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽音量键
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			// Both volume keys are consumed, so they have no effect while this screen is in front.
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}
		//返回键监控
		if(KeyEvent.KEYCODE_BACK==keyCode){
			// Same navigation as the header back button, so both exits behave alike.
			if(isNotification){
				Intent intent = new Intent(UIMsgCenterLeShou.this, MeUINavi.class);
				startActivity(intent);
				finish();
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hides the clear button; processFirstPage shows it again once the table has rows.
	 */
	private void showEmptyData(){
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		//隐藏清除按钮
		((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.GONE);
	}
	
	/**
	 * Sends the readGroup request again whenever the screen stops, in addition to the one sent on
	 * create.
	 */
	@Override
	protected void onStop() {
		//乐收银已读
		readLeShou();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed after super.onDestroy, which is the last point where db is used here.
		db.closeDB();
	}
}
