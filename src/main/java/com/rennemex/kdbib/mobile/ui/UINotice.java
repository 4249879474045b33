/*
 * Loads the bulletin list from the server on a background thread and passes the parsed result or a
 * WSError to handler. The handler refills the shared list and refreshes the adapter. isSending
 * blocks overlapping requests from onCreate and pull-to-refresh. Tapping a row opens UIWebShow
 * with that row's bulletinId.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.NoticeAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.NoticeResult;
import com.rennemex.kdbib.mobile.client.bean.lefut.NoticeVO;
import com.rennemex.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息
 *
 */
public class UINotice extends BasicActivity implements OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * 显示消息列表
	 */
	private ListView lvNotice;

	private NoticeAdapter adapter;

	/**
	 * The adapter is built over this same list, so it is refilled in place rather than replaced.
	 */
	private List<NoticeVO> noticeList = new ArrayList<NoticeVO>();

	/**
	 * Set just before the request thread starts and cleared by any handler message. Both happen on
	 * the main thread.
	 */
	private boolean isSending = false;

	/**
	 * Every message ends the request, so the flag, progress dialog and refresh spinner are reset
	 * before the branch is chosen.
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
				// Error code NOTICE_FAILED goes to the shared error process. Other errors show the common
				// message, or the raw message if no common one applies.
				if (err.getErrCode() == A.NOTICE_FAILED) {
					UIHelper.commErrProcess(UINotice.this, err);
				} else if (!Tools.showCommonErr(UINotice.this, err)) {
					Tools.showToast(UINotice.this, err.getMessage());
				}
				break;
			case A.NOTICE_SUCCESS:
				NoticeResult result = (NoticeResult) msg.obj;

				// Replaces the old entries with the new result, rather than appending to them.
				noticeList.clear();
				noticeList.addAll(result.bulletinList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_main);
		initViews();
		loadData();
		
	}

	/**
	 * 加载消息列表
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
			// The network call runs off the main thread. Results go back only through handler.
			new Thread() {
				@Override
				public void run() {
					try {
						String targetUrl = AppConfig2.LEFU_CUSTOMERAPP + "notice/getbulletinlist";
						// The request sends no form parameters, only the login key.
						String body = Caller.doPost1(null, AppContext.getLtLoginKey(), targetUrl);
						
						NoticeResult result = LefuTMsgParser.parseNoticeData(body);

						UIHelper.sendMsgToHandler(handler, A.NOTICE_SUCCESS, result);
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
	 * Must run before loadData, which uses mSwipeLayout, and before any handler message, which
	 * uses the adapter.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.mg_notice_title);
		Tools.figureCount(this, "load_message_platform_notice");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
	    mSwipeLayout.setOnRefreshListener(this);
	    mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);

		adapter = new NoticeAdapter(this, noticeList, R.layout.notice_listitem);
		lvNotice = (ListView) findViewById(R.id.notice_list_listview);
		lvNotice.setAdapter(adapter);
		lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes noticeList directly, because the adapter shows that same
				// list.
				NoticeVO n = noticeList.get(position);
				if (n == null)
					return;
				AppConfig2.i("notice id:" + n.bulletinId);
				Intent intent = new Intent(UINotice.this, UIWebShow.class);
				intent.putExtra("type", "notice_detail");
				intent.putExtra("notice_id", n.bulletinId);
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
