/*
 * Backs the merchant's personal page: each onResume asks the server for the bound POS devices and
 * for the profile data. Both replies arrive on SimpleObserver callbacks, which store results in
 * AppContext and in fields and then post integer Message codes over EventBus. onMessage is
 * registered only between onStart and onStop, and it turns those codes into view changes or logout
 * steps on the main thread. Clicks open other screens, mostly gated by Tools.checkIsBindCustomer
 * and by whether a profile reply has arrived. Every logout path ends in exit(), which clears login
 * state, opens the login screen and calls AppManager's exit.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIBindList;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.model.MessageModel;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.model.MobilelrModel;
import com.rennemex.kdbib.mobile.ui.UIAboutLFT;
import com.rennemex.kdbib.mobile.ui.UIChgPwd;
import com.rennemex.kdbib.mobile.ui.UIFeedBack;
import com.rennemex.kdbib.mobile.ui.UIWebShow;
import com.rennemex.kdbib.mobile.ui.information.UIAddSettlementCard;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.setting.UIMyRightsNew;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.DeviceInfoListBean;
import com.rennemex.kdbib.okhttp.responseBean.FindDeviceInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.MinePageDataBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBackBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.CloseDeviceListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UIMineActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The header's right button is reused as the logout button; initViews makes it visible, sets
     * the exit text and colours it red.
     */
    @BindView(R.id.tv_header_right_btn)
    TextView mTvExitLogin;
    @BindView(R.id.tv_header_left_btn)
    TextView mLeftBtn;
    @BindView(R.id.sv_header_img)
    SimpleDraweeView mHeaderImg;
    @BindView(R.id.tv_user_number)
    TextView mTvUserNumber;
    /**
     * Shown only in the formal-merchant branch of the 900 case, where it carries the customer
     * number.
     */
    @BindView(R.id.ll_user_number)
    LinearLayout mUserNumber;
    @BindView(R.id.tv_nick_name)
    TextView mNickName;
    @BindView(R.id.tv_nick_arrow)
    ImageView mNickArrow;
    /**
     * Made visible by both isFormal branches of the 900 case.
     */
    @BindView(R.id.ll_complete_info)
    LinearLayout mCompleteInfo;
    @BindView(R.id.iv_user_info)
    ImageView mIvUserInfo;
    /**
     * Shown on code 1900 when AppContext reports no bound device, hidden otherwise.
     */
    @BindView(R.id.tv_unbind)
    TextView mUbind;
    //活动机具
    @BindView(R.id.iv_huodong)
    ImageView mHuoDong;
    /**
     * Passed as the event id to Tools.dataCount for most of the click counts in onClick.
     */
    private String event_id = "mine_page";
    /**
     * mCardType, mCardId and mBankAccountName are filled only from a profile reply whose
     * returnCode is "0000".
     */
    private String mCardType; //结算卡绑卡状态
    private String mCardId;//结算卡id
    private String mBankAccountName;
    @Override
    public int layoutResId() {
        return R.layout.mine_layout;
    }
    /**
     * Guard for logOutProcess: set when a logout request starts and cleared only by the logout
     * observer's onError.
     */
    private boolean isSending;
    /**
     * Logout response handler. Success leaves through exit(). On error, isSending is cleared so
     * that logOutProcess can start another logout request later; otherwise its guard would block
     * it.
     */
    private SimpleObserver<JSONEntity> observer = new SimpleObserver<JSONEntity>() {
        @Override
        public void onError(Throwable e) {
            Tools.closeDialog();
            isSending = false;
        }

        @Override
        public void onParse(JSONEntity json) {
            exit();
        }
    };
    /**
     * Last successful profile reply; null until the first "0000" reply. The user-info, rights and
     * settle-card clicks do nothing while it is null, and the 900 case reads its name.
     */
    private MinePageDataBean mInfoBean;
    /**
     * Goes false on a non-"0000" reply while mInfoBean keeps the previous reply, so the user-info
     * click shows an error instead of opening older data.
     */
    private boolean isGetDataSucc;
    /**
     * Handles the profile request made in onResume, which shows the loading dialog that onParse
     * closes.
     */
    private SimpleObserver<MinePageDataBean> mGetDataCall = new SimpleObserver<MinePageDataBean>() {
        @Override
        public void onParse(MinePageDataBean resultInfo) {
            Tools.closeDialog();
            A.e("获取信息返回");
            // A null reply or an empty returnCode returns with no event posted, so the header
            // views keep whatever they showed before.
            if (resultInfo == null || TextUtils.isEmpty(resultInfo.returnCode)) return;
            //判断获取个人页显示数据成功与否
            if (TextUtils.equals(resultInfo.returnCode, "0000")) {
                isGetDataSucc = true;
                AppContext.setSettleCareFlag(UIMineActivity.this, resultInfo.getIssuer());
                AppContext.setIsFormal(UIMineActivity.this, resultInfo.getIsFormal());
                mCardId = resultInfo.getCardId();
                mBankAccountName = resultInfo.getBankAccountName();
                mCardType =resultInfo.getCardType();
                // The stored card name is the bank name plus the last four digits in brackets;
                // e.g. bank "B" and card number "6222000011112222" (length 16) gives substring(12,
                // 16) and "B(2222)".
                if (!TextUtils.isEmpty(resultInfo.getCardNo())) {
                    AppContext.setSettleCareName(UIMineActivity.this,
                            resultInfo.getBankName() + "(" + resultInfo.getCardNo().substring(resultInfo.getCardNo().length() - 4, resultInfo.getCardNo().length()) + ")");
                }
                AppContext.setIdCard(UIMineActivity.this,resultInfo.getCertNo());
                A.e("AppContext.setSettleCareFlag--------" + AppContext.getSettleCareFlag());
                A.e("AppContext.setSettleCareName--------" + AppContext.getSettleCareName());
                A.e("AppContext.setIsFormal--------" + AppContext.getIsFormal()+"---"+resultInfo.getIsFormal());
                mInfoBean = resultInfo;
                A.i("success");
                // Posted after mInfoBean is assigned, because the 900 case in onMessage reads
                // mInfoBean.getName().
                EventBus.getDefault().post(UIHelper.obtainMsg(900));
            } else {
                A.e("fail");
                isGetDataSucc = false;
                // returnMsg travels as message.obj; the -900 case appends it to the error text, or
                // uses the generic text when it is null.
                EventBus.getDefault().post(UIHelper.obtainMsg(-900, resultInfo.returnMsg));
            }
        }

        @Override
        public void onError(Throwable e) {
            // Only the base handling runs here: no -900 is posted and isGetDataSucc keeps its
            // previous value.
            super.onError(e);
        }
    };
    /**
     * Both onParse and onError post 700, and the 700 case runs logOutProcess, so logout continues
     * whatever the unbind result is.
     */
    private SimpleObserver<MsgCenterBaseResponseBean> unBindJpushObserver = new SimpleObserver<MsgCenterBaseResponseBean>() {
        @Override
        public void onParse(MsgCenterBaseResponseBean bean) {
            Tools.closeDialog();
            if (bean != null && !TextUtils.isEmpty(bean.code)) {
                if (TextUtils.equals(bean.code, "0000")) {
                    A.i("msg center unregister Jpush success");
                } else {
                    A.e("msg center unregister Jpush fail");
                }
            }
            // Posted for a "0000" code, for a failure code and for a null or empty reply alike.
            EventBus.getDefault().post(UIHelper.obtainMsg(700));
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            A.e("msg center register,failed:", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(700));
        }
    };

    /**
     * Used by the settle-card click for customers whose type is not TRANS_CUS; it picks the
     * add-card screen or the card list from the server's card list.
     */
    private SimpleObserver<MySettleCardBackBean> mLoadSettleCardCall = new SimpleObserver<MySettleCardBackBean>() {
        @Override
        public void onParse(MySettleCardBackBean bean) {
            Tools.closeDialog();
            if (bean == null || TextUtils.isEmpty(bean.returnCode)) {
                Tools.showNotify(UIMineActivity.this, getString(R.string.network_not_connected));
                return;
            }
            if (TextUtils.equals(bean.returnCode, "0000")) {
                // An empty card list opens the add-card screen; otherwise UISettleCard opens with
                // the current mInfoBean as the "infoBean" extra.
                if (bean.getCardList().isEmpty()) {
                    //              添加结算卡
                    startActivity(new Intent(UIMineActivity.this, UIAddSettlementCard.class));
                    Tools.dataCount(UIMineActivity.this, "event_settlement_card", "settlement_enter", "我的结算卡入口");
                } else {
                    Intent intent = new Intent(UIMineActivity.this, UISettleCard.class);
                    intent.putExtra("infoBean", mInfoBean);
                    startActivity(intent);
                }
            } else {
                Tools.showNotify(UIMineActivity.this, bean.returnMsg);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }
    };
    /**
     * Device state used by the "my device" click: 0 is the initial value and is set by an empty
     * device list, 1 means a device with a MAC (or stored device data) was set up, and -1 means
     * the loop found entries but none had a MAC. It changes only on an "00" reply.
     */
    private int isHasDevice=0;
    /**
     * Handles the device query made in onResume, which visitors skip. Any parsed reply ends by
     * posting 1900 so the unbind and activity icons refresh from AppContext.
     */
    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {

        @Override
        public void onParse(DeviceInfoListBean bean) {
            A.e("---有活动机具1---");

            // Only errCode "00" updates stored device state; any other code falls straight through
            // to the 1900 post with AppContext unchanged.
            if ("00".equals(bean.errCode)) {
                // No devices resets every stored device flag: bound, amount, init success,
                // activity device and current type.
                if(bean.getPosList()==null||bean.getPosList().isEmpty()){
                    A.e("设置成未绑定机具");
                    AppContext.setDeviceIsBind(UIMineActivity.this,false);
                    isHasDevice = 0;
                    AppContext.setDeviceAmount(UIMineActivity.this, 0);
                    AppContext.setInitSuccess(UIMineActivity.this, false);
                    AppContext.setActivityDevice(UIMineActivity.this,false);
                    AppContext.setCurrDevizeType(UIMineActivity.this,DevizeType.NULL);
                }else{
                    AppContext.setDeviceIsBind(UIMineActivity.this,true);
                    mDeviceList = bean.getPosList();
                    // The check below rebuilds device data from the list only when the stored SN,
                    // unique id, device name or type is missing. When all four are present, the
                    // stored values are reused and isHasDevice becomes 1.
                    A.e("mDevicelist========" + mDeviceList.size());
                    //这里如果之前已经取到了值就不需要再存值而是读取上次的值
                    if(TextUtils.isEmpty(AppContext.getSn()) || TextUtils.isEmpty(AppContext.getMachineUniqueID())

                            || TextUtils.isEmpty(AppContext.getDevName()) || AppContext.getCurrDevizeType() == DevizeType.NULL ){

                        // Entries are walked in order and each one overwrites the SN, type and
                        // tags, stopping at the first entry with a MAC. For [A without MAC, B with
                        // MAC, C], A's data is written, then B's replaces it and C is never read.
                        // If no entry has a MAC, the last entry's SN and type remain and
                        // isHasDevice ends at -1.
                        for(FindDeviceInfoBean bean1 :mDeviceList){
                            // This loop only ever sets the activity flag to true; it is cleared
                            // only in the empty-list branch above.
                            if("Y".equals(bean1.getIsActivitySn())) {
                                AppContext.setActivityDevice(UIMineActivity.this, true);
                                if(!TextUtils.isEmpty(bean1.effectTime)&&!TextUtils.isEmpty(bean1.expireTime)){
                                    AppContext.setActivityTime(UIMineActivity.this,bean1.effectTime +","+ bean1.expireTime);
                                }
                            }
                            // Both TY type names collapse to the single tag "TY711" and leave the
                            // IC tag untouched; every other type is stored raw as both the TY and
                            // the IC tag.
                            if ("TYhestia711".equals(bean1.getType()) || "TY711".equals(bean1.getType())) {
                                AppContext.setTyTag(getApplicationContext(), "TY711");
                            } else{
                                AppContext.setTyTag(getApplicationContext(), bean1.getType());
                                AppContext.setIcTag(getApplicationContext(), bean1.getType());
                            }
                            AppContext.setSn(UIMineActivity.this, bean1.getPosSn());
                            AppContext.setCurrDevizeType(UIMineActivity.this, DevizeType.getDevizeTypeFromName(bean1.getType()));
                            A.e("bean.getUuid()======" + bean1.getPosMac());
                            A.e("bean.getPosName()=======" + bean1.getPosName());
                            // An entry without a MAC leaves the stored unique id and device name
                            // as they were and lets the loop go on to the next entry.
                            if (TextUtils.isEmpty(bean1.getPosMac())) {
                                isHasDevice = -1;

                            } else {
                                AppContext.setMachineUniqueID(UIMineActivity.this, bean1.getPosMac());
                                AppContext.setDevName(UIMineActivity.this, bean1.getPosName());
                                // The DevizeInfo is built from the values just stored, always in
                                // Bluetooth mode, and handed back to AppContext with false as the
                                // first argument.
                                devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                                devizeInfo.setName(AppContext.getDevName());
                                devizeInfo.setId(AppContext.getMachineUniqueID());
                                AppContext.setDeviceInfo(false, devizeInfo, UIMineActivity.this);
                                isHasDevice = 1;
                                break;
                            }
                        }
                        A.e("getSn()＝＝＝＝＝＝＝" + AppContext.getSn()
                                + " MachineUniqueID: " + AppContext.getMachineUniqueID() + " DevName:"
                                + AppContext.getDevName() + " CurrDevizeType: " + AppContext.getCurrDevizeType());
                    }else{
                        // Stored values are complete, so the list is not scanned; DevizeInfo is
                        // rebuilt from them exactly as in the loop.
                        A.e("使用本地存储的设备信息");
                        A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
                        A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
                        A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
                        A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());
                        isHasDevice = 1;
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        devizeInfo.setId(AppContext.getMachineUniqueID());
                        AppContext.setDeviceInfo(false, devizeInfo, UIMineActivity.this);
                    }
                }


            }
            // Posted for every parsed reply, including non-"00" codes, so the 1900 case redraws
            // both icons from whatever AppContext holds.
            EventBus.getDefault().post(UIHelper.obtainMsg(1900));
        }

        @Override
        public void onError(Throwable e) {
            // No 1900 is posted on error, so the icons keep their previous state.
            super.onError(e);
        }
    };
    /**
     * Set only from a non-empty "00" reply; isHasDevice becomes non-zero only after this
     * assignment, so the bind-list screen always receives a list.
     */
    private ArrayList<FindDeviceInfoBean> mDeviceList;
    private MobileExtraserverModel mMesModel;
    private MobilelrModel mModel;
    DevizeInfo devizeInfo;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop only; codes posted by late replies while the activity
        // is stopped are not delivered here, and the next onResume queries again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void initViews() {
        // Registers this activity with AppManager, whose exit is called from exit() during logout.
        AppManager.getInstance().putActivity(this);
        setTitle(getResources().getString(R.string.ui_mine_title));
        Tools.figureCount(UIMineActivity.this, "load_mine");
        mTvExitLogin.setVisibility(View.VISIBLE);
        mLeftBtn.setVisibility(View.GONE);
        mTvExitLogin.setText(getResources().getString(R.string.ui_mine_exit));
        mTvExitLogin.setTextColor(getResources().getColor(R.color.red_text));
        // onResume calls mMesModel, so initViews must have run before the first onResume.
        mMesModel = MobileExtraserverModel.getInstance();
        mModel = new MobilelrModel();
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());  // 统计页面
        MobclickAgent.onResume(this);
        // Visitors never query devices, so no 1900 arrives for them and the unbind and activity
        // icons keep their layout defaults.
        if (!"VISITOR".equals(AppContext.getOperatorType())) {
            mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
        }
        // The device query above goes out before this network check; only the profile request
        // depends on network and customer number.
        if (!Tools.isNetAvail(UIMineActivity.this)) {
            Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.no_net));
        } else if (AppContext.getCustomerNo() != null) {
            Tools.showDialog(this);
            CustomerAppModel.getInstance().loadData(mGetDataCall);
            A.e("请求用户数据");
        } else {
            Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.ui_empty_customer_no));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }


    /**
     * Each tracked branch counts the click through Tools.dataCount before acting; the
     * online-support branch is the only one that counts nothing.
     */
    @Override
    @OnClick({R.id.rl_my_ishua, R.id.rl_promote_limit,R.id.rl_settle_card, R.id.rl_robot_service,
            R.id.rl_about_ishua,R.id.rl_feed_back,R.id.rl_user_info,R.id.rl_modify_password,
            R.id.rl_trade_manage,R.id.rl_settle_info,R.id.tv_header_right_btn,R.id.rl_znkf_lay})
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Opens the support chat in UIWebShow with a fixed URL; the "bakcFinish" extra key is
            // spelled as the receiving screen reads it.
            case R.id.rl_znkf_lay:
                //在线客服
                Intent intent1 = new Intent(this, UIWebShow.class);
                intent1.putExtra("type", "login_protocol");
                intent1.putExtra("bakcFinish", true);
                intent1.putExtra("url", "https://support.example/tccrm2_saas_im/im/visit/text/CHAT_PAGE_ID.html?organId=ORGAN_ID");
                startActivity(intent1);
                break;
            // Header logout only checks the network and then calls exit() directly, without a
            // server logout request.
            case R.id.tv_header_right_btn:
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_exit));
                if (!Tools.isNetAvail(UIMineActivity.this)) {
                    Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.no_net));
                } else {
                    exit();
                }
                break;
            case R.id.rl_user_info:
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_userinfo));
                if (Tools.checkIsBindCustomer(UIMineActivity.this)) {
                    // With no profile yet nothing happens. With an older profile but a failed last
                    // request, -900 is posted without obj, so the generic error toast shows.
                    if (mInfoBean != null) {
                        if (isGetDataSucc) {
                            intent = new Intent(UIMineActivity.this, UIUserInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("mInfoBean", mInfoBean);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            EventBus.getDefault().post(UIHelper.obtainMsg(-900));
                        }
                    }
                }
                break;
            case R.id.rl_my_ishua:
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.tool_title_my_ishua));
                A.e("绑定标记---"+isHasDevice);
                if (Tools.checkIsBindCustomer(UIMineActivity.this)) {
                    // initDevice opens UIDeviceList itself and returns false when no device is
                    // bound, so nothing more is started here.
                    if (initDevice()) {
                        Intent intent2 = new Intent();
                        // isHasDevice 0 opens the device list; 1 or -1 opens the bind list with
                        // mDeviceList.
                        if (isHasDevice == 0) {
                            AppContext.setDeviceIsBind(UIMineActivity.this,false);
                            intent2.setClass(UIMineActivity.this, UIDeviceList.class);
                        } else {
                            intent2.putExtra("mList", mDeviceList);
                            intent2.setClass(UIMineActivity.this, UIBindList.class);

                        }
                        startActivity(intent2);
                    }
                }
                break;
            // Unlike the user-info branch, this only needs some profile to have loaded, not the
            // last request to have succeeded.
            case R.id.rl_promote_limit://个人提额
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_myrights));
                if (Tools.checkIsBindCustomer(UIMineActivity.this)) {
                    if (mInfoBean != null) {
                        intent = new Intent(UIMineActivity.this, UIMyRightsNew.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.rl_trade_manage: //交易管理
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_trademanage));
                if (Tools.checkIsBindCustomer(UIMineActivity.this)) {
                    intent = new Intent(UIMineActivity.this, UITradeManageActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rl_settle_card:
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_settlecard));
                if (Tools.checkIsBindCustomer(UIMineActivity.this)) {
                    if (mInfoBean != null) {
                        // TRANS_CUS customers go straight to the add-card screen without loading
                        // their cards.
                        if (TextUtils.equals("TRANS_CUS",AppContext.getCustomerType())){
                            //              添加结算卡
                            startActivity(new Intent(UIMineActivity.this, UIAddSettlementCard.class));
                            Tools.dataCount(UIMineActivity.this, "event_settlement_card", "settlement_enter", "我的结算卡入口");
                        }else {
                            Tools.showDialog(UIMineActivity.this);
                            CustomerAppModel.getInstance().loadSettleCard(mLoadSettleCardCall);
                        }
                    }
                }
                break;
            case R.id.rl_settle_info:
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_settleinfo));
                if (Tools.checkIsBindCustomer(UIMineActivity.this)) {
                    intent = new Intent(UIMineActivity.this, UISettlementInfo.class);
                    startActivity(intent);
                }
                break;
            // Feedback, password change, robot service and about pages open without the
            // bound-customer check.
            case R.id.rl_feed_back: //意见反馈
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_feedback));
                intent = new Intent(UIMineActivity.this, UIFeedBack.class);
                startActivity(intent);
                break;
            case R.id.rl_modify_password: //修改密码
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.sc_change_pwd));
                startActivity(new Intent(UIMineActivity.this, UIChgPwd.class));
                break;
            case R.id.rl_robot_service: //机器人服务
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_introduction));
                Intent intent12 = new Intent(UIMineActivity.this, UIIntroduction.class);
                startActivity(intent12);
                break;
            case R.id.rl_about_ishua:
                Tools.dataCount(this, event_id, "mine", getResources().getString(R.string.ui_mine_aboutus));
                Intent intent11 = new Intent(UIMineActivity.this, UIAboutLFT.class);
                startActivity(intent11);
                break;

        }
    }
    /**
     * Sends the given id to the message centre. Its observer posts 700 on success or error, which
     * continues into logOutProcess. With no network or no customer number only a toast shows, so
     * the logout chain stops here.
     */
    private void unBindMsgCenterJpush(String jpushId) {
        //开启progressDialog 请求后台解绑极光id
        A.e("极光id" + AppContext.getJpushRegistionId());
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.no_net));
        } else if (AppContext.getCustomerNo() != null) {
            Tools.showDialog(this);
            MessageModel.getInstance().unBindMsgCenterJpush(jpushId, unBindJpushObserver);
        } else {
            Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.ui_empty_customer_no));
        }
    }
    /**
     * 登出操作
     */
    protected void logOutProcess() {
        // A second call while a logout request is in flight is ignored; isSending is cleared only
        // by the observer's onError.
        if (!isSending) {
            isSending = true;
            Tools.showDialog(this);
            logout();
        }
    }
    /**
     * Sends the operator code and login key as the logout form, then posts 800 right after issuing
     * the request; the 800 case in onMessage calls exit(). A successful reply also calls exit()
     * through the observer.
     */
    private void logout() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("operatorCode", AppContext.getOperatorCode());
        map.put("lefutongLoginKey", AppContext.getLtLoginKey());
        A.e("operatorCode--->"+AppContext.getOperatorCode()+"customerNo--->"+AppContext.getCustomerNo());
        new MobilelrModel().logout(map, observer);
        EventBus.getDefault().post(UIHelper.obtainMsg(800));
    }
    /**
     * Reached from the -800 case. For the current device type, it closes the reader if its handle
     * exists and its link is up, then exits. For callback-based closes, exit() runs only from the
     * success callback: an ME30 result other than 0 only logs, and the TY onError does nothing.
     * With no matching connected reader, the device type is reset to NULL before exiting.
     */
    protected void processOut() {

        // M35 and LD18 share the landiMPOS handle, and both are checked with
        // checkBtLink(DevizeType.M35).
        if ((AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) &&
                AppContext.landiMPOS != null && Tools.checkBtLink(DevizeType.M35)) {
            AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    exit();

                }

            });
        } else if (AppContext.getCurrDevizeType() == DevizeType.C821 && AppContext.controller != null && Tools.checkBtLink(DevizeType.C821)) {
            AppContext.controller.stop();
            exit();
        } else if (AppContext.getCurrDevizeType() == DevizeType.ME30 && AppContext.newLandPos != null && AppContext.posExist) {

            AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                @Override
                public void result(int i) {
                    if (i == 0) exit();
                    else
                        A.i("close the ME30 bluetooth failed eventId:" + AppContext.msgCodeMap.getByCode(i, CodeType.NL));
                }
            });
        } else if (AppContext.getCurrDevizeType() == DevizeType.M188 && AppContext.bTbbposCaller != null && AppContext.btBbposConnectState) {
            AppContext.bTbbposCaller.disconnectBTv2();
            exit();
        } else if (AppContext.getCurrDevizeType() == DevizeType.TY && AppContext.lfMposApi != null && AppContext.lfMposApi.TYMposIsConnected()) {

            AppContext.lfMposApi.TYMposCloseDevice(new com.cylalix.lfmposlib.listener.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    exit();
                }

                @Override
                public void onError(int i, String s) {

                }
            });

        } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos && AppContext.qpos != null && Tools.checkBtLink(DevizeType.Qpos)) {
            AppContext.qpos.disconnectBT();
            exit();
        } else if (AppContext.getCurrDevizeType() == DevizeType.IC && AppContext.AcApi != null && Tools.checkBtLink(DevizeType.IC)) {
            AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    exit();
                }
            });

        } else if (AppContext.getCurrDevizeType() == DevizeType.DL && AppContext.dlController != null && Tools.checkBtLink(DevizeType.DL)) {
            AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    exit();
                }
            });
        } else {
            AppContext.setCurrDevizeType(UIMineActivity.this,DevizeType.NULL);
            exit();
        }

    }
    /**
     * Sets the navigation target to the main page and clears login data through AppContext, then
     * starts the login screen before calling AppManager's exit.
     */
    private void exit() {
        AppContext.whichPage = NaviPage.MAIN;
        AppContext.logout(UIMineActivity.this); // 清除登录信息
        A.i("退出登录成功");
        startActivity(new Intent(UIMineActivity.this, UILogin.class));
        AppManager.getInstance().exit(); // 关闭所有activity
    }

    /**
     * 初始化设备
     */
    private boolean initDevice() {

        // Returns false and opens UIDeviceList when no device is bound or the user device type is
        // "N". Otherwise the type string is split on commas: "M35" gives one entry and sets
        // isBindOneDevice, while "M35,TY" gives two and leaves that flag as it was.
        A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            A.e("未绑定机具");
            Intent intent1 = new Intent(UIMineActivity.this, UIDeviceList.class);
            startActivity(intent1);
            return false;
        } else {
            String[] devizeTypes = AppContext.getUserDevizeType().split(",");
            if (devizeTypes.length == 1) {
                A.i("only one device:" + devizeTypes[0]);

                AppContext.isBindOneDevice = true;
            }
        }
        return true;
    }
    /**
     * Code handling: 900 fills the header from the profile and -900 shows a request error. 700
     * starts logOutProcess, 800 calls exit(), -800 closes the reader first through processOut, and
     * 1900 refreshes the device icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message message) {
        String errString = null;
        switch (message.what) {
            case -900:
                A.i("请求数据失败");
                // obj is either null or the server's returnMsg, as posted by mGetDataCall.
                errString = (String) message.obj;
                if (errString == null) {
                    Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.network_request_error));
                } else {
                    Tools.showNotify(UIMineActivity.this, getResources().getString(R.string.network_request_error_colon) + errString);
                }
                break;
            case -800:
                A.i("退出登录失败强制关闭设备");
                processOut();
                break;
            case 900:
                // isFormal "N" asks the user to complete their info and "Y" shows the merchant
                // view; any other value leaves the views untouched.
                if (TextUtils.equals("N", AppContext.getIsFormal())) { //未完善信息
                    mCompleteInfo.setVisibility(View.VISIBLE);
                    mNickName.setText(getResources().getString(R.string.complete_userinfo));
                    mNickName.setTextColor(getResources().getColor(R.color._999999));
                    mNickName.setTextSize(14);
                    mNickArrow.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals("Y", AppContext.getIsFormal())) { //正式商户已完善信息
                    mCompleteInfo.setVisibility(View.VISIBLE);
                    mUserNumber.setVisibility(View.VISIBLE);
                    // A new head image clears Fresco's caches before loading; the flag is then
                    // reset, so later 900 events load through the cache.
                    if(AppContext.hasNewHeaderImg)
                    {
                        setHeaderImg();
                        AppContext.hasNewHeaderImg = false;
                    } else {
                        setCacheHImg();
                    }
                    mTvUserNumber.setText("商户编号：" + AppContext.getCustomerNo());
                    // mInfoBean is non-null here because 900 is posted only after mGetDataCall
                    // assigns it.
                    mNickName.setText(mInfoBean.getName());
                    mNickName.setTextColor(getResources().getColor(R.color._333333));
                    mNickName.setTextSize(14);
                    mNickArrow.setVisibility(View.GONE);
                }
                break;
            case 700:
                logOutProcess();
                break;
            case 800:
                exit();
                break;
            case 1900: //判断是否绑定、是否是活动机具
                A.e("是否绑定---" + AppContext.isDeviceIsBind());
                A.e("是否活动机具---" + AppContext.isActivityDevice());

                // Both icons are driven only by AppContext flags that mFindObserver stores.
                if (!AppContext.isDeviceIsBind()) {
                    mUbind.setVisibility(View.VISIBLE);
                } else {
                    mUbind.setVisibility(View.GONE);
                }
                if (AppContext.isActivityDevice()) {
                    mHuoDong.setVisibility(View.VISIBLE);
                } else {
                    mHuoDong.setVisibility(View.GONE);
                }
                break;
        }
    }
    /**
     * 设置用户头像
     */
    private void setHeaderImg() {
        // The URL is identical to setCacheHImg's, so clearing the image pipeline caches first is
        // what makes Fresco download the image again instead of reusing a cached copy.
        Fresco.getImagePipeline().clearCaches();
        // The head-image URL carries the login key, customer number and user name as query
        // parameters on the A.LEFU_MES base.
        String imageUrl = A.LEFU_MES + "user/downloadHeadImg?loginKey=" + AppContext.getLoginKey()+"&customerNo="+AppContext.getCustomerNo()+"&phoneNo="+AppContext.getUserName();
        mHeaderImg.setImageURI(Uri.parse(imageUrl));
    }

    /**
     * Same URL as setHeaderImg but without clearing caches, so Fresco may serve a cached image.
     */
    private void setCacheHImg() {
        String imageUrl = A.LEFU_MES + "user/downloadHeadImg?loginKey=" + AppContext.getLoginKey()+"&customerNo="+AppContext.getCustomerNo()+"&phoneNo="+AppContext.getUserName();

        mHeaderImg.setImageURI(Uri.parse(imageUrl));

    }

}
