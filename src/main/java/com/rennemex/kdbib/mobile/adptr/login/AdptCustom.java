/*
 * Feeds a list view that lets the user pick one customer entry, showing for each a name check box
 * and a state check box driven by the bean's checked flag. Each getView call inflates a fresh row
 * and sets a click handler on the row container. A tap clears the checked flag on every bean in
 * the shared list, marks the tapped bean, ticks that row's two boxes, and hands the bean and its
 * position to the owning screen through setCheckedItem. The list is held by reference, so these
 * flag changes are seen by whoever passed it in.
 */
package com.rennemex.kdbib.mobile.adptr.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.dialog.DialogCustomSelect;
import com.rennemex.kdbib.mobile.ui.login.UIForgotPassword2;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;

import java.util.List;

public class AdptCustom extends BaseAdapter {
    private DialogCustomSelect mDialog;
    private UIForgotPassword2 mContext;
    private List<CustomBean> mDataList;

    public AdptCustom(DialogCustomSelect mDialog, UIForgotPassword2 mContext, List<CustomBean> mDataList) {
        this.mDialog = mDialog;
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public CustomBean getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows have to be told apart by position or by getItem, not by
        // this id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored: a new row is inflated and its children looked up on every call,
        // and the holder is only attached as the view's tag.
        final ViewHolder viewHolder = new ViewHolder();
        View view = View.inflate(mContext, R.layout.list_item_custom_select, null);
        viewHolder.vContainer = view.findViewById(R.id.rl_custom_container);
        viewHolder.cbName = (CheckBox) view.findViewById(R.id.cb_custom_name);
        viewHolder.cbState = (CheckBox) view.findViewById(R.id.cb_custom_state);
        viewHolder.vLine = view.findViewById(R.id.v_line_0);
        view.setTag(viewHolder);

        final CustomBean item = getItem(position);
        viewHolder.cbName.setText(item.getFullName());
        viewHolder.cbName.setChecked(item.isChecked());
        viewHolder.cbState.setChecked(item.isChecked());

        // The line view is hidden on the first row and shown on every other one, so in a three-row
        // list only rows 1 and 2 show it.
        if (position == 0) {
            viewHolder.vLine.setVisibility(View.GONE);
        } else {
            viewHolder.vLine.setVisibility(View.VISIBLE);
        }

        viewHolder.vContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag before setting the tapped one leaves exactly one bean
                // checked in the data list after any click.
                for (CustomBean bean : mDataList) {
                    bean.setChecked(false);
                }
                item.setChecked(true);
                viewHolder.cbName.setChecked(true);
                viewHolder.cbState.setChecked(true);
                mContext.setCheckedItem(item, position);
            }
        });

        return view;
    }

    class ViewHolder {
        View vContainer;
        CheckBox cbName;
        CheckBox cbState;
        View vLine;
    }
}
