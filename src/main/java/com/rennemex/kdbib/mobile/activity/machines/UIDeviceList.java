/*
 * Shows the device types as a vertical list, each entry with an image and a background colour
 * looked up by its upper-cased type name. initViews first fills the list from the device_type
 * string array. When the intent carries isShow=true, each onResume asks the server for the
 * customer's devices, and the observer replaces the list. A click toggles which row is expanded
 * and records that row's type in AppContext. All of these paths share mDataList, which is also
 * handed to the adapter, and each change to it is followed by notifyDataSetChanged.
 */
package com.rennemex.kdbib.mobile.activity.machines;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import butterknife.BindView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.AdptDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIDeviceList extends BaseActivity {

    @BindView(R.id.rv_device_list)
    RecyclerView mRvDeviceList;
    private AdptDeviceList mAdapter;
    /**
     * Only the length of this array (13) is read, in initViews, where it sets how many default
     * entries are built.
     */
    @DrawableRes
    private int[] resIds = new int[13];
    /**
     * Keys are upper-case type names, and every lookup upper-cases first, so "tyhestia711" finds
     * "TYHESTIA711". Several names share an image, for example M18 and LD18.
     */
    private Map<String, Integer> mResMap = new HashMap<>();
    /**
     * Keys that are put twice carry the same colour both times, so the map ends with one colour
     * per name.
     */
    private Map<String, Integer> mColorMap = new HashMap<>();

    private MobileExtraserverModel mMesModel;//model对象
    /**
     * This list is rewritten by initViews and by the server observer, and read by the adapter and
     * by the click handlers.
     */
    private List<DevizeInfo> mDataList;//设备数据源
    private SimpleObserver<DeviceInfoListBean> mFindObserver;
    public UIDeviceList() {
        //设备图标
        mResMap.put("TY633", R.drawable.img_ty633);
        mResMap.put("TY711", R.drawable.img_ty711);
        mResMap.put("TYHESTIA711", R.drawable.img_ty711);
        mResMap.put("P27", R.drawable.img_p27);
        mResMap.put("M188", R.drawable.img_m188);
        mResMap.put("A19", R.drawable.img_a19);
        mResMap.put("I21B", R.drawable.img_i21b);
        mResMap.put("LD18", R.drawable.img_ld18);
        mResMap.put("M18", R.drawable.img_ld18);
        mResMap.put("M35", R.drawable.img_m35);
        mResMap.put("M35P", R.drawable.img_m35);
        mResMap.put("C821", R.drawable.img_c821);
        mResMap.put("C821E", R.drawable.img_c821);
        mResMap.put("ME30", R.drawable.img_me30);
        mResMap.put("N38", R.drawable.img_n38);
        mResMap.put("MF60", R.drawable.img_mf60);
        mResMap.put("MF", R.drawable.img_mf60);
        mResMap.put("M7", R.drawable.img_m7);

        //设备底色
        mColorMap.put("TY633", R.color._6ABDED);
        mColorMap.put("M188", R.color._F4DC23);
        mColorMap.put("M35", R.color._41C9C5);
        mColorMap.put("M35P", R.color._41C9C5);
        mColorMap.put("TY711", R.color._F888AD);
        mColorMap.put("TYHESTIA711", R.color._F888AD);
        mColorMap.put("TYhestia711", R.color._F888AD);
        mColorMap.put("A19", R.color._6ABDED);
        mColorMap.put("I21B", R.color._F4DC23);
        mColorMap.put("ME30", R.color._41C9C5);
        mColorMap.put("LD18", R.color._F888AD);
        mColorMap.put("M18", R.color._F888AD);
        mColorMap.put("P27", R.color._6ABDED);
        mColorMap.put("N38", R.color._F4DC23);
        mColorMap.put("MF60", R.color._41C9C5);
        mColorMap.put("MF", R.color._41C9C5);
        mColorMap.put("C821", R.color._F888AD);
        mColorMap.put("C821E", R.color._F888AD);
        mColorMap.put("M7", R.color._6ABDED);
        mColorMap.put("TY633", R.color._6ABDED);
        mColorMap.put("M35", R.color._41C9C5);
        mColorMap.put("M35P", R.color._41C9C5);
        mColorMap.put("I21B", R.color._F4DC23);
        mColorMap.put("TY711", R.color._F888AD);
        mColorMap.put("TYHESTIA711", R.color._F888AD);
        mColorMap.put("TYhestia711", R.color._F888AD);
        mColorMap.put("LD18", R.color._F888AD);
        mColorMap.put("M18", R.color._F888AD);
        mColorMap.put("M7", R.color._6ABDED);
        mColorMap.put("MF60", R.color._41C9C5);
        mColorMap.put("MF", R.color._41C9C5);
        mColorMap.put("P27", R.color._6ABDED);
        mColorMap.put("M188", R.color._F4DC23);
        mColorMap.put("C821", R.color._F888AD);
        mColorMap.put("C821E", R.color._F888AD);
        mColorMap.put("A19", R.color._6ABDED);
        mColorMap.put("ME30", R.color._41C9C5);
        mColorMap.put("N38", R.color._F4DC23);

        resIds[0] = R.drawable.img_ty633;//TY633
        resIds[1] = R.drawable.img_m188;//M188
        resIds[2] = R.drawable.img_m35;//M35
        resIds[3] = R.drawable.img_ty711;//TY711
        resIds[4] = R.drawable.img_a19;//A19
        resIds[5] = R.drawable.img_i21b;//I21B
        resIds[6] = R.drawable.img_me30;//ME30
        resIds[7] = R.drawable.img_ld18;//LD18
        resIds[8] = R.drawable.img_p27;//P27
        resIds[9] = R.drawable.img_n38;//N38
        resIds[10] = R.drawable.img_mf60;//MF60
        resIds[11] = R.drawable.img_c821;//C821
        resIds[12] = R.drawable.img_m7;//M7

        mDataList = new ArrayList<>();
        // Created once here and reused by every onResume query, so each reply writes into the same
        // mDataList.
        mFindObserver = new SimpleObserver<DeviceInfoListBean>() {

            @Override
            public void onParse(DeviceInfoListBean deviceInfoListBean) {
                //解析
                if (deviceInfoListBean == null) {
                    return;
                }
                ArrayList<FindDeviceInfoBean> posList = deviceInfoListBean.getPosList();
                // Only a reply with errCode "00" and at least one entry changes the list.
                // Otherwise the rows already shown stay, but the adapter is still notified.
                if ("00".equals(deviceInfoListBean.errCode) && (posList != null && !posList.isEmpty())) {//返回成功且数据不为空
                    // Clearing drops the default entries from initViews, so after a good reply
                    // only server entries remain.
                    mDataList.clear();
                    for (int i = 0; i < posList.size(); i++) {//有效的数据才会被添加到数据源
                        FindDeviceInfoBean pos = posList.get(i);
                        if (!TextUtils.isEmpty(pos.getPosMac())) {
                            continue;
                        }
                        DevizeInfo info = new DevizeInfo();
                        info.setName(pos.getPosName());
                        info.setDeviceType(pos.getType());
                        // Each entry built from the server reply is marked as a Bluetooth device.
                        info.setDevizeMode(DevizeMode.BLUETOOTH);
                        String posType = pos.getType();
                        //这里转成大写针对tyhestia711写法不一样
                        if (!TextUtils.isEmpty(posType)) {
                            // When the type is empty, no colour, image or DevizeType is set for
                            // the entry.
                            info.setBgColor(mColorMap.get(posType.toUpperCase()));
                            info.setImageRes(mResMap.get(posType.toUpperCase()));
                            info.setDevizeType(DevizeType.getDevizeTypeFromName(posType));
                        }
                        mDataList.add(info);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        //需要显示时，每次回到此页面都重新获取设备信息
        boolean isShow = getIntent().getBooleanExtra("isShow", false);
        // The extra defaults to false, so without it the list keeps the defaults from initViews.
        if (isShow) {
            mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
        }
    }

    @Override
    public void initViews() {
        mMesModel = MobileExtraserverModel.getInstance();
        setTitle(R.string.tool_title_my_ishua);
        Tools.figureCount(this, "load_" + "mine_my_ishua");
        //初始化设备数据结果
        String[] names = getResources().getStringArray(R.array.device_type);
        // The device_type array must hold at least 13 names, or names[i] throws. For a name such
        // as "ty633", upper-casing gives "TY633", which maps to img_ty633 and _6ABDED.
        for (int i = 0; i < resIds.length; i++) {
            DevizeInfo info = new DevizeInfo();

            info.setDeviceType(names[i]);
            //添加图标以及底色
            if (!TextUtils.isEmpty(names[i])) {
                Integer resId = mResMap.get(names[i].toUpperCase());
                // The null checks leave the image or colour unset when a name is missing from a
                // map.
                if (resId != null){
                    info.setImageRes(resId);
                }
                Integer colorId = mColorMap.get(names[i].toUpperCase());
                if (colorId != null){
                    info.setBgColor(colorId);
                }
            }
            mDataList.add(info);
        }
        //列表初始化数据
        mAdapter = new AdptDeviceList(this, mDataList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvDeviceList.setLayoutManager(layoutManager);
        mRvDeviceList.setAdapter(mAdapter);
    }

    @Override
    public void destroy() {

    }

    @Override
    public int layoutResId() {
        return R.layout.activity_device_list;
    }


    public void onItemClick(int position) {
        // The expand toggle runs before the type is saved, and it redraws the list itself.
        itemSlideDown(position);
        DevizeInfo info = mDataList.get(position);
        if (info != null) {
            // choseDevice is a static field, so each click overwrites the type saved by the
            // previous one.
            AppContext.choseDevice = info.getDeviceType();//保存选择的机器的类型
            AppConfig2.logError("点击的机器---" + AppContext.choseDevice);
        }
    }
    //在这里处理侧滑相关业务。
    private void itemSlideDown(int position) {
        //没有选项时，直接退出
        if (mDataList.isEmpty()) {
            return;
        }
        // viewType 1 means expanded and 0 means collapsed, and at most one row holds 1. With rows
        // [0,1,0], clicking row 1 gives [0,0,0], and clicking row 2 instead gives [0,0,1].
        int viewType = mDataList.get(position).getViewType();
        AppConfig2.logError("点击的条目的viewType--" + viewType);
        //如果点击打开条目，就将之前的选项收起
        if (viewType == 1) {
            //当前条目是打开状态，就将打开状态改为关闭状态
            mDataList.get(position).setViewType(0);
        } else {
            //先将其他条目的状态改为关闭状态
            for (DevizeInfo info : mDataList) {
                info.setViewType(0);
            }
            //将状态改为打开状态
            mDataList.get(position).setViewType(1);
        }
        // A full refresh is used because up to two rows may have changed: the one closed and the
        // one opened.
        mAdapter.notifyDataSetChanged();
    }
}
