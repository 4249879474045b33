/*
 * Screen for merchant trade reminder messages, which keeps a local copy of the messages in the
 * "credit_card" table of DBManager and shows it to the user 20 rows at a time. On resume it asks
 * the server for messages starting from an id read from that table, stores any new ones in
 * ascending id order, then reloads the whole table and fills the first page. Pulling to refresh
 * runs the same request, and loading more takes the next 20 rows from the cached table result
 * without another request. The group is reported as read on create and again on stop. Clearing
 * first empties the group on the server, then empties the table and the list.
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

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.merchantedition.kdbib.mobile.adptr.MsgCenterShangHuAdapter;
import com.rennemex.merchantedition.kdbib.mobile.db.DBManager;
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
 * UIMsgCenterShangHu
 *         商户交易提醒
 * 
 */
@Deprecated
public class UIMsgCenterShangHu extends Activity implements View.OnClickListener,AutoRefreshListView.IAutoListListener{
	/**
	 * Pull-to-refresh list; its page size is set to 20 in initView, the same step onLoadMore and
	 * processFirstPage use.
	 */
	private AutoRefreshListView lv_shanghu;
	private MsgCenterShangHuAdapter msgCenterShangHuAdapter;
	/**
	 * Created in onCreate and closed in onDestroy, so it is only valid between those two calls.
	 */
	private DBManager db;
	/**
	 * Assigned in processClear after the dialog callback is registered; the button listeners read
	 * this field when clicked, by which time it holds the shown dialog.
	 */
	private MsgCenterDialog dialog;
	private LinearLayout ll_msg_empty;
	private TextView tv_empty_text;
	/**
	 * Read again from the launching intent on every resume; when true, leaving the screen by the
	 * header back button or the back key starts MeUINavi before finishing.
	 */
	private boolean isNotification;
	/** 拉取并排序后的商户数据**/
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
	/** 所有商户数据**/
	private List<MsgCenterListVO> shanghuData;
	/** 每页商户数据**/
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
	/** 上拉page**/
	private int page = 0;

	/**
	 * Marks the group read and prunes month-old rows here, while loading waits for onResume, so
	 * data is fetched again every time the screen comes back to the front.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_shang_hu);
		db = new DBManager(this);
		initView();
		//商户交易提醒已读
		readShangHu();
		/**
		 * 删除一月前的数据
		 */
		deleteOneMouthAgoData();
	}
	
	@Override
	protected void onResume() {
		isNotification = getIntent().getBooleanExtra("isNotification",false);
		queryShangHuData(false,0);
		super.onResume();
	}

	/**
	 * The header's right text is the "clear" action; showEmptyData hides it and processFirstPage
	 * shows it again when rows exist.
	 */
	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_shjytx);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView)findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		lv_shanghu = (AutoRefreshListView)findViewById(R.id.lv_shanghu);
		ll_msg_empty = (LinearLayout)findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView)findViewById(R.id.tv_empty_text);
		lv_shanghu.enablePullLoad(true);
		lv_shanghu.setPageSize(20);
		lv_shanghu.setAutoListListener(this);
		lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				//返回
				if(isNotification){
					startActivity(new Intent(this, MeUINavi.class));
					this.finish();
				}else{
					this.finish();
				}
				break;
			case R.id.main_head_right_text://清空
				processClear();
				break; 
		}
	}
	
	/**
	 * The dialog callback is registered before the dialog is created; clearing only starts from
	 * the confirm button, and cancel just dismisses.
	 */
	private void processClear() {
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
			@Override
			public void onMsgCenterDialog(TextView tv_content,TextView tv_cancel, TextView tv_ok) {
				tv_content.setText(getString(R.string.msg_center_tip_clear_content));
				tv_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				tv_ok.setText(getString(R.string.msg_center_clear));
				tv_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						clearGroupData();
					}
				});
			}
		});
		dialog = new MsgCenterDialog(this, R.style.my_dialog);
		dialog.show();
	}

	/**
	 * 商户交易提醒查询刷新
	 * */
	@Override
	public void onRefresh() {
		// The id passed here is only used if the database lookup in queryShangHuData throws;
		// otherwise it is replaced by the id read from the table.
		int id = 0;
		queryShangHuData(true,id);
	}

	/**
	 * 商户交易提醒加载更多
	 * */
	@Override
	public void onLoadMore() {

		// shanghuData is null before the first load and after a clear, so there is nothing to page
		// through.
		if(shanghuData == null){
			lv_shanghu.stopLoadMore(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
			return;
		}
		int size = shanghuData.size();
		// Example with 45 rows: page 1 copies indices 20..39 and passes 20; page 2 copies 40..44
		// and passes 5; page 3 fails this test and passes 45, the full count. With exactly 40
		// rows, page 1 goes to the inner else and copies 20..39, since the inner test is strict.
		if(size > page*20){
			if(size > (page+1)*20){
				for (int i = page*20;i<(page*20 + 20);i++) {
					A.i("page shanghu index"+i);
					msgCenterListPage.add(shanghuData.get(i));
				}
				dataComplete(20);
			}else{
				for (int i = page*20;i<size;i++) {
					A.i("page shanghu index"+i);
					msgCenterListPage.add(shanghuData.get(i));
				}
				// Rows left on this last partial page, e.g. 45 - 2*20 = 5.
				int last = size - page*20;
				dataComplete(last);
			}
			if(msgCenterShangHuAdapter != null){
				msgCenterShangHuAdapter.notifyDataSetChanged();
			}
			page++;
		}else{
			// Nothing was left to add, so the full count is passed and dataComplete ends with the
			// result size it uses for "everything loaded".
			dataComplete(size);
		}
		lv_shanghu.stopLoadMore(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
		Tools.showToast(this, "加载成功");
	}
	
	/**
	 * Passes a result size on to the list: any count equal to the whole table size becomes 5,
	 * anything else is passed unchanged. processFirstPage passes the full size when the table fits
	 * on one page (20 rows or fewer), so that case also sends 5.
	 */
	public void dataComplete(int size){
		if(msgCenterListPage != null && shanghuData != null){
			if(size == shanghuData.size()){
				lv_shanghu.setResultSize(5);
			}else{
				lv_shanghu.setResultSize(size);
			}
		}
	}

	/**
	 * 商户交易提醒查询，默认正序
	 * */
	private void queryShangHuData(final boolean isRefresh,int id) {
		// isRefresh picks how the response is handled: the refresh path only rebuilds the list
		// when new messages arrive, while the normal path always rebuilds it from the table. Every
		// exit in refresh mode stops the refresh header.
		if(!Tools.isNetAvail(UIMsgCenterShangHu.this)){
			Tools.toastNoNetWork(UIMsgCenterShangHu.this);
			if(isRefresh){
				lv_shanghu.stopRefresh();
			}
		}else{
			try {
				// The first row returned from this lookup supplies the id the server request
				// starts from; an empty table starts from 0.
				List<MsgCenterListVO> list = db.queryMaxOrMinById("credit_card");
				if(null != list && list.size()>0){
					A.i("query max id"+list.get(0).id);
					id = list.get(0).id;
				}else{
					id = 0;
				}
			} catch (Exception e) {
				A.e("query shanghu data exception"+e);
			}
			// Without a customer number no request is sent, and in refresh mode the
			// pull-to-refresh header is stopped on this path.
			if(TextUtils.isEmpty(AppContext.getCustomerNo())){
				Tools.showToast(this, "用户编号为空");
				if(isRefresh){
					lv_shanghu.stopRefresh();
				}
				return;
			}
			A.i("CustomerNo"+AppContext.getCustomerNo());
			try {
				Tools.showDialog(UIMsgCenterShangHu.this);
				String url = A.LEFU_CUSTOMERAPP+"mc/queryMsgs";
				// The request carries the customer number, the trade group, the starting id and
				// the login key as query parameters.
				OkHttpUtils.get().url(url+"?user_no="+AppContext.getCustomerNo()+"&app=LFT&msg_group=TRADE_CALL&begin_msg_id="+id+"&loginKey="+AppContext.getLoginKey()).build()
				.execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						Tools.closeDialog();
						if(isRefresh){
							lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
							lv_shanghu.stopRefresh();
						}
						Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.error_final_server));
						if(!TextUtils.isEmpty(e.toString())){
							A.e("msg center query shanghu data failed:",e);
						}
					}

					@Override
					public void onResponse(MsgCenterLCXMSBean response, int id) {
						Tools.closeDialog();
						// In refresh mode a null response or an empty code leaves the list as it
						// was and shows no message, but the header is still stopped below.
						if(isRefresh){
							if(response != null){
								if(!TextUtils.isEmpty(response.code)){
									if(TextUtils.equals(response.code, "0000")){
										if(response.content != null && response.content.size()>0){//有新数据
											List<MsgCenterListVO> msgCenterListVO = processSort(response);
											//add到DB里
											try {
												db.add(msgCenterListVO, "credit_card");
												// Runs only after the insert succeeds; if the insert
												// throws, the first page is not rebuilt.
												processFirstPage();
											} catch (Exception e) {
												A.e("refresh data add db fail"+e);
											}
										}
										Tools.showToast(UIMsgCenterShangHu.this, "刷新成功");
									}else{
										if(!TextUtils.isEmpty(response.msg)){
											Tools.showToast(UIMsgCenterShangHu.this,response.msg);
										}else{
											Tools.showToast(UIMsgCenterShangHu.this,"系统异常");
										}
									}
								}
							}
							lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
							lv_shanghu.stopRefresh();
						}else{
							if(response != null){
								if(!TextUtils.isEmpty(response.code)){
									if(TextUtils.equals(response.code, "0000")){
										A.i("msg center query shanghu data success");
										if(null != response.content){
											A.i("shanghu response content"+response.content);
										}else{
											A.i("shanghu data from server null");
										}
										// Called even when content is null or empty, so the list
										// is still rebuilt from the table on a plain load.
										processShangHuData(response);
									}else{
										if(!TextUtils.isEmpty(response.msg)){
											Tools.showToast(UIMsgCenterShangHu.this,response.msg);
										}else{
											Tools.showToast(UIMsgCenterShangHu.this,"系统异常");
										}
										A.e("msg center query shanghu data fail");
									}
								}else{
									Tools.showToast(UIMsgCenterShangHu.this, "查询数据失败");
								}
							}else{
								Tools.showToast(UIMsgCenterShangHu.this, "查询数据失败");
							}
						}
					}
				});
			} catch (Exception e) {
				Tools.closeDialog();
				if(isRefresh){
					lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
					lv_shanghu.stopRefresh();
					Tools.showToast(UIMsgCenterShangHu.this,"系统异常");
				}
				A.e("msg center query shanghu data exception"+e);
			}
		}
	}
	/**
	 * 删除一月前的数据
	 * */
	private void deleteOneMouthAgoData(){
		// Failures are only logged, so a pruning error never blocks the screen from opening.
		try{
			//清除商户交易提醒表一月之前的消息 
			U.deleteOneMouthAgoData(db,"credit_card");
		}catch(Exception e){
			A.e("delete shanghu one mouth ago data fail"+e);
		}
	}

	/**
	 * 拉新商户交易提醒数据正序排
	 * */
	private List<MsgCenterListVO> processSort(final MsgCenterLCXMSBean response){
		try{
			// Reuses the field list as a buffer: it is cleared and refilled on each call, and the
			// same object is returned, so callers' local variables of the same name refer to it.
			msgCenterListVO.clear();
			if(response.content.size() > 1){
				List<MsgCenterListVO> lists = response.content;
				// Sorts the response list in place by ascending id, so rows reach the database
				// oldest-id first.
				Collections.sort(lists,new Comparator<MsgCenterListVO>() {
					@Override
					public int compare(MsgCenterListVO lhs,MsgCenterListVO rhs) {
						return lhs.id.compareTo(rhs.id);
					}
				});
				msgCenterListVO.addAll(lists);
			}else{
				// A single message needs no sort; callers only get here with at least one element.
				msgCenterListVO.add(response.content.get(0));
			}
		}catch(Exception e){
			A.e("shanghu sort error"+e);
		}
		// If sorting throws, the list returned holds only what was added before the exception,
		// which may be nothing.
		return msgCenterListVO;
	}

	/**
	 * 处理第一页信息
	 *
	 */
	private void processFirstPage() {
		// Loads every row from the table and keeps it in shanghuData, which onLoadMore pages
		// through later.
		shanghuData = db.query("credit_card");
		msgCenterListPage.clear();
		if(shanghuData != null && shanghuData.size()>0){
			A.i("shang hu data size"+shanghuData.size());
			ll_msg_empty.setVisibility(View.GONE);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			// The first 20 rows count as page 1, so the next onLoadMore starts at index 20.
			page = 1;
			if(shanghuData.size() <= 20){
				msgCenterListPage.addAll(shanghuData);
				dataComplete(shanghuData.size());
			}else{
				for (int i=0; i < 20;i++) {
					msgCenterListPage.add(shanghuData.get(i));
				}
				dataComplete(20);
			}
		}else{//数据为空，加载空提示
			showEmptyData();
		}
		// A new adapter is built on every call, even when the table is empty, so the list never
		// keeps an adapter over stale rows.
		msgCenterShangHuAdapter = new MsgCenterShangHuAdapter(UIMsgCenterShangHu.this, msgCenterListPage);
		lv_shanghu.setAdapter(msgCenterShangHuAdapter);
	}

	/**
	 * 商户交易提醒正序排，存数据库
	 * */
	protected void processShangHuData(final MsgCenterLCXMSBean response) {
		// Both branches end in processFirstPage; new messages are just stored first, and insert
		// and reload errors are caught separately so a failed insert still shows existing rows.
		if(response.content != null && response.content.size()>0){// 有新数据
			A.i("query shanghu data msgCenterListVO");
			for (MsgCenterListVO msgCenterListVO : response.content) {
				A.i("shanghu data"+msgCenterListVO.createTime);
			}
			//正序排
			List<MsgCenterListVO> msgCenterListVO = processSort(response);
			//add到DB里
			try {
				db.add(msgCenterListVO, "credit_card");
			} catch (Exception e) {
				A.e("store shanghu data to db fail");
			}
			try {
				processFirstPage();
			} catch (Exception e) {
				A.e("query shanghu data fail");
			}
		}else{
			try {
				processFirstPage();
			} catch (Exception e) {
				A.e("query shanghu db fail"+e);
			}
		}
	}
	
	/**
	 * 商户交易提醒已读
	 * */
	private void readShangHu() {
		// Marks the whole trade group read on the server; the result is only logged, never shown
		// on success or used to change the screen.
		if(!Tools.isNetAvail(UIMsgCenterShangHu.this)){
			Tools.toastNoNetWork(UIMsgCenterShangHu.this);
		}else{
			if(TextUtils.isEmpty(AppContext.getCustomerNo())){
				Tools.showToast(this, "用户编号为空");
				return;
			}
			A.i("CustomerNo"+AppContext.getCustomerNo());
			try {
				String url = A.LEFU_CUSTOMERAPP+"mc/readGroup";
				OkHttpUtils.get().url(url+"?user_no="+AppContext.getCustomerNo()+"&app=LFT&msg_group=TRADE_CALL&loginKey="+AppContext.getLoginKey()).build()
				.execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.error_final_server));
						if(!TextUtils.isEmpty(e.toString())){
							A.e("msg center read shanghu,failed:",e);
						}
					}

					@Override
					public void onResponse(MsgCenterGroupUnreadBean response, int id) {
						if(response != null){
							if(!TextUtils.isEmpty(response.code)){
								if(TextUtils.equals(response.code, "0000")){
									A.i("msg center read shanghu success");
								}else{
									if(!TextUtils.isEmpty(response.msg)){
										A.e("msg center read shanghu fail"+response.msg);
									}else{
										A.e("msg center read shanghu fail");
									}
								}
							}
						}
					}
				});
			} catch (Exception e) {
				A.e("msg center read shanghu exception"+e);
			}
		}
	}
	
	/**
	 * 清除商户交易提醒数据
	 * */
	private void clearGroupData() {
		// The local list and table are cleared only after the server reports success, so a failed
		// request leaves the screen as it was.
		if(!Tools.isNetAvail(UIMsgCenterShangHu.this)){
			Tools.toastNoNetWork(UIMsgCenterShangHu.this);
		}else{
			if(TextUtils.isEmpty(AppContext.getCustomerNo())){
				Tools.showToast(this, "用户编号为空");
				return;
			}
			A.i("CustomerNo"+AppContext.getCustomerNo());
			try {
				Tools.showDialog(UIMsgCenterShangHu.this);
				String url = A.LEFU_CUSTOMERAPP+"mc/emptyMsgs";
				OkHttpUtils.get().url(url+"?user_no="+AppContext.getCustomerNo()+"&app=LFT&msg_group=TRADE_CALL&loginKey="+AppContext.getLoginKey()).build()
				.execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						Tools.closeDialog();
						Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.error_final_server));
						if(!TextUtils.isEmpty(e.toString())){
							A.e("clear shanghu data fail:",e);
						}
					}

					@Override
					public void onResponse(MsgCenterGroupUnreadBean response, int id) {
						Tools.closeDialog();
						if(response != null){
							if(!TextUtils.isEmpty(response.code)){
								if(TextUtils.equals(response.code, "0000")){
									A.i("clear shanghu data success");
									Tools.showToast(UIMsgCenterShangHu.this,getResources().getString(R.string.msg_center_clear_data_success));
									// Setting shanghuData to null makes onLoadMore stop at once
									// until the next load fills it again.
									if(null != msgCenterListPage ){
										msgCenterListPage.clear();
										shanghuData = null;
										if(msgCenterShangHuAdapter!=null){
											msgCenterShangHuAdapter.notifyDataSetChanged();
										}
									}
									//清除DB内商户交易提醒表数据
									try {
										// clearDBDataByTable catches its own errors, so this outer
										// try only guards against anything it lets through.
										clearDBDataByTable();
									} catch (Exception e) {
										A.e("clear shanghu db data fail"+e);
									}
									// Shows the empty message and hides the clear action once the
									// list has been cleared.
									showEmptyData();
								}else{
									if(!TextUtils.isEmpty(response.msg)){
										Tools.showToast(UIMsgCenterShangHu.this,response.msg);
									}else{
										Tools.showToast(UIMsgCenterShangHu.this,"系统异常");
									}
									A.e("clear shanghu data fail");
								}
							}
						}
					}
				});
			} catch (Exception e) {
				Tools.closeDialog();
				A.e("clear shanghu data fail"+e);
			}
		}
	}

	/**
	 * 清除DB表数据
	 * */
	protected void clearDBDataByTable() {
		try {
			db.clearDataByTable("credit_card");
		} catch (Exception e) {
			A.e("clear shanghu db data fail"+e);
		}
	}
	
	private void showEmptyData() {
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Both volume keys are consumed and do nothing on this screen.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 判断按下的是音量减键
		    return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){// 判断按下的是音量加键
		    return true;
		}else if(KeyEvent.KEYCODE_BACK == keyCode) {// 判断按下的是返回键
			if(isNotification){
				startActivity(new Intent(this, MeUINavi.class));
				this.finish();
			}else{
				this.finish();
			}
		    return true;
		}else{// 不做任何处理就要返回原有操作
		    return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		// Marking the group read again on stop covers messages that arrived while the screen was
		// open.
		readShangHu();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate; nothing may use db after this.
		super.onDestroy();
		db.closeDB();
	}
}
