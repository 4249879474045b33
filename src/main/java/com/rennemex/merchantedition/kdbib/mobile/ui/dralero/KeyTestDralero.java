/*
 * Runs a test screen that loads public keys (through updateCA) or AID entries (through updateAID)
 * from the payment host into a card reader, reads the reader's version details, checks the reader
 * link and sends a firmware image to the reader. A key or parameter run is a chain of steps: a
 * query for the list of indexes, one download per index, a clear-then-add write to the reader for
 * each downloaded record, and a closing notice to the host. Each network step runs on its own
 * thread and each reader step is an asynchronous callback. Both report by posting a message code
 * to the handler, and the handler starts the next step, so the steps of one run follow one
 * another. The flag currBusiness chooses keys (0) or parameters (1) for every step. The index
 * arrays, counters and parameter index set are shared across the chain and are cleared by
 * resetData when a run starts and when the finish step reports.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.dralero.command.MPOSVersion;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Also serves as the click listener for every button wired in onCreate.
 */
public class KeyTestDralero extends Activity implements View.OnClickListener {

    /**
     * Negative codes report transport failures shared by all three network steps: a timeout and
     * the two kinds of MAC check failure.
     */
    private static final int TIME_OUT = -1;
    private static final int MAC_ERROR_PHONE = -2;
    private static final int MAC_ERROR_MSG8583 = -3;

    /**
     * Codes in the 1xx range drive the key/parameter chain: the query result, the result of each
     * record download, a request to query again, and the result of the closing notice.
     */
    private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
    private static final int IC_PK_PARAM_QUERY_FAILED = 101;

    private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
    private static final int IC_PK_PARAM_DNLOD_FAILED = 111;

    private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

    private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
    private static final int IC_PK_PARAM_FINISH_FAILED = 121;

    /**
     * Up to three key indexes built by processICPKindex. A null slot marks the end of the list,
     * and addPKey checks for it before asking for the next key.
     */
    private String[] indexICPK = new String[3];
    /**
     * Parameter indexes gathered across one or more query replies. The sorted set drops
     * duplicates, and downloadICPKorParams takes and removes the smallest entry each time.
     */
    private TreeSet<String> indexICParams = new TreeSet<String>();

    /**
     * Downloaded key records, each in the slot that matches its index in indexICPK, with the
     * leading two-character prefix removed. processICPK writes the slot at currPKindex.
     */
    private String[] icPK = new String[3];
    /**
     * Holds only the most recently downloaded parameter record, because each record is written to
     * the reader before the next download starts.
     */
    private String icParam;


    /**
     * Slot of the key being downloaded or written. addPKey advances it after each successful
     * write.
     */
    private int currPKindex = 0;
    /**
     * Stays zero until the first parameter write, so only the first write of a run clears the
     * reader's AID list before adding.
     */
    private int currParamIndex = 0;
    private TextView prgsText;
    private ProgressBar progressBar;

    /**
     * True while a firmware update runs, and onKeyDown then refuses to close the screen. Every
     * handler message resets it, and only progress messages set it again.
     */
    private boolean isKeyAction = false;
    private TextView resultShow;

    /**
     * 0 for public keys, 1 for AID parameters. The button sets it, and every step reads it,
     * including worker threads, to choose network codes 37x or 38x and the reader write path.
     */
    private int currBusiness = 0;

    /**
     * Carries the text shown in resultShow, taken from the version read or from a failure.
     */
    private static final int READ_DEVICE_RESULT = 300;

    /**
     * Firmware update messages: progress (arg1 done out of arg2), success, and failure.
     */
    private static final int KERNAL_UPDATE_ING = 200;
    private static final int KERNAL_UPDATE_SUCCESS = 201;
    private static final int KERNAL_UPDATE_FAILED = 202;


    /**
     * Returns the chain to its starting state. It is called before a run and after the finish step
     * reports, but not after a failed query or download, so data left by a failed run stays until
     * the next button press.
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
     * Receives every result posted by worker threads and reader callbacks. The success codes call
     * the next step of the chain, so a run advances only through this switch.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cleared first for every message. KERNAL_UPDATE_ING sets it back, so back stays
            // blocked only while progress messages keep arriving.
            isKeyAction = false;
            switch (msg.what) {
                case MAC_ERROR_MSG8583:
                    MeTools.showToast(KeyTestDralero.this, getString(R.string.error_msg_8583_mac));
                    break;
                case MAC_ERROR_PHONE:
                    MeTools.showToast(KeyTestDralero.this, getString(R.string.error_phone_mac));
                    break;
                case TIME_OUT:
                    MeTools.showToast(KeyTestDralero.this, getString(R.string.error_net));
                    break;


                // The indexes are ready, so download the first record.
                case IC_PK_PARAM_QUERY_SUCCESS:
                    downloadICPKorParams();
                    break;
                case IC_PK_PARAM_QUERY_FAILED:
                    MeTools.showToast(KeyTestDralero.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                    break;

                // A record is now in icPK or icParam; write it to the reader along the path that
                // currBusiness selects.
                case IC_PK_PARAM_DNLOD_SUCCESS:
                    if (currBusiness == 0) {
                        processICPK();
                    } else {
                        processICParam();
                    }
                    break;
                case IC_PK_PARAM_DNLOD_FAILED:
                    MeTools.showToast(KeyTestDralero.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                    break;
                // Sends another query without resetting, so the indexes from each reply pile up in
                // indexICParams.
                case IC_PK_PARAM_QUERY_CONTINUE:
                    icPKorParamsQuery();
                    break;
                // Clears the shared state before reporting, whether the notice succeeded or
                // failed.
                case IC_PK_PARAM_FINISH_SUCCESS:
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestDralero.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        MeTools.showToast(KeyTestDralero.this, "IC_PARAMS_FINISH_SUCCESS");
                    }
                    break;
                case IC_PK_PARAM_FINISH_FAILED:
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestDralero.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                    } else {
                        MeTools.showToast(KeyTestDralero.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                    }
                    break;

                case READ_DEVICE_RESULT:
                    resultShow.setText((String) msg.obj);
                    break;


                // Shows progress as a percent of arg2. For example, arg1 299 of arg2 400 gives
                // 299*100/400 = 74 %, because integer division rounds down.
                case KERNAL_UPDATE_ING:
                    isKeyAction = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    int barProgress = msg.arg1 * 100 / msg.arg2;
                    prgsText.setText(barProgress + " %");
                    break;
                // Forces the bar and label to full, whatever the last progress value was.
                case KERNAL_UPDATE_SUCCESS:
                    progressBar.setProgress(100);
                    progressBar.setMax(100);
                    prgsText.setText("100%");
                    resultShow.setText("kernal update success");
                    resultShow.invalidate();
                    break;
                case KERNAL_UPDATE_FAILED:
                    resultShow.setText("kernal update failed, code:" + msg.arg1);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Wires the views and buttons. When the reader link check fails, it opens the reader search
     * screen (BtSearchDralero) on top so a reader can be connected before the buttons are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_key_test_layout);
        ((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");
        resultShow = (TextView) findViewById(R.id.result_show_01);
        resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
        prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        prgsText.setText("0%");

        if (!MeTools.checkBtLink(MeDevizeType.C821)) {
            Intent searchIntent = new Intent(this, BtSearchDralero.class);
            startActivity(searchIntent);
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
     * Writes the key in slot currPKindex. Before the first key of a run, the reader's stored keys
     * are cleared, and the add is started only from the clear's success callback, so the add waits
     * for the clear to finish.
     */
    private void processICPK() {
        MeA.i("write pk:" + icPK[currPKindex]);
        // The downloaded hex text becomes raw bytes for the reader.
        final byte[] data = HexUtil.toBCD(icPK[currPKindex]);
        if (currPKindex == 0) {
            // mode 1 clears the stored public keys before the first one is added
            AppContext.controller.updateCA(1, null, new MPOSControllerCallback() {

                @Override
                public void onUpCASuc() {
                    MeA.i("清除公钥成功");
                    addPKey(data);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    MeA.e("清除公钥失败:errCode" + errCode + ",msg:" + errMsg);
                    // A failed clear ends the run with a download-failed toast; the error code is
                    // looked up in mEMsgCodeMap for its text.
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F17")
                            + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                }
            });
        } else {
            addPKey(data);
        }
    }

    /**
     * Each successful add moves to the next index. After the last listed key (at most three) the
     * finish message is sent.
     */
    private void addPKey(byte[] data) {
        // mode 2 adds one public key
        AppContext.controller.updateCA(2, data, new MPOSControllerCallback() {

            @Override
            public void onUpCASuc() {
                MeA.i("添加公钥成功");
                // The index advances before the check, so the next download uses the next slot.
                // With two indexes filled, currPKindex is 2 after the second write, slot 2 is
                // null, and the run moves to the finish step.
                currPKindex++;
                if (currPKindex < 3 && indexICPK[currPKindex] != null) {
                    downloadICPKorParams();
                } else {
                    finishDnlodICPKorParam();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                MeA.e("添加公钥失败:errCode" + errCode + ",msg:" + errMsg);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F19") + errCode);
            }
        });

    }

    /**
     * Writes the record in icParam. On the first write of a run, the reader's AID list is cleared
     * first.
     */
    private void processICParam() {
        MeA.i("write param:" + icParam);
        final byte[] data = HexUtil.toBCD(icParam);
        if (currParamIndex == 0) {
            // mode 1 clears the stored AIDs before the first one is added
            AppContext.controller.updateAID(1, null, new MPOSControllerCallback() {

                @Override
                public void onUpAIDSuc() {
                    MeA.i("清除aids成功");
                    addParam(data);
                    // Set after the add has been started, so the later parameters of this run go
                    // straight to addParam.
                    currParamIndex = 1;
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    MeA.e("清除aids失败:errCode" + errCode + ",msg:" + errMsg);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F18") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                }
            });
        } else {
            addParam(data);
        }

    }

    /**
     * Writes one AID record. If the set still holds indexes, it downloads the next one; once the
     * set is empty, it sends the finish notice.
     */
    private void addParam(byte[] data) {
        // mode 2 adds one AID
        AppContext.controller.updateAID(2, data, new MPOSControllerCallback() {

            @Override
            public void onUpAIDSuc() {
                MeA.i("添加AID成功");
                if (!indexICParams.isEmpty()) {
                    downloadICPKorParams();
                } else {
                    finishDnlodICPKorParam();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                MeA.e("添加AID失败:errCode" + errCode + ",msg:" + errMsg);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F18") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });

    }

    /**
     * Tells the host the run is complete, with code 371 for keys or 381 for parameters, on a new
     * thread because it waits for the network reply. Success needs both the transport response
     * code and the decoded message's response code to be 00.
     */
    private void finishDnlodICPKorParam() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean epb = new ExtendPayBean();
                UnionPayBean upb = new UnionPayBean();
                epb.setTransType(TransType.IC_PK_PARAM_FINISH);
                upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                upb.setCardAcceptorId(AppContext.getStoreCode());
                upb.setMsgTypeCode("00");
                // Uses the batch number read from the reader at the start of the run.
                upb.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    upb.setNetMngInfoCode("371");
                } else {
                    upb.setNetMngInfoCode("381");
                }
                epb.setUnionPayBean(upb);
                try {
                    // Encodes the ISO 8583 message. The request then carries the device ID, login
                    // key, MAC key and operator code along with it when it is sent.
                    byte[] data8583 = PosMessageEncoder.encoding(epb, null);
                    RequestTransBean prb = new RequestTransBean();
                    prb.field5 = AppContext.getDevUniqueID();
                    prb.loginKey = AppContext.getLoginKey();
                    prb.macKey = AppContext.getMacKey();
                    prb.operatorCode = AppContext.getOperatorCode();
                    prb.setData(data8583);
                    BusinessTransImpl bImpl = new BusinessTransImpl();
                    ResponseTransBean resultPrb = bImpl.send(prb);
                    MeA.i("debug-31 keyTest,phoneMsgReturnCode:" + resultPrb.responseCode);
                    if ("00".equals(resultPrb.responseCode)) {
                        UnionPayBean upbResult = PosMessageDecoder.decoding(resultPrb.msg8583, null);
                        if ("00".equals(upbResult.responseCode)) {
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
                        } else {
                            MeA.i("debug-32 keyTest,field39:" + upbResult.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + upbResult.responseCode);
                        }
                    } else if ("01".equals(resultPrb.responseCode) || "02".equals(resultPrb.responseCode)) {
                        MeA.e("debug-33 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
                    } else {
                        MeA.e("debug-34 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                    }

                } catch (TimeOutException e) {
                    MeA.e("debug-35 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                    MeA.e("debug-36 keyTest", e);
                    // errorType 1 selects the phone-side MAC message; any other value selects the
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
     * Requests one record for the current index: code 370 with indexICPK[currPKindex] for keys, or
     * code 380 with the smallest remaining parameter index. When the reply's switching data starts
     * with 31, that prefix is stripped and the rest is stored in icPK or icParam before
     * DNLOD_SUCCESS is posted.
     */
    private void downloadICPKorParams() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean epb = new ExtendPayBean();
                UnionPayBean upb = new UnionPayBean();
                epb.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
                upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                upb.setCardAcceptorId(AppContext.getStoreCode());
                upb.setMsgTypeCode("00");
                upb.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    upb.setNetMngInfoCode("370");
                    MeA.i("currPKindex:" + indexICPK[currPKindex]);
                    upb.setSwitchingData(indexICPK[currPKindex]);
                } else {
                    upb.setNetMngInfoCode("380");
                    // An empty set here means the query returned no index that could be used.
                    if (indexICParams.isEmpty()) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid index.");
                        return;
                    }
                    final String currParamdIndex = indexICParams.first();
                    MeA.i("currParamdIndex:" + currParamdIndex);
                    upb.setSwitchingData(currParamdIndex);
                    // The index is removed before the request is sent, so addParam's emptiness
                    // check counts only the indexes still to fetch.
                    indexICParams.remove(currParamdIndex);
                }
                epb.setUnionPayBean(upb);
                try {
                    byte[] data8583 = PosMessageEncoder.encoding(epb, null);
                    RequestTransBean prb = new RequestTransBean();
                    prb.field5 = AppContext.getDevUniqueID();
                    prb.loginKey = AppContext.getLoginKey();
                    prb.macKey = AppContext.getMacKey();
                    prb.operatorCode = AppContext.getOperatorCode();
                    prb.setData(data8583);
                    BusinessTransImpl bImpl = new BusinessTransImpl();
                    ResponseTransBean resultPrb = bImpl.send(prb);
                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + resultPrb.responseCode);
                    if ("00".equals(resultPrb.responseCode)) {
                        UnionPayBean upbResult = PosMessageDecoder.decoding(resultPrb.msg8583, null);
                        if ("00".equals(upbResult.responseCode)) {
                            String responsePKdata = upbResult.getSwitchingData();
                            // A null switching data, a prefix other than 31, or a response code
                            // other than 00 each post DNLOD_FAILED with a short reason.
                            if (responsePKdata != null) {
                                if (currBusiness == 0) {
                                    if (responsePKdata.startsWith("31")) {
                                        icPK[currPKindex] = responsePKdata.substring(2, responsePKdata.length());
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                                    }
                                } else {
                                    if (responsePKdata.startsWith("31")) {
                                        icParam = responsePKdata.substring(2, responsePKdata.length());
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                                    }
                                }
                            } else {
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
                            }
                        } else {
                            MeA.i("debug-12 keyTest,field39:" + upbResult.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + upbResult.responseCode);
                        }
                    } else if ("01".equals(resultPrb.responseCode) || "02".equals(resultPrb.responseCode)) {
                        MeA.e("debug-13 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
                    } else {
                        MeA.e("debug-14 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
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
     * Starts a key or parameter run. The batch number is the first six characters of the reader's
     * user-defined data one, and a shorter string throws inside the callback. The host query is
     * then started away from the callback.
     */
    private void startPublicKeyTrans() {
        resetData();

        AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

            @Override
            public void onGetDataOneSuc(String dataOne) {
                AppContext.batchNo = dataOne.substring(0, 6);
                new Thread() {
                    @Override
                    public void run() {
                        // icPKorParamsQuery starts its own thread as well.
                        icPKorParamsQuery();
                    }
                }.start();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                MeA.i("流水批次获取失败：code:" + errCode + "msg" + errMsg);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":F20") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });


    }


    /**
     * Asks the host which records to fetch, with code 372 for keys or 382 for parameters. For
     * keys, a reply starting with 31 fills indexICPK. For parameters, a reply starting with 31 or
     * 33 fills indexICParams and moves on to download, and 32 fills it and queries again. Any
     * other prefix posts no message, so the run stops without a toast.
     */
    private void icPKorParamsQuery() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean epb = new ExtendPayBean();
                UnionPayBean upb = new UnionPayBean();
                epb.setTransType(TransType.IC_PK_PARAM_QUERY);
                upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                upb.setCardAcceptorId(AppContext.getStoreCode());
                upb.setMsgTypeCode("00");
                upb.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    upb.setNetMngInfoCode("372");
                } else {
                    upb.setNetMngInfoCode("382");
                }
                // The same fixed switching data is sent with every query.
                upb.setSwitchingData("313030");
                epb.setUnionPayBean(upb);
                try {
                    byte[] data8583 = PosMessageEncoder.encoding(epb, null);
                    RequestTransBean prb = new RequestTransBean();
                    prb.field5 = AppContext.getDevUniqueID();
                    prb.loginKey = AppContext.getLoginKey();
                    prb.macKey = AppContext.getMacKey();
                    prb.operatorCode = AppContext.getOperatorCode();
                    prb.setData(data8583);
                    BusinessTransImpl bImpl = new BusinessTransImpl();
                    ResponseTransBean resultPrb = bImpl.send(prb);
                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + resultPrb.responseCode);
                    if ("00".equals(resultPrb.responseCode)) {
                        UnionPayBean upbResult = PosMessageDecoder.decoding(resultPrb.msg8583, null);
                        if ("00".equals(upbResult.responseCode)) {
                            String responsePKdata = upbResult.getSwitchingData();
                            if (responsePKdata != null) {
                                if (currBusiness == 0) {
                                    if (responsePKdata.startsWith("31")) {
                                        processICPKindex(responsePKdata);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
                                    }
                                } else {
                                    if (responsePKdata.startsWith("31") ||
                                            responsePKdata.startsWith("33")) {
                                        processICParamIndex(responsePKdata);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    } else if (responsePKdata.startsWith("32")) {
                                        // more indexes follow, query again
                                        processICParamIndex(responsePKdata);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
                                    }
                                }
                            } else {
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
                            }
                        } else {
                            MeA.i("debug-2 keyTest,field39:" + upbResult.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + upbResult.responseCode);
                        }
                    } else if ("01".equals(resultPrb.responseCode) || "02".equals(resultPrb.responseCode)) {
                        MeA.e("debug-3 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
                    } else {
                        MeA.e("debug-4 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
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
     * Splits the TLV list after the two-character prefix into one index per key. A 9F06 value
     * opens an entry and the 9F22 value that follows closes it into the next slot. For example,
     * 9F06=A000000333 then 9F22=01 gives "9F0605A0000003339F220101". Only three slots exist,
     * matching the three keys written by addPKey; pairs past the third are not kept.
     */
    private void processICPKindex(String responsePKdata) {
        // Drops the two-character prefix before parsing the TLV list.
        List<TlvModel> tlvs = TlvTools.builderTlvList(responsePKdata.substring(2, responsePKdata.length()));
        StringBuilder pkIndex = new StringBuilder();
        // i walks the TLVs while j counts the finished index entries.
        for (int i = 0, j = 0; i < tlvs.size(); i++) {
            TlvModel tm = tlvs.get(i);
            if ("9F06".equals(tm.getTag())) {
                pkIndex.append("9F0605");
                pkIndex.append(tm.getValue());
            }
            if ("9F22".equals(tm.getTag())) {
                pkIndex.append("9F2201");
                pkIndex.append(tm.getValue());
                indexICPK[j] = pkIndex.toString();
                j++;
                pkIndex = new StringBuilder();
                if (j >= indexICPK.length) {
                    break;
                }
            }
        }
        MeA.i("indexICPK[]:" + Arrays.toString(indexICPK));

    }

    /**
     * Splits the reply after its two-character prefix on the text 9F06 and puts that tag back on
     * each piece. For example, 31 followed by 9F06AA9F06BB splits into an empty piece, AA and BB,
     * which gives the entries 9F06AA and 9F06BB. Empty pieces and pieces containing 11223344 are
     * skipped, and a piece that repeats is stored once.
     */
    private void processICParamIndex(String responseParamData) {
        String[] indexData = responseParamData.substring(2, responseParamData.length()).split("9F06");
        for (int i = 0; i < indexData.length; i++) {
            if ("".equals(indexData[i]) || indexData[i] == null || indexData[i].contains("11223344")) {
                continue;
            }
            indexICParams.add("9F06" + indexData[i]);
        }
        MeA.i("indexICParams[]:" + indexICParams.toString());
    }


    /**
     * Reads the reader's version details and posts them, or a looked-up error text, as
     * READ_DEVICE_RESULT.
     */
    private void fetchDeviceInfos() {
        AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

            @Override
            public void onGetMPOSVersionSuc(MPOSVersion mposVersion) {
                UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(mposVersion));
            }

            @Override
            public void onError(int errCode, String errMsg) {
                MeA.e("getDeviceInfo,errCode:" + errCode + ",msg:" + errMsg);
                UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":F21") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });
    }

    /**
     * Formats the version fields one per line. The KSN and product ID are byte arrays turned into
     * hex text.
     */
    private String makeDeviceInfo(MPOSVersion mposVersion) {
        return "sn:" + mposVersion.getCMPOSSN() +
                ",\nvendorID:" + mposVersion.getVendorID() +
                ",\nhardwareVer:" + mposVersion.getHardWarever() +
                ",\nsoftwareVer:" + mposVersion.getSoftwareVer() +
                ",\nKSN:" + HexUtil.toString(mposVersion.getKSN())+
                ",\nMPOSModel:" + mposVersion.getMPOSModel() +
                ",\nmodulesStatus:" + mposVersion.getModulesStatus() +
                ",\nisInit:" + mposVersion.isInit() +
                ",\nproductId:"+ StringUtil.byte2HexStr(mposVersion.getProductId());
    }


    /**
     * Sends the firmware asset to the reader. In the callback, an unfinished result counts as
     * failure, progress below 100 is shown against a total of 100, and 100 or more counts as
     * success.
     */
    private void remoteUpdate() {
        AppContext.controller.updateApp(getKernal(), new MPOSControllerCallback() {
            @Override
            public void onUpdateResult(int progress, boolean isFinish) {
                if (!isFinish) {
                    MeA.e("enterFirmwareUpdateMode,errorcode:333");
                    UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":F23"));
                    return;
                }
                if (progress < 100) {
                    UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, progress, 100L);
                } else {
                    UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                MeA.e("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:" + errMsg);
                UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":F22-") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
            }
        });

    }

    /**
     * Opens the firmware image from the app's assets. If it cannot be opened, it prints the stack
     * trace and returns null.
     */
    public InputStream getKernal() {
        InputStream inputStream = null;
        try {
            inputStream = getResources().getAssets().open("LefumPOS_C821-3_H310S102B09");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }


    private boolean checkBtLink() {
        // state 3 means the reader is connected
        return 3 == AppContext.controller.getState() ? true
                : false;
    }

    /**
     * Both add buttons share startPublicKeyTrans, and setting currBusiness first chooses keys or
     * parameters for the whole chain. Exceptions thrown while starting a step are shown through
     * the handler with an F-code.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_pk_btn:
                currBusiness = 0;
                // No run starts without a network connection, because every step after the batch
                // read talks to the host.
                if (MeTools.isNetAvail(this)) {
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":F24"));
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
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":F24"));
                    }
                } else {
                    MeTools.toastNoNetWork(this);
                }
                break;

            case R.id.read_version_btn:
                try {
                    fetchDeviceInfos();
                } catch (Exception e) {
                    MeA.e("KeyTest ,e:", e);
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":F26"));
                }
                break;
            case R.id.check_bt_link_status_btn:
                try {
                    boolean btLinkStatus = checkBtLink();
                    resultShow.setText("BT is linked:" + btLinkStatus);
                    MeA.i("BT is Linked:" + btLinkStatus);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":F261"));
                }
                break;
            case R.id.remote_update_btn:
                // The firmware update needs a confirmation. isKeyAction is set before the update
                // starts, so back is blocked even before the first progress message arrives.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Are you sure?");
                builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            isKeyAction = true;
                            remoteUpdate();
                        } catch (Exception e) {
                            isKeyAction = false;
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":F25"));
                        }

                    }
                });
                builder.create();
                builder.show();
                break;
            // Records the merchant page as the one to return to, then closes.
            case R.id.main_head_back:
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Volume keys are swallowed. Back closes the screen unless isKeyAction is set, in which case a
     * waiting toast is shown instead; either way the back key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isKeyAction) {
                MeTools.showToast(this, getString(R.string.waiting));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        // Worker threads and reader callbacks read this field at the moment they post, so results
        // that arrive after destruction find it null.
        handler = null;
        super.onDestroy();
    }
}
