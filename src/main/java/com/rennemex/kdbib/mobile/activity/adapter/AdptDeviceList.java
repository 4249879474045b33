/*
 * Shows DevizeInfo entries in a RecyclerView for the UIDeviceList screen and picks one of two item
 * layouts from each entry's view type. A tap on a row calls the activity's onItemClick with the
 * adapter position. The init button opens a follow-up screen chosen by AppContext.choseDevice,
 * then finishes the list screen. packageReturnValue returns a chosen value as the "chooseDev"
 * extra with RESULT_CODE and finishes the activity. For any value other than "NULL" it first
 * switches the device to N38 and, if needInitDev is set, resets stored terminal data and starts
 * InitializationN38.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChoose;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChooseForM188;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.ui.common.BindDevice;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.util.List;

public class AdptDeviceList extends RecyclerView.Adapter<AdptDeviceList.ViewHolder> {

    /**
     * Result code that packageReturnValue passes to setResult in both of its branches.
     */
    public static final int RESULT_CODE = 807631;
    private UIDeviceList mActivity;
    private List<DevizeInfo> mDataList;
    /**
     * When true, packageReturnValue clears the stored terminal state and starts InitializationN38
     * before returning the result.
     */
    private boolean needInitDev=true;
    /**
     * Holds the entry bound most recently by onBindViewHolder and is overwritten on every bind.
     */
    private DevizeInfo bean;
    private BindDevice.CheckDeviceNoti checkDeviceNoti;

    public AdptDeviceList(UIDeviceList activity, List<DevizeInfo> list) {
        mActivity = activity;
        mDataList = list;
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here reaches onCreateViewHolder as viewType and decides which layout
        // a row uses.
        return mDataList.get(position).getViewType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType 0 inflates adapter_device_list, and any other value, such as 1, inflates
        // adapter_device_list_1. attachToRoot is false so RecyclerView can add the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ?
                R.layout.adapter_device_list : R.layout.adapter_device_list_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bean = mDataList.get(position);
        // Only type-1 rows get a background colour, and getBgColor must return a colour resource
        // id because it goes through getColor; type-0 rows keep their layout's background.
        if (1 == bean.getViewType()){
            holder.rlRoot.setBackgroundColor(mActivity.getResources().getColor(bean.getBgColor()));
        }
        holder.tvDeviceType.setText(bean.getDeviceType());
        holder.ivDevicePic.setBackgroundResource(bean.getImageRes());
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ll_device_right)
        View llRight;
        @BindView(R.id.rl_device_root)
        RelativeLayout rlRoot;
        @BindView(R.id.iv_device_pic)
        ImageView ivDevicePic;
        @BindView(R.id.rl_device_container)
        RelativeLayout rlContainer;
        @BindView(R.id.tv_device_type)
        TextView tvDeviceType;
        @BindView(R.id.tv_device_support)
        TextView tvDeviceSupport;
        @BindView(R.id.btn_device_init)
        Button btnInit;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // A non-recyclable holder is not returned to RecyclerView's pool for reuse by other
            // positions.
            setIsRecyclable(false);
        }

        @OnClick({R.id.rl_device_root, R.id.btn_device_init})
        public void onClick(View view) {
            // This may be RecyclerView.NO_POSITION (-1) if the item was removed before the click,
            // and the value is passed to onItemClick unchanged.
            int position = getAdapterPosition();
            Intent intent = new Intent();
            switch (view.getId()) {
                case R.id.rl_device_root:
                    mActivity.onItemClick(position);
                    break;
                case R.id.btn_device_init:

                    // Calling equalsIgnoreCase on the literal keeps a null choseDevice from
                    // throwing; null falls through to the last branch, while "m188" matches here.
                    if ( "M188".equalsIgnoreCase(AppContext.choseDevice)) {
                        intent.setClass(mActivity,UIDeviceChooseForM188.class);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    } else if ( "N38".equalsIgnoreCase(AppContext.choseDevice)) {
                        // Sets the current device type to N38 before BindDevice starts.
                        AppContext.initDevice(mActivity, DevizeType.N38);
                        Intent intent2 = new Intent(mActivity, BindDevice.class);
                        mActivity.startActivity(intent2);
                        mActivity.finish();

                    } else {
                        intent.setClass(mActivity,UIDeviceChoose.class);
                        mActivity.startActivity(intent);
                        mActivity.finish();

                    }
                    break;
            }
        }
    }


    private void packageReturnValue(Activity activity, String info) {
        // The literal string "NULL" marks no selection, and it is returned without any device
        // setup.
        if ("NULL".equals(info)) {
            Intent intent = activity.getIntent();
            intent.putExtra("chooseDev", info);
            activity.setResult(RESULT_CODE, intent);
            activity.finish();
        } else {
            // For any other value the current device is closed and N38 is initialised, whatever
            // the content of info.
            Tools.closeDevice();
            A.i("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
            A.i("chooseDev" + info);
            AppContext.initDevice(activity, DevizeType.N38);
            if (needInitDev){
                // reset stored terminal state so the device gets initialised again
                AppContext.setUpdateArgsSucc(activity, false);
                AppContext.setInitSuccess(activity, false);
                AppContext.posExist = false;
                AppContext.setTerminalCode(activity, "");
                AppContext.setStoreCode(activity, "");
                AppContext.setSn(activity, "");
                A.i("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
                Intent intent2 = new Intent(activity, InitializationN38.class);
                activity.startActivity(intent2);
            }

            // The activity's own launch intent is reused as the result data, so any extras already
            // on it are returned along with chooseDev.
            Intent intent = activity.getIntent();
            intent.putExtra("chooseDev", info);
            activity.setResult(RESULT_CODE, intent);
            activity.finish();
        }

    }
}
