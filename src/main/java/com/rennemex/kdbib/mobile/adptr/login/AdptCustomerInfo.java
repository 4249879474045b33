/*
 * Adapts a list of customer beans to a RecyclerView where tapping a row selects it, shows a marker
 * on it and announces the choice. The checked flag works as a one-shot signal: binding shows the
 * marker if the flag is set and then clears it, and a click sets the flag on the tapped bean and
 * redraws all rows. The choice is posted on the default EventBus as a Message with what 1 and the
 * bean as obj.
 */
package com.rennemex.kdbib.mobile.adptr.login;

import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.CustomBean;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AdptCustomerInfo extends RecyclerView.Adapter<AdptCustomerInfo.ViewHolder> {
    private ArrayList<CustomBean> list;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (list != null) {
            final CustomBean customBean = list.get(holder.getAdapterPosition());
            holder.mTvText.setText(customBean.getFullName());
            // Because the flag is cleared right after it is read, the marker shows only on the
            // bind that follows a click; for example, tapping row 2 sets its flag, the full redraw
            // shows its marker and resets the flag, and any later redraw hides the marker again.
            holder.mIvFlag.setVisibility(customBean.isChecked() ? View.VISIBLE : View.GONE);
            customBean.setChecked(false);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customBean.setChecked(true);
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
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_forgot_pwd, parent, false));
            mTvText = (TextView) itemView.findViewById(R.id.tv_text);
            mIvFlag = itemView.findViewById(R.id.iv_select_flag);
            mView = itemView.findViewById(R.id.rl_root);
        }
    }

    /**
     * Replaces the list reference and redraws every row; getItemCount reads this list directly, so
     * it needs to be set before the view asks for a count.
     */
    public void setCustomerList(ArrayList<CustomBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }
}
