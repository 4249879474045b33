/*
 * Shows the bulletin list. loadData posts to notice/getbulletinlist on a worker thread, parses the
 * reply with LefuTMsgParser and sends either a NoticeResult or a WSError to the handler on the
 * main thread. For every message, the handler clears the busy flag, the progress dialog and the
 * pull-to-refresh spinner before it updates the list or reports the error. isSending keeps at most
 * one request running across the first load in onCreate and later swipe refreshes. Tapping a row
 * opens UIWebShow for that bulletin.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.NoticeAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.NoticeResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.NoticeVO;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告
 */
public class UINotice extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{

	/**
	 * The adapter is built over noticeList itself, so results are copied into that same list
	 * instead of replacing it.
	 */
	private NoticeAdapter adapter;
	private ListView lvNotice;
	private List<NoticeVO> noticeList = new ArrayList<NoticeVO>();
	private SwipeRefreshLayout mSwipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_notice_main);
		initViews();
		loadData();
	}
	
	private void loadData() {
		// The offline check stops the refresh spinner itself, since no handler message will come
		// to stop it.
		if(!MeTools.isNetAvail(this)){
			 MeTools.showToast(UINotice.this,	this.getString(R.string.no_net_conn));
			 mSwipeLayout.setRefreshing(false);
			return;
		}
		// A running request will refresh the list when its reply arrives, so a second one is
		// skipped.
		if(isSending){
			return;
		}
		MeTools.showDialog(UINotice.this);
		isSending = true;
		
		final String url=MeA.LEFU_CUSTOMERAPP+ "notice/getbulletinlist";
		// The request runs off the main thread. Every outcome, including unexpected exceptions
		// wrapped as a FINAL_ERR WSError, comes back as a message, so isSending is always reset.
		new Thread() {
			@Override
			public void run() {
				try {
 					String messageResult = Caller.doPost1(null, AppContext.getLtLoginKey(), url);
					NoticeResult result = LefuTMsgParser.parseNoticeData(messageResult);
					UIHelper.sendMsgToHandler(handler,MeA.NOTICE_SUCCESS,result);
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
				case MeA.NOTICE_SUCCESS:
					 NoticeResult msgResult = (NoticeResult) msg.obj;
					 noticeList.clear();
					 // Items are replaced in place, and notifyDataSetChanged makes the adapter
					 // redraw from the shared list.
					 noticeList.addAll(msgResult.noticeList);
					 adapter.notifyDataSetChanged();
					 break;
				case MeA.HANDLE_ERR: //如果交互失败
					WSError err = (WSError) msg.obj;
					// Error NOTICE_FAILED gets the shared handling and skips the toast below.
					if(err.getErrCode() == MeA.NOTICE_FAILED){
						UIHelper.commErrProcess(UINotice.this, err);
						return;
					}
					// When showCommonErr returns false, the error's own message is shown as a
					// toast instead.
					if(!MeTools.showCommonErr(UINotice.this,err)){
						MeTools.showToast(UINotice.this,err.getMessage());
					}
					break;
				}
		}
	};
	private void initViews() {
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.mg_notice_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,R.color.gray_bg, R.color.white);
		
		adapter = new NoticeAdapter(this,noticeList, R.layout.me_notice_listitem);
		lvNotice = (ListView) findViewById(R.id.notice_list_listview);
		lvNotice.setAdapter(adapter);
		lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes noticeList directly, the list the adapter shows; a null entry
				// is ignored.
				NoticeVO item = noticeList.get(position);
				if(item == null){
					return;
				}
				
				MeA.i("notice id:" + item.bulletinId);
				// UIWebShow gets the page kind through the type extra and the bulletin through
				// notice_id.
				Intent intent = new Intent(UINotice.this, UIWebShow.class);
				intent.putExtra("type", "notice_detail");
				intent.putExtra("notice_id", item.bulletinId);
				startActivity(intent);
			}
		});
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
