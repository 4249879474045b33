/*
 * Builds six fixed rows from three parallel arrays, one row per group, and shows them through
 * MsgGroupAdapter. Each row's busType is its array index. On every onResume it asks
 * CustomerAppModel for per-group unread counts. The observer matches each returned msgGroup to a
 * row by name, writes the time and the unread dot into that row, and refreshes the list. A tap on
 * a row opens the screen at the same index.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.adptr.MsgGroupAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MsgGroupData;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心: one row a message group, opening that group's screen. The groups kept by the host
 * (msg_group of mc/queryMsgs) show the time of their last message and a dot while they hold unread
 * ones (mc/countGroupUnread, asked again on every return here).
 */
public class UIMsgCenterHome extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * GROUPS, TITLES and SCREENS are read with the same index and must stay the same length. The
     * two null names can never equal a returned msgGroup, so the last two rows never get a time or
     * a dot.
     */
    private static final String[] GROUPS = {"TRADE_CALL", "LS_XMS", "LC_XMS", "BROAD_CALL", null, null};
    private static final int[] TITLES = {R.string.msg_center_shjytx, R.string.msg_center_lsxms, R.string.msg_center_lcxms,
            R.string.msg_center_yxhd, R.string.msg_center_jste, R.string.msg_center_credit};
    private static final Class<?>[] SCREENS = {UIMsgCenterShangHu.class, UIMsgCenterLeShou.class, UIMsgCenterLiCai.class,
            UIMsgCenterGongGao.class, UIMsgCenterSettlementAndQuota.class, UIMsgCenterCreditCard.class};

    /**
     * Filled in array order in onCreate, so a row's list position equals its busType.
     */
    private final List<MsgGroupData> groups = new ArrayList<MsgGroupData>();
    private MsgGroupAdapter adapter;
    private CustomerAppModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_msg_center_home);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_activity);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        for (int i = 0; i < GROUPS.length; i++) {
            MsgGroupData group = new MsgGroupData();
            group.title = getString(TITLES[i]);
            group.busType = i;
            group.iconDrawable = getResources().getDrawable(R.drawable.icon_msg);
            groups.add(group);
        }
        adapter = new MsgGroupAdapter(this, groups);
        ListView list = (ListView) findViewById(R.id.lv_msg_group);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        model = new CustomerAppModel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so counts are asked for again after coming back
        // from a group screen.
        model.countGroupUnread(unreadObserver);
    }

    private final SimpleObserver<MsgCenterGroupUnreadBean> unreadObserver = new SimpleObserver<MsgCenterGroupUnreadBean>() {
        @Override
        public void onParse(MsgCenterGroupUnreadBean bean) {
            // With no content, the rows keep their previous time and dot, and the list is not
            // refreshed.
            if (bean.content == null) {
                return;
            }
            for (MsgCenterGroupUnreadBean.MsgGroupUnread unread : bean.content) {
                for (MsgGroupData group : groups) {
                    // Every returned entry is compared with every row; a name that matches no row
                    // is ignored.
                    if (unread.msgGroup != null && unread.msgGroup.equals(GROUPS[group.busType])) {
                        group.time = unread.dateTime;
                        // Only null or exactly "0" mean no unread messages. For example "3" sets
                        // the dot, and so would "00".
                        boolean hasUnread = unread.num != null && !"0".equals(unread.num);
                        // Set to null otherwise, which clears a dot left by an earlier query.
                        group.iconReadDrawable = hasUnread ? getResources().getDrawable(R.drawable.icon_notice_read) : null;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position equals busType here, so this picks the screen at the row's index.
        startActivity(new Intent(this, SCREENS[groups.get(position).busType]));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_head_back) {
            finish();
        }
    }
}
