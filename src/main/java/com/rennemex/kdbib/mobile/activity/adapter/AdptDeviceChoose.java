/*
 * Lists scanned devices by name. addDevize appends a device only when no entry has the same id,
 * and the row being connected shows a spinning loading icon. A click sets every entry's view type
 * to 0 and the clicked entry's to 1, reports the position to the host screen, then redraws all
 * rows. Each constructor fills only its own screen field and leaves the other null, and
 * mActivity's type decides which screen receives the click. One RotateAnimation instance is shared
 * by all rows.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChoose;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChooseForM188;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息列表
 */
public class AdptDeviceChoose extends RecyclerView.Adapter<AdptDeviceChoose.ViewHolder> {
    private Activity mActivity;
    public List<DevizeInfo> mDataList = new ArrayList<>();
    /**
     * Turns 0 to 360 degrees around the view's centre, since 0.5 is relative to the view itself;
     * the constructors make it one turn per second, repeating forever.
     */
    private RotateAnimation mRaImage = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private UIDeviceChoose mUIDeviceChoose;
    private UIDeviceChooseForM188 mUIDeviceChooseForM188;

    public AdptDeviceChoose(UIDeviceChoose activity) {
        mRaImage.setDuration(1000);
        mRaImage.setRepeatCount(RotateAnimation.INFINITE);
        mActivity = activity;
        mUIDeviceChoose = activity;
    }

    public AdptDeviceChoose(UIDeviceChooseForM188 activity) {
        mRaImage.setDuration(1000);
        mRaImage.setRepeatCount(RotateAnimation.INFINITE);
        mActivity = activity;
        mUIDeviceChooseForM188 = activity;
    }

    /**
     * 清空数据
     */
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * 扫描出来的设备添加进 设备列表，并且在重复设备的时候不添加
     *
     * @param bean 扫描到的设备
     */
    public void addDevize(DevizeInfo bean) {
        // Scans the whole list even after a match. Entries with a null id are skipped, so a bean
        // whose id is null never matches and is always added. A null bean is never added. For
        // example, with ids A and B present, adding another A sets exist and nothing is appended.
        boolean exist = false;
        if (!mDataList.isEmpty()) {
            int size = mDataList.size();
            for (int i = 0; i < size; i++) {
                DevizeInfo info = mDataList.get(i);
                if (info.getId() != null && bean != null) {
                    if (info.getId().equals(bean.getId())) {
                        exist = true;
                    }
                }
            }
        }
        if (!exist && bean != null) {
            mDataList.add(bean);
        }
        // Notifies even when nothing was added, so every visible row is bound again.
        notifyDataSetChanged();
    }

    /**
     * 获取指定的设备信息
     *
     * @param position 列表位置
     */
    public DevizeInfo getDevizeInfo(int position) {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
        return mDataList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_device_choose, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 1 表示正在连接的设备
        if (mDataList.get(position).getViewType() == 1) {
            holder.ivLoading.setVisibility(View.VISIBLE);
            holder.ivLoading.startAnimation(mRaImage);
        } else {
            holder.ivLoading.setVisibility(View.GONE);
            // Clearing the animation matters because these holders are recycled: a view that last
            // showed the connecting row would otherwise keep spinning.
            holder.ivLoading.clearAnimation();
        }
        holder.tvDeviceName.setText(mDataList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_device_name)
        public TextView tvDeviceName;
        @BindView(R.id.iv_loading)
        public ImageView ivLoading;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.rl_device_root)
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_device_root:
                    int position = getAdapterPosition();
                    // NO_POSITION (-1) comes back while the holder is being removed or not yet
                    // laid out; stopping here avoids get(-1).
                    if (position == RecyclerView.NO_POSITION) {
                        break;
                    }
                    for (DevizeInfo info : mDataList) {
                        info.setViewType(0);
                    }
                    mDataList.get(position).setViewType(1);
                    // Calls only the screen whose constructor built this adapter; that screen's
                    // field is the non-null one.
                    if (mActivity instanceof UIDeviceChoose) {
                        mUIDeviceChoose.onItemClick(position);
                    } else if (mActivity instanceof UIDeviceChooseForM188) {
                        mUIDeviceChooseForM188.onItemClick(position);
                    }
                    // Redraws all rows, so the previously connecting row hides its icon and the
                    // clicked row shows it.
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
