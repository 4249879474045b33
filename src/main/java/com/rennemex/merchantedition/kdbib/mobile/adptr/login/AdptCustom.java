/*
 * Binds a list of CustomBean rows for a single-choice list: each row shows the bean's full name
 * and two check boxes that mirror its checked flag. Tapping a row clears the flag on every bean,
 * sets it on the tapped one, ticks that row's boxes and reports the choice with its position to
 * UIForgotPassword2.setCheckedItem.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.dialog.DialogCustomSelect;
import com.rennemex.merchantedition.kdbib.mobile.ui.login.UIForgotPassword2;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;

import java.util.List;

public class AdptCustom extends BaseAdapter {

    private DialogCustomSelect mDialog;
    private UIForgotPassword2 mContext;
    private List<CustomBean> mDataList;

    public AdptCustom(DialogCustomSelect dialog, UIForgotPassword2 context, List<CustomBean> datalist){
        mDialog = dialog;
        mContext = context;
        mDataList = datalist;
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
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row view is inflated on every call and convertView is ignored, so no row view is
        // reused and each row's state is read fresh from its bean.
        final ViewHolder viewHolder = new ViewHolder();

        convertView = View.inflate(mContext, R.layout.me_list_item_custom_select, null);

        viewHolder.vContainer = convertView.findViewById(R.id.rl_custom_container);
        viewHolder.cbName = (CheckBox)convertView.findViewById(R.id.cb_custom_name);
        viewHolder.cbState = (CheckBox)convertView.findViewById(R.id.cb_custom_state);
        viewHolder.vLine = convertView.findViewById(R.id.v_line_0);

        convertView.setTag(viewHolder);

        final CustomBean item = this.getItem(position);

        viewHolder.cbName.setText(item.getFullName());
        viewHolder.cbName.setChecked(item.isChecked());
        viewHolder.cbState.setChecked(item.isChecked());

        // The divider view is hidden on the first row only.
        if(position == 0 ){
            viewHolder.vLine.setVisibility(View.GONE);
        }else {
            viewHolder.vLine.setVisibility(View.VISIBLE);
        }

        viewHolder.vContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tapped row's boxes are updated at once; other visible rows keep showing
                // their old state until getView binds them again.
                for(CustomBean bean : mDataList){
                    bean.setChecked(false);
                }
                item.setChecked(true);
                viewHolder.cbName.setChecked(true);
                viewHolder.cbState.setChecked(true);
                mContext.setCheckedItem(item, position);
            }
        });

        return convertView;
    }

    class ViewHolder{
        View vContainer;
        CheckBox cbName, cbState;
        View vLine;
    }
}
