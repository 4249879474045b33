/*
 * Shows a paged list of records fetched from the payback list endpoint, with pull-to-refresh and
 * pull-to-load-more. The list's callbacks call loadLvData, which starts a background thread that
 * runs fetchCCPBData. That thread posts either the rows or a WSError to the handler built by
 * getLvHandler. On the main thread the handler merges the rows into ccpbList through handleLvData,
 * updates the list widget and notifies the adapter. The isSending flag is set before a request and
 * cleared by the handler, so only one request is in flight at a time.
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
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.KcAccountAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.CCPBResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.CCPBVO;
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

public class TransSubXYKHK extends Fragment implements AutoRefreshListView.IAutoListListener {

	private Activity activity;
	private AutoRefreshListView lvCCPB;

	private KcAccountAdapter lvCCPBAdapter;
	/**
	 * Rows handed to the adapter at construction; the id of the last element is the cursor for the
	 * next page.
	 */
	private List<CCPBVO> ccpbList = new ArrayList<CCPBVO>();

	private Handler listDataHandler;
	/**
	 * Set before a request thread starts and cleared when any reply reaches the handler; calls to
	 * loadLvData while it is set are dropped, not queued.
	 */
	private boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_ccpb_main, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// initListView looks up views through getView(), which exists only after onCreateView, so
		// it is called here rather than earlier.
		initListView();
	}

	private void initListView() {
		lvCCPBAdapter = new KcAccountAdapter(activity, ccpbList,
				R.layout.me_ccpb_listitem);
		lvCCPB = (AutoRefreshListView) this.getView().findViewById(
				R.id.ccpb_list_listview);
		lvCCPB.enablePullLoad(true);
		lvCCPB.setAdapter(lvCCPBAdapter);
		lvCCPB.setAutoListListener(this);
		// The page size of 10 matches the length parameter sent in fetchCCPBData.
		lvCCPB.setPageSize(10);
		listDataHandler = getLvHandler(lvCCPB, lvCCPBAdapter, 10);
		// Starts a refresh only when no rows are held yet, so a list that is already filled is not
		// reloaded.
		if (ccpbList.isEmpty()) {
			lvCCPB.startRefresh(false);
		}

	}

	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					// Only the REFRESH, SCROLL (load more) and INIT list actions send a request
					if (action == MeA.LISTVIEW_ACTION_REFRESH
							|| action == MeA.LISTVIEW_ACTION_SCROLL
							|| action == MeA.LISTVIEW_ACTION_INIT) {
						List<CCPBVO> lstResult = null;
						try {
							lstResult = fetchCCPBData(indexId);
							UIHelper.sendMsgToHandler(handler,
									787, action,
									lstResult);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, e);
						} catch (Exception e) {
							// Any other failure is logged and wrapped as a FINAL_ERR WSError, so
							// on the error path the handler can always cast msg.obj to WSError.
							MeA.e("final err,", e);
							WSError we = new WSError(
									MeA.FINAL_ERR);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, we);
						}
					}
				};
			}.start();
		}
	}

	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared for every message, success or error, so the next loadLvData call can
				// proceed.
				isSending = false;
				// 787: success, HANDLE_ERR: failure
				if (msg.what == 787) {
					int lvDataState = handleLvData(msg.obj, msg.arg1);
					// The result size is the number of rows received, 0 for an empty page; the
					// error path sets -1.
					lvCCPB.setResultSize(lvDataState);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvCCPB.setResultSize(-1);
					WSError we = (WSError) msg.obj;
					// Code 788 goes to the shared error routine; other codes try the common error
					// display and fall back to a toast of the message.
					if (we.getErrCode() == 788) {
						UIHelper.commErrProcess(activity, we);
					} else if (!MeTools.showCommonErr(activity, we)) {
						MeTools.showToast(activity, we.getMessage());
					}
				}
				// Runs on both paths, so the pull indicator always stops and the list redraws.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the size of the received batch and changes ccpbList only when the batch is
	 * non-empty. Load-more appends only rows whose id is not already held: with ids 1 to 10 held
	 * and a batch of 9 to 18, rows 9 and 10 are skipped, 11 to 18 are added, and 10 is returned.
	 * Refresh and init replace the contents.
	 */
	private int handleLvData(Object obj, int what) {
		@SuppressWarnings("unchecked")
		List<CCPBVO> lstResult = (List<CCPBVO>) obj;
		int lvDataState = 0;
		if (!lstResult.isEmpty()) {
			lvDataState = lstResult.size();
			switch (what) {
			case MeA.LISTVIEW_ACTION_SCROLL:
				if (ccpbList.size() > 0) {
					for (CCPBVO vo : lstResult) {
						boolean isReated = false;
						for (CCPBVO temp : ccpbList) {
							if (temp.id.equals(vo.id)) {
								isReated = true;
								break;
							}
						}
						if (!isReated) {
							ccpbList.add(vo);
						}
					}
				} else {
					// With nothing held yet, the batch list itself becomes ccpbList.
					ccpbList = lstResult;
				}
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				ccpbList.clear();
				ccpbList.addAll(lstResult);
				break;
			case MeA.LISTVIEW_ACTION_INIT:
				ccpbList.clear();
				ccpbList.addAll(lstResult);
				break;
			}
		}
		return lvDataState;
	}

	private List<CCPBVO> fetchCCPBData(String indexId) throws WSError {
		// Fails fast with NET_UNAVAILABLE, which reaches the handler as a WSError.
		if (!MeTools.isNetAvail(activity)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		String url = MeA.LEFU_CUSTOMERAPP + "payback/paybacklist";

		Map<String, String> params = new HashMap();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		// The "-1" sentinel from onRefresh requests the first page; any other value is sent as the
		// id cursor.
		if (!"-1".equals(indexId))
			params.put("id", indexId);

		String response;

		CCPBResult vo1;
		// The request is signed with the stored login key, and the list from the parsed result is
		// returned as is.
		response = Caller.doPost1(params, AppContext.getLtLoginKey(), url);
		vo1 = LefuTMsgParser.parseCCPBData(response);
		return vo1.ccpbList;
	}

	@Override
	public void onLoadMore() {
		// Load-more needs a cursor, so it does nothing until at least one row is held.
		if (ccpbList.size() > 0)
			loadLvData(ccpbList.get(ccpbList.size() - 1).id, listDataHandler,
					MeA.LISTVIEW_ACTION_SCROLL);
	}

	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}
}
