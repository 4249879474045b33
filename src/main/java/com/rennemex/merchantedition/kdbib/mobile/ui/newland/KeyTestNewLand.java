/*
 * Runs test actions against a paired payment device from one screen: loading IC public keys or IC
 * parameters from the host into the device, updating the device kernel from a bundled asset,
 * reading device details and checking the link. A key or parameter run chains three host requests,
 * each sent on its own worker thread: a query that lists the items, one download per item, and a
 * finish notice. Worker threads and device callbacks post outcome codes to a main-thread Handler,
 * and its switch starts the next step. The run loops through query, download, write to device and
 * download again until it reaches finish. currBusiness, the index array and set, the stored
 * content and the two cursors are shared by those threads, and resetData clears them after a
 * finish or a download failure.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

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

import com.dralero.mpos.util.HexUtil;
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
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.POSDetailInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Acts as its own click listener; onClick maps each button to an action and sets currBusiness
 * before a key or parameter run starts.
 */
public class KeyTestNewLand extends Activity implements View.OnClickListener {
    /* 交易类型，0：下载公钥，1：下载顶插参数 */
    private int currBusiness = 0;
    /**
     * Filled by processICPKindex from the query reply. Each slot is the exact switching data that
     * downloadICPKorParams sends for one key, and a null slot marks the end of the list.
     */
    private String[] indexICPK = new String[3]; // icPk的index
    /**
     * Slot i receives the downloaded content for indexICPK[i], without its two-character flag. It
     * is written on a worker thread and read by processICPK on the main thread after the success
     * message.
     */
    private String[] icPK = new String[3];// icPk
    /**
     * Advanced only after the device accepts a key, so a failed download still points at the key
     * that failed until resetData runs.
     */
    private int currPKindex = 0; // 当前 执行公钥的 下标，和 indexICPK[] 相 对应
    // 为了实现有序不重复，采用treeSet
    private TreeSet<String> indexICParams = new TreeSet<String>(); // icParam的index
    /**
     * Holds only the most recently downloaded parameter, without its flag; each download
     * overwrites it before processICParam converts it to bytes.
     */
    private String icParam; // 单个的
    /**
     * 0 means clearAID has not yet succeeded in this run; processICParam sets it to 1 after that
     * call returns 0.
     */
    private int currParamIndex = 0; // 当前
    // 执行参数下载的 下标
    private TextView resultShow;
    private TextView prgsText;
    private ProgressBar progressBar;
    /**
     * Message codes for the handler. The query, download and finish stages each have their own
     * codes. The negative codes report timeouts and MAC errors from any stage, and the 2xx and 300
     * codes serve the kernel update and device-info actions.
     */
    private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
    private static final int IC_PK_PARAM_QUERY_FAILED = 101;
    private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;
    private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
    private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
    private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
    private static final int IC_PK_PARAM_FINISH_FAILED = 121;
    private static final int TIME_OUT = -1;
    private static final int MAC_ERROR_PHONE = -2;
    private static final int MAC_ERROR_MSG8583 = -3;
    private static final int KERNAL_UPDATE_ING = 200;
    private static final int KERNAL_UPDATE_SUCCESS = 201;
    private static final int KERNAL_UPDATE_FAILED = 202;
    private static final int READ_DEVICE_RESULT = 300;

    /**
     * 是否在进行action（如内核更新），此时拦截返回键
     */
    private boolean isKeyAction = false;

    /**
     * Built during activity construction on the main thread with no looper given, so it runs on
     * the main looper. Every result from worker threads and device callbacks comes back here, and
     * this switch decides the next step of a run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared before the switch, so any message ends the back-key block; only the progress
            // case turns it on again.
            isKeyAction = false;
            switch (msg.what) {
                // The query has filled the index array or set; the first item is downloaded next.
                case IC_PK_PARAM_QUERY_SUCCESS:
                    downloadICPKorParams();
                    break;
                // A parameter query flagged more to come. Its indexes are already in the set, so
                // the query is sent again and later replies add to the same set.
                case IC_PK_PARAM_QUERY_CONTINUE:
                    icPKorParamsQuery();
                    break;
                case IC_PK_PARAM_QUERY_FAILED:
                    MeTools.showToast(KeyTestNewLand.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                    break;
                // Failures from the device while clearing or writing, posted by processICPK,
                // processICParam and the add callbacks, also arrive under this code, not only host
                // download errors.
                case IC_PK_PARAM_DNLOD_FAILED:
                    resetData();
                    MeTools.showToast(KeyTestNewLand.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                    break;
                case IC_PK_PARAM_FINISH_SUCCESS:
                    // State is reset on finish, success or failure, and on download failure, so the
                    // next run starts again from index 0 and clears the device again. Query failures
                    // do not reset state; starting a new run would reuse the leftover index and set,
                    // which might not be empty.
                    resetData();
                    // resetData leaves currBusiness untouched, so it still names the run that just
                    // finished.
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestNewLand.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        MeTools.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_SUCCESS");
                    }
                    break;
                // One item is downloaded and stored. Writing it to the device happens here on the
                // main thread, and the device callback then decides whether to download the next
                // item or finish.
                case IC_PK_PARAM_DNLOD_SUCCESS:
                    if (currBusiness == 0) {
                        processICPK();
                    } else {
                        processICParam();
                    }
                    break;
                case IC_PK_PARAM_FINISH_FAILED:
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestNewLand.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                    } else {
                        MeTools.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                    }
                    break;
                // Timeouts and MAC errors from any stage only show a toast. They leave the run's
                // indexes, cursors and stored content as they were.
                case TIME_OUT:
                    MeTools.showToast(KeyTestNewLand.this, getString(R.string.error_net));
                    break;
                case MAC_ERROR_PHONE:
                    MeTools.showToast(KeyTestNewLand.this, getString(R.string.error_phone_mac));
                    break;
                case MAC_ERROR_MSG8583:
                    MeTools.showToast(KeyTestNewLand.this, getString(R.string.error_msg_8583_mac));
                    break;
                // Shows device details or a device error string; resultShow was made scrollable in
                // onCreate, so long text can be scrolled.
                case READ_DEVICE_RESULT:
                    resultShow.setText((String) msg.obj);
                    break;
                // arg1 is progress so far and arg2 the total. The percentage uses integer
                // division, for example arg1 30 and arg2 120 give 30*100/120 = 25, so arg2 must
                // not be zero.
                case KERNAL_UPDATE_ING:
                    isKeyAction = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    int p = msg.arg1 * 100 / msg.arg2;
                    prgsText.setText(p + " %");
                    break;
                // Sets the bar and label to full regardless of the last progress message.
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
            }
        }

        ;
    };

    /**
     * Clears key and parameter state together, whatever currBusiness is; currBusiness is set again
     * by the next button press. New arrays are allocated, so no slot from an earlier, longer list
     * is left behind.
     */
    private void resetData() {
        currPKindex = 0;
        indexICPK = new String[3];
        icPK = new String[3];
        indexICParams.clear();
        icParam = "";
        currParamIndex = 0;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_key_test_layout);

        ((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");
        // resultShow is the shared output area for device info, link status and kernel update
        // results.
        resultShow = (TextView) findViewById(R.id.result_show_01);
        resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
        prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        prgsText.setText("0%");
        // When the link check fails, BtSearchNewLand is opened on top, but this screen still
        // finishes its setup and stays in the back stack.
        if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
            startActivity(new Intent(this, BtSearchNewLand.class));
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
     * Runs on the main thread after a key download. For the first key of a run (index 0),
     * clearPubKey is called first and the key is added only if that returns 0. Later keys are
     * added directly.
     */
    private void processICPK() {
        MeA.i("write pk:" + icPK[currPKindex]);

        // The stored text is converted before the clear call, so the same bytes are ready when the
        // clear callback fires.
        final byte[] data = HexUtil.toBCD(icPK[currPKindex]);
        if (currPKindex == 0) {
            // On a zero result the key is added. Any other result fails the download stage with
            // marker D16 and the message looked up for that code.
            AppContext.newLandPos.clearPubKey(-1, new ClearPubKeyListener() {

                @Override
                public void result(int codeOrIndex) {
                    if (codeOrIndex == 0) {
                        MeA.i("清除公钥成功");
                        addPKey(data);
                    } else {
                        MeA.e("清除公钥失败:" + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                        // 清除失败
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_call_dev, ":D16")
                                        + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                    }
                }

            });
        } else {
            addPKey(data);
        }
    }

    /**
     * Writes one key to the device. On success it advances currPKindex and either downloads the
     * next index or sends the finish notice; the short-circuit test never reads slot 3. Example: a
     * query that found two keys fills slots 0 and 1. After the second write currPKindex is 2, slot
     * 2 is null, and the run finishes.
     */
    private void addPKey(byte[] data) {
        AppContext.newLandPos.addPubKey(data, new AddPubKeyListener() {

            @Override
            public void result(int codeOrIndex) {
                if (codeOrIndex == 0) {
                    MeA.i("添加公钥成功");
                    // Public keys are capped at three, with indexes 0, 1 and 2, matching the size
                    // of indexICPK and icPK. A query that returned fewer than three leaves null
                    // slots, and the run finishes at the first null slot.
                    currPKindex++;
                    // 只下载 3 个公钥 0/1/2
                    if (currPKindex < 3 && indexICPK[currPKindex] != null) {
                        downloadICPKorParams();
                    } else {
                        // 公钥写完，设置完成（公钥写毕）
                        finishDnlodICPKorParam();
                    }
                } else {
                    // 添加公钥失败
                    MeA.e("添加公钥失败:" + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                    // Unlike the clear failure, this message carries the raw numeric code after
                    // marker D17.
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_call_dev, ":D17") + codeOrIndex);
                }
            }
        });
    }

    /**
     * Parameter counterpart of processICPK: the first write of a run calls clearAID before adding,
     * and later writes only add. currParamIndex, not the size of the set, tells the two cases
     * apart.
     */
    private void processICParam() {
        MeA.i("write param:" + icParam);
        final byte[] data = HexUtil.toBCD(icParam);

        if (currParamIndex == 0) {
            // A one-byte zero array is passed to the clear call. The add starts inside the success
            // callback, so it begins only after the clear has reported back.
            AppContext.newLandPos.clearAID(new byte[]{0x00}, new ClearAIDListener() {

                @Override
                public void result(int codeOrIndex) {
                    if (codeOrIndex == 0) {
                        MeA.i("清除aids成功");
                        // 清除成功

                        addParam(data);
                        // Marks the clear as done, so every later parameter of this run goes
                        // straight to addParam; resetData puts it back to 0.
                        currParamIndex = 1;

                    } else {
                        // 清除失败
                        MeA.e("清除aids失败:"
                                + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_call_dev, ":D18")
                                        + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                    }

                }
            });
        } else {
            addParam(data);
        }
    }

    /**
     * Writes one parameter to the device. downloadICPKorParams has already removed the item just
     * written, so a non-empty set means more to fetch and an empty one sends the finish notice.
     * Example: with three indexes found, the set holds 2, then 1, then 0 after each download, and
     * the third successful add finishes the run.
     */
    private void addParam(byte[] data) {
        AppContext.newLandPos.addAID(data, new AddAIDListener() {

            @Override
            public void result(int codeOrIndex) {
                if (codeOrIndex == 0) {
                    MeA.i("添加AID成功");
                    // 添加 成功
                    if (!indexICParams.isEmpty()) {
                        downloadICPKorParams();
                    } else {
                        // 参数写完，设置完成（参数写毕）
                        finishDnlodICPKorParam();
                    }
                } else {
                    MeA.e("添加AID失败:"
                            + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                    // 添加失败
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                            getString(R.string.error_call_dev, ":D19")
                                    + AppContext.mEMsgCodeMap.getByCode(codeOrIndex, CodeType.NL));
                }
            }
        });
    }

    /**
     * Tells the host the run is over, on a worker thread because send returns the reply directly.
     * It fills the same request fields as the other stages, using code 371 for keys or 381 for
     * parameters, and maps the reply or exception to finish, timeout or MAC messages.
     */
    private void finishDnlodICPKorParam() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();

                extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
                // The terminal code, store code and the batch number taken at the start of the run
                // go into every request of every stage.
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("371");
                } else {
                    unionPayBean.setNetMngInfoCode("381");
                }
                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] data = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean request = new RequestTransBean();
                    // The encoded message travels in a RequestTransBean together with the device
                    // id in field5 and the login key, MAC key and operator code read from
                    // AppContext.
                    request.field5 = AppContext.getDevUniqueID();
                    request.loginKey = AppContext.getLoginKey();
                    request.macKey = AppContext.getMacKey();
                    request.operatorCode = AppContext.getOperatorCode();
                    request.setData(data);
                    ResponseTransBean response = new BusinessTransImpl().send(request);
                    MeA.i("debug-31 keyTest,phoneMsgReturnCode:" + response.responseCode);
                    // Two codes are checked in turn: the wrapper's response.responseCode, then the
                    // responseCode of the decoded message. Only "00" in both counts as success.
                    if ("00".equals(response.responseCode)) {
                        UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(response.msg8583, null);
                        if ("00".equals(unionPayBean2.responseCode)) {
                            // 交易成功
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);

                        } else {
                            // 后台失败
                            MeA.i("debug-32 keyTest,field39:" + unionPayBean2.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:"
                                    + unionPayBean2.responseCode);
                        }
                    } else if ("01".equals(response.responseCode)
                            || "02".equals(response.responseCode)) {
                        // mac校验错误
                        MeA.e("debug-33 keyTest...");
                        // Wrapper codes 01 and 02 both show the phone-side MAC text, but as a
                        // finish failure, so the handler still resets state.
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                                getString(R.string.error_phone_mac));
                    } else {
                        MeA.e("debug-34 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                                getString(R.string.error_other_code));
                    }
                } catch (TimeOutException timeException) {// 超时
                    MeA.e("debug-35 keyTest", timeException);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException macException) { // mac校验错误
                    MeA.e("debug-36 keyTest", macException);
                    // errorType 1 maps to the phone-side MAC message, and any other value maps to
                    // the message MAC one.
                    if (1 == macException.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) { // 其他错误
                    MeA.e("debug-37 keyTest", e);
                    // Any other exception ends as a finish failure with the generic error text.
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
                            getString(R.string.error_other_code));
                }
            };
        }.start();
    }

    /**
     * 公钥和参数，统一的“下载”接口。区别在于网络管理信息码。
     */
    private void downloadICPKorParams() {
        // Fetches one item per call on a worker thread. For keys it sends code 370 with the
        // current indexICPK slot as switching data. For parameters it sends code 380 with the
        // smallest entry of indexICParams, which is removed before the send, so a failed download
        // does not put it back.
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();
                extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    // 公钥
                    unionPayBean.setNetMngInfoCode("370");
                    // 交换数据使用查询得到的公钥索引
                    MeA.i("currPKindex:" + indexICPK[currPKindex]);
                    // currPKindex is read on this worker thread. It changes only after the device
                    // accepts this key, so the reply below lands in the same slot.
                    unionPayBean.setSwitchingData(indexICPK[currPKindex]);
                } else {
                    // 参数
                    unionPayBean.setNetMngInfoCode("380");
                    // first() throws NoSuchElementException on an empty set; the generic catch
                    // below then reports it as a download failure.
                    String currParamdIndex = indexICParams.first();
                    MeA.i("currParamdIndex:" + currParamdIndex);
                    unionPayBean.setSwitchingData(currParamdIndex);
                    indexICParams.remove(currParamdIndex);
                }
                extendPayBean.setUnionPayBean(unionPayBean);
                try {
                    byte[] data = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean request = new RequestTransBean();
                    request.field5 = AppContext.getDevUniqueID();
                    request.loginKey = AppContext.getLoginKey();
                    request.macKey = AppContext.getMacKey();
                    request.operatorCode = AppContext.getOperatorCode();
                    request.setData(data);
                    ResponseTransBean response = new BusinessTransImpl().send(request);
                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + response.responseCode);
                    if ("00".equals(response.responseCode)) {
                        UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(response.msg8583, null);
                        if ("00".equals(unionPayBean2.responseCode)) { // 交易成功
                            // A usable reply carries the content in the switching data behind a
                            // "31" flag, and the flag is cut off before storing. For example,
                            // "31ABCD" stores "ABCD".
                            String field38 = unionPayBean2.getSwitchingData();
                            if (field38 != null) {// 根据 field38 的标志（31）判断是否有可下载的数据
                                if (currBusiness == 0) {
                                    // 公钥
                                    if (field38.startsWith("31")) {
                                        // 公钥内容
                                        icPK[currPKindex] = field38.substring(2, field38.length());
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    } else {
                                        // 没有可下载的公钥了
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:"
                                                + currPKindex);
                                    }
                                } else {
                                    // 参数
                                    if (field38.startsWith("31")) {
                                        // 参数内容
                                        icParam = field38.substring(2, field38.length());
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                                    } else {
                                        // 没有可下载的参数了
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:"
                                                + currPKindex);
                                    }
                                }
                            } else {// 没有 field38 的情况
                                // A missing switching field is treated like a missing flag: the
                                // download fails and the handler resets the run.
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:"
                                        + currPKindex);
                            }
                        } else {
                            // 后台失败
                            MeA.i("debug-12 keyTest,field39:" + unionPayBean2.responseCode);
                            // The host's own result code is kept in the message text after f39.
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                    "dld,f39:" + unionPayBean2.responseCode);
                        }
                    } else if ("01".equals(response.responseCode)
                            || "02".equals(response.responseCode)) {
                        // mac校验错误
                        MeA.e("debug-13 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
                    } else {
                        MeA.e("debug-14 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
                                getString(R.string.error_other_code));
                    }
                } catch (TimeOutException timeException) {// 超时
                    MeA.e("debug-15 keyTest", timeException);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException macException) { // mac校验错误
                    MeA.e("debug-16 keyTest", macException);
                    if (1 == macException.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) { // 其他错误
                    MeA.e("debug-17 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
                }
            };
        }.start();
    }

    /**
     * Entry point of both runs. It asks the device for user data with argument 1. On status 0, the
     * first six characters of the returned string become AppContext.batchNo, which every later
     * request of the run sends. The query is then started from a new thread, and icPKorParamsQuery
     * starts its own worker for the send.
     */
    private void startPublicKeyTrans() {
        AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {

            @Override
            public void result(String serverDatetime, int status) {
                if (status == 0) {
                    AppContext.batchNo = serverDatetime.substring(0, 6);
                    new Thread() {
                        @Override
                        public void run() {
                            icPKorParamsQuery();
                        }
                    }.start();
                } else {
                    MeA.i("流水批次获取失败:"
                            + AppContext.mEMsgCodeMap.getByCode(status, CodeType.NL));
                    // Reported as a query failure with marker D20, so the handler shows a toast
                    // and resets nothing.
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":D20")
                            + AppContext.mEMsgCodeMap.getByCode(status, CodeType.NL));
                }
            }
        });
    }

    /**
     * 公钥，或者参数的查询
     */
    private void icPKorParamsQuery() {
        // Asks the host which items exist, with code 372 for keys or 382 for parameters and the
        // fixed switching data "313030". The two-character flag of the reply decides the next step
        // through the handler.
        new Thread() {
            @Override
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
                    byte[] data = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean request = new RequestTransBean();
                    request.field5 = AppContext.getDevUniqueID();
                    request.loginKey = AppContext.getLoginKey();
                    request.macKey = AppContext.getMacKey();
                    request.operatorCode = AppContext.getOperatorCode();
                    request.setData(data);
                    ResponseTransBean response = new BusinessTransImpl().send(request);
                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + response.responseCode);
                    if ("00".equals(response.responseCode)) {
                        UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(response.msg8583, null);
                        String field39 = unionPayBean2.responseCode;
                        if ("00".equals(field39)) { // 交易成功
                            String field38 = unionPayBean2.getSwitchingData();
                            if (field38 != null) {// 域38 的前两位为查询结果标志
                                if (currBusiness == 0) {
                                    // Key replies count only with flag 31. The index array is
                                    // filled before the success message is posted, so it is
                                    // complete when the handler starts the download.
                                    if (field38.startsWith("31")) {
                                        // 这是公钥
                                        processICPKindex(field38);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);

                                    } else {
                                        // 公钥查询成功，但没有得到公钥信息
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
                                    }
                                } else {
                                    // 这是参数
                                    if (field38.startsWith("31") || field38.startsWith("33")) {
                                        // 参数查询询成功，并接下来可以下载。

                                        processICParamIndex(field38);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                                    } else if (field38.startsWith("32")) {
                                        // 还有数据未更新完毕,继续
                                        processICParamIndex(field38);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
                                    }
                                }
                            } else {// 没有 field38 的情况，视为没有可下载数据
                                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
                            }
                        } else {
                            // 后台失败
                            MeA.i("debug-2 keyTest,field39:" + unionPayBean2.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                    "f39:" + unionPayBean2.responseCode);
                        }
                    } else if ("01".equals(response.responseCode)
                            || "02".equals(response.responseCode)) {
                        // mac校验错误
                        MeA.e("debug-3 keyTest...");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
                    } else {
                        MeA.e("debug-4 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_other_code));
                    }
                } catch (TimeOutException timeException) {// 超时
                    MeA.e("debug-5 keyTest", timeException);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException macException) { // mac校验错误
                    MeA.e("debug-6 keyTest", macException);
                    if (1 == macException.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }
                } catch (Exception e) { // 其他错误
                    MeA.e("debug-7 keyTest", e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * Splits the query reply into TLV items after its two-character status flag. Each 9F06 value
     * is prefixed with "9F0605" and each following 9F22 value with "9F2201", and every 9F22 closes
     * one entry in indexICPK. The array holds only 3 slots, so 9F22 items beyond the third are
     * ignored. A 9F06 with no 9F22 after it is never stored.
     */
    private void processICPKindex(String field38) {
        // The two-character flag is skipped before TLV parsing; the caller has already checked
        // that it is 31.
        List<TlvModel> tlvList = TlvTools.builderTlvList(field38.substring(2, field38.length()));
        // index counts completed entries and is also the next slot to fill.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        for (TlvModel tlvModel : tlvList) {
            // Example: tags 9F06 with value AAAA and then 9F22 with value 07 produce the slot text
            // "9F0605AAAA9F220107".
            if ("9F06".equals(tlvModel.getTag())) {
                // 公钥index
                sb.append("9F0605");
                sb.append(tlvModel.getValue());
            }
            if ("9F22".equals(tlvModel.getTag())) {
                sb.append("9F2201");
                sb.append(tlvModel.getValue());
                // 字段拼接完毕。
                indexICPK[index] = sb.toString();
                index++;
                // A new builder starts each entry. A 9F22 with no 9F06 before it still forms an
                // entry that holds only its own part.
                sb = new StringBuilder();
                if (index >= indexICPK.length) {
                    break;
                }
            }
        }
        MeA.i("indexICPK[]:" + Arrays.toString(indexICPK));
    }

    /**
     * Collects parameter indexes from a query reply. After dropping the flag, it splits the rest
     * at each "9F06" and puts "9F06" back on each piece. Example: "319F06AA9F06BB" splits into "",
     * "AA" and "BB"; the empty leading piece is dropped, and "9F06AA" and "9F06BB" are added.
     * Entries already present, as after a repeated 32 query, are kept once.
     */
    private void processICParamIndex(String field38) {
        String[] paramsIndexs = field38.substring(2, field38.length()).split("9F06");
        for (int i = 0; i < paramsIndexs.length; i++) {
            // 采用treeSet防止重复，跳过包含 11223344 的条目
            if (!"".equals(paramsIndexs[i]) && paramsIndexs[i] != null && !paramsIndexs[i].contains("11223344")) {
                indexICParams.add("9F06" + paramsIndexs[i]);
            }
        }
        MeA.i("indexICParams[]:" + indexICParams.toString());

    }

    /**
     * Reads the device details through its callback. It posts the details, or an error with marker
     * D21, as READ_DEVICE_RESULT, and the handler puts the text in resultShow.
     */
    private void fetchDeviceInfos() {
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {

            @Override
            public void result(POSDetailInfo paramPOSDetailInfo, int code) {
                if (code == 0) {
                    String info = makeDeviceInfo(paramPOSDetailInfo);
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, info);
                } else {
                    MeA.e("getDeviceInfo,:" + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev, ":D21")
                                    + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
                }
            }
        });
    }

    /**
     * Joins nine fields as label:value pairs, one per line; a getter that returns null appears as
     * the text null.
     */
    private String makeDeviceInfo(POSDetailInfo paramPOSDetailInfo) {
        StringBuilder info = new StringBuilder()
                .append("sn:")
                .append(paramPOSDetailInfo.getCSN())
                .append(",\nAppVer:")
                .append(paramPOSDetailInfo.getAppVer())
                .append(",\nBootVersion:")
                .append(paramPOSDetailInfo.getBootVersion())
                .append(",\nCustomSN:")
                .append(paramPOSDetailInfo.getCustomSN())
                .append(",\nFirmwareVer:")
                .append(paramPOSDetailInfo.getFirmwareVer())
                .append(",\nKSN:")
                .append(paramPOSDetailInfo.getKSN())
                .append(",\nSN:")
                .append(paramPOSDetailInfo.getSN())
                .append(",\nUdid:")
                .append(paramPOSDetailInfo.getUdid())
                .append(",\nVID:")
                .append(paramPOSDetailInfo.getVID());
        return info.toString();
    }

    // 远程更新
    private void remoteUpdate() {
        // The update call runs on its own thread and its result comes back through the listener.
        // Success and failure are both posted to the handler, which also clears isKeyAction.
        new Thread() {

            @Override
            public void run() {
                // getKernal is called on this worker thread, so the asset is opened off the main
                // thread.
                AppContext.newLandPos.updateKernal(getKernal(), new UpdateKernalListener() {

                    @Override
                    public void result(int paramInt) {
                        if (paramInt == 0) {
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
                        } else {
                            MeA.e("enterFirmwareUpdateMode,"
                                    + AppContext.mEMsgCodeMap.getByCode(paramInt, CodeType.NL));
                            // The message carries only the D22 marker text; the device's code is
                            // passed to MeA.e only.
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,
                                    getString(R.string.error_call_dev, ":D22"));
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Opens the kernel file bundled in the app assets and returns the stream. If the asset cannot
     * be opened, it prints the stack trace and returns null.
     */
    public InputStream getKernal() {
        InputStream is = null;
        try {
            is = this.getResources().getAssets().open("mapp_lefu_ME30.NLP");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Asks the device handle directly, unlike onCreate, which uses MeTools.checkBtLink with a
     * device type.
     */
    private boolean checkBtLink() {
        return AppContext.newLandPos.isConnected();
    }

    /**
     * Each action is wrapped so that an exception thrown while starting it is reported through the
     * handler with its own marker, D23 to D27. Errors raised later inside callbacks or threads are
     * not caught here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back: // 回退
                // Sets the page marker in AppContext before leaving; the back key in onKeyDown
                // finishes without setting it.
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                KeyTestNewLand.this.finish();
                break;
            case R.id.add_pk_btn: // 公钥参数
                currBusiness = 0;
                // Network availability is checked only before the run starts; later stages do not
                // check it again.
                if (MeTools.isNetAvail(this)) {
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(KeyTestNewLand.this.handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_call_dev, ":D23"));
                    }
                } else {
                    MeTools.toastNoNetWork(this);
                }
                break;
            case R.id.add_aid_btn:
                currBusiness = 1;// 顶插参数
                if (MeTools.isNetAvail(this)) {
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(KeyTestNewLand.this.handler, IC_PK_PARAM_QUERY_FAILED,
                                getString(R.string.error_call_dev, ":D24"));
                    }
                } else {
                    MeTools.toastNoNetWork(this);
                }
                break;
            case R.id.remote_update_btn: // 远程更新
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Are you sure?");
                // Only a confirm button is set, so dismissing the dialog any other way starts
                // nothing.
                builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        try {
                            // Set before the thread starts, so the back key is blocked at once;
                            // the next handler message clears it.
                            isKeyAction = true;
                            remoteUpdate();
                        } catch (Exception e) {
                            isKeyAction = false;
                            UIHelper.sendMsgToHandler(KeyTestNewLand.this.handler, KERNAL_UPDATE_FAILED,
                                    getString(R.string.error_call_dev, ":D25"));
                        }
                    }
                });
                builder.create();
                builder.show();
                break;
            case R.id.read_version_btn: // 读取设备信息
                try {
                    fetchDeviceInfos();
                } catch (Exception e) {
                    MeA.e("KeyTest ,e:", e);
                    UIHelper.sendMsgToHandler(KeyTestNewLand.this.handler, READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev, ":D26"));
                }
                break;
            case R.id.check_bt_link_status_btn: // 查看连接状态
                try {
                    // Runs on the main thread and writes straight into resultShow without going
                    // through the handler.
                    boolean isBtLink = checkBtLink();
                    resultShow.setText("BT is linked:" + isBtLink);
                    MeA.i("BT is Linked:" + isBtLink);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(KeyTestNewLand.this.handler, READ_DEVICE_RESULT,
                            getString(R.string.error_call_dev, ":D27"));
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Back is always consumed. It finishes the screen only while no action is marked as
        // running; otherwise it shows the waiting toast.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isKeyAction) {
                MeTools.showToast(KeyTestNewLand.this, getString(R.string.waiting));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
