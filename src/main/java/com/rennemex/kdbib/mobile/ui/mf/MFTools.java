/*
 * Every step after the reader opens is chained through callbacks. The network steps updateArgs and
 * buildSigninData run on AppContext.mPool, the reader steps go through AppContext.mfapi listeners,
 * and each success calls the next step. The fields carry state between steps: the master key
 * message, the split PIN and MAC keys, the answered batch and the retry counters. connect needs
 * the DevizeInfo from the two-argument constructor; built with one argument, it only shows a
 * notice. Setup order is updateArgs, master key (only when needUpdateMasterKey is "0"),
 * startSignIn, buildSigninData, MAC key, PIN key, processBatchNo, then writeSystemNo.
 */
package com.rennemex.kdbib.mobile.ui.mf;

import android.app.Activity;
import android.text.TextUtils;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Drives one MF60 card reader over Bluetooth (AppContext.mfapi), like the other readers' tools:
 * search, open, then read its SN (bind) or set it up. Setup downloads the parameters and the master
 * key, signs in for the PIN and MAC keys, loads them and stores the batch and trace numbers on the
 * reader (user data 0 and 1). Results go to the screen as EventBus messages: 200 search done, 817 SN
 * read, 818 / -300 open failed, 1 / -1 parameters, 2 / -2 sign-in, 100 / -100 set up.
 */
public class MFTools extends BaseBlueTools {

    private Activity mContext;
    private DevizeInfo mDevizeInfo;
    /**
     * Set by connect; startInit reads it to choose between a bare reconnect (200 to 205) and a
     * full setup.
     */
    private int requestCode;
    /**
     * True sets the reader up after it opens; false only reads its SN for binding.
     */
    private boolean isNotBind;
    /**
     * Lets stopSearchBlueTooth call the library only while a search started here is running.
     */
    private boolean isSearching;
    /**
     * Set when the master key has been downloaded a second time, so a second refusal of the master
     * key ends the setup instead of looping.
     */
    private boolean isTryUpdate;
    /**
     * Counts master key downloads, starting at 1. reloadArgs raises it, and both the sign-in 96/97
     * replies and the 36357 work key error stop retrying at 3, so at most two reloads follow the
     * first download.
     */
    private int injectMkNum = 1;
    /**
     * Sent with the SN in updateArgs. On the first pass, "1" sends a successful updateArgs
     * straight to sign-in. reloadArgs sets "0", after which the master key is loaded first.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Master key message from the last successful updateArgs; it goes through keyProcess before
     * loading.
     */
    private String encMasterMsg;
    /**
     * Filled in by buildSigninData from the two halves of the switching data.
     */
    private String pinKey;
    private String macKey;
    /**
     * Batch number from the sign-in reply; processBatchNo compares it with the stored one.
     */
    private String responseBatchNo;

    public MFTools(Activity context) {
        this.mContext = context;
    }

    public MFTools(Activity context, DevizeInfo devizeInfo) {
        this.mContext = context;
        this.mDevizeInfo = devizeInfo;
    }

    @Override
    public void connect(boolean isNotBind, int requestCode) {
        // Nothing happens when Tools.checkBluetooth fails; the flags are stored only after it
        // passes.
        if (Tools.checkBluetooth()) {
            this.isNotBind = isNotBind;
            this.requestCode = requestCode;
            if (mDevizeInfo != null) {
                Tools.showConnecting(mContext);
                startOpenDev(mDevizeInfo);
            } else if (mContext != null) {
                Tools.showNotify(mContext, mContext.getString(R.string.tying_machine));
            }
        }
    }

    @Override
    public void startSearchBlueTooth(final String type) {
        if (!Tools.checkBluetooth()) {
            return;
        }
        isSearching = true;
        // The search runs on the pool, off the caller's thread; devices and completion come back
        // through the listener.
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppContext.mfapi.MfstartSearchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo devInfo) {
                            // Only the readers whose name starts with the chosen model are listed.
                            if (devInfo != null && devInfo.getName() != null && devInfo.getName().startsWith(type)) {
                                DevizeInfo info = new DevizeInfo(DevizeType.MF, DevizeMode.BLUETOOTH);
                                info.id = devInfo.getIdentifier();
                                info.name = devInfo.getName();
                                EventBus.getDefault().post(info);
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            isSearching = false;
                            EventBus.getDefault().post(UIHelper.obtainMsg(200));
                        }
                    }, false, true, 6000L);
                } catch (Exception e) {
                    // A search that throws never reaches discoverComplete, so the flag is cleared
                    // here and the screen gets -100 with E00.
                    isSearching = false;
                    AppConfig2.logError("searchDevice,error:", e);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E00")));
                }
            }
        });
    }

    @Override
    public void stopSearchBlueTooth(String type) {
        if (isSearching) {
            isSearching = false;
            AppContext.mfapi.MfstopSearchDev();
        }
    }

    @Override
    public void startOpenDev(final DevizeInfo di) {
        if (!Tools.checkBluetooth()) {
            return;
        }
        // The library takes its own DeviceInfo, rebuilt from the stored id and name.
        DeviceInfo devInfo = new DeviceInfo();
        devInfo.setIdentifier(di.id);
        devInfo.setName(di.name);
        AppContext.mfapi.MfopenDevice(devInfo, new OpenDeviceListener() {
            @Override
            public void openSucc() {
                // A bound reader is set up; otherwise only its SN is read, for the bind.
                if (isNotBind) {
                    startInit();
                } else {
                    getSN(di);
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                // Every open error is reported as -300 with E03; errCode and errDesc are not
                // passed on.
                EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail) + ":E03"));
            }
        });
    }

    private void getSN(final DevizeInfo chooseDevice) {
        // Reads user data 1 and stores it as the SN together with the chosen reader, then posts
        // 817; a 6000 timeout is passed to the library.
        AppContext.mfapi.MfgetUserData(1, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String userData) {
                AppContext.setSn(mContext, userData);
                AppContext.setDeviceInfo(false, chooseDevice, mContext);
                EventBus.getDefault().post(UIHelper.obtainMsg(817));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                EventBus.getDefault().post(UIHelper.obtainMsg(818,
                        mContext.getString(R.string.error_call_dev, ":E05#" + errCode + "#" + errDesc)));
            }
        }, 6000);
    }

    @Override
    public void startInit() {
        // Request codes 200 to 205 only reconnect the reader for the screen that asked.
        int reqType = this.requestCode - 200;
        // Example: requestCode 203 gives 3, which only saves the reader and posts 100; requestCode
        // 100 gives -100 and runs the full setup.
        if (reqType >= 0 && reqType <= 5) {
            AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
            AppContext.setCurrDevizeType(mContext, DevizeType.MF);
            EventBus.getDefault().post(UIHelper.obtainMsg(100));
        } else {
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    // updateArgs makes a blocking network call, so it runs on the pool.
                    updateArgs(false);
                }
            });
        }
    }

    /** 更新参数(上送设备号，取主密钥); retry: the second try after the master key was refused. */
    private void updateArgs(boolean retry) {
        try {
            RequestUpdateParamBean bean = new RequestUpdateParamBean();
            bean.field5 = AppContext.getDevUniqueID();
            bean.loginKey = AppContext.getLoginKey();
            bean.macKey = AppContext.getMacKey();
            bean.operatorCode = AppContext.getOperatorCode();
            bean.setData(AppContext.getSn(), needUpdateMasterKey);
            // The retry uses the send overload with true.
            ResponseUpdateParamBean response = retry ? new BusinessUpdateParamsImpl().send(bean, true)
                    : new BusinessUpdateParamsImpl().send(bean);
            // On "00" the master key message is kept, even on a pass that goes straight to sign-in
            // without loading it.
            if ("00".equals(response.responseCode)) {
                encMasterMsg = response.masterKeyValue;
                // A retry loads the master key at once and skips storing the codes and posting 1;
                // isTryUpdate makes a second refusal final.
                if (retry) {
                    isTryUpdate = true;
                    injectMasterKey();
                    return;
                }
                // The terminal and store codes are stored before sign-in because buildSigninData
                // reads them back from AppContext.
                AppContext.setTerminalCode(mContext, response.terminalCode);
                AppContext.setStoreCode(mContext, response.shopCode);
                EventBus.getDefault().post(UIHelper.obtainMsg(1));
                // First pass goes straight to sign-in; after reloadArgs the master key is loaded
                // first, and its listener starts the sign-in.
                if ("1".equals(needUpdateMasterKey)) {
                    startSignIn();
                } else {
                    injectMasterKey();
                }
            } else if ("01".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.login_overdue)));
            } else if ("02".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
            } else if ("03".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
            } else if ("04".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
            } else if ("05".equals(response.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_03)));
            } else {
                // An unlisted code shows the raw code after a fixed prefix.
                EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + response.responseCode));
            }
        } catch (TimeOutException e) {
            // Every updateArgs failure posts -1 with a reason; nothing retries from here.
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(R.string.network_not_connected)));
        } catch (MacCheckException e) {
            // errorType 1 picks the phone MAC text; any other value picks the 8583 MAC text.
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, mContext.getString(1 == e.errorType
                    ? R.string.error_phone_mac : R.string.error_msg_8583_mac)));
        } catch (Exception e) {
            AppConfig2.logError("MF update args", e);
            EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + e.getMessage()));
        }
    }

    public void injectMasterKey() {
        // The message goes through keyProcess, from the base tools, before the reader gets it.
        AppContext.mfapi.MfloadMasterKey((byte) 0, keyProcess(encMasterMsg), new LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                startSignIn();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                // The first refusal downloads the key again; a second one ends the setup.
                if (!isTryUpdate) {
                    AppContext.mPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateArgs(true);
                        }
                    });
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                            mContext.getString(R.string.error_call_dev, ":E15#") + errCode + "#" + errDesc));
                }
            }
        });
    }

    /** Reads the batch and trace numbers (user data 0: batch then trace), then signs in. */
    private void startSignIn() {
        AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String data) {
                // Stored data, or the 12-character default, is split into equal halves. For the
                // default, midPos is 6, giving batch "000001" and trace "000001".
                String userData = TextUtils.isEmpty(data) ? "000001000001" : data;
                int midPos = userData.length() / 2;
                AppContext.batchNo = userData.substring(0, midPos);
                AppContext.systemTrackingNumber = userData.substring(midPos);
                // The sign-in is a blocking network call, so it moves to the pool instead of
                // running inside the reader callback.
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildSigninData();
                    }
                });
            }

            @Override
            public void onError(int errCode, String errDesc) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-1,
                        mContext.getString(R.string.error_call_dev, ":E16#") + errCode + "#" + errDesc));
            }
        }, 6000);
    }

    /** 上送签到报文: the answer's switching data is the PIN key then the MAC key. */
    public void buildSigninData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);
            RequestTransBean reqData = new RequestTransBean();
            reqData.field5 = AppContext.getDevUniqueID();
            reqData.loginKey = AppContext.getLoginKey();
            reqData.macKey = AppContext.getMacKey();
            reqData.operatorCode = AppContext.getOperatorCode();
            // Encoded with a null second argument; decoding below gets the same null.
            reqData.setData(PosMessageEncoder.encoding(extendPayBean, null));
            ResponseTransBean resBean = new BusinessTransImpl().send(reqData);
            // Two levels of codes: the transport answer first, then the 8583 reply code inside it.
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean unionPay = PosMessageDecoder.decoding(resBean.msg8583, null);
                if ("00".equals(unionPay.getResponseCode())) {
                    responseBatchNo = unionPay.getBatchNo();
                    String switchData = unionPay.getSwitchingData();
                    // Example: 32 characters of switching data give a PIN key of the first 16 and
                    // a MAC key of the last 16.
                    int midPos = switchData.length() / 2;
                    pinKey = switchData.substring(0, midPos);
                    macKey = switchData.substring(midPos);
                    EventBus.getDefault().post(UIHelper.obtainMsg(2));
                    // The MAC key is loaded before the PIN key; each success triggers the next.
                    injectMacKey();
                } else if ("97".equals(unionPay.getResponseCode()) || "96".equals(unionPay.getResponseCode())) {
                    // With injectMkNum already at 3 the retries are spent and the sign-in fails.
                    // Otherwise reloadArgs downloads the master key and the chain runs again.
                    if (injectMkNum == 3) {
                        EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(
                                R.string.init_sign_in_failed, mContext.getString(R.string.bind_dev_delay10))));
                    } else {
                        reloadArgs();
                    }
                } else if ("03".equals(unionPay.getResponseCode())) {
                    // Reply 03 clears the parameter flag as well as failing the sign-in.
                    AppContext.setUpdateArgsSucc(mContext, false);
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(
                            R.string.init_sign_in_failed, mContext.getString(R.string.init_sign_in_err_03))));
                } else {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + unionPay.getResponseCode()));
                }
            } else if ("01".equals(resBean.responseCode)) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(
                        R.string.init_sign_in_failed, mContext.getString(R.string.login_overdue))));
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + resBean.responseCode));
            }
        } catch (TimeOutException e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(
                    R.string.init_sign_in_failed, mContext.getString(R.string.network_not_connected))));
        } catch (MacCheckException e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
                    mContext.getString(1 == e.errorType ? R.string.error_phone_mac : R.string.error_msg_8583_mac))));
        } catch (Exception e) {
            EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
        }
    }

    private void injectMacKey() {
        AppContext.mfapi.MfloadMacKey((byte) 0, keyProcess(macKey), new LoadMacKeyListener() {
            @Override
            public void onLoadMacKeySucc() {
                injectPinKey();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                workKeyRefused(errCode, errDesc, ":E10");
            }
        });
    }

    private void injectPinKey() {
        AppContext.mfapi.MfloadPinKey((byte) 0, keyProcess(pinKey), new LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                processBatchNo();
            }

            @Override
            public void onError(int errCode, String errDesc) {
                workKeyRefused(errCode, errDesc, ":E11");
            }
        });
    }

    /** A work key under a master key the reader lacks (36357) downloads the master key again. */
    private void workKeyRefused(int errCode, String errDesc, String step) {
        // Example: a first 36357 with injectMkNum 1 reloads and makes it 2, and a second reloads
        // and makes it 3. At 3 the error is posted as -100.
        if (36357 == errCode && injectMkNum < 3) {
            reloadArgs();
        } else {
            EventBus.getDefault().post(UIHelper.obtainMsg(-100,
                    mContext.getString(R.string.error_call_dev, step + errCode + "#" + errDesc)));
        }
    }

    /** A new batch from the sign-in restarts the trace at 000001; the same batch goes on by one. */
    private void processBatchNo() {
        // Example: stored batch 000001 with an answered 000002 resets the trace to 000001 and
        // writes the batch to user data 0 before the trace. An answered 000001 instead parses the
        // trace, e.g. "000007" to 7, adds one and hands 8 to Tools.formatSystemTrackingNo.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            AppContext.mfapi.MfsetUserData(0, responseBatchNo, new SetUserDataListener() {
                @Override
                public void onSetUserDataSucc() {
                    writeSystemNo(AppContext.systemTrackingNumber);
                }

                @Override
                public void onError(int errCode, String errDesc) {
                    EventBus.getDefault().post(UIHelper.obtainMsg(-100,
                            mContext.getString(R.string.error_call_dev, ":E14#") + errCode + "#" + errDesc));
                }
            }, 6000);
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(
                    Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    /**
     * Writing the trace to user data 1 is the last step; only its success marks init done, sets
     * the reader type and posts 100.
     */
    private void writeSystemNo(String serialNo) {
        AppContext.mfapi.MfsetUserData(1, serialNo, new SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(mContext, true);
                AppContext.setCurrDevizeType(mContext, DevizeType.MF);
                EventBus.getDefault().post(UIHelper.obtainMsg(100));
            }

            @Override
            public void onError(int errCode, String errDesc) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-100,
                        mContext.getString(R.string.error_call_dev, ":E13#") + errCode + "#" + errDesc));
            }
        }, 6000);
    }

    /**
     * Called for sign-in replies 96/97 and for error 36357. Setting needUpdateMasterKey to "0"
     * makes the next updateArgs load the master key before signing in again.
     */
    private void reloadArgs() {
        injectMkNum++;
        needUpdateMasterKey = "0";
        AppContext.mPool.execute(new Runnable() {
            @Override
            public void run() {
                updateArgs(false);
            }
        });
    }

    @Override
    public void closeDev() {
        // Both outcomes are ignored; the caller gets no event.
        AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
            @Override
            public void closeSucc() {
            }

            @Override
            public void onError(int errCode, String errDesc) {
            }
        });
    }
}
