/*
 * Fills a RecyclerView with the user's bound payment devices from a list of FindDeviceInfoBean,
 * showing each device's type, serial, link state, picture and an activity or fee hint.
 * onBindViewHolder reads rates and the selected device's id from AppContext. For the row whose MAC
 * matches that id, it also writes the type tags back into AppContext. A tap on a row goes through
 * ViewHolder.onClick into startInit, which stores the tapped device as current in AppContext. It
 * then opens a device-choose screen, runs the N38 initialization flow, or shows a wait notice and
 * may schedule a reconnect.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIBindList;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChoose;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceChooseForM188;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.utils.ArithUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdptBindList extends RecyclerView.Adapter<AdptBindList.ViewHolder> {

    /**
     * The caller's list is held directly, and the positions RecyclerView passes in index into it.
     */
    private List<FindDeviceInfoBean> mDataList;
    private UIBindList mActivity;
    /**
     * Fee text built during a bind and read later in the same bind; every path through the rate
     * block writes it before it is read.
     */
    private String rateStr;
    /**
     * Maps an upper-cased device type to its picture; several types share one drawable, for
     * example M35P with M35 and MF with MF60.
     */
    private Map<String, Integer> mResMap = new HashMap<String, Integer>();

    public AdptBindList(UIBindList activity, List<FindDeviceInfoBean> dataList) {
        // Keys are upper case because lookups upper-case the bean type; 'TYhestia711' becomes
        // 'TYHESTIA711' and matches the second entry.
        mResMap.put("TY633", R.drawable.img_ty633);
        mResMap.put("TYHESTIA711", R.drawable.img_ty711);
        mResMap.put("M7", R.drawable.img_m7);
        mResMap.put("P27", R.drawable.img_p27);
        mResMap.put("M188", R.drawable.img_m188);
        mResMap.put("A19", R.drawable.img_a19);
        mResMap.put("I21B", R.drawable.img_i21b);// 传入I21B图片展示
        mResMap.put("LD18", R.drawable.img_ld18);
        mResMap.put("M18", R.drawable.img_ld18);// M18设备使用LD18的显示图片
        mResMap.put("M35", R.drawable.img_m35);
        mResMap.put("M35P", R.drawable.img_m35);
        mResMap.put("C821", R.drawable.img_c821);
        mResMap.put("C821E", R.drawable.img_c821);
        mResMap.put("ME30", R.drawable.img_me30);
        mResMap.put("N38", R.drawable.img_n38);
        mResMap.put("MF60", R.drawable.img_mf60);
        mResMap.put("MF", R.drawable.img_mf60);

        mActivity = activity;
        mDataList = dataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_bind_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    @SuppressLint("StringFormatMatches")
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // TYhestia711 和 TY711 统一显示为 TYhestia711，并按 TY711 记录
        final FindDeviceInfoBean bean = mDataList.get(position);
        // A row counts as the selected device when its MAC matches the stored unique id, ignoring
        // case; binding that row also refreshes the stored tags.
        boolean selected = AppContext.getMachineUniqueID().equalsIgnoreCase(bean.getPosMac());
        // Both 711 spellings display as TYhestia711 but store TY711 as the TY tag, and the IC tag
        // is not touched for them.
        if ("TYhestia711".equals(bean.getType()) || "TY711".equals(bean.getType())) {
            holder.tvDeviceType.setText("TYhestia711");
            if (selected) {
                AppContext.setTyTag(mActivity, "TY711");
            }
        } else {
            holder.tvDeviceType.setText(bean.getType());
            if (selected) {
                AppContext.setTyTag(mActivity, bean.getType());
                AppContext.setIcTag(mActivity, bean.getType());
            }
        }
        holder.tvDeviceSn.setText(bean.getPosSn());
        String type = bean.getType();

        // The selected row gets dark serial text and the red link icon; every other row gets the
        // grey text and the plain icon.
        if (AppContext.getMachineUniqueID().equalsIgnoreCase(bean.getPosMac())) {
            holder.tvDeviceSn.setTextColor(mActivity.getResources().getColor(R.color._333333));
            holder.ivLinkIcon.setBackgroundResource(R.drawable.icon_guanlian_red);
        } else {
            holder.tvDeviceSn.setTextColor(mActivity.getResources().getColor(R.color._999999));
            holder.ivLinkIcon.setBackgroundResource(R.drawable.icon_guanlian);
        }
        // Unknown or empty types keep the layout's default picture; for example, 'm7' upper-cases
        // to 'M7' and matches.
        if (!TextUtils.isEmpty(type) && mResMap.get(type.toUpperCase()) != null) {
            holder.ivDevicePic.setBackgroundResource(mResMap.get(type.toUpperCase()));
        }

        // Only the exact string N hides the flag and the hint; null or any other value takes the
        // activity branch.
        if ("N".equals(bean.getIsActivitySn())) {
            holder.ivActivityFlag.setVisibility(View.GONE);
            holder.llActivityHint.setVisibility(View.GONE);
        } else {
            // The activity period is effectTime and expireTime joined into one range and inserted
            // into the first hint string.
            String activityData = mActivity.getString(R.string.machines_activity_hint1, bean.effectTime + "至" + bean.expireTime);

            A.i("AppContext.getRate()--->" + AppContext.getRate());
            String rate = AppContext.getRate();
            // 服务费
            String servRate = AppContext.getservRate();
            // When servRate is empty, service keeps servRate's own value and is appended unchanged
            // further down.
            String service = servRate;
            if (!TextUtils.isEmpty(servRate)) {
                // Converts the fraction to a percent through ArithUtil.mul with 100; a result of
                // 0.6 gives '+0.6%' followed by the service-charge label.
                Double servRate1 = ArithUtil.mul(Tools.parse(servRate), Double.parseDouble("100"));
                String services = mActivity.getResources().getString(R.string.service_charge);
                service = "+" + servRate1 + "%" + services;
            }
            // A rate that cannot be read as a number, including null, lands in the catch, and
            // rateStr becomes '---,'.
            try {
                Double rate2 = Double.valueOf(rate);
                // Rates above 0.0062 (0.62%) show fixed labels instead of the value; when isFRE is
                // N the label is the range 0.55%-0.62%.
                if (rate2 > 0.0062) {
                    if ("ISHUA170501".equals(bean.getActivityCode())
                            && "ISHUA170511".equals(bean.getActivityCode()) && !("ISHUA170615".equals(bean.getActivityCode()))) {
                        rateStr = "0.62%,";
                    } else {
                        if ("N".equals(bean.getIsFRE())) {
                            rateStr = "0.55%-0.62%,";
                        } else {
                            rateStr = "0.62%,";
                        }
                    }
                } else {
                    // Lower rates are shown as a percent rounded half-up to two places: 0.0055
                    // becomes 0.55, giving rateStr '0.55%,'.
                    double rate1 = rate2 * 100;
                    BigDecimal b = new BigDecimal(rate1);
                    double newRate = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    rateStr = newRate + "%,";
                }
            } catch (Exception e) {
                e.printStackTrace();
                rateStr = "---,";
            }
            // For these three activity codes, the hint is only the rate, the trade label and the
            // service fee, and the flag shows unless isFRE is Y.
            if ("ISHUA170501".equals(bean.getActivityCode()) || "ISHUA170511".equals(bean.getActivityCode()) || "ISHUA170615".equals(bean.getActivityCode())) {
                holder.llActivityHint.setVisibility(View.VISIBLE);
                if ("Y".equals(bean.getIsFRE())) {
                    holder.ivActivityFlag.setVisibility(View.GONE);
                } else {
                    holder.ivActivityFlag.setVisibility(View.VISIBLE);
                }
                String trad = mActivity.getResources().getString(R.string.trad_charge);
                // The separator comma is dropped here, so '0.55%,' shows as '0.55%'.
                holder.tvVipTip.setText(rateStr.replace(",", "") + trad + service);
            } else {
                holder.llActivityHint.setVisibility(View.VISIBLE);
                // For other codes with isFRE Y, the output is the same short text as above, with
                // no activity period and no flag.
                if ("Y".equals(bean.getIsFRE())) {
                    holder.ivActivityFlag.setVisibility(View.GONE);

                    String trad = mActivity.getResources().getString(R.string.trad_charge);
                    holder.tvVipTip.setText(rateStr.replace(",", "") + trad + service);

                } else {
                    holder.ivActivityFlag.setVisibility(View.VISIBLE);

                    String trad = mActivity.getResources().getString(R.string.trad_charge);
                    // machines_activity_hint3 is a format string with one slot; it gets an empty
                    // string when no service rate is stored, otherwise the fixed 0.62% fee text
                    // plus the service part.
                    String value = mActivity.getResources().getString(R.string.machines_activity_hint3);
                    String value1 = "";

                    if (TextUtils.isEmpty(AppContext.getservRate()))
                        value1 = String.format(value, "");
                    else
                        value1 = String.format(value, "0.62%(手续费)" + service);
                    // The full hint is the period, the rate with its comma, the trade label, the
                    // service fee and the filled hint3; it is rendered through Html.fromHtml so
                    // markup in the resources takes effect.
                    String result = activityData + rateStr + trad + service + value1;

                    // Null, empty or any value other than Y counts as not expired.
                    if (TextUtils.isEmpty(bean.getIsExpire()) || !"Y".equals(bean.getIsExpire())) {
                        holder.tvVipTip.setText(Html.fromHtml(result));
                    } else {
                        // When expired, the overdue label is followed by the rate with its comma
                        // turned into a full stop, for example '0.55%。'. The flag is hidden and
                        // the text is not passed through Html.
                        String overdueHint = mActivity.getResources().getString(R.string.machines_activity_overdue_hint) + rateStr.replace(",", "。");
                        holder.tvVipTip.setText(overdueHint + trad + service);
                        holder.ivActivityFlag.setVisibility(View.GONE);
                    }

                }
            }
        }

    }


    @Override
    public int getItemCount() {
        // The count follows the caller's list directly.
        return mDataList.size();
    }

    /**
     * An inner, non-static class, so onClick can read mDataList and call the adapter's startInit.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_device_type)
        TextView tvDeviceType;
        @BindView(R.id.tv_device_sn)
        TextView tvDeviceSn;
        @BindView(R.id.iv_icon)
        ImageView ivLinkIcon;
        @BindView(R.id.iv_device_pic)
        ImageView ivDevicePic;
        @BindView(R.id.ll_activity_hint)
        LinearLayout llActivityHint;
        @BindView(R.id.activity_flag)
        ImageView ivActivityFlag;
        @BindView(R.id.tv_vip_tip)
        TextView tvVipTip;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Holders are marked not recyclable, so RecyclerView does not reuse them for other
            // positions.
            setIsRecyclable(false);
        }

        /**
         * 判断当前按钮，设置默认绑定
         */
        @OnClick({R.id.rl_device_root})
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_device_root:
                    // The position is read at tap time, so the bean matches the row's current
                    // place in the list; rows whose list entry is null do nothing.
                    if (mDataList.get(getAdapterPosition()) != null) {
                        DevizeType type = DevizeType.getDevizeTypeFromName(mDataList.get(getAdapterPosition()).getType());
                        // N38 skips the Bluetooth check and initDevice here, because startInit
                        // runs its own N38 init.
                        if (type == DevizeType.N38) {
                            startInit(mDataList.get(getAdapterPosition()));
                        } else {
                            // Any tap on a type other than N38 ends in startInit. When the
                            // Bluetooth link exists and init already succeeded, the user only gets
                            // the already-linking notice. initDevice uses the tapped row's type;
                            // startInit saves it afterwards.
                            if (Tools.checkBtLink(DevizeType.getDevizeTypeFromName(mDataList.get(getAdapterPosition()).getType()))) {
                                // 判断连接是否成功
                                if (AppContext.isInitSuccess()) {
                                    Tools.showNotify(mActivity, mActivity.getString(R.string.device_already_linking));
                                } else {
                                    AppContext.initDevice(mActivity, type);
                                    startInit(mDataList.get(getAdapterPosition()));
                                }
                            } else {
                                // With no Bluetooth link for this type, init runs without
                                // consulting isInitSuccess.
                                AppContext.initDevice(mActivity, type);
                                startInit(mDataList.get(getAdapterPosition()));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Stores the bean as the current device in AppContext before acting on it. It saves
     * choseDevice, the type tags, the serial, the device type and a Bluetooth DevizeInfo. Because
     * setDeviceInfo runs before setMachineUniqueID and setDevName, DevizeInfo receives the name
     * and id still stored from the previously chosen device.
     */
    private void startInit(FindDeviceInfoBean bean) {
        // The MAC is captured here so the branch further down can check whether the device was
        // ever paired.
        String mac = bean.getPosMac();
        Intent intent = new Intent();
        AppContext.choseDevice = bean.getType();
        if ("TYhestia711".equals(bean.getType()) || "TY711".equals(bean.getType())) {
            AppContext.setTyTag(mActivity, "TY711");
        } else {
            AppContext.setTyTag(mActivity, bean.getType());
            AppContext.setIcTag(mActivity, bean.getType());
        }
        DevizeType type = DevizeType.getDevizeTypeFromName(bean.getType());
        AppContext.setSn(mActivity, bean.getPosSn());
        AppContext.setCurrDevizeType(mActivity, type);
        DevizeInfo deviceInfo = new DevizeInfo(type, DevizeMode.BLUETOOTH);
        deviceInfo.setName(AppContext.getDevName());
        deviceInfo.setId(AppContext.getMachineUniqueID());
        AppContext.setDeviceInfo(false, deviceInfo, mActivity);

        // An empty MAC clears the stored id and name, and the branch further down then sends the
        // user to a picker.
        if (!TextUtils.isEmpty(bean.getPosMac())) {

            AppContext.setMachineUniqueID(mActivity, bean.getPosMac());
            AppContext.setDevName(mActivity, bean.getPosName());
        } else {
            AppContext.setMachineUniqueID(mActivity, "");
            AppContext.setDevName(mActivity, "");
        }

        // N38 overwrites the id and name just stored with fixed values; init and the dialogs
        // follow only if the saved current type reads back as N38.
        if ("N38".equals(AppContext.choseDevice)) {
            AppContext.setMachineUniqueID(mActivity, "Current device is N38");
            AppContext.setDevName(mActivity, "N38");
            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                AppContext.initDevice(mActivity, AppContext.getCurrDevizeType());
                AppContext.isEnableCheckDialog(true, mActivity);
                // posExist and isInitSuccess choose between opening N38 initialization, the
                // already-linking notice, and a prompt to connect the device.
                if (AppContext.posExist) {
                    if (!AppContext.isInitSuccess()) {
                        Intent intent2 = new Intent(mActivity, InitializationN38.class);
                        mActivity.startActivity(intent2);
                    } else {
                        String content = mActivity.getString(R.string.device_already_linking);
                        Tools.showNotify(mActivity, content);
                    }
                } else {
                    String content = mActivity.getString(R.string.connect_device_tips);
                    Tools.showNotify(mActivity, content);
                }
            }
        } else {
            // With no MAC, the bean is passed to a device picker (M188 has its own), and the list
            // screen finishes so that Back does not return to it.
            if (TextUtils.isEmpty(mac)) {
                intent.putExtra("deviceInfo", bean);
                if ("M188".equalsIgnoreCase(AppContext.choseDevice)) {
                    intent.setClass(mActivity, UIDeviceChooseForM188.class);
                } else {
                    intent.setClass(mActivity, UIDeviceChoose.class);
                }
                mActivity.startActivity(intent);
                mActivity.finish();
            } else {
                String content = mActivity.getString(R.string.device_wait);
                Tools.showNotify(mActivity, content);
                // The wait notice always shows. A reconnect is posted 500 ms later on the current
                // thread's looper only for a known type whose Bluetooth link is not up.
                if (null != type && type != DevizeType.NULL && !Tools.checkBtLink(type)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Tools.reConnect(mActivity);
                        }
                    }, 500);
                }
            }
        }
    }
}
