/*
 * Lists saved phone entries, each a map whose "key" entry is the shown text and whose "value"
 * entry is stored as the row's tag. Tapping the text posts the whole map on the default EventBus
 * as a Message with what 1. Tapping the right-hand area removes that entry both from the
 * AppContext phone list and from this adapter's list at the same index, and animates the removal.
 * Once the list is empty, it posts a Message with what 2 and no obj.
 */
package com.rennemex.kdbib.mobile.adptr.login;

import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class AdptLoginPhone extends RecyclerView.Adapter<AdptLoginPhone.ViewHolder> {
    private ArrayList<HashMap<String, String>> list;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (list != null) {
            final HashMap<String, String> map = list.get(position);
            holder.mEtPhone.setText(map.get("key"));
            holder.mEtPhone.setTag(map.get("value"));
            holder.mEtPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = map;
                    EventBus.getDefault().post(msg);
                }
            });
            holder.mRlRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than captured at bind time,
                    // because earlier removals shift rows; NO_POSITION means the row's place can't
                    // be determined, and then nothing is removed.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Both removals use the same index, so the stored phone list and this list
                    // must stay in the same order; removing index 1 of [a, b, c] leaves [a, c] in
                    // each.
                    AppContext.removePhoneList(position);
                    list.remove(position);
                    notifyItemRemoved(position);
                    if (list.size() == 0) {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        EventBus.getDefault().post(msg);
                    }
                }
            });
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mEtPhone;
        private View mRlRight;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_login_phone, parent, false));
            mEtPhone = (TextView) itemView.findViewById(R.id.et_phone);
            mRlRight = itemView.findViewById(R.id.rl_right);
        }
    }

    public void setPhoneList(ArrayList<HashMap<String, String>> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }
}
