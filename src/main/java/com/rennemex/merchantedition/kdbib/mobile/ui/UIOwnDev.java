/*
 * Lists the devices returned for the current customer number. loadData posts to pos/getshopposinfo
 * on a worker thread, parses the reply with LefuTMsgParser and sends either an OwnDevResult or a
 * WSError to the handler on the main thread. For every message, the handler clears the busy flag,
 * the progress dialog and the refresh spinner first. An empty result shows the own_dev_void_tips
 * text in place of the list. isSending keeps at most one request running across the first load and
 * swipe refreshes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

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
import com.rennemex.merchantedition.kdbib.mobile.adptr.OwnDevAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.OwnDevResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.OwnDeviceVO;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的设备列表
 */
public class UIOwnDev extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{

 	/**
 	 * The adapter is built over noticeList, which holds OwnDeviceVO items, so results are copied
 	 * into that same list.
 	 */
 	private OwnDevAdapter adapter;
	private ListView lvNotice;
	private List<OwnDeviceVO> noticeList = new ArrayList<OwnDeviceVO>();
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Shown in place of the list when the server returns no devices.
	 */
	private TextView devVoidTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_own_dev_main);
		initViews();
		loadData();
	}
	
	private void loadData() {
		// The offline check stops the refresh spinner itself, since no handler message will come
		// to stop it.
		if(!MeTools.isNetAvail(this)){
			 MeTools.showToast(UIOwnDev.this,	this.getString(R.string.no_net_conn));
			 mSwipeLayout.setRefreshing(false);
			return;
		}
		// A running request will refresh the list when its reply arrives, so a second one is
		// skipped.
		if(isSending){
			return;
		}
		MeTools.showDialog(UIOwnDev.this);
		isSending = true;
		
		final String url=MeA.LEFU_CUSTOMERAPP_NEW+ "pos/getshopposinfo";
		// The customer number is sent as "customerNo". Any unexpected exception becomes a
		// FINAL_ERR WSError, so a message always comes back to the handler.
		new Thread() {
			@Override
			public void run() {
				try {
					Map map = new HashMap();
					map.put("customerNo",AppContext.getCustomerNo());
 					String messageResult = Caller.doPost1(map, AppContext.getLtLoginKey(), url);
					OwnDevResult result = LefuTMsgParser.parseOwnDevData(messageResult);
					UIHelper.sendMsgToHandler(handler,MeA.GET_OWN_DEV_SUCCESS,result);
                }catch (WSError e){
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,e);
                }catch (Exception e) {
                    MeA.e("final err,",e);
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,new WSError(MeA.FINAL_ERR));
                }
			}
		}.start();
	}
	/**
	 * Read and written only on the main thread: set in loadData and cleared at the top of
	 * handleMessage.
	 */
	private boolean isSending = false;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
				case MeA.GET_OWN_DEV_SUCCESS:
					 OwnDevResult msgResult = (OwnDevResult) msg.obj;
					// On an empty result only visibility changes; noticeList keeps its earlier
					// items, hidden behind the tips text.
					if(msgResult.devList.isEmpty()){
						devVoidTips.setVisibility(View.VISIBLE);
						lvNotice.setVisibility(View.GONE);
					}else{
						devVoidTips.setVisibility(View.GONE);
						lvNotice.setVisibility(View.VISIBLE);
						noticeList.clear();
						// Items are replaced in place, and notifyDataSetChanged makes the adapter
						// redraw from the shared list.
						noticeList.addAll(msgResult.devList);
						adapter.notifyDataSetChanged();
					}
					 break;
				case MeA.HANDLE_ERR: //如果交互失败
					WSError err = (WSError) msg.obj;
					// Error GET_OWN_DEV_FAILED gets the shared handling and skips the toast below.
					if(err.getErrCode() == MeA.GET_OWN_DEV_FAILED){
						UIHelper.commErrProcess(UIOwnDev.this, err);
						return;
					}
					// When showCommonErr returns false, the error's own message is shown as a
					// toast instead.
					if(!MeTools.showCommonErr(UIOwnDev.this,err)){
						MeTools.showToast(UIOwnDev.this,err.getMessage());
					}
					break;
				}
		}
	};
	private void initViews() {
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.od_own_dev_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		devVoidTips = (TextView) findViewById(R.id.own_dev_void_tips);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,R.color.gray_bg, R.color.white);
		
		adapter = new OwnDevAdapter(this,noticeList, R.layout.me_own_dev_listitem);
		lvNotice = (ListView) findViewById(R.id.own_dev_list_listview);
		lvNotice.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A pull during a load is ignored; that load's handler message stops the spinner.
		if(isSending){
			return;
		}
		loadData();
	}
}
