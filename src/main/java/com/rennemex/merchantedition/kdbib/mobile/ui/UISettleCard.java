/*
 * Shows the current customer's list of settlement cards, fetched from the server when the screen
 * opens and again on each pull-to-refresh. loadData checks connectivity, then on a background
 * thread posts the customer number, parses the reply and passes it to the main-thread handler as
 * code 804 or HANDLE_ERR. The isSending flag is set before the thread starts and cleared in the
 * handler, so overlapping refreshes share one request. The handler refills cardList in place for
 * the adapter that initViews built over it, so initViews must run before loadData.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.SettleCardAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.SettleCardResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.SettleCardVO;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISettleCard extends Activity implements View.OnClickListener , SwipeRefreshLayout.OnRefreshListener{

	private ListView lvNotice;
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled, never reassigned.
	 */
	private List<SettleCardVO> cardList = new ArrayList<SettleCardVO>();
	private SettleCardAdapter adapter;

	private SwipeRefreshLayout mSwipeLayout;//上下拉刷新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_settle_card_main);
		initViews();
		loadData();
	}

	/**
	 * load data
	 */
	private void loadData() {
		if(!MeTools.isNetAvail(this)){
			MeTools.showToast(this, getString(R.string.no_net_conn));
			// The swipe spinner may already be running from onRefresh, so it is stopped here;
			// isSending is left unchanged.
			mSwipeLayout.setRefreshing(false);
			return;
		}
		// While a request is in flight a new call does nothing, and the spinner keeps running
		// until the pending reply reaches the handler.
		if(!isSending){
			MeTools.showDialog(this);
			isSending = true;
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());

						// The request is signed with the login key and parsed on this worker
						// thread, so only the parsed result crosses to the main thread.
						SettleCardResult result = LefuTMsgParser.parseSettleCardData(Caller.doPost1(params,AppContext.getLtLoginKey(),
								MeA.LEFU_CUSTOMERAPP + "settle/getsettleaccountinfolist"));
						UIHelper.sendMsgToHandler(handler, 804, result);
					} catch (WSError err) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
					} catch (Exception e) {
						MeA.e("final err,", e);
						// Unexpected failures are wrapped as a FINAL_ERR WSError so the handler
						// always receives a WSError in msg.obj for HANDLE_ERR.
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
					}
				};
			}.start();
		}
	}

	/**
	 * Set in loadData and cleared in handleMessage, both on the main thread.
	 */
	private boolean isSending = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Reset before the switch so that a message code outside 804 and HANDLE_ERR still
			// releases the lock, dialog and spinner.
			isSending = false;
			MeTools.closeDialog();
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
				case 804:
					SettleCardResult result = (SettleCardResult) msg.obj;
					cardList.clear();
					// Replaces the whole list with the server's list, so cards missing from the
					// new reply disappear.
					cardList.addAll(result.cardList);
					adapter.notifyDataSetChanged();
					break;

				case MeA.HANDLE_ERR:
					WSError error = (WSError) msg.obj;
					// Error 805 goes to the shared handling in commErrProcess. Any other error
					// goes to showCommonErr, and when that returns false the error message is
					// shown as a toast.
					if (error.getErrCode() == 805) {
						UIHelper.commErrProcess(UISettleCard.this, error);
					} else if (!MeTools.showCommonErr(UISettleCard.this, error)) {
						MeTools.showToast(UISettleCard.this, error.getMessage());
					}
					break;
			}
		}
	};

	/**
	 * 初始化控件
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.sd_settle_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_004);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);

		// The adapter is given cardList itself, which lets notifyDataSetChanged pick up the
		// handler's changes.
		adapter = new SettleCardAdapter(this, cardList, R.layout.me_settle_card_listitem);
		lvNotice = (ListView) findViewById(R.id.settle_card_list_listview);
		lvNotice.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.main_head_back){
			this.finish();
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reuses the same guarded load, so it cannot start a second request.
		loadData();
	}

}
