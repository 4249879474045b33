/*
 * Shows the message center's trade-message group (TRADE_CALL) as a paged list backed by the local
 * "credit_card" table. On each resume and each pull-to-refresh, a pool thread asks the server for
 * messages after the largest stored id and posts the parsed bean to the handler as message 100.
 * The handler sorts any new items by id, stores them, and rebuilds the first page of 20 from the
 * whole table. Scrolling to the end copies the next 20 rows from that cached table list. Clearing
 * goes through a confirm dialog and a server call, then wipes the table and the shown list; the
 * group is marked read on create and on stop.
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
import com.rennemex.kdbib.mobile.adptr.MsgCenterShangHuAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.db.DBManager;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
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

public class UIMsgCenterShangHu extends BasicActivity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
	private AutoRefreshListView lv_shanghu;
	/**
	 * Reused buffer that processSort clears and refills on every call; its contents are what gets
	 * written to the database.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
	/**
	 * Rows bound to the adapter. Each load-more adds up to 20 rows; processFirstPage and a
	 * successful clear reset it.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
	private MsgCenterShangHuAdapter msgCenterShangHuAdapter;
	/**
	 * Number of 20-row pages already copied into msgCenterListPage; processFirstPage sets it to 1
	 * and each productive onLoadMore adds one.
	 */
	private int page = 0;
	private TextView tv_empty_text;
	private LinearLayout ll_msg_empty;
	private DBManager db;
	/**
	 * Full table contents as last read by processFirstPage; null before the first load and after a
	 * clear, which makes onLoadMore stop at once.
	 */
	private List<MsgCenterListVO> shanghuData;
	private boolean isNotification;// 是否是从通知启动的
	private MsgCenterDialog dialog;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 100 is the only what value posted, by queryShangHuData; arg1 is 1 for the silent
			// load from onResume and 0 for a pull-to-refresh.
			if (msg.what == 100) {
				MsgCenterLCXMSBean bean = (MsgCenterLCXMSBean) msg.obj;
				boolean initData = msg.arg1 != 0;// 是否是进入页面静默加载数据
				if (initData) {// 进入页面静默加载
					// Code "0000" marks success; any other code shows the server message, or a
					// generic error toast when that message is empty.
					if (bean != null && !TextUtils.isEmpty(bean.code)) {
						if (TextUtils.equals(bean.code, "0000")) {
							A.i("msg center query gonggao success");
							processShangHuData(bean);

						} else {
							if (!TextUtils.isEmpty(bean.msg)) {
								Tools.showToast(UIMsgCenterShangHu.this, bean.msg);
							} else {
								Tools.showToast(UIMsgCenterShangHu.this, "系统异常");
							}
							A.e("msg center query gonggao fail");
						}
					} else {
						Tools.showToast(UIMsgCenterShangHu.this, "查询数据失败");
					}

				} else {// 第一页刷新数据
					if (bean != null && !TextUtils.isEmpty(bean.code)) {
						if (TextUtils.equals(bean.code, "0000")) {
							// An empty content list skips the database write and the rebuild, so
							// the shown list stays as it was, yet the success toast still appears.
							if (bean.content != null && bean.content.size() > 0) {
								List<MsgCenterListVO> listVO = processSort(bean);
								// 处理排序
								try {
									db.add(listVO, "credit_card");
									processFirstPage();
								} catch (Exception e) {
									A.e("refresh gonggao data add db fail" + e);
								}
							}
							Tools.showToast(UIMsgCenterShangHu.this, "刷新成功");

						} else {
							if (!TextUtils.isEmpty(bean.msg)) {
								Tools.showToast(UIMsgCenterShangHu.this, bean.msg);
							} else {
								Tools.showToast(UIMsgCenterShangHu.this, "系统异常");
							}
						}
					}
					// The refresh time is updated and the header stopped for any result, including
					// a null bean or an error code.
					lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
					lv_shanghu.stopRefresh();
				}
			}
		};
	}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_shang_hu);
		db = new DBManager(this);
		initView();
		// Marks the group read as soon as the screen opens; onStop makes the same call again.
		readShangHu();// 设为已读
		deleteOneMouthAgoData();// 删除一个月前的数据
	}

	@Override
	protected void onResume() {
		// Re-read on each resume; when true, both back paths open UINavi before finishing instead
		// of just finishing.
		isNotification = getIntent().getBooleanExtra("isNotification", false);
		// Silent load (arg1 = 1): fetches messages after the stored maximum id and rebuilds the
		// list from the table.
		queryShangHuData(false, 0);
		super.onResume();
	}

	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_shjytx);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);

		lv_shanghu = (AutoRefreshListView) findViewById(R.id.lv_shanghu);
		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);// 没有交易消息
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);// 没有交易消息

		lv_shanghu.enablePullLoad(true);
		// Page size 20 matches the fixed 20-row chunks that processFirstPage and onLoadMore copy.
		lv_shanghu.setPageSize(20);
		lv_shanghu.setAutoListListener(this);
		lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			if (isNotification) {
				startActivity(new Intent(this, UINavi.class));
				finish();
			} else {
				this.finish();
			}
			break;
		case R.id.main_head_right_text:// 清空消息
			processClear(); 
			break;
		default:
			break;
		}
	}

	private void processClear() {
		// 显示清空dialog
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
			@Override
			public void onMsgCenterDialog(TextView tv_title, TextView cancle, TextView confirm) {
				tv_title.setText(getString(R.string.msg_center_tip_clear_content));
				cancle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
					}
				});
				confirm.setText(getString(R.string.msg_center_clear));
				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The server clear runs only on confirm; cancel just dismisses the dialog.
						clearGroupData();// 清空交易消息
					}
				});
			}
		});
		dialog = new MsgCenterDialog(this, R.style.my_dialog);
		dialog.show();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh (arg1 = 0): same query, but the handler also stops the refresh header
		// and toasts the outcome.
		queryShangHuData(true, 0);
	}

	/**
	 * 在页面滑动到底部后自动加载时调用
	 */
	@Override
	public void onLoadMore() {
		// Null before the first load completes or after a clear; the footer is just stopped.
		if (shanghuData == null) {
			lv_shanghu.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
			return;
		}
		int size = shanghuData.size();
		// Trace with 45 rows and page 1: 45 > 20 and 45 > 40, so indices 20–39 are copied,
		// dataComplete(20) runs and page becomes 2. Next call: 45 > 40 but not > 60, so indices
		// 40–44 are copied, dataComplete(5) runs and page becomes 3.
		if (size > page * 20) {
			if (size > (page + 1) * 20) {// 大于两页
				for (int k = page * 20; k < page * 20 + 20; k++) {
					A.i("page shanghu index" + k);
					msgCenterListPage.add(shanghuData.get(k));
				}
				dataComplete(20);// 默认每页20条
			} else {// 小于两页
				for (int k = page * 20; k < size; k++) {
					A.i("page shanghu index" + k);
					msgCenterListPage.add(shanghuData.get(k));
				}
				dataComplete(size - (page * 20));// 默认每页20条
			}
			if (msgCenterShangHuAdapter != null) {
				msgCenterShangHuAdapter.notifyDataSetChanged();
			}
			page++;
		} else {
			// Nothing left to copy (for example, 45 rows at page 3): passing the full size makes
			// dataComplete hand 5 to the list view.
			dataComplete(size);
		}
		lv_shanghu.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
		Tools.showToast(UIMsgCenterShangHu.this, "加载成功");
	}

	/**
	 * Tells the list view how many rows the last step added. When resultSize equals the whole
	 * cached size it passes 5 instead; a 12-row table gives dataComplete(12) in processFirstPage,
	 * so 5 is set. Does nothing while shanghuData is null.
	 */
	public void dataComplete(int resultSize) {
		// 分页数据
		if (msgCenterListPage != null && shanghuData != null) {
			if (resultSize == shanghuData.size()) {
				lv_shanghu.setResultSize(5);
			} else {
				lv_shanghu.setResultSize(resultSize);
			}
		}
	}

	/**
	 *
	 * 查询交易消息
	 */
	private void queryShangHuData(final boolean refreshPage, int id) {
		// 检查网络
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			if (refreshPage) {
				lv_shanghu.stopRefresh();
			}
			return;
		}

		// The id argument survives only if the database query throws. Otherwise it is replaced by
		// the id of the first row from queryMaxOrMinById, or by 0 when the table is empty.
		int maxId = id;
		try {
			List<MsgCenterListVO> dbData = db.queryMaxOrMinById("credit_card");
			if (dbData != null && dbData.size() > 0) {
				A.i("query max id" + dbData.get(0).id);
				maxId = dbData.get(0).id;
			} else {
				maxId = 0;
			}
		} catch (Exception e) {
			A.e("query shanghu data exception" + e);
		}
		// Final copy so the pool thread's Runnable can capture it.
		final int finalMaxId = maxId;
		String customerNo = AppContext.getCustomerNo();
		if (TextUtils.isEmpty(customerNo)) {
			Tools.showToast(this, "用户编号为空");
			if (refreshPage) {
				lv_shanghu.stopRefresh();
			}
			return;
		}
		A.i("CustomerNo" + customerNo);

		// This loading dialog is closed on the pool thread after parsing, or in the WSError
		// branch.
		Tools.showDialog(UIMsgCenterShangHu.this);
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> remoteParams = new HashMap<String, String>();
				remoteParams.put("user_no", AppContext.getCustomerNo());
				remoteParams.put("app", "LFT");
				remoteParams.put("msg_group", "TRADE_CALL");
				remoteParams.put("begin_msg_id", String.valueOf(finalMaxId));
				remoteParams.put("loginKey", AppContext.getLoginKey());

				try {
					String postResult = Caller.doPost1(remoteParams, AppContext.getLoginKey(),AppContext.getCustomerMsgAppAPIUrl()+"mc/queryMsgs");

					Tools.closeDialog();
					A.i("json gg xms rev" + postResult);
					MsgCenterLCXMSBean bean = LefuTMsgParser.parseMsgCenterData(postResult);
					Tools.closeDialog();
					Message msg = new Message();
					msg.obj = bean;
					msg.what = 100;
					if (refreshPage) {
						msg.arg1 = 0;
					} else {
						msg.arg1 = 1;
					}
					handler.sendMessage(msg);
				} catch (WSError e) {
					Tools.closeDialog();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (refreshPage) {
								lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
								lv_shanghu.stopRefresh();
							}
						}
					});
					Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.error_final_server));
					if (!TextUtils.isEmpty(e.toString())) {
						A.e("msg center query licai data fail:");
					}

					A.e("get lc xms data exception" + e);
				}
			}
		});

	}

	/**
	 * 删除一个月前的数据
	 */
	private void deleteOneMouthAgoData() {
		try {
			U.deleteOneMouthAgoData(db, "credit_card");
		} catch (Exception e) {
			A.e("delete shanghu one mouth ago data fail" + e);
		}
	}

	/**
	 * 按id排序
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean bean) {
		// Sorts bean.content in place by ascending id and copies it into the cleared
		// msgCenterListVO; a single item is added directly. Both callers check that content is
		// non-empty first. Any exception is logged, and the partly filled buffer is still returned
		// and stored.
		try {
			msgCenterListVO.clear();
			if (bean.content.size() > 1) {
				List<MsgCenterListVO> mcl = bean.content;
				Collections.sort(mcl, new Comparator<MsgCenterListVO>() {
					@Override
					public int compare(MsgCenterListVO lhs, MsgCenterListVO rhs) {
						return lhs.id.compareTo(rhs.id);
					}
				});
				msgCenterListVO.addAll(mcl);
			} else {
				msgCenterListVO.add(bean.content.get(0));
			}

		} catch (Exception e) {
			A.e("shanghu sort error" + e);
		}
		return msgCenterListVO;
	}

	/**
	 * 设置第一页数据显示
	 */
	private void processFirstPage() {
		// Rebuilds from the whole table, not from the response, so newly added rows and older
		// stored rows show together in the order the query returns.
		shanghuData = db.query("credit_card");
		msgCenterListPage.clear();
		if (shanghuData != null && shanghuData.size() > 0) {
			A.i("shang hu data size" + shanghuData.size());
			ll_msg_empty.setVisibility(View.GONE);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			// Page 1 is now shown, so the next onLoadMore starts copying at index 20.
			page = 1;
			// Example: 35 rows means the first 20 are copied and dataComplete(20) runs; a later
			// load-more copies rows 20–34.
			if (shanghuData.size() <= 20) {
				msgCenterListPage.addAll(shanghuData);
				dataComplete(shanghuData.size());
			} else {
				for (int i = 0; i < 20; i++) {
					msgCenterListPage.add(shanghuData.get(i));
				}
				dataComplete(20);
			}
		} else {
			showEmptyData();
		}
		// A new adapter is bound on each rebuild; onLoadMore relies on it wrapping
		// msgCenterListPage, which it appends to before notifying.
		msgCenterShangHuAdapter = new MsgCenterShangHuAdapter(this, msgCenterListPage);
		lv_shanghu.setAdapter(msgCenterShangHuAdapter);
	}

	/**
	 * 交易消息
	 */
	protected void processShangHuData(MsgCenterLCXMSBean bean) {
		// Whether or not new items arrived, the list is rebuilt from the database, so stored
		// messages show even when the response has no content.
		if (bean.content != null && bean.content.size() > 0) {
			A.i("query shanghu data msgCenterListVO");
			for (MsgCenterListVO tmp : bean.content) {
				A.i("shanghu data" + tmp.createTime);
			}
			// 处理排序
			List<MsgCenterListVO> listVO = processSort(bean);

			// 存db
			try {
				db.add(listVO, "credit_card");
			} catch (Exception e) {
				A.e("store shanghu data to db fail");
			}

			// 读取db
			try {
				processFirstPage();
			} catch (Exception e) {
				A.e("query shanghu data fail");
			}
		} else {
			// 读取db
			try {
				processFirstPage();
			} catch (Exception e) {
				A.e("query shanghu db fail" + e);
			}
		}
	}

	/**
	 * 设置消息为已读状态
	 */
	private void readShangHu() {
		// 检查网络
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		String customerNo = AppContext.getCustomerNo();
		if (TextUtils.isEmpty(customerNo)) {
			Tools.showToast(this, "用户编号为空");
			return;
		}
		A.i("CustomerNo" + customerNo);
		try {
			// The read result is only logged; the shown list does not change.
			MessageModel.getInstance().readMsgData("TRADE_CALL", new SimpleObserver<MsgCenterGroupUnreadBean>() {
				@Override
				public void onParse(MsgCenterGroupUnreadBean body) {
					if (body != null && !TextUtils.isEmpty(body.code)) {
						if (TextUtils.equals(body.code, "0000")) {
							A.i("msg center read shanghu success");
						} else {
							if (!TextUtils.isEmpty(body.msg)) {
								A.e("msg center read shanghu fail" + body.msg);
							} else {
								A.e("msg center read shanghu fail");
							}
						}
					}
				}

				@Override
				public void onError(Throwable error) {
					// Only a failed call shows a toast; an error code in the response is logged
					// silently.
					Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.error_final_server));
					if (!TextUtils.isEmpty(error.toString())) {
						A.e("msg center read shanghu,failed:", error);
					}
				}
			});
		} catch (Exception e) {
			A.e("msg center read shanghu exception" + e);
		}
	}

	/**
	 * 清空交易消息所有数据
	 */
	private void clearGroupData() {
		// 检查网络
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		String customerNo = AppContext.getCustomerNo();
		if (TextUtils.isEmpty(customerNo)) {
			Tools.showToast(this, "用户编号为空");
			return;
		}

		A.i("CustomerNo" + customerNo);
		try {
			Tools.showDialog(UIMsgCenterShangHu.this);
			MessageModel.getInstance().clearGroupData("TRADE_CALL", new SimpleObserver<MsgCenterGroupUnreadBean>() {

				@Override
				public void onParse(MsgCenterGroupUnreadBean body) {
					Tools.closeDialog();
					if (body != null && !TextUtils.isEmpty(body.code)) {
						if (TextUtils.equals(body.code, "0000")) {
							A.i("clear shanghu data success");
							Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.msg_center_clear_data_success));
							// 清空显示
							if (msgCenterListPage != null) {
								msgCenterListPage.clear();
								shanghuData = null;
								if (msgCenterShangHuAdapter != null) {
									msgCenterShangHuAdapter.notifyDataSetChanged();
								}
								
							}
							// 清空数据库数据
							try {
								// The local table is wiped only after the server returns "0000";
								// on any other code or error, stored rows stay in place.
								clearDBDataByTable();
							} catch (Exception e) {
								A.e("clear shanghu db data fail" + e);
							}
							showEmptyData();
						} else {
							if (!TextUtils.isEmpty(body.msg)) {
								Tools.showToast(UIMsgCenterShangHu.this, body.msg);
							} else {
								Tools.showToast(UIMsgCenterShangHu.this, "系统异常");
							}
							A.e("clear shanghu data fail");
						}
					}
				}

				@Override
				public void onError(Throwable error) {
					Tools.closeDialog();
					Tools.showToast(UIMsgCenterShangHu.this, getResources().getString(R.string.error_final_server));
					if (!TextUtils.isEmpty(error.toString())) {
						A.e("clear shanghu data fail:", error);
					}

				}
			});
		} catch (Exception e) {
			Tools.closeDialog();
			A.e("clear shanghu data fail" + e);
		}
	}

	/**
	 * Failures are logged here, so the caller's own try/catch does not see them and the empty
	 * state is still shown.
	 */
	protected void clearDBDataByTable() {
		try {
			db.clearDataByTable("credit_card");
		} catch (Exception e) {
			A.e("clear shanghu db data fail" + e);
		}

	}

	/**
	 * 展示空数据
	 */
	private void showEmptyData() {
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		// The clear button is hidden while there is nothing to clear; processFirstPage shows it
		// again when the table has rows.
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// Back follows the same path as the header back button, depending on isNotification.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isNotification) {
				startActivity(new Intent(this, UINavi.class));
				finish();
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Marks the group read again each time the screen stops, after the first call from
		// onCreate.
		readShangHu();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database opened in onCreate is closed last; all loads, saves and clears go through
		// it.
		db.closeDB();
	}
}
