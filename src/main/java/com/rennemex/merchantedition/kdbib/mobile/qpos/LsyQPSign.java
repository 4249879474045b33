/*
 * Captures a customer's handwritten signature on an on-screen canvas, turns it into a compressed
 * monochrome image and uploads it inside an ISO 8583 signature message built from the current
 * transaction's values in AppContext. The confirm button checks that the canvas was signed and
 * passes its watermark check, that the network is up and that the card reader is linked. It then
 * runs takeScreenShot on a worker thread, which writes intermediate bitmaps under the app files
 * directory, fills signPic and calls buildData. buildData encodes and sends the message and posts
 * SIGN_SUCCESS or SIGN_FAILED to the main-thread handler. The reader listener stores MAC results
 * in oldMac, which generateMacWithPos polls after asking the reader for a MAC.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.dialog.SignDialog;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPISignPicImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILsySuccess;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.mobile.jni.JbigTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class LsyQPSign extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Signing canvas: cleared by the clear button, given a watermark in setupViews and captured as
     * a bitmap in takeScreenShot.
     */
    private ElecSign elecSign = null;
    private String fileDir;// 上下文路
    private String srcmapPath;// 签名的保存的路径
    private String jbgPath;// 签名图片压缩的路径
    private String monochromeMapPath;// 黑白图片的保存的路径
    /**
     * Filled by takeScreenShot just before it calls buildData, which hex-encodes it, so buildData
     * must not run before a successful compression.
     */
    private byte[] signPic;// 压缩后的签名数据
    private int signFlag = 2;// 签字标志
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;// 订单
    /**
     * Null when the launching intent carries no such extra; buildData stores and sends it only for
     * IC_CARD transactions.
     */
    private String field55ForSign = null;// IC卡55域数据，签字时使用
    /**
     * Used only as the suffix of the local storage keys under which buildData saves the field 55
     * data and the signature hex.
     */
    private String retrievalReferenceNumber;// 外部长id
    /**
     * What codes for handler messages; any other value is ignored by handleMessage.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    /**
     * Last MAC handed back by generateMacWithPos; a new reader result counts as new only while
     * oldMac differs from it.
     */
    private String mac = null;
    /**
     * Written by onRequestCalculateMac with the first 8 characters of the reader's MAC result and
     * read by the polling loop in generateMacWithPos.
     */
    private String oldMac = null;
    /**
     * Registered with the shared reader in onResume so that this screen receives the reader's
     * callbacks while it is visible.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        // Read before setupViews so the field is ready before any upload can start.
        field55ForSign = getIntent().getStringExtra("field55ForSign");
        setupViews();
    }

    /**
     * 初始化布局
     */
    private void setupViews() {
        TextView amount = (TextView) findViewById(R.id.amount);
        amount.setText(AppContext.lsyAmountForShow);
        AlwaysMarqueeTextView custNameTxt = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
        custNameTxt.setText(com.jf.ocr.sdk.R.string.app_name);
        this.findViewById(R.id.clear).setOnClickListener(this);
        this.findViewById(R.id.sign_sure).setOnClickListener(this);
        // 绑定
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        // All three working files share the app's private files directory and are overwritten on
        // each confirm.
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        // Fallback used only when AppContext.uniqueSrc is empty; the fallback is also written back
        // into AppContext.
        String uniqueSrc = "2497018884871104";
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
            AppContext.uniqueSrc = uniqueSrc;
        }
        // The source must give at least 8 BCD bytes (16 digits), or the second copy runs past the
        // array; the two 4-byte halves are XORed byte by byte, e.g. "1234567887654321" gives 12 34
        // 56 78 and 87 65 43 21, which XOR to "95511559".
        byte[] tmp = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        byte[] tmpHigh = new byte[4];
        byte[] tmpLow = new byte[4];
        System.arraycopy(tmp, 0, tmpHigh, 0, 4);
        System.arraycopy(tmp, 4, tmpLow, 0, 4);
        byte[] tmpResult = ISO8583Utile.getXorbyte(tmpHigh, tmpLow, 4);
        String tmpResultStr = ISO8583Utile.bytesToHexString(tmpResult);
        // 设置水印
        elecSign.setWaterMarkText(tmpResultStr);
    }

    /**
     * Closes the progress dialog and re-enables the canvas; both buttons lead to UILeShouYin and
     * close this screen.
     */
    private void showResultDialog(String msg) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        SignDialog.Builder builder = new SignDialog.Builder(this);
        builder.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(LsyQPSign.this, UILeShouYin.class));
                finish();
            }
        }).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(LsyQPSign.this, UILeShouYin.class));
                finish();
            }
        });
        SignDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 弹出提示对话框
     */
    private void showCancelDialog() {
        // Shown for the back key: the positive button leaves for UILeShouYin without uploading,
        // the negative one just dismisses and keeps the signature on the canvas.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.me_dialog_content, null);
        TextView dialog_content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
        dialog_content_tv.setText(R.string.reversale_tips);
        AlertDialog ad = new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(LsyQPSign.this, UILeShouYin.class));
                finish();
            }
        }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        ad.show();
    }

    /**
     * 签字后 上传签名。
     */
    private void btnClick() {
        // Checks run in order: signed, watermark check, network, reader link; each failure stops
        // with a toast or a redirect before anything is uploaded.
        if (!elecSign.isSigned()) {
            // 判断用户是否已经签字
            MeTools.showToast(this, getString(R.string.sign_tips));
            return;
        } else {
            // On a failed watermark check only the toast is shown; nothing further runs, so the
            // user must sign again.
            if (!elecSign.isViaWaterMask()) {
                MeTools.showToast(this, getString(R.string.resign_tips));
            } else {
                boolean isNetAvai = MeTools.isNetAvail(this);
                if (!isNetAvai) {
                    MeTools.toastNoNetWork(this);
                    return;
                }
                // The image pipeline does file I/O, native compression and a network call, so it
                // runs off the main thread behind an uncancelable progress dialog.
                if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                    MeTools.showDialogUnCancelable(this);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                takeScreenShot();
                            } catch (Exception e) {
                                // Any exception escaping the pipeline is reported as a failure
                                // instead of crashing the worker thread.
                                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
                            }
                        }
                    }.start();
                } else {
                    // 进入蓝牙扫描界面
                    Intent intent = new Intent(this, QPBtSearchQpos.class);
                    // Request code 200 is the one onActivityResult checks to retry btnClick after
                    // a successful link.
                    intent.putExtra("REQUEST_CODE", 200);
                    startActivityForResult(intent, 200);
                }
            }
        }
    }

    // 生成压缩图片 并联网上传签名
    public void takeScreenShot() throws Exception {
        // Pipeline: canvas bitmap, converted to black and white, turned into a 2-D byte array,
        // written as a BMP, decoded back, converted again into a monochrome BMP file, then
        // JBIG-compressed to jbgPath.
        Bitmap bmp = elecSign.getViewBitmap(true);
        bmp = PicTools.convertToBlackWhite(bmp);
        byte[][] signPicSrc = Compressor.img2Byte(bmp);
        // The bitmap is released once its bytes are extracted; only the written file is used after
        // this.
        bmp.recycle();
        Compressor.writeBytesToBmp(signPicSrc, srcmapPath);
        Bitmap srcbitmap = BitmapFactory.decodeFile(srcmapPath);
        // Decoding returns null if the written BMP cannot be read, which drops through to the
        // failure message.
        if (srcbitmap != null) {
            // 设置黑白化
            BitmapConvertor bc = new BitmapConvertor();
            boolean isOK = bc.convertBitmap(srcbitmap, monochromeMapPath);
            if (isOK) {
                // 压缩
                int res = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (res == 0) {// success
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // buildData runs on this same worker thread; the return stops the failure
                    // message below from also being sent.
                    buildData();
                    return;
                }
            }
        }
        // Reached when decoding, conversion or compression fails; this code is sent as a raw
        // string without a string resource.
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }

    /**
     * Runs on the worker thread; every outcome, including each caught exception, ends in exactly
     * one message to the handler.
     */
    private void buildData() {
        try {
            ExtendPayBean tempExtendPayBean = new ExtendPayBean();
            UnionPayBean tempUnionPayBean = new UnionPayBean();
            // The signature message repeats the card number, amount, reference number, batch,
            // trace number, terminal and store codes stored in AppContext.
            tempExtendPayBean.setTransType(TransType.SIGNATURE);
            tempUnionPayBean.setPan(AppContext.debitCardNoField2);
            tempUnionPayBean.setAmount(AppContext.amount);
            tempUnionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
            tempUnionPayBean.setBatchNo(AppContext.batchNo);
            tempUnionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            tempUnionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            tempUnionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
            // Field 55 is saved locally and attached to the message only for IC_CARD transactions.
            if ("IC_CARD".equals(AppContext.cardType)) {
                AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                tempUnionPayBean.setICSystemRelated(field55ForSign);
            }
            String tmpSignPic = ISO8583Utile.bytesToHexString(signPic);
            // 判断长度
            if (tmpSignPic.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }
            // The signature hex is saved locally before sending, so it is kept even if the upload
            // fails.
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, tmpSignPic);
            tempUnionPayBean.setSwitchingData(tmpSignPic);
            tempUnionPayBean.setMsgTypeCode("22");
            tempExtendPayBean.setUnionPayBean(tempUnionPayBean);
            byte[] decMsgtemp = PosMessageEncoder.encoding(tempExtendPayBean, this);
            RequestSignPicBean sendRequestSignPicBean = new RequestSignPicBean();
            sendRequestSignPicBean.field5 = AppContext.getDevUniqueID();
            // Wraps the encoded 8583 bytes with the time trace and amount for the signature upload
            // request.
            sendRequestSignPicBean.setData(decMsgtemp, String.valueOf(AppContext.timeTrace), AppContext.amount, "B02");
            LsyBusinessIshuaAPISignPicImpl tempLsyBusinessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
            ResponseSignPicBean responseSignPicBean = tempLsyBusinessIshuaAPISignPicImpl.send(sendRequestSignPicBean);
            MeA.i("debug- send" + responseSignPicBean.responseCode);
            // Success needs two "00" codes: the transport response and the response code decoded
            // from the returned 8583 message.
            if ("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean responseUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
                if ("00".equals(responseUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    // The 8583 message was rejected; the failure carries its response code after
                    // "E68#".
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + responseUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
            }
        } catch (MacCheckException e) {
            // errorType 1 marks a phone MAC failure; any other value is treated as an 8583 MAC
            // failure.
            if (1 == e.errorType) {
                // phone mac
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                // 8583 mac
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            // net
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            // Any other exception, including encode or decode errors, is reported as "E70".
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the cancel dialog and is consumed; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showCancelDialog();
                return true;
            } else {
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Created on the main thread during construction, so its messages run there and may touch
     * views.
     */
    private Handler handler = new Handler() {
        // Closes the progress dialog and flags the order list for refresh; both SIGN_SUCCESS and
        // SIGN_FAILED open UILsySuccess and close this screen.
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    Intent successIntent = new Intent(LsyQPSign.this,
                            UILsySuccess.class);
                    startActivity(successIntent);
                    finish();
                    break;
                case SIGN_FAILED:
                    // failed.
                    Intent failedIntent = new Intent(LsyQPSign.this, UILsySuccess.class);
                    startActivity(failedIntent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;

        }
    }


    /**
     * Converts the hex input to bytes, transforms them with QPOSUtil.ecb and asks the reader to
     * compute a MAC over the result; the answer arrives asynchronously through
     * onRequestCalculateMac.
     */
    @Override
    public String generateMacWithPos(String result) {
        byte[] plaintexts = MeTools.hexString2ByteArray(result);
        byte[] malinkeys = QPOSUtil.ecb(plaintexts);
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(malinkeys), 5);

        // 等待POS回调返回新的MAC，最多约100次轮询
        int i = 0;
        // Each pass sleeps 200 ms, so up to 101 passes wait about 20 seconds; an interrupted sleep
        // does not count toward the limit.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                // A null oldMac, or one equal to the MAC already returned, counts as no new
                // result; so a reader result identical to the previous one is only returned after
                // the wait runs out.
                if (oldMac == null || oldMac.equals(mac)) {
                    i++;
                    continue;
                }
                mac = oldMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        // On timeout this is the previous value, which is null if no MAC has been received yet.
        return mac;
    }

    @Override
    protected void onPause() {
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // The handler reference is dropped when the screen closes.
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the Bluetooth search with request code 200 repeats the
        // confirm checks.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                btnClick();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on every resume so the shared reader's callbacks come back to this screen
        // after another screen replaced the listener.
        AppContext.qpos.initListener(initlistener);
    }

    /**
     * Most callbacks do nothing; the ones that act answer reader prompts automatically or record
     * the MAC result.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {
            // Always chooses the first EMV application in the reader's list.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestSetPin() {
            // Answers the reader's PIN prompt with a fixed six-character string.
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onRequestSetAmount() {
            // Leading zeros are stripped before sending, e.g. "000000001000" becomes "1000".
            String tmpAmount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(tmpAmount, "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestQposDisconnected() {

        }


        @Override
        public void onRequestOnlineProcess(String arg0) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestFinalConfirm() {
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestIsServerConnected() {
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {

        }

        @Override
        public void onRequestCalculateMac(String result) {
            String calMac = "";

            byte[] ss = QPOSUtil.HexStringToByteArray(result);
            byte[] b = QPOSUtil.bcd2asc(ss);
            calMac = QPOSUtil.byteArray2Hex(b);
            // Only the first 8 characters are kept, so a result shorter than 8 characters throws
            // here.
            oldMac = result.substring(0, 8);
        }


        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

        }

        @Override
        public void onRequestTime() {
            // Sends the phone's local time to the reader as a 14-digit yyyyMMddHHmmss string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String terminalTime = sdf.format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onRequestTransactionLog(String arg0) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(
                QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }


        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onRequestBatchData(String arg0) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }

        @Override
        public void onError(QPOSService.Error arg0) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult arg0,
                                    Hashtable<String, String> arg1) {

        }

        @Override
        public void onCbcMacResult(String arg0) {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,
                                            Hashtable<String, String> arg1) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onSetParamsResult(boolean arg0,
                                      Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnReversalData(String arg0) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }

    }


}
