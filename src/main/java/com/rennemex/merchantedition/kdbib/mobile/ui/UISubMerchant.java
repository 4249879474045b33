/*
 * Shows the merchant centre screen: a list of function entries that open other screens, a logout
 * button, and a password dialog used before gesture-password setup. refreshData builds the entries
 * into the reused list field. Each onResume asks the model for a rights switch, and its answer
 * decides whether one extra entry appears before the list is rebuilt and the adapter notified.
 * Logout runs as a chain: the push registration is removed from the message centre, then a
 * background thread posts the logout request, and the main-thread handler either clears the
 * session and returns to login or first disconnects the current card reader. The isSending flag
 * keeps that chain from starting twice while a request is pending.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdb.mobile.dialog.HandlerPasswdDialog;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.MerchantFuncAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.T0ProgressData;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.MeMerchantFuncVO;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.ui.setting.UIMyRights;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.ISettingsView;
import com.rennemex.merchantedition.kdbib.mobile.widget.PstSetting;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RightsSwitchBean;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.CloseDeviceListener;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 商户中心
 */

public class UISubMerchant extends ISettingsView implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Pull-to-refresh container; its refresh callback only hides the indicator, and the HANDLE_ERR
     * branch of the handler also resets it.
     */
    private SwipeRefreshLayout mSwipeLayout;
    private ListView lvFucns;
    private MerchantFuncAdapter adapter;
    /**
     * Holds the same ArrayList as the list field, because refreshData returns that field; item
     * clicks index into it, so positions follow each rebuild.
     */
    private List<MeMerchantFuncVO> funcList;
    /**
     * Message code the worker thread sends when the logout request throws a WSError; the success
     * path sends 789 instead.
     */
    private final static int LOGOUT_FAILED = 0;
    protected final static int CHECK_UPDATE_LOG = 1;
    private HandlerPasswdDialog mDialog;
    private EditText mEtPasswd;
    private Button mPositive;
    private Button mNegative;
    private CustomerAppModel mModel;
    private PstSetting mPstSetting;
    private boolean isModify;
    /**
     * When false, a successful password check in checkPwdSuccess opens gesture setup and closes
     * this screen; the gesture-password entry sets it to false before showing the dialog.
     */
    private boolean isOpenHandler;
    /**
     * Rights switch value from the server; it stays null until a response with code 0000 arrives,
     * and only the exact string ON adds the extra entry.
     */
    private String switvh;
    /**
     * Set in logOutProcess and cleared by the handler on any message, so a second logout chain
     * cannot start while one is pending.
     */
    private boolean isSending;
    private boolean isRzing;
    /**
     * Analytics event id passed to TCAgent when the entry of type 113 is tapped.
     */
    private String talkingDataHomeEvenTId = "商户";
    /**
     * Backing list for refreshData; it is cleared and refilled rather than replaced, so the
     * reference held in funcList stays current.
     */
    List<MeMerchantFuncVO> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sub_merchant);
        // The password check for the dialog goes through this object, so it is created before any
        // dialog button can be pressed.
        mPstSetting = new PstSetting(this);
        initViews();
        // Creates mDialog, which the item of type 115 shows; clicks can only arrive after
        // onCreate, so the order against initViews is safe.
        initDialog();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_merchant);

        // 退出登录按钮
        findViewById(R.id.logout_btn_001).setOnClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_002);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);


        // The model is created here; onResume later uses it to request the rights switch.
        mModel = new CustomerAppModel(this);
        // switvh is still null at this point, so the first build never contains the entry of type
        // 113.
        funcList = refreshData();
        adapter = new MerchantFuncAdapter(this, funcList, R.layout.me_sub_merchant_listitem);

        lvFucns = (ListView) findViewById(R.id.merchant_funcs_list_listview);
        lvFucns.setAdapter(adapter);
        lvFucns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int position, long arg3) {
                // Position maps straight into funcList; with the switch ON the order is 1, 2, 113,
                // 3, 4, 7, so position 2 is type 113, while with it off position 2 is type 3.
                MeMerchantFuncVO func = funcList.get(position);
                if (func != null) {
                    MeA.i("func.title:" + func.title);
                } else {
                    return;
                }

                // Dispatch on the busType set in refreshData; the settlement card, device, support
                // and rights entries (2, 3, 4, 113) go through checkIsBindCustomer first, so
                // visitor accounts get a notice instead of the screen.
                switch (func.busType) {
                    case 1:
                        // 修改密码流程
                        startActivity(new Intent(UISubMerchant.this, UIChgPwd.class));
                        break;
                    case 3:
                        // 我的设备
                        if (checkIsBindCustomer()) {
                            startActivity(new Intent(UISubMerchant.this, UIOwnDev.class));
                        }
                        break;
                    case 4:
                        // 在线客服
                        if (checkIsBindCustomer()) {
                            startActivity(new Intent(UISubMerchant.this, UIDroider.class));
                        }
                        break;
                    case 39321:

                        break;
                    case 7:
                        startActivity(new Intent(UISubMerchant.this, UIAboutUs.class));
                        break;
                    case 113:
                        // The event is recorded before the visitor check, so it is counted even
                        // when the screen does not open.
                        TCAgent.onEvent(UISubMerchant.this, talkingDataHomeEvenTId, "信用卡认证提额");
                        if (checkIsBindCustomer()) {

                            //跳转到商家权益
                            Intent intent = new Intent(UISubMerchant.this, MeUIMyRightsNew.class);
                            startActivity(intent);

                        }
                        break;
                    case 2:
                        //结算卡管理
                        if (checkIsBindCustomer()) {
                            startActivity(new Intent(UISubMerchant.this,
                                    com.rennemex.kdbib.mobile.ui.uimine.UISettleCard.class));
                        }
                        break;
                    case 8:
                        startActivity(new Intent(UISubMerchant.this, UIMyRights.class));
                        break;
                    case 115:
                        // 手势密码
                        isModify = true;
                        isOpenHandler = false;
                        mDialog.show();
                        break;
                    default:
                        break;
                }
            }
        });


    }

    /**
     * Builds the entries, writes them into the shared list field in display order, and returns
     * that same object, so funcList sees the new contents.
     */
    private List<MeMerchantFuncVO> refreshData() {

        MeMerchantFuncVO usermanage = new MeMerchantFuncVO();
        usermanage.busType = 1;
        usermanage.iconId = R.drawable.icon_reset_pwd;
        usermanage.title = getString(R.string.sc_change_pwd);

        MeMerchantFuncVO renewal = new MeMerchantFuncVO();
        renewal.busType = 8;
        renewal.iconId = R.drawable.icon_merchants_right;
        renewal.title = getString(R.string.trans_raise_title);

        MeMerchantFuncVO ownDev = new MeMerchantFuncVO();
        ownDev.busType = 2;
        ownDev.iconId = R.drawable.icon_settle_card;
        ownDev.title = getString(R.string.sc_settle_card);

        MeMerchantFuncVO myt0 = new MeMerchantFuncVO();
        myt0.busType = 113;
        myt0.iconId = R.drawable.icon_t0_limit;
        myt0.title = getString(R.string.my_to_limit);

        MeMerchantFuncVO droiderMgr = new MeMerchantFuncVO();
        droiderMgr.busType = 3;
        droiderMgr.iconId = R.drawable.icon_owned_pos;
        droiderMgr.title = getString(R.string.sc_owned_device);

        MeMerchantFuncVO amountMgr = new MeMerchantFuncVO();
        amountMgr.busType = 4;
        amountMgr.iconId = R.drawable.icon_online_customer_service;
        amountMgr.title = getString(R.string.sc_online_service);

        MeMerchantFuncVO amountChk = new MeMerchantFuncVO();
        amountChk.busType = 7;
        amountChk.iconId = R.drawable.icon_app_update;
        amountChk.title = getString(R.string.app_update_my_men);


        // Clearing first keeps repeated calls, one per switch response, from appending duplicate
        // entries.
        if (list.size() > 0) {
            list.clear();
        }
        list.add(usermanage);
        list.add(ownDev);
        // The constant-first comparison handles null, so a switch that was never answered leaves
        // the entry out.
        if ("ON".equals(switvh)) {
            list.add(myt0);
        }
        list.add(droiderMgr);
        list.add(amountMgr);
        list.add(amountChk);

        return list;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a changed switch shows up without recreating the
        // activity.
        getRightSwitch();

    }

    private void getRightSwitch() {
        mModel.getRightSwitch(mRightSwitch);
    }

    /**
     * Both outcomes rebuild the list and notify the adapter; on error switvh keeps its last value,
     * so the extra entry stays as it was.
     */
    private GenericsCallback2<RightsSwitchBean> mRightSwitch = new GenericsCallback2<RightsSwitchBean>() {

        @Override
        public void onResponse(RightsSwitchBean response, int id) {
            if (response != null) {
                // Only code 0000 updates the switch; any other code keeps the previous value, but
                // the list is still rebuilt below.
                if ("0000".equals(response.code)) {
                    switvh = response.getObject();
                }
            }

            refreshData();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            refreshData();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Code 00 with a non-empty posType hands posType and resultCode to MeTools.T0SkipProcess; an
     * empty posType shows a toast that this user cannot use the feature; any other code shows the
     * server message.
     */
    protected void processData(T0ProgressData data) {
        if (TextUtils.equals(data.code, "00")) {
            String mPosType = data.posType;
            if (TextUtils.isEmpty(mPosType)) {
                MeTools.showToast(this, "本用户不支持认证提额");
                return;
            }
            MeTools.T0SkipProcess(UISubMerchant.this, mPosType, data.resultCode);
        } else {
            MeTools.showToast(this, data.msg);
        }
    }

    @Override
    public void onRefresh() {
        // Pulling down only hides the indicator again; the list is rebuilt in onResume instead.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.logout_btn_001:
                // Without a network the logout chain is not started at all, so the local session
                // stays intact.
                if (!MeTools.isNetAvail(this)) {
                    MeTools.showToast(this, getString(R.string.no_net_conn));
                    return;
                }
                // 退出登录
                // 从消息中心注销Jpush
                unBindMsgCenterJpush();
                break;
            case R.id.dialog_handler_passwd_positive:
                // The field is cleared after each attempt so a wrong entry is not left in the
                // dialog; success is reported back through checkPwdSuccess.
                String passwd = MeTools.s(mEtPasswd);
                mPstSetting.passwdCheck(passwd);
                mEtPasswd.setText("");
                break;
            case R.id.dialog_handler_passwd_negative:
                mEtPasswd.setText("");
                // Cancel clears the typed text and closes the dialog without changing the flags.
                mDialog.dismiss();
                break;
            default:
                break;
        }


    }

    /**
     * 向服务器发送退出请求
     */
    private void logout() {
        // logout is called from a thread started by logOutProcess and starts its own worker
        // thread, so the blocking post never runs on the main thread; results come back only as
        // handler messages.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("operatorCode", AppContext.getOperatorCode());
        params.put("lefutongLoginKey", AppContext.getLtLoginKey());
        MeA.e(
                "operatorCode--->" + AppContext.getOperatorCode() +
                        "customerNo--->" + AppContext.getCustomerNo());
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Any normal return from doPost1, whatever its content, counts as success and
                    // sends 789.
                    String xml = Caller.doPost1(params,
                            AppContext.getLtLoginKey(),
                            MeA.LEFU_MOBILELR + "logout.json");
                    handler.sendEmptyMessage(789);
                    MeA.i(xml);
                } catch (WSError e) {
                    e.printStackTrace();
                    //强制关闭
                    handler.sendEmptyMessage(LOGOUT_FAILED);
                }
            }
        }).start();
    }

    /**
     * 处理返回结果
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message first clears the busy flags and closes the progress dialog, so a later
            // logout attempt can start again.
            isSending = false;
            isRzing = false;
            MeTools.closeDialog();
            switch (msg.what) {
                // A failed logout request still goes through the device disconnect and the exit.
                case LOGOUT_FAILED:
                    //强制关闭
                    MeA.i("退出登录失败强制关闭设备");
                    logoutProcess();
                    break;
                // For HANDLE_ERR, msg.obj must be a WSError.
                case MeA.HANDLE_ERR:
                    //以防掉线
                    WSError error = (WSError) msg.obj;
                    // 790 shows the message mapped from the error text, clears login state, opens
                    // login and exits via AppManager; 784 goes to UIHelper.commErrProcess; other
                    // codes fall back to a toast with the raw message when MeTools.showCommonErr
                    // does not handle them.
                    if (error.getErrCode() == 790) {
                        // 提示用户重新登录
                        MeTools.showToast(
                                UISubMerchant.this,
                                AppContext.mEMsgCodeMap.getByCode(
                                        error.getMessage(), CodeType.LT));
                        AppContext.logout(UISubMerchant.this);
                        startActivity(new Intent(UISubMerchant.this, UILogin.class));
                        AppManager.getInstance().exit();
                    } else if (error.getErrCode() == 784) {
                        UIHelper.commErrProcess(UISubMerchant.this, error);
                    } else {
                        if (!MeTools.showCommonErr(UISubMerchant.this, error)) {
                            MeTools.showToast(UISubMerchant.this, error.getMessage());
                        }
                    }
                    mSwipeLayout.setRefreshing(false);
                    break;
                // Local session state is cleared before the login screen starts, and AppManager
                // then exits the other activities.
                case 789:
                    AppContext.logout(UISubMerchant.this);
                    MeA.i("退出登录成功");
                    startActivity(new Intent(UISubMerchant.this, UILogin.class));
                    AppManager.getInstance().exit();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * 注销Jpush
     */
    private void unBindMsgCenterJpush() {
        // Every outcome, whether the error callback, a response or a thrown exception, continues
        // to logOutProcess, so a failed unregister never stops the logout.
        try {
            OkHttpUtils.get()
                    .url(MeA.LEFU_CUSTOMERAPP + "mc/unregister?" + "user_no=" +
                            AppContext.getCustomerNo() + "&app="
                            + "LFT" + "&" + "push_id=" +
                            AppContext.getJpushRegistionId() + "&"
                            + "loginKey" + "=" + AppContext.getLoginKey())
                    .build()
                    .execute(new GenericsCallback<MsgCenterBaseResponseBean>(
                                     new JsonGenericsSerializator()
                             ) {

                                 @Override
                                 public void onError(Call call, Exception e, int id) {
                                     // The exception text is shown to the user only when it is not
                                     // empty; logout proceeds either way.
                                     if (!TextUtils.isEmpty(e.toString())) {
                                         MeTools.showToast(UISubMerchant.this, e.toString());
                                     }
                                     MeA.e("msg center register,failed:", e);
                                     logOutProcess();
                                 }

                                 @Override
                                 public void onResponse(MsgCenterBaseResponseBean response, int id) {
                                     // A null response or empty code is not logged but still
                                     // proceeds to logOutProcess.
                                     if (response != null && !TextUtils.isEmpty(response.code)) {
                                         if (TextUtils.equals(response.code, "0000")) {
                                             MeA.i("msg center unregister Jpush success");
                                         } else {
                                             MeA.e("msg center unregister Jpush fail");
                                         }
                                     }
                                     logOutProcess();
                                 }
                             }
                    );
        } catch (Exception e) {
            MeA.e("msg center unregister Jpush exception" + e);
            logOutProcess();
        }
    }

    /**
     * 退出流程
     */
    protected void logOutProcess() {
        // Only the first call while no request is pending shows the progress dialog and starts the
        // request; later calls do nothing until the handler clears isSending.
        if (!isSending) {
            isSending = true;
            MeTools.showDialog(UISubMerchant.this);
            new Thread() {
                public void run() {
                    logout();
                }
            }.start();
        }
    }

    /**
     * 退出流程
     */
    private void logoutProcess() {
        // 处理设备断开
        processOut();
    }

    /**
     * 处理监听，先进行相关断开设备操作，再进行退出流程
     */
    protected void processOut() {
        // 处理设备断开
        if ((AppContext.getMeCurrDevizeType() == MeDevizeType.M35 ||
                AppContext.getMeCurrDevizeType() == MeDevizeType.LD18)
                        && AppContext.landiMPOS != null
                        && MeTools.checkBtLink(MeDevizeType.M35)) {

            // For M35 and LD18 readers with a live Bluetooth link, the logout and move to login
            // happen inside closeSucc, after the reader reports the close.
            AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    AppContext.logout(UISubMerchant.this);
                    Intent intent = new Intent(UISubMerchant.this, UILogin.class);
                    UISubMerchant.this.startActivity(intent);
                    AppManager.getInstance().exit();
                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821 && AppContext.controller != null
                && MeTools.checkBtLink(MeDevizeType.C821)) {
            // The C821 controller is stopped in place, so logout and the move to login follow
            // straight away.
            AppContext.controller.stop();
            AppContext.logout(UISubMerchant.this);
            startActivity(new Intent(UISubMerchant.this, UILogin.class));
            AppManager.getInstance().exit();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30 && AppContext.newLandPos != null
                && AppContext.posExist) {
            //新大陆蓝牙断开设备
            AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                @Override
                public void result(int eventIdCloseDevice) {
                    // Only event id 0 completes the logout; any other id is mapped to a message
                    // for the log and the screen stays open.
                    if (eventIdCloseDevice == 0) {
                        AppContext.logout(UISubMerchant.this);
                        Intent intent = new Intent(UISubMerchant.this, UILogin.class);
                        UISubMerchant.this.startActivity(intent);
                        AppManager.getInstance().exit();
                    } else {
                        MeA.i("close the ME30 bluetooth failed "+
                                "eventId:" + AppContext.mEMsgCodeMap.getByCode(eventIdCloseDevice, CodeType.NL));
                    }

                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188 && AppContext.mEBTbbposCaller != null
                && AppContext.btBbposConnectState) {
            // For a connected M188 reader this branch only drops the Bluetooth link.
            AppContext.mEBTbbposCaller.disconnectBTv2();//断开蓝牙
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY && AppContext.lfMposApi != null
                && AppContext.lfMposApi.TYMposIsConnected()) {//设备已连接,断开设备
            // For a connected TY reader the device is closed with callbacks that take no action.
            AppContext.lfMposApi.TYMposCloseDevice(new com.cylalix.lfmposlib.listener.CloseDeviceListener() {
                @Override
                public void onError(int eventIdCloseDevice, String msg) {

                }

                @Override
                public void closeSucc() {

                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos && AppContext.qpos != null
                && MeTools.checkBtLink(MeDevizeType.Qpos)) {
            // For a Qpos reader with a live link this branch only disconnects Bluetooth.
            AppContext.qpos.disconnectBT();
        } else {
            // When no connected reader matches, the session is cleared, the stored device type is
            // reset to NULL and the app returns to login.
            AppContext.logout(UISubMerchant.this);
            AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
            startActivity(new Intent(UISubMerchant.this, UILogin.class));
            AppManager.getInstance().exit();
        }
    }

    public void initDialog() {
        mDialog = new HandlerPasswdDialog(this);
        mPositive = mDialog.getPositive();
        mNegative = mDialog.getNegative();
        mEtPasswd = mDialog.getPasswd();
        // The dialog cannot be dismissed by back or an outside touch, so only the two buttons
        // close it; both route to onClick by their view ids.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mPositive.setText(com.jf.ocr.sdk.R.string.confirm);
        mNegative.setText(com.jf.ocr.sdk.R.string.cancel);
        mPositive.setOnClickListener(this);
        mNegative.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void checkPwdSuccess() {

        // With isOpenHandler false, the dialog was guarding gesture setup, so this screen is
        // replaced by UIGestureSet; the dialog is dismissed in either case.
        if (!isOpenHandler) {
            startActivity(new Intent(UISubMerchant.this, UIGestureSet.class));
            finish();
        }
        mDialog.dismiss();
    }

    // 检查没有绑定的用户
    private boolean checkIsBindCustomer() {
        // Operator type VISITOR marks an account with incomplete information; it gets a notice and
        // false, and every other type passes.
        if ("VISITOR".equals(AppContext.getOperatorType())) {//未完善信息用户
            MeTools.showNotify(UISubMerchant.this, getString(R.string.unperfecttioninfo_hint1));
            return false;
        }
        return true;
    }


    /**
     * Left empty; this screen reacts to no checked-state changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


    }

}
