/*
 * Shows the "LC_XMS" message group as a paged list backed by the local "licai" table. Each
 * onResume asks the server for messages after the highest stored id on a pool thread, then the
 * main-thread handler sorts new rows by id, stores them, re-reads the whole table into licaiData
 * and shows the first 20 rows. Pull-to-refresh does the same, and load-more copies the next 20
 * rows from licaiData into the adapter's list. Clearing empties the group on the server first,
 * then the local list and table.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.MsgCenterLiCaiAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.U;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;
import com.rennemex.kdbib.mobile.widget.MsgCenterDialog;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIMsgCenterLiCai extends BasicActivity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

	private LinearLayout ll_msg_empty;
	private TextView tv_empty_text;
	private AutoRefreshListView lv_licai;
	/**
	 * Reused by processSort: cleared and refilled on every call, and that same list is what gets
	 * passed to db.add.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
	private MsgCenterLiCaiAdapter msgCenterLiCaiAdapter;
	/**
	 * Backing list of the adapter; rows are added or cleared here and then the adapter is
	 * notified.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
	private DBManager db;
	/**
	 * Full result of the last table read; null before the first load and after a clear, which
	 * makes onLoadMore stop at once.
	 */
	private List<MsgCenterListVO> licaiData;
	private CustomerAppModel mCaModel;
	/**
	 * Number of 20-row pages already copied into msgCenterListPage; processFirstPage sets it to 1.
	 */
	private int page = 0;
	private boolean isNotification;
	/**
	 * Assigned in processClear after the dialog callback is registered; the button listeners read
	 * this field when clicked.
	 */
	private MsgCenterDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCaModel = CustomerAppModel.getInstance();
		setContentView(R.layout.msg_center_li_cai);
		// The database must exist before readLiCai and the pruning below, and before onResume
		// queries it.
		db = new DBManager(this);
		initView();
		readLiCai();
		deleteOneMouthAgoData();
	}

	@Override
	protected void onResume() {
		// Read on each resume; it decides whether back opens UINavi before finishing.
		isNotification = getIntent().getBooleanExtra("isNotification", false);
		// Not a refresh, so the handler takes the processLiCaiData path, which rebuilds the list
		// from the table even when the server sends nothing new.
		queryLiCaiData(false,0);
		super.onResume();
	}

	private void initView(){
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_lcxms);

		Tools.figureCount(this, "load_message_revenue_reminder");
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);

		ll_msg_empty = (LinearLayout)findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView)findViewById(R.id.tv_empty_text);
		lv_licai = (AutoRefreshListView) findViewById(R.id.lv_licai);
		lv_licai.enablePullLoad(true);
		lv_licai.setAutoListListener(this);
		// Matches the 20-row page size hard-coded in onLoadMore and processFirstPage.
		lv_licai.setPageSize(20);
		lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			if(isNotification){
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);
				finish();
			}else{
				finish();
			}
			break;
		case R.id.main_head_right_text:
			processClear();
			break;
		}
	}

	/**
	 * The callback fills the dialog's views, and the dialog is only created and shown afterwards;
	 * clearing starts only from the confirm button.
	 */
	private void processClear() {
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
			@Override
			public void onMsgCenterDialog(TextView tv_dialog_msg, TextView tv_cancel, TextView tv_confirm) {
				tv_dialog_msg.setText(getString(R.string.msg_center_tip_clear_content));
				tv_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				tv_confirm.setText(getString(R.string.msg_center_clear));
				tv_confirm.setOnClickListener(new View.OnClickListener() {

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

	@Override
	public void onRefresh() {
		queryLiCaiData(true,0);
	}

	@Override
	public void onLoadMore() {
		if(licaiData == null){
			lv_licai.stopLoadMore(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
			return;
		}
		int size = licaiData.size();
		// Example with 45 rows and page 1: 45 > 20 and 45 > 40, so rows 20 to 39 are copied and
		// page becomes 2. The next call copies rows 40 to 44 (5 rows) and page becomes 3.
		if(size>page*20){
			if(size>(page+1)*20){
				for (int i = page*20; i < page*20+20; i++) {
					A.i("page licai index"+i);
					msgCenterListPage.add(licaiData.get(i));
				}
				dataComplete(20);
			}else{
				for (int i = page*20; i < size; i++) {
					A.i("page licai index"+i);
					msgCenterListPage.add(licaiData.get(i));
				}
				dataComplete(size-page*20);
			}
			msgCenterLiCaiAdapter.notifyDataSetChanged();
			page++;
		}else{
			// This runs only when no page was added, with the full row count.
			dataComplete(size);
		}
		lv_licai.stopLoadMore(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
		Tools.showNotify(this, "加载成功");
	}

	/**
	 * Passes the number of rows just shown to the list view, except that it passes 5 when that
	 * number equals the whole table size. For example, a first page of 12 out of 12 rows passes 5,
	 * while the first 20 of 45 rows passes 20.
	 */
	public void dataComplete(int size) {
		if(msgCenterListPage==null || licaiData==null){
			return;
		}
		if (size == licaiData.size()) {
			lv_licai.setResultSize(5);
		}else{
			lv_licai.setResultSize(size);
		}
	}

	/**
	 * finalMaxId as passed in is only kept if the table lookup throws; otherwise it becomes the
	 * first id from queryMaxOrMinById, or 0 when the table is empty.
	 */
	private void queryLiCaiData(final boolean isRefresh,int finalMaxId) {
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			if (isRefresh) {
				lv_licai.stopRefresh();
			}
			return;
		}
		try {
			List<MsgCenterListVO> msgCenterList = db.queryMaxOrMinById("licai");
			if (null != msgCenterList && msgCenterList.size() > 0) {
				A.i("query max id" + msgCenterList.get(0).id);
				finalMaxId = msgCenterList.get(0).id;
			} else {
				finalMaxId = 0;
			}
		} catch (Exception e) {
			A.e("query licai data exception" + e);
		}
		// The anonymous Runnable needs an effectively final copy of the reassigned parameter.
		final int finalFinalMaxId = finalMaxId;
		// The network call runs off the main thread, and its result comes back through handler
		// with what 100 and arg1 set to 0 for a refresh or 1 otherwise.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_no", AppContext.getCustomerNo());
				params.put("app", "LFT");
				params.put("msg_group", "LC_XMS");
				params.put("begin_msg_id", "" + finalFinalMaxId);
				params.put("loginKey", AppContext.getLoginKey());
				try {
					String json = Caller.doPost1(params, AppContext.getLoginKey(),
							AppContext.getCustomerMsgAppAPIUrl()+ "mc/queryMsgs");
					Tools.closeDialog();
					A.i("json lc xms rev" + json);
					MsgCenterLCXMSBean msgDate = LefuTMsgParser.parseMsgCenterData(json);
					Message message = new Message();
					message.obj = msgDate;
					message.what = 100;
					if(isRefresh){
						message.arg1 = 0;
					}else{
						message.arg1 = 1;
					}
					handler.sendMessage(message);
				} catch(WSError e) {
                    Tools.closeDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isRefresh) {
                                lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date()
                                        .toLocaleString());
                                lv_licai.stopRefresh();
                            }
                        }
                    });
                    Tools.showNotify(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                    if (!TextUtils.isEmpty(e.toString())) {
                        A.e("msg center query licai data fail:");
                    }
                    A.e("get lc xms data exception" + e);
                }
			}
		});
	}

	/**
	 * Built with the no-argument constructor while the activity is created, so handleMessage runs
	 * on the main thread and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				MsgCenterLCXMSBean msgCenterCB = (MsgCenterLCXMSBean)msg.obj;
				boolean isRefresh = msg.arg1 == 0;
				// On refresh, rows are stored and re-read only when the response has content, and
				// the refresh indicator is stopped in every case, even for a null bean.
				if (isRefresh) {
					if (null != msgCenterCB && !TextUtils.isEmpty(msgCenterCB.code)) {
						if (TextUtils.equals(msgCenterCB.code, "0000")) {
							if(msgCenterCB.content!=null && msgCenterCB.content.size()>0){
								List<MsgCenterListVO> msgCenterListVO = processSort(msgCenterCB);
								try {
									db.add(msgCenterListVO, "licai");
									processFirstPage();
								}catch(Exception e){
									A.e("refresh licai data add db fail"+e);
								}
							}
							Tools.showNotify(UIMsgCenterLiCai.this, "刷新成功");
						}else{
							if (!TextUtils.isEmpty(msgCenterCB.msg)) {
								Tools.showNotify(UIMsgCenterLiCai.this, msgCenterCB.msg);
							} else {
								Tools.showNotify(UIMsgCenterLiCai.this, "系统异常");
							}
						}
					}
					lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
					lv_licai.stopRefresh();
				}else{
					// A null bean or empty code on the resume path shows a notice and returns
					// without rebuilding the list.
					if (null == msgCenterCB || TextUtils.isEmpty(msgCenterCB.code)) {
						Tools.showNotify(UIMsgCenterLiCai.this, "查询数据失败");
						return;
					}
					if (TextUtils.equals(msgCenterCB.code, "0000")) {
						A.i("msg center query gonggao success");
						processLiCaiData(msgCenterCB);
					} else {
						if (!TextUtils.isEmpty(msgCenterCB.msg)) {
							Tools.showNotify(UIMsgCenterLiCai.this, msgCenterCB.msg);
						} else {
							Tools.showNotify(UIMsgCenterLiCai.this, "系统异常");
						}
						A.e("msg center query gonggao fail");
					}
				}
			}
		};
	};

	/**
	 * Saving and showing are in separate try blocks, so a failed db.add still lets
	 * processFirstPage show what the table already holds.
	 */
	protected void processLiCaiData(MsgCenterLCXMSBean msgCenterCB) {
		if(msgCenterCB.content!=null && msgCenterCB.content.size()>0){
			List<MsgCenterListVO> msgCenterListVO = processSort(msgCenterCB);
			try {
				db.add(msgCenterListVO, "licai");
			} catch(Exception e){
				A.e("store licai data to db fail");
			}
			try {
				processFirstPage();
			} catch (Exception e) {
				A.e("query licai data fail");
			}
		} else {
			try {
				processFirstPage();
			} catch (Exception e) {
				A.e("query licai db fail"+e);
			}
		}
	}

	/**
	 * Rebuilds the first page from a fresh table read and sets a new adapter over the same
	 * msgCenterListPage, discarding any pages loaded earlier. With 45 rows, rows 0 to 19 are shown
	 * and dataComplete(20) is called.
	 */
	private void processFirstPage() {
		licaiData = db.query("licai");
		msgCenterListPage.clear();
		if(licaiData!=null && licaiData.size()>0){
			A.i("li cai data size"+licaiData.size());
			ll_msg_empty.setVisibility(View.GONE);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			page = 1;
			if(licaiData.size()<=20){
				msgCenterListPage.addAll(licaiData);
				dataComplete(licaiData.size());
			}else{
				for (int i = 0; i < 20; i++) {
					msgCenterListPage.add(licaiData.get(i));
				}
				dataComplete(20);
			}
		}else{
			showEmptyData();
		}
		msgCenterLiCaiAdapter = new MsgCenterLiCaiAdapter(UIMsgCenterLiCai.this, msgCenterListPage);
		lv_licai.setAdapter(msgCenterLiCaiAdapter);
	}

	/**
	 * Sorts the response ascending by id and refills the msgCenterListVO field with it, which is
	 * returned. A single entry is added without sorting.
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean msgCenterCB){
		// Sorting reorders the response's own content list in place. A null content throws inside
		// the try and returns the just-cleared field.
		try {
			msgCenterListVO.clear();
			if (msgCenterCB.content.size()>1) {
				List<MsgCenterListVO> content = msgCenterCB.content;
				Collections.sort(content, new Comparator<MsgCenterListVO>() {
					@Override
					public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
						// compareTo on id means ids are compared as objects; a null id in the
						// first argument would throw and end up in the catch below.
						return o1.id.compareTo(o2.id);
					}
				});
				msgCenterListVO.addAll(content);
			}else{
				msgCenterListVO.add(msgCenterCB.content.get(0));
			}
		} catch(Exception e){
			A.e("licai sort error"+e);
		}
		return msgCenterListVO;
	}

	/**
	 * Called from onCreate and again from onStop; without a network it only shows a toast.
	 */
	private void readLiCai() {
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		try {
			MessageModel.getInstance().readMsgData("LC_XMS", new SimpleObserver<MsgCenterGroupUnreadBean>() {
				@Override
				public void onParse(MsgCenterGroupUnreadBean msgDate) {
					if(msgDate!=null && !TextUtils.isEmpty(msgDate.code)){
						if (TextUtils.equals(msgDate.code, "0000")) {
							A.i("msg center read licai success");
						} else {
							if (!TextUtils.isEmpty(msgDate.msg)) {
                            A.e("msg center read licai fail" + msgDate.msg);
                        } else {
                            A.e("msg center read licai fail");
                        }
                    }
                }
				}
				@Override
				public void onError(Throwable e) {
					Tools.showNotify(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
					if (!TextUtils.isEmpty(e.toString())) {
						A.e("msg center read licai failed:", e);
					}
				}
			});
		}catch (Exception e){
			A.e("msg center read licai exception"+e);
		}
	}

	/**
	 * Any exception from the U call is logged and swallowed, so onCreate still completes.
	 */
	private void deleteOneMouthAgoData() {
		try {
			U.deleteOneMouthAgoData(db, "licai");
		}catch(Exception e){
			A.e("delete licai one mouth ago data fail"+e);
		}
	}

	/**
	 * The server group is cleared first; local rows, the table and the view change only after the
	 * server answers "0000".
	 */
	private void clearGroupData() {
		if(!Tools.isNetAvail(this)){
			Tools.toastNoNetWork(this);
		}
		else{
			try {
				Tools.showDialog(this);
				final String group = "LC_XMS";
				MessageModel.getInstance().clearGroupData(group, new SimpleObserver<MsgCenterGroupUnreadBean>() {
					@Override
					public void onParse(MsgCenterGroupUnreadBean msgDate) {
						Tools.closeDialog();
						if (msgDate != null && !TextUtils.isEmpty(msgDate.code)) {
							if (TextUtils.equals(msgDate.code, "0000")) {
								A.i("clear licai data success");
								Tools.showNotify(UIMsgCenterLiCai.this, getResources().getString(R.string.msg_center_clear_data_success));
								if(msgCenterListPage != null){
                                    msgCenterListPage.clear();
                                    // Setting this to null makes onLoadMore stop immediately
                                    // instead of paging stale rows.
                                    licaiData = null;
                                    if (msgCenterLiCaiAdapter != null) {
                                        msgCenterLiCaiAdapter.notifyDataSetChanged();
                                    }
                                }
                                try {
                                    clearDBDataByTable();
                                } catch (Exception e) {
                                    A.e("clear licai db data fail" + e);
                                }
                                showEmptyData();
                            } else {
                                if (!TextUtils.isEmpty(msgDate.msg)) {
                                    Tools.showNotify(UIMsgCenterLiCai.this, msgDate.msg);
                                } else {
                                    Tools.showNotify(UIMsgCenterLiCai.this, "系统异常");
                                }
                                A.e("clear licai data fail");
                            }
                        }
                    }
					@Override
					public void onError(Throwable e) {
                        Tools.closeDialog();
                        Tools.showNotify(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            A.e("clear licai data fail:", e);
                        }
                    }
                });
			}catch(Exception e){
				// The progress dialog opened above is closed on success, on error and here, so it
				// does not stay up after a thrown call.
				Tools.closeDialog();
				A.e("clear licai data fail"+e);
			}
		}
	}

	/**
	 * Has its own try, so a failed table clear is logged and clearGroupData still shows the empty
	 * view.
	 */
	protected void clearDBDataByTable() {
		try {
			db.clearDataByTable("licai");
		}catch(Exception e){
			A.e("clear licai db data fail"+e);
		}
	}

	/**
	 * Also hides the clear button, since there is nothing left to clear; processFirstPage makes it
	 * visible again when rows exist.
	 */
	private void showEmptyData(){
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed, so they do nothing while this screen has focus.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(isNotification){
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);
				finish();
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		readLiCai();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate; any later handler call to db would use a closed
		// manager.
		if (db != null) {
			db.closeDB();
		}
	}
}
