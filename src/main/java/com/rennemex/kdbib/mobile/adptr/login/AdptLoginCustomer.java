/*
 * Shows the customers tied to a login as RecyclerView rows, each displaying the bean's
 * customerName, with a marker on the row just chosen. Selection uses the public checked field as a
 * one-shot signal: a click sets it and redraws all rows, and each bind shows the marker when it is
 * set and then resets it to false. The chosen bean is then posted on the default EventBus inside a
 * Message with what 1.
 */
package com.rennemex.kdbib.mobile.adptr.login;

import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.LoginBean;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AdptLoginCustomer extends RecyclerView.Adapter<AdptLoginCustomer.ViewHolder> {
    private ArrayList<LoginBean> list;

    @Override
    public AdptLoginCustomer.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (list != null) {
            final LoginBean customBean = list.get(holder.getAdapterPosition());
            holder.mTvText.setText(customBean.customerName);
            // Showing and then resetting the flag means that after a tap on row 0 the redraw marks
            // row 0 only, and the next rebind of that row hides the marker.
            holder.mIvFlag.setVisibility(customBean.checked ? View.VISIBLE : View.GONE);
            customBean.checked = false;
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customBean.checked = true;
                    notifyDataSetChanged();
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = customBean;
                    EventBus.getDefault().post(msg);
                }
            });
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvText;
        private View mIvFlag;
        private View mView;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_info, parent, false));
            mTvText = (TextView) itemView.findViewById(R.id.tv_text);
            mIvFlag = itemView.findViewById(R.id.iv_select_flag);
            mView = itemView.findViewById(R.id.rl_root);
        }
    }

    /**
     * Swaps in a new list and refreshes all rows; getItemCount reads this reference without a null
     * check, so it is meant to be set before the adapter is asked for a count.
     */
    public void setCustomerList(ArrayList<LoginBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }
}
