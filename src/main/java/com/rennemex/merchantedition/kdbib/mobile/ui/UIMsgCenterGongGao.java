/*
 * Displays the BROAD_CALL message group from a local "gonggao" table, 20 rows at a time, in an
 * AutoRefreshListView. On resume and on pull-to-refresh it takes the largest stored id from the
 * database and sends it as begin_msg_id to the server. Returned messages are sorted by id,
 * appended to the table, and the whole table is reloaded into gonggaoData, whose first page is
 * copied into msgCenterListPage, the list the adapter wraps. Load-more copies further 20-row
 * slices from gonggaoData. Clearing empties the server group first, then the local list and table.
 * A read-group request is sent on create and on stop.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.MsgCenterGongGaoAdapter;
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

public class UIMsgCenterGongGao extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
	private LinearLayout ll_msg_empty;
	private TextView tv_empty_text;
	private AutoRefreshListView lv_gonggao;
	/**
	 * Reused buffer that processSort returns; it is cleared on every call, so its contents last
	 * only until the next sort.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>(); //活动的总数据
	/**
	 * The adapter wraps this same list instance, so adding rows and calling notifyDataSetChanged
	 * is enough to show them.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>(); //活动的分页数据
	private MsgCenterGongGaoAdapter msgCenterGongGaoAdapter;
	private DBManager db;
	/**
	 * Count of 20-row pages already copied into msgCenterListPage; processFirstPage sets it to 1
	 * and onLoadMore increments it, so the next slice starts at page * 20.
	 */
	private int page = 0; //查询页数
	/**
	 * Assigned in processClear after the button callbacks are registered; those listeners read
	 * this field when clicked, by which time it holds the shown dialog.
	 */
	private MsgCenterDialog dialog;
	/**
	 * Snapshot of the whole table from db.query; null before the first load and after a successful
	 * clear, in which case onLoadMore pages nothing.
	 */
	private List<MsgCenterListVO> gonggaoData;//查询出来的总表数据


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_msg_center_gong_gao);
		// One DBManager serves the whole activity and is closed in onDestroy; every query, write
		// and purge below goes through it.
		db = new DBManager(this);
		initView();
        // Reports the group to the server as read; the outcome is only logged and does not affect
        // the list.
        readGongGao();
		deleteOneMouthAgoData();//删除本地一个月以前的活动数据
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs a non-refresh query on every return to the foreground; the 0 passed is replaced by
		// the stored max id unless that lookup throws.
		queryGongGaoData(false, 0);
	}

	/**
	 * 初始化View
	 **/
	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_yxhd);//设置标题
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);//返回键
		((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setOnClickListener(this);
		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
		lv_gonggao = (AutoRefreshListView) findViewById(R.id.lv_gonggao);
		// The 20 here matches the hard-coded 20 in onLoadMore and processFirstPage; they must
		// change together.
		lv_gonggao.setPageSize(20);
		lv_gonggao.setVisibility(View.VISIBLE);
		lv_gonggao.enablePullLoad(true);
		// Routes pull-to-refresh to onRefresh and pull-up to onLoadMore.
		lv_gonggao.setAutoListListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back: //返回键
				finish();
				break;
			case R.id.main_head_right_text: //弹框设置
				// Only opens the confirmation dialog; nothing is deleted until confirm is pressed.
				processClear();//处理清除
				break;
		}
	}


	/**
	 * 处理清除该组全部数据
	 */
	private void processClear() {
		// The callback is registered before the dialog is constructed below.
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
			@Override
			public void onMsgCenterDialog(TextView tv, TextView txt_dialog_cancel, TextView txt_dialog_confirm) {
				tv.setText(getString(R.string.msg_center_tip_clear_content));
				txt_dialog_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				txt_dialog_confirm.setText(getString(R.string.msg_center_clear));
				txt_dialog_confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();//隐藏Dialog
						// Local rows are removed only if the server answers "0000"; on any other
						// result they stay.
						clearGroupData();//清除该组全部数据
					}

				});
			}
		});
		dialog = new MsgCenterDialog(this, R.style.my_dialog); //自定义Dialog
		dialog.show();
	}

	/******************************** 刷新 加载 ********************************/
	@Override
	public void onRefresh() {
		// Passing true makes the response stored and the first page rebuilt, and stops the refresh
		// indicator whatever the outcome.
		queryGongGaoData(true, 0);
	}

	@Override
	public void onLoadMore() {
		// With no snapshot loaded, paging is skipped but the load-more indicator is still stopped
		// and the toast still shown.
		if (gonggaoData != null) {
			int size = gonggaoData.size();
			if (size > page * 20) {
				// Example with 45 rows and page 1: 45 > 40, so indexes 20 to 39 are copied,
				// dataComplete(20), page becomes 2; next time 45 > 60 fails, so indexes 40 to 44
				// are copied, dataComplete(5), page becomes 3.
				if (size > (page + 1) * 20) { //还有完整的下一页
					for (int i = page * 20; i < page * 20 + 20; i++) {
						MeA.i("page gonggao index" + i);
						msgCenterListPage.add(gonggaoData.get(i));
					}
					dataComplete(20);
				} else {//最后一页
					for (int i = page * 20; i < size; i++) {
						MeA.i("page gonggao index" + i);
						msgCenterListPage.add(gonggaoData.get(i));
					}
					dataComplete(size - page * 20);
				}
				msgCenterGongGaoAdapter.notifyDataSetChanged();
				page++;
			} else {
				// This runs only when no rows remain, so the list then ends with setResultSize(5) for
				// the whole table size.
				dataComplete(size);
			}
		}
		// Reached on every path, including when nothing was added.
		lv_gonggao.stopLoadMore(getString(R.string.ptr_last_update_time) + (new Date()).toLocaleString());
		MeTools.showToast(this, "加载成功");
	}

	/**
	 * Passes the number of rows just added to setResultSize, except when that number equals the
	 * whole table size, where 5 is passed; e.g. a 12-row table gives dataComplete(12) and
	 * setResultSize(5), while a 20-row slice of a 45-row table gives setResultSize(20).
	 */
	public void dataComplete(int size) {
		if (msgCenterListPage != null && gonggaoData != null) {
			if (size == gonggaoData.size()) {
				lv_gonggao.setResultSize(5);
			} else {
				lv_gonggao.setResultSize(size);
			}
		}
	}

	/********************
	 * query data  *********/
	private void queryGongGaoData(final boolean isRefresh, int end_msg_id) {
		// Early exits here happen before the progress dialog opens; the refresh indicator is
		// stopped only when a refresh started it.
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			if (isRefresh) {
				lv_gonggao.stopRefresh();
			}
			return;
		}
		/**Query Max ID**/
		try {
			// The row with the largest stored id supplies begin_msg_id; an empty table gives 0,
			// and if the lookup throws, end_msg_id keeps the value passed in.
			List<MsgCenterListVO> msgGroupCenterMax = db.queryMaxOrMinById2("gonggao");
			//获取最后一条推送消息的msg_id
			if (msgGroupCenterMax != null && msgGroupCenterMax.size() > 0) {
				MeA.i("query max id" + msgGroupCenterMax.get(0).id);
				end_msg_id = msgGroupCenterMax.get(0).id;
			} else {
				end_msg_id = 0;
			}
		} catch (Exception e) {
			MeA.e("query gonggao data exception" + e);
		}

		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(this, "用户编号为空");
			if (isRefresh) {
				lv_gonggao.stopRefresh();
			}
			return;
		} else {
			MeA.i("CustomerNo" + AppContext.getCustomerNo());
		}

		try {
			// Once this dialog is open, each exit path below, onError, onResponse and the catch,
			// calls closeDialog.
			MeTools.showDialog(this);
			String url = MeA.LEFU_CUSTOMERAPP + "mc/queryMsgs";//服务器地址
			OkHttpUtils.get()
					.url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=BROAD_CALL" +
							"&begin_msg_id=" + end_msg_id +
							"&loginKey=" + AppContext.getLoginKey())
					.build()
					.execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call arg0, Exception e, int arg1) {
							MeTools.closeDialog();
							if (isRefresh) {
								lv_gonggao.setRefreshTime(getString(R.string.ptr_last_update_time) + (new Date()).toLocaleString());
								lv_gonggao.stopRefresh();
							}
							MeTools.showToast(UIMsgCenterGongGao.this, getResources().getString(R.string.error_final_server));
							if (!TextUtils.isEmpty(e.toString())) {
								MeA.e("msg center query gongao fail:", e);
							}
						}


						@Override
						public void onResponse(MsgCenterLCXMSBean response, int arg1) {
							MeTools.closeDialog();

							// Rows are stored and the page rebuilt only for code "0000" with
							// non-empty content; the success toast shows for any "0000", even with
							// no new rows, and a null response or empty code shows no toast at
							// all.
							if (isRefresh) {//刷新
								if (response != null && !TextUtils.isEmpty(response.code)) {
									if (TextUtils.equals(response.code, "0000")) {
										if (response.content != null && response.content.size() > 0) {
											List<MsgCenterListVO> processSort = processSort(response); //Sort Data
											try { //Add DB
												db.add(processSort, "gonggao");
												processFirstPage(); //刷新之后更新页面数据
											} catch (Exception e) {
												MeA.e("refresh gonggao data add db fail" + e);
											}
										}
										MeTools.showToast(UIMsgCenterGongGao.this, "刷新成功");
									} else {
										if (!TextUtils.isEmpty(response.msg)) {
											MeTools.showToast(UIMsgCenterGongGao.this, response.msg);
										} else {
											MeTools.showToast(UIMsgCenterGongGao.this, "系统异常");
										}
									}
								}
								lv_gonggao.setRefreshTime(getString(R.string.ptr_last_update_time) + (new java.util.Date()).toLocaleString());
								lv_gonggao.stopRefresh();
							}
							//查询
							else {
								// Unlike refresh, this path rebuilds the page from the table even
								// when no new rows arrived, so each onResume redraws the list.
								if (response != null && !TextUtils.isEmpty(response.code)) {
									if (TextUtils.equals(response.code, "0000")) {
										MeA.i("msg center query gonggao success");
										processGongGaoData(response);//处理查询出来的数据
									} else {
										if (!TextUtils.isEmpty(response.msg)) {
											MeTools.showToast(UIMsgCenterGongGao.this, response.msg);
										} else {
											MeTools.showToast(UIMsgCenterGongGao.this, "系统异常");
										}
										MeA.e("msg center query gonggao fail");
									}
								} else {
									MeTools.showToast(UIMsgCenterGongGao.this, "查询数据失败");
								}
							}
						}
					});
		}catch(Exception e){
			// Catches failures while building or enqueuing the request; the error toast is shown
			// only for a refresh.
			MeTools.closeDialog();
			if (isRefresh) {
				lv_gonggao.setRefreshTime(getString(R.string.ptr_last_update_time) + (new Date()).toLocaleString());
				lv_gonggao.stopRefresh();
				MeTools.showToast(this, "系统异常");
			}
			MeA.e("msg center query gonggao exception" + e);
		}
	}

	/**
	 * Data Sort
	 **/
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
		// Clearing first means the returned list never mixes results from two responses.
		msgCenterListVO.clear();
		try {
			if (response.content.size() > 1) {
				List<MsgCenterListVO> msgCenterVO = response.content;
				// Sorts response.content in place, ascending by id; ids 7, 3, 5 become 3, 5, 7
				// before storage.
				Collections.sort(msgCenterVO, new Comparator<MsgCenterListVO>() {
					@Override
					public int compare(MsgCenterListVO lhs, MsgCenterListVO rhs) {
						return (lhs.id.compareTo(rhs.id));//sort
					}
				});
				msgCenterListVO.addAll(msgCenterVO);

			} else {
				// Callers only invoke this with non-empty content, so get(0) has an element; a
				// single row needs no sort.
				msgCenterListVO.add(response.content.get(0));
			}
			return msgCenterListVO;
		} catch (Exception e) {
			// If sorting throws, addAll has not run, so the cleared, empty buffer is returned and
			// nothing is stored.
			MeA.e("gonggao sort error" + e);
			return msgCenterListVO;
		}

	}

	/**
	 * Query DB
	 **/
	private void processFirstPage() {
		// Reloads the entire table, so the first page reflects every stored row, not only the
		// latest response.
		gonggaoData = db.query("gonggao");
		msgCenterListPage.clear();

		if (gonggaoData != null && gonggaoData.size() > 0) { //总数据
			MeA.i("gong gao data size" + gonggaoData.size());
			ll_msg_empty.setVisibility(View.GONE);
			((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
			// One page is now shown; e.g. with 35 rows, indexes 0 to 19 are shown,
			// dataComplete(20), and the next onLoadMore copies 20 to 34.
			page = 1;
			if (gonggaoData.size() <= 20) { // size <= 20
				msgCenterListPage.addAll(gonggaoData);
				dataComplete(gonggaoData.size());
			} else {
				for (int i = 0; i < 20; i++) { //size > 20
					msgCenterListPage.add(gonggaoData.get(i));
				}
				dataComplete(20);
			}
		} else {
			// page is not reset here; with an empty snapshot onLoadMore falls to its last branch
			// and calls dataComplete(0).
			showEmptyData();
		}
		// A new adapter is built on each reload, always over the same msgCenterListPage instance.
		msgCenterGongGaoAdapter = new MsgCenterGongGaoAdapter(this, msgCenterListPage);
		lv_gonggao.setAdapter(msgCenterGongGaoAdapter);

	}

	/**
	 * 查询当前组信息
	 */
	protected void processGongGaoData(MsgCenterLCXMSBean response) {
		// Storing and reloading sit in separate try blocks so a failed write still rebuilds the
		// page from what the table holds.
		if (response.content != null && response.content.size() > 0) { //Query results Sort Data
			List<MsgCenterListVO> processSort = processSort(response); //Sort Data
			try { //Add DB
				db.add(processSort, "gonggao"); //Add Data
			} catch (Exception e) {
				MeA.e("store gonggao data to db fail");
			}
			try {//Query DB
				processFirstPage(); //刷新之后更新页面数据
			} catch (Exception e) {
				MeA.e("query gonggao data fail");
			}
		} else { //Query DB
			try {
				processFirstPage(); //刷新之后更新页面数据
			} catch (Exception e) {
				MeA.e("query db fail" + e);
			}
		}
	}

	/**
	 * Delete Local One Mouth Ago Data
	 **/
	private void deleteOneMouthAgoData() {
		try {
			U.deleteOneMouthAgoData(db, "gonggao");
		} catch (Exception e) {
			MeA.e("delete gonggao one mouth ago data fail" + e);
		}
	}


    /******************************** Read Gong Gao **********************************************/
    private void readGongGao() {
        // Same network and customer checks as the query, but without a progress dialog; the result
        // is only logged.
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            return;
        }
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(this, "用户编号为空");
            return;
        } else {
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
        }

        try {
            String url = MeA.LEFU_CUSTOMERAPP + "mc/readGroup";//服务器地址
            OkHttpUtils.get()
                    .url(url + "?user_no=" + AppContext.getCustomerNo() +
                            "&app=LFT&msg_group=BROAD_CALL" +
                            "&loginKey=" + AppContext.getLoginKey())
                    .build()
                    .execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call arg0, Exception e, int arg1) {
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeA.e("msg center read gonggao fail:", e);
                            }
                        }

                        @Override
                        public void onResponse(MsgCenterGroupUnreadBean response, int arg1) {
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {
                                    MeA.i("msg center read gongao success");
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        MeA.e("msg center read gonggao fail" + response.msg);
                                    } else {
                                        MeA.e("msg center read gonggao fail");
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            MeA.e("msg center read gonggao exception" + e);
        }
    }

    /******************************** Clear Group All Data ********************************/
    private void clearGroupData() {
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            return;
        }
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(this, "用户编号为空");
            return;
        } else {
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
        }

        try {

            // The progress dialog is closed in onError, onResponse and the catch below.
            MeTools.showDialog(this);
            String url = MeA.LEFU_CUSTOMERAPP + "mc/emptyMsgs";//服务器地址
            OkHttpUtils.get()
                    .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT" +
                            "&msg_group=BROAD_CALL" +
                            "&loginKey=" + AppContext.getLoginKey())
                    .build()
                    .execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call arg0, Exception e, int arg1) {
                            MeTools.closeDialog();
                            MeTools.showToast(UIMsgCenterGongGao.this, getResources().getString(R.string.error_final_server));
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeA.e("clear gonggao data fail:", e);
                            }
                        }

                        @Override
                        public void onResponse(MsgCenterGroupUnreadBean response, int arg1) {
                            MeTools.closeDialog();
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {
                                    MeA.i("clear gonggao data success");
                                    MeTools.showToast(UIMsgCenterGongGao.this, getResources().getString(R.string.msg_center_clear_data_success));
                                    // Emptying the shown list and nulling gonggaoData keeps later
                                    // load-more calls from paging stale rows; the table is then
                                    // wiped and the empty view shown.
                                    if(msgCenterListPage != null){
                                        msgCenterListPage.clear();
                                        gonggaoData = null;
                                        if (msgCenterGongGaoAdapter != null) {
                                            msgCenterGongGaoAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    try {
                                        clearDBDataByTable();
                                    } catch (Exception e) {
                                        MeA.e("clear gonggao db data fail" + e);
                                    }
                                    showEmptyData();
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        MeTools.showToast(UIMsgCenterGongGao.this, response.msg);
                                    } else {
                                        MeTools.showToast(UIMsgCenterGongGao.this, "系统异常");
                                    }
                                    MeA.e("clear gonggao data fail");
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            MeTools.closeDialog();
            MeA.e("clear gonggao data fail" + e);
        }
    }

	protected void clearDBDataByTable() {
		try {
			// Wipes the local "gonggao" table; failures are logged, not rethrown.
			db.clearDataByTable("gonggao");
		} catch (Exception e) {
			MeA.e("clear gonggao db data fail" + e);
		}
	}

	/******************************** Show Empty Data View ********************************/
	private void showEmptyData() {
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.GONE);
	}

    @Override
    protected void onStop() {
        // Sends the read-group request again on leaving, so messages seen while the screen was
        // open are reported too.
        readGongGao();
        super.onStop();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DBManager opened in onCreate.
		db.closeDB();
	}
}
