/*
 * Builds a fixed list of message groups from three parallel arrays, so busType i names GROUPS[i],
 * TITLES[i] and SCREENS[i]. Each resume asks the host for unread counts. The observer matches each
 * reply entry to a group by its code, sets the group's time and unread mark, and redraws the list.
 * Tapping a row opens the screen that the row's busType picks.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.MsgGroupAdapter;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.ishua.MsgGroupData;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心, the message tab of UINavi: one row a message group, opening that group's screen. A row
 * shows the time of the group's last message and a mark while it holds unread ones
 * (mc/countGroupUnread, asked again on every return here).
 */
public class UIMsgCenterHome extends BasicActivity implements AdapterView.OnItemClickListener {
	/**
	 * The three arrays must keep the same length and order, because onCreate walks GROUPS.length
	 * and reads TITLES and SCREENS at the same index.
	 */
	private static final String[] GROUPS = {"TRADE_CALL", "IS_JSTE", "LC_XMS", "BROAD_CALL", "CUS_ACT", "IS_XYK"};
	private static final int[] TITLES = {R.string.msg_center_shjytx, R.string.msg_center_jste, R.string.msg_center_lcxms,
			R.string.msg_center_yxhd, R.string.msg_center_activity, R.string.msg_center_credit};
	private static final Class<?>[] SCREENS = {UIMsgCenterShangHu.class, UIMsgCenterSettlementAndQuota.class,
			UIMsgCenterLiCai.class, UIMsgCenterGongGao.class, UIMsgCenterUserFission.class, UIMsgCenterCreditCard.class};

	private final List<MsgGroupData> groups = new ArrayList<MsgGroupData>();
	private MsgGroupAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_msg_center_home);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_news);
		findViewById(R.id.main_head_back).setVisibility(View.GONE);
		for (int i = 0; i < GROUPS.length; i++) {
			MsgGroupData group = new MsgGroupData();
			group.title = getString(TITLES[i]);
			// busType holds the array index, not the group code; onParse and onItemClick turn it
			// back into GROUPS and SCREENS entries.
			group.busType = i;
			group.iconDrawable = getResources().getDrawable(R.drawable.icon_msg);
			groups.add(group);
		}
		adapter = new MsgGroupAdapter(this, groups);
		ListView list = (ListView) findViewById(R.id.lv_msg_group);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MessageModel.getInstance().countGroupUnread(unreadObserver);
	}

	private final SimpleObserver<MsgCenterGroupUnreadBean> unreadObserver = new SimpleObserver<MsgCenterGroupUnreadBean>() {
		@Override
		public void onParse(MsgCenterGroupUnreadBean bean) {
			// A reply without content leaves the rows as they were and skips the redraw.
			if (bean.content == null) {
				return;
			}
			for (MsgCenterGroupUnreadBean.MsgGroupUnread unread : bean.content) {
				for (MsgGroupData group : groups) {
					// A reply code that matches nothing in GROUPS changes no row; if a code came
					// twice, the later entry wins.
					if (GROUPS[group.busType].equals(unread.msgGroup)) {
						group.time = unread.dateTime;
						// A null or "0" count clears the mark, while any other text, such as "3",
						// sets icon_notice_read.
						boolean hasUnread = unread.num != null && !"0".equals(unread.num);
						group.iconReadDrawable = hasUnread ? getResources().getDrawable(R.drawable.icon_notice_read) : null;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes groups directly, which holds because the adapter was given this same
		// list.
		startActivity(new Intent(this, SCREENS[groups.get(position).busType]));
	}
}
