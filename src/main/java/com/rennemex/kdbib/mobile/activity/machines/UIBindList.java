/*
 * Shows the user's bound card readers in a list and reports device events. Each onResume shows a
 * progress dialog and requests fee info; when that succeeds, the rates are stored in AppContext
 * and only then is the device list requested, and its reply refills mDataList and refreshes the
 * adapter. initViews also requests the agent phone, which enables the phone label for dialing.
 * While the activity is started, it listens on EventBus for device status messages and shows
 * success or failure dialogs.
 */
package com.rennemex.kdbib.mobile.activity.machines;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.adapter.AdptBindList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.SwipInfoShowBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UIBindList extends BaseActivity {

    private MobileExtraserverModel mMesModel;
    private SimpleObserver<JSONEntity<Map<String, String>>> mPhoneObserver =
            new SimpleObserver<JSONEntity<Map<String, String>>>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Tools.showNotify(UIBindList.this, getString(R.string.device_service_phone_error));
                }

                @Override
                public void onParse(JSONEntity<Map<String, String>> entity) {
                    // A missing reply or empty object leaves the phone label as it is. The number
                    // shown comes from the phone_num string resource, not from the reply.
                    if (null == entity || null == entity.getObject()) {
                        return;
                    }

                    String phone = getResources().getString(R.string.phone_num);

                    // Numbers of seven characters or fewer are skipped. Otherwise the number is
                    // split 3, 4 and the rest, so 12345678901 shows as 123-4567-8901, and the tag
                    // keeps the raw digits for the dial intent.
                    if (phone.length() <= 7) {
                        return;
                    }
                    StringBuffer sb = new StringBuffer(phone.substring(0, 3));
                    sb.append("-");
                    sb.append(phone.substring(3, 7));
                    sb.append("-");
                    sb.append(phone.substring(7));
                    mTvPhone.setTag(phone);
                    mTvPhone.setText(sb.toString());
                    mTvPhone.setEnabled(true);
                }
            };

    @BindView(R.id.tv_agent_phone)
    TextView mTvPhone;
    @BindView(R.id.tv_notice_info)
    TextView mTvNoticeInfo;

    @BindView(R.id.rv_list_view)
    RecyclerView mRcListView;

    private SimpleObserver<DeviceInfoListBean> mFindObserver =
            new SimpleObserver<DeviceInfoListBean>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Tools.showNotify(UIBindList.this, getString(R.string.device_get_device_error));
                }

                @Override
                public void onParse(DeviceInfoListBean result) {
                    // Closes the dialog opened in onResume before the error-code check, so a reply
                    // other than 00 also ends the wait.
                    Tools.closeDialog();
                    if (!"00".equals(result.errCode)) {
                        return;
                    }
                    // The contents are replaced in place rather than the list being reassigned,
                    // because the adapter holds this same list instance. A null device list keeps
                    // the old rows but still refreshes.
                    if (result.getPosList() != null) {
                        mDataList.clear();
                        mDataList.addAll(result.getPosList());
                    }
                    mAdapter.notifyDataSetChanged();
                }
            };
    private AdptBindList mAdapter;

    @Override
    public void initViews() {
        mMesModel = MobileExtraserverModel.getInstance();
        setTitle(R.string.tool_title_my_ishua);
        Tools.figureCount(this,"load_mine_my_ishua");

        // The adapter is built on mDataList, which its field initializer set when the activity was
        // constructed.
        mAdapter = new AdptBindList(UIBindList.this, mDataList);
        mRcListView.setLayoutManager(new LinearLayoutManager(this));
        mRcListView.setAdapter(mAdapter);
        mMesModel.getAgentPhone(AppContext.getCustomerNo(), mPhoneObserver);

        IsVip = getIntent().getBooleanExtra("IsVip", false);
    }
    private boolean IsVip;

    private SimpleObserver<SwipInfoShowBean> observer = new SimpleObserver<SwipInfoShowBean>() {

        @Override
        public void onParse(SwipInfoShowBean t) {
            // Only return code 0000 with a body goes on. The rates are saved first and then the
            // device list request is chained, so the list is fetched only after a successful fee
            // lookup.
            if (TextUtils.equals(t.returnCode, "0000")) {

                if (t.object != null) {
                    SwipInfoShowBean.Obj obj = t.object;
                    A.i("刷卡费率===" + obj.cardRate);
                    AppContext.setRate(UIBindList.this, obj.cardRate);
                    AppContext.setServRate(UIBindList.this, obj.servRate);
                    mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
                }
            } else {
                // Any other return code shows the server's message, and the device list is not
                // requested.
                Tools.showNotify(UIBindList.this, t.returnMsg);
            }

        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(UIBindList.this, e.getMessage());
        }

        @Override
        public void onCompleted() {
        }
    };
    private List<FindDeviceInfoBean> mDataList = new ArrayList<>();


    @Override
    public int layoutResId() {
        return R.layout.activity_bind_list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen fetches fees and devices again.
        Tools.showDialog(this);
        CustomerAppModel.getInstance().getCustomerFeeInfo(AppContext.getProductType(),
                observer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so onMessage receives events only
        // while the activity is started. Events posted outside that window are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    @OnClick(R.id.tv_agent_phone)
    public void onClick(View v) {
        super.onClick(v);
        //拨打电话
        switch (v.getId()) {
            case R.id.tv_agent_phone:
                // The tag is set only once the phone reply has been parsed, so taps before that do
                // nothing.
                if (mTvPhone.getTag() != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + mTvPhone.getTag().toString()));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        // Tears down the bind-machines dialog through Tools.
        Tools.closeBindMachinesDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        // Each failure code shows its reason only when one device is bound, and shows a generic
        // multi-device failure otherwise. Codes -100 and -2 also mark init as failed, while -300
        // and 818 leave that flag alone.
        switch (msg.what) {
            case -100: // 设备初始化失败
                AppContext.setInitSuccess(this, false);
                String text = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + text);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -300: // 设备打开失败
                String openFailReason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + openFailReason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -2: //签到失败
                AppContext.setInitSuccess(this, false);
                String signInFailReason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + signInFailReason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 100: //签到成功
                Tools.showSuc(this);
                break;
            case 818: // 蓝牙连接失败
                String comText = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + comText);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            default:
                break;
        }
    }


}
