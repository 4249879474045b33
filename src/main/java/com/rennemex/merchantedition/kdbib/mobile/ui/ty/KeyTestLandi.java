/*
 * Runs a test screen that drives a card reader. It downloads IC public keys or IC (AID) parameters
 * from a server in ISO 8583 messages and loads them into the reader. It also writes a bundled
 * firmware file to the reader, reads device info and shows the link state. A key or parameter run
 * is a chain: startPublicKeyTrans reads the batch number, icPKorParamsQuery fetches the index
 * list, downloadICPKorParams fetches one entry, processICPK or processICParam writes it to the
 * reader, and the add callback either loops back to download or calls finishDnlodICPKorParam.
 * Worker threads and reader callbacks only post codes to handler, and the handler picks the next
 * step. All steps share currBusiness, the index fields and the counters.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;

public class KeyTestLandi extends Activity implements View.OnClickListener {

    /**
     * Codes posted to handler. The three negative ones are posted by the catch blocks of the
     * query, download and finish threads for timeouts and the two kinds of MAC check failure.
     */
    private static final int MAC_ERROR_MSG8583 = -3;
    private static final int MAC_ERROR_PHONE = -2;
    private static final int TIME_OUT = -1;

    /**
     * The query, download and finish steps each have a success and failure pair. The failure
     * messages carry their text in msg.obj, which the handler appends to a toast.
     */
    private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
    private static final int IC_PK_PARAM_QUERY_FAILED = 101;

    private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
    private static final int IC_PK_PARAM_DNLOD_FAILED = 111;

    private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
    private static final int IC_PK_PARAM_FINISH_FAILED = 121;

    /**
     * Posted when a parameter index query answers with prefix "32"; the handler then sends the
     * query again to collect the next batch of indexes.
     */
    private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

    /**
     * KERNAL_UPDATE_ING carries the current and total counts in arg1 and arg2. The failure code
     * carries its text in obj, yet the handler shows arg1.
     */
    private static final int KERNAL_UPDATE_ING = 200;
    private static final int KERNAL_UPDATE_SUCCESS = 201;
    private static final int KERNAL_UPDATE_FAILED = 202;

    /**
     * Carries the text to show, either device info or an error, in msg.obj.
     */
    private static final int READ_DEVICE_RESULT = 300;

    /**
     * 0 selects the public key run and 1 selects the AID parameter run. It is set by the button
     * before a run starts and read by every later step to pick the net management codes
     * (370/371/372 or 380/381/382) and the process method.
     */
    private int currBusiness = 0;

    /**
     * Up to three key index strings built by processICPKindex, each "9F0605" + a 9F06 value +
     * "9F2201" + a 9F22 value. The first null slot ends the list.
     */
    private String[] indexICPK = new String[3];

    /**
     * Downloaded key data for the slot with the same index, stored without its leading "31".
     */
    private String[] icPK = new String[3];
    /**
     * Slot currently being downloaded and added. Only addPKey's success callback advances it, and
     * resetData puts it back to 0.
     */
    private int currPKindex = 0;

    /**
     * Kept sorted, so parameters download in string order and an index repeated across several
     * query batches is kept once. Each download removes the first entry, so the set empties as the
     * run proceeds.
     */
    private TreeSet<String> indexICParams = new TreeSet<String>();
    /**
     * Holds only the most recently downloaded parameter; each download round overwrites it.
     */
    private String icParam;
    /**
     * 0 until the reader's AIDs have been cleared in this run. That way clearAids runs once,
     * before the first parameter is added.
     */
    private int currParamIndex = 0;

    /**
     * True while a firmware update is in progress, which blocks the back key. The handler sets it
     * false on every message and only KERNAL_UPDATE_ING sets it back, so a success or failure
     * message releases the back key.
     */
    private boolean isKeyAction = false;
    private TextView resultShow;
    private TextView prgsText;
    private ProgressBar progressBar;

    /**
     * Called after a download failure and after either finish result, so the next run starts at
     * slot 0 and clears the reader again. It leaves currBusiness and AppContext.batchNo as they
     * are.
     */
    private void resetData() {

        currPKindex = 0;
        indexICPK = new String[3];
        icPK = new String[3];

        indexICParams.clear();
        icParam = "";
        currParamIndex = 0;
    }

    /**
     * Binds the views and click listeners. If MeTools reports no link to the M35 device, it opens
     * BtSearchTy on top of this screen; this activity is not finished.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_key_test_layout);
        TextView headTitle = (TextView) findViewById(R.id.main_head_title);
        headTitle.setText("KEY TEST");

        resultShow = (TextView) findViewById(R.id.result_show_01);
        resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());

        prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        prgsText.setText("0%");

        if (!MeTools.checkBtLink(MeDevizeType.M35)) {
            Intent intent = new Intent(this, BtSearchTy.class);
            startActivity(intent);
        }

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.add_pk_btn).setOnClickListener(this);
        findViewById(R.id.add_aid_btn).setOnClickListener(this);
        findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
    }

    /**
     * Created with the no-argument constructor during construction of the activity, so it runs on
     * the main thread's Looper. All UI updates and every step of the download chain run there.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            isKeyAction = false;
            switch (msg.what) {
                case MAC_ERROR_MSG8583:
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
                    break;
                case MAC_ERROR_PHONE:
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
                    break;
                case TIME_OUT:
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.error_net));
                    break;
                case IC_PK_PARAM_QUERY_SUCCESS:
                    // The query thread has filled indexICPK or indexICParams before posting this,
                    // so the first download can read them.
                    downloadICPKorParams();
                    break;
                case IC_PK_PARAM_QUERY_FAILED:
                    MeTools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                    break;
                case IC_PK_PARAM_DNLOD_SUCCESS:

                    // Which writer runs depends on the mode chosen by the button; both end by
                    // calling downloadICPKorParams again or finishDnlodICPKorParam.
                    if (currBusiness == 0) {
                        processICPK();
                    } else {
                        processICParam();
                    }

                    break;
                case IC_PK_PARAM_DNLOD_FAILED:
                    resetData();
                    MeTools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                    break;
                case IC_PK_PARAM_FINISH_SUCCESS:
                    // Reset happens before the toast for both outcomes, so a new run can start
                    // while the toast is still visible.
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
                    }

                    break;
                case IC_PK_PARAM_FINISH_FAILED:
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                    } else {
                        MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                    }
                    break;
                case IC_PK_PARAM_QUERY_CONTINUE:
                    // Repeats the query with the same request. The indexes already collected stay
                    // in indexICParams, and new ones are added to them.
                    icPKorParamsQuery();

                    break;
                case KERNAL_UPDATE_ING:
                    isKeyAction = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    int i = msg.arg1;
                    int j = msg.arg2;
                    // Integer percent of the download. For example, arg1 512 and arg2 2048 give
                    // 512 * 100 / 2048 = 25, shown as "25 %".
                    int k = i * 100 / j;

                    prgsText.setText(k + " %");
                    break;
                case KERNAL_UPDATE_SUCCESS:
                    prgsText.setText("100%");
                    resultShow.setText("kernal update success");
                    resultShow.invalidate();
                    break;
                case KERNAL_UPDATE_FAILED:
                    resultShow.setText("kernal update failed, code:" + msg.arg1);
                    break;
                case READ_DEVICE_RESULT:
                    resultShow.setText((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private void processICPK() {
        // The key text downloaded for the current slot is turned into the bytes the reader's
        // addPubKey call takes.
        byte[] data = MeTools.toByteArray(icPK[currPKindex]);

        // The reader's public keys are cleared only before the first key of a run. Later keys are
        // added on top, so all the keys of the run survive together.
        if (currPKindex == 0) {
            AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
                @Override
                public void onError(final int errorCode, String s) {
                    MeA.e("清除公钥失败:errCode" + errorCode + ",msg:" + s);
                    // A failure to clear the keys ends the run through DNLOD_FAILED, which resets
                    // the data; no key is added.
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E17"));
                }

                @Override
                public void onClearPubKeysSucc() {
                    addPKey(data);
                }
            });
        } else {
            addPKey(data);
        }

    }

    private void addPKey(byte[] data) {
        // Adds one key to the reader. Errors end the run with the reader's error code appended to
        // the message.
        AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
            @Override
            public void onError(final int errorCode, String s) {
                MeA.e("添加公钥失败:errCode" + errorCode + ",msg:" + s);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errorCode);
            }

            @Override
            public void onAddPubKeySucc() {
                // Advanced before the check so the test looks at the next slot. With two indexes,
                // slot 2 is null and the run finishes; with three, currPKindex reaches 3 and the
                // run finishes.
                currPKindex++;
                // Every listed key (at most three) is fetched and added before the finish request is
                // sent.
                if (currPKindex < 3 && indexICPK[currPKindex] != null) {
                    downloadICPKorParams();
                } else {
                    finishDnlodICPKorParam();
                }
            }
        });
    }


    /**
     * Mirror of processICPK for AID parameters: it clears the reader's AIDs only while
     * currParamIndex is 0, then adds the downloaded parameter.
     */
    private void processICParam() {
        byte[] data = MeTools.toByteArray(icParam);

        if (currParamIndex == 0) {
            AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
                @Override
                public void onError(final int errorCode, String s) {
                    MeA.e("清除aids失败:errCode" + errorCode + ",msg:" + s);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E18#") + errorCode);
                }

                @Override
                public void onClearAidsSucc() {
                    addParam(data);
                    // Setting the flag to 1 makes later rounds skip clearAids; resetData sets it
                    // back to 0 at the end of the run.
                    currParamIndex = 1;
                }
            });
        } else {
            addParam(data);
        }

    }

    private void addParam(byte[] data) {
        // After each successful add, the run either downloads the next index or finishes. The
        // error callback only logs; it posts no message.
        AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
            @Override
            public void onError(final int errorCode, String s) {
                MeA.e("添加AID失败:errCode" + errorCode + ",msg:" + s);
            }

            @Override
            public void onAddAidSucc() {

                // downloadICPKorParams removes each index as it sends it, so the set is empty once
                // the last parameter has been fetched.
                if (!indexICParams.isEmpty()) {
                    downloadICPKorParams();
                } else {
                    finishDnlodICPKorParam();
                }

            }
        });


    }

    /**
     * Sends the closing request of a run on a new thread, because BusinessTransImpl.send blocks
     * until the reply arrives. The outcome comes back only as a handler message; every exit path
     * posts one.
     */
    private void finishDnlodICPKorParam() {

        new Thread() {
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");

                unionPayBean.setBatchNo(AppContext.batchNo);
                // 371 closes a key run and 381 closes a parameter run; the query and download
                // steps use 372/382 and 370/380 in the same way.
                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("371");
                } else {
                    unionPayBean.setNetMngInfoCode("381");
                }

                // Batch number, terminal and store codes go into the UnionPayBean. The
                // ExtendPayBean wraps it and carries the transaction type that PosMessageEncoder
                // encodes.
                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] request8583 = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    // Session values from AppContext go around the encoded message;
                    // BusinessTransImpl uses them to send it.
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();

                    requestTransBean.setData(request8583);
                    ResponseTransBean responseTransBean = new BusinessTransImpl().send(requestTransBean);

                    String respCode = responseTransBean.responseCode;
                    // The reply is checked at two levels. responseCode is the transport result,
                    // where "01" and "02" give the MAC error text and any other non-"00" value
                    // gives the generic error. Field 39 of the decoded message is checked only
                    // when the transport result is "00".
                    if (!"00".equals(respCode)) {
                        if ("01".equals(respCode) || "02".equals(respCode)) {
                            MeA.e("debug-33 keyTest...");
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
                            return;
                        }

                        MeA.e("debug-34 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                        return;
                    }

                    UnionPayBean reponseUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                    String field39 = reponseUnionPayBean.responseCode;

                    if ("00".equals(field39)) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
                    } else {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + field39);
                    }

                } catch (TimeOutException e) {
                    MeA.e("debug-35 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-36 keyTest", e);
                    // errorType 1 maps to the phone MAC message; any other errorType maps to the
                    // 8583 MAC message.
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) {
                    MeA.e("debug-37 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                }

            }
        }.start();

    }


    /**
     * Fetches one entry per call on a new thread. In key mode it sends indexICPK[currPKindex] and
     * leaves the slot unchanged; addPKey advances it. In parameter mode it takes the first index
     * from the sorted set and removes it before sending, so a failed download has already consumed
     * that index; resetData then clears the rest.
     */
    private void downloadICPKorParams() {

        new Thread() {
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");

                unionPayBean.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("370");

                    unionPayBean.setSwitchingData(indexICPK[currPKindex]);
                } else {
                    unionPayBean.setNetMngInfoCode("380");
                    String currIndex = indexICParams.first();
                    unionPayBean.setSwitchingData(currIndex);
                    indexICParams.remove(currIndex);
                }


                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] request8583 = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();

                    requestTransBean.setData(request8583);
                    ResponseTransBean responseTransBean = new BusinessTransImpl().send(requestTransBean);

                    String respCode = responseTransBean.responseCode;
                    if (!"00".equals(respCode)) {
                        if ("01".equals(respCode) || "02".equals(respCode)) {
                            MeA.e("debug-13 keyTest...");
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
                            return;
                        }

                        MeA.e("debug-14 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
                        return;
                    }

                    UnionPayBean reponseUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                    String field39 = reponseUnionPayBean.responseCode;

                    if ("00".equals(field39)) {

                        String switchingData = reponseUnionPayBean.getSwitchingData();

                        if (switchingData != null) {
                            if (currBusiness == 0) {
                                // A usable reply starts with "31", and everything after those two
                                // characters is stored. For example, "31ABCD" stores "ABCD".
                                if (switchingData.startsWith("31")) {
                                    icPK[currPKindex] = switchingData.substring(2, switchingData.length());

                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);

                                } else {
                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                                }
                            } else {
                                if (switchingData.startsWith("31")) {
                                    icParam = switchingData.substring(2, switchingData.length());

                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);

                                } else {
                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                                }
                            }


                        } else {
                            // A reply with field 39 "00" but no switching data also ends the run.
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
                        }

                    } else {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + field39);
                    }

                } catch (TimeOutException e) {
                    MeA.e("debug-15 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-16 keyTest", e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) {
                    MeA.e("debug-17 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
                }

            }
        }.start();

    }


    /**
     * Starts a key or parameter run. It reads user data slot 0 from the reader, passing 6000 as
     * the last argument, and keeps its first six characters as the batch number that every request
     * of the run sends.
     */
    private void startPublicKeyTrans() {

        AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
            @Override
            public void onError(int code, String msg) {
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E20#") + code);
            }

            @Override
            public void onGetUserDataSucc(String userData) {
                // For example, user data "123456..." gives batchNo "123456". User data shorter
                // than six characters makes substring throw inside this callback.
                AppContext.batchNo = userData.substring(0, 6);

                new Thread() {
                    public void run() {
                        icPKorParamsQuery();
                    }
                }.start();

            }
        }, 6000);

    }

    /**
     * Asks the server for the list of indexes, on a new thread. The request carries the fixed
     * switching data "313030" and code 372 or 382 by mode. The indexes are parsed on this thread
     * before the success or continue message is posted.
     */
    private void icPKorParamsQuery() {

        new Thread() {
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");

                unionPayBean.setBatchNo(AppContext.batchNo);

                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("372");
                } else {
                    unionPayBean.setNetMngInfoCode("382");
                }

                unionPayBean.setSwitchingData("313030");
                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] request8583 = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();

                    requestTransBean.setData(request8583);
                    ResponseTransBean responseTransBean = new BusinessTransImpl().send(requestTransBean);

                    String respCode = responseTransBean.responseCode;
                    if (!"00".equals(respCode)) {
                        if ("01".equals(respCode) || "02".equals(respCode)) {
                            MeA.e("debug-3 keyTest...");
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
                            return;
                        }

                        MeA.e("debug-4 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
                        return;
                    }

                    UnionPayBean reponseUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                    String field39 = reponseUnionPayBean.responseCode;

                    if ("00".equals(field39)) {

                        String switchingData = reponseUnionPayBean.getSwitchingData();

                        if (switchingData != null) {
                            if (currBusiness == 0) {
                                // Key mode accepts only the "31" prefix; any other prefix ends the
                                // run with "no pk.".
                                if (switchingData.startsWith("31")) {
                                    processICPKindex(switchingData);

                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);

                                } else {
                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
                                }
                            } else {

                                // In parameter mode, "31" or "33" marks the final batch and "32"
                                // marks that more follow. Any other prefix posts no message.
                                if (switchingData.startsWith("31") || switchingData.startsWith("33")) {
                                    processICParamIndex(switchingData);

                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                } else if (switchingData.startsWith("32")) {
                                    // more parameter indexes follow, query again
                                    processICParamIndex(switchingData);

                                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
                                }
                            }

                        } else {
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
                        }

                    } else {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + field39);
                    }

                } catch (TimeOutException e) {
                    MeA.e("debug-5 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-6 keyTest", e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) {
                    MeA.e("debug-7 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
                }

            }
        }.start();

    }

    /**
     * Parses the TLV list after the two-character prefix and pairs each 9F06 value with the next
     * 9F22 value. A slot is stored only when a 9F22 tag arrives. Writing starts at slot 0 on every
     * call.
     */
    private void processICPKindex(String switchingData) {


        List<TlvModel> tlvModels = TlvTools.builderTlvList(switchingData.substring(2, switchingData.length()));

        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (TlvModel tlvModel : tlvModels) {
            if ("9F06".equals(tlvModel.getTag())) {
                // The length bytes 05 and 01 are written as fixed text, whatever the length of the
                // values. For example, 9F06 value X followed by 9F22 value 01 gives
                // "9F0605X9F220101".
                sb.append("9F0605");
                sb.append(tlvModel.getValue());
            }

            if ("9F22".equals(tlvModel.getTag())) {
                sb.append("9F2201");
                sb.append(tlvModel.getValue());

                // indexICPK holds three slots, which matches the three keys that addPKey downloads
                // before it finishes; pairs past the third are not kept.
                indexICPK[i] = sb.toString();
                i++;
                sb = new StringBuilder();
                if (i >= indexICPK.length) {
                    break;
                }
            }
        }

        return;
    }


    /**
     * Strips the two-character prefix and splits the rest on the text "9F06". It then puts "9F06"
     * back on each non-empty piece and adds it to the set. For example, "31" + "9F06AAA9F06BBB"
     * splits into "", "AAA" and "BBB", and adds "9F06AAA" and "9F06BBB".
     */
    private void processICParamIndex(String switchingData) {
        String removePre = switchingData.substring(2, switchingData.length());
        String[] splitedParamIndexs = removePre.split("9F06");

        for (int i = 0; i < splitedParamIndexs.length; i++) {
            // Pieces that contain "11223344" are not added. The empty piece before the first
            // "9F06" is dropped.
            if (!"".equals(splitedParamIndexs[i]) && splitedParamIndexs[i] != null && !splitedParamIndexs[i].contains("11223344")) {
                indexICParams.add("9F06" + splitedParamIndexs[i]);
            }
        }

        return;

    }

    private void fetchDeviceInfos() {
        // The result or error text reaches the screen only through READ_DEVICE_RESULT, since the
        // reader's callback may not run on the main thread.
        AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
            @Override
            public void onError(final int errorCode, String s) {
                MeA.e("getDeviceInfo,errorcode:" + errorCode + ",msg:" + s);
                UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E21#") + errorCode);
            }

            @Override
            public void onGetDeviceInfoSucc(final MPosDeviceInfo deviceInfo) {

                String returnInfo = makeDeviceInfo(deviceInfo);

                UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, returnInfo);
            }
        });
    }

    /**
     * Builds one "name:value" line per device field, joined by ",\n". A null field shows as "null"
     * through string concatenation.
     */
    private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {
        StringBuilder sb = new StringBuilder();

        sb.append("userSoftVer:" + deviceInfo.userSoftVer);
        sb.append(",\nbootSoftVer:" + deviceInfo.bootSoftVer);
        sb.append(",\nclientSN:" + deviceInfo.clientSN);
        sb.append(",\nctrlSoftVer:" + deviceInfo.ctrlSoftVer);
        sb.append(",\ndeviceSN:" + deviceInfo.deviceSN);
        sb.append(",\nfilesysSoftVer:" + deviceInfo.filesysSoftVer);
        sb.append(",\nhardwareSN:" + deviceInfo.hardwareSN);
        sb.append(",\nhardwareVer:" + deviceInfo.hardwareVer);
        sb.append(",\npinpadSN:" + deviceInfo.pinpadSN);
        sb.append(",\nproductModel:" + deviceInfo.productModel);
        sb.append(",\nproductType:" + deviceInfo.productType);

        return sb.toString();
    }

    private void remoteUpdate() {

        // The firmware file is copied first, on the calling thread, so its path exists before
        // update mode is entered. If the copy fails, the path passed on is "".
        final String rawMobyPath = copyResToSdcard(getApplicationContext());

        AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
            @Override
            public void onError(final int errorCode, String s) {
                MeA.e("enterFirmwareUpdateMode,errorcode:" + errorCode + ",msg:" + s);
                UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E22#") + errorCode);
            }

            @Override
            public void onEnterFirmwareUpdateModeSucc() {
                // process update
                AppContext.landiMPOS.updateFirmware(rawMobyPath, new DownloadCallback() {
                    @Override
                    public void onDownloadProgress(int current, int total) {
                        UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, current, total);
                    }

                    @Override
                    public void onDownloadError(final int errorCode) {
                        MeA.e("onDownloadError,errorcode:" + errorCode);
                        UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E23#") + errorCode);
                    }

                    @Override
                    public void onDownloadComplete() {
                        UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
                    }
                });
            }
        });

    }

    /**
     * Copies the one firmware resource with the name matched below out of R.raw to a file in
     * AppConfig.SDCARD_FOLDER. It returns that file's path, or "" if no field has that name or
     * the copy fails.
     */
    public static String copyResToSdcard(Context ctx) {
        // Starts as "", so the method returns "" when no field of R.raw has the matched name.
        String resPath = "";
        // 此处加入R.raw文件夹下所有的资源文件
        Field fields[] = R.raw.class.getFields();

        for (Field field : fields) {
            try {
                // The resource id is looked up for every field, including those whose name does
                // not match.
                int resId = ctx.getResources().getIdentifier(field.getName(),
                        "raw", ctx.getPackageName());
                String name = field.getName();
                if (name.equals("d010lefum35x01_071_20140725")) {
                    // The copy is written as a ".bin" file named after the resource, inside
                    // AppConfig.SDCARD_FOLDER.
                    resPath = AppConfig.SDCARD_FOLDER + "/" + name + ".bin";
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(new File(resPath)));
                    BufferedInputStream in = new BufferedInputStream(ctx
                            .getResources().openRawResource(resId));
                    // Copies in 20 KB chunks until read returns -1 at the end of the resource.
                    int length = 20 * 1024;
                    byte[] buffer = new byte[length];
                    int readBytes = 0;
                    while ((readBytes = in.read(buffer)) > 0) {
                        bos.write(buffer, 0, readBytes);
                    }

                    bos.flush();
                    bos.close();
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while copying resets the path to "", so the caller gets no path to
                // a partly written file.
                resPath = "";
            }

        }
        return resPath;
    }

    /**
     * Asks the reader object itself, unlike onCreate, which goes through MeTools.checkBtLink.
     */
    private boolean checkBtLink() {

        return AppContext.landiMPOS.isConnected();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.main_head_back:
                // Sets the page to return to before finishing.
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                finish();
                break;

            case R.id.add_pk_btn:

                // Set before the run starts, because each later step, including those on worker
                // threads, reads it to choose its codes.
                currBusiness = 0;
                if (MeTools.isNetAvail(this)) {

                    // The try catches only exceptions thrown while starting the run; failures
                    // reported by the reader and the network arrive as handler messages.
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
                    }
                } else {
                    MeTools.toastNoNetWork(this);
                }

                break;

            case R.id.add_aid_btn:

                currBusiness = 1;
                if (MeTools.isNetAvail(this)) {

                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
                    }
                } else {
                    MeTools.toastNoNetWork(this);
                }
                break;
            case R.id.remote_update_btn:

                // Confirmation dialog with only a positive button, so dismissing it starts
                // nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Are you sure?");//title

                builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Set before remoteUpdate so the back key is blocked as soon as the
                            // update starts. The catch resets it when starting the update throws.
                            isKeyAction = true;
                            remoteUpdate();

                        } catch (Exception e) {
                            isKeyAction = false;
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
                        }

                    }
                });

                Dialog dialog = builder.create();
                dialog.show();

                break;
            case R.id.read_version_btn:
                try {
                    fetchDeviceInfos();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E26"));
                }
                break;
            case R.id.check_bt_link_status_btn:
                try {
                    boolean isLinked = checkBtLink();
                    // Written to the view directly, because onClick already runs on the main
                    // thread.
                    resultShow.setText("BT is linked:" + isLinked);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E261"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Consumes both volume keys. Back finishes the screen unless a firmware update is running, in
     * which case it shows the waiting toast instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isKeyAction) {
                MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onDestroy() {
        // Drops the handler. Threads or reader callbacks that are still running afterwards pass
        // null to UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }
}
