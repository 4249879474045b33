/*
 * Loads the merchant's device list for AppContext.getCustomerNo() on a background thread and
 * passes the parsed result or a WSError to handler. The handler either shows an empty-state text
 * or refills the shared list behind the adapter. isSending blocks overlapping requests from
 * onCreate and pull-to-refresh.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.OwnDevAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.OwnDevResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.OwnDeviceVO;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的设备
 *
 */
public class UIOwnDev extends BasicActivity implements OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * 显示设备列表
	 */
	private ListView lvNotice;

	private OwnDevAdapter adapter;

	/**
	 * The adapter is built over this same list, so it is refilled in place.
	 */
	private List<OwnDeviceVO> noticeList = new ArrayList<OwnDeviceVO>();

	/**
	 * Set before the request thread starts and cleared by any handler message, both on the main
	 * thread.
	 */
	private boolean isSending = false;
	
	/**
	 * Shown in place of the list when the server returns no devices.
	 */
	private TextView devVoidTips;

	/**
	 * Every message ends the request, so the flag, dialog and spinner are reset first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 请求结束
			isSending = false;
			Tools.closeDialog();
			mSwipeLayout.setRefreshing(false);

			switch (msg.what) {
			case A.HANDLE_ERR: // 公共错误
				// 处理错误
				WSError err = (WSError) msg.obj;
				// Error code GET_OWN_DEV_FAILED goes to the shared error process. Other errors show
				// the common message, or the raw message if no common one applies.
				if (err.getErrCode() == A.GET_OWN_DEV_FAILED) {
					UIHelper.commErrProcess(UIOwnDev.this, err);
				} else if (!Tools.showCommonErr(UIOwnDev.this, err)) {
					Tools.showToast(UIOwnDev.this, err.getMessage());
				}
				break;
			case A.GET_OWN_DEV_SUCCESS:
				OwnDevResult result = (OwnDevResult) msg.obj;
				// An empty result only swaps which view is visible. noticeList keeps its earlier
				// entries behind the hidden list.
				if(result.devList.isEmpty()){
					devVoidTips.setVisibility(View.VISIBLE);
					lvNotice.setVisibility(View.GONE);
				}else{
					devVoidTips.setVisibility(View.GONE);
					lvNotice.setVisibility(View.VISIBLE);
					
					noticeList.clear();
					noticeList.addAll(result.devList);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_dev_main);
		initViews();
		loadData();
		
	}

	/**
	 * 加载设备列表
	 */
	private void loadData(){
		// Without a network, no request is made; only the spinner a pull may have started is
		// stopped.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
			mSwipeLayout.setRefreshing(false);
		}
	 else if (!isSending) {
			Tools.showDialog(this);
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						// The customer number is the only form parameter, sent with the login key.
						Map<String, String> hps=new HashMap<String, String>();
						hps.put("customerNo", AppContext.getCustomerNo());
						String targetUrl = AppConfig2.LEFU_MES + "pos/getshopposinfo";
						String body = Caller.doPost1(hps, AppContext.getLtLoginKey(), targetUrl);
						
						OwnDevResult result = LefuTMsgParser.parseOwnDevData(body);

						UIHelper.sendMsgToHandler(handler, A.GET_OWN_DEV_SUCCESS, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
					} catch (Exception e) {
						AppConfig2.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(
								A.FINAL_ERR));
					}
				}
			}.start();
		}
	}
	/**
	 * Must run before loadData and before any handler message, since both use the views set here.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.od_own_dev_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		devVoidTips = (TextView) findViewById(R.id.own_dev_void_tips);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
	    mSwipeLayout.setOnRefreshListener(this);
	    mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);

		adapter = new OwnDevAdapter(this, noticeList, R.layout.own_dev_listitem);
		lvNotice = (ListView) findViewById(R.id.own_dev_list_listview);
		lvNotice.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		if (!isSending)
			loadData();
		
	}

}
