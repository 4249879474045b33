/*
 * Captures a customer's handwritten signature, checks that it carries a watermark derived from
 * AppContext.uniqueSrc, and submits it as an ISO 8583 signature message. Pressing confirm runs
 * btnClick, which, after its checks, starts a background thread. On that thread, takeScreenShot
 * turns the drawing into monochrome bitmap files and then JBIG bytes held in signPic, and
 * buildData encodes those bytes with transaction fields from AppContext, sends them and decodes
 * the reply. The encoder and decoder receive this activity as their InteractWithPos, and
 * generateMacWithPos asks the card reader for a MAC and waits for its listener. Outcomes of the
 * background work are posted to handler.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.Window;
import android.widget.TextView;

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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.bramelin.mobile.jni.JbigTools;
import com.newland.controller.Listener.GetMACListener;

/*
 * 新大陆
 */
public class LsyNLSign extends Activity implements View.OnClickListener, InteractWithPos {
    private ElecSign elecSign = null;
    private String fileDir;
    private String srcmapPath;
    private String monochromeMapPath;
    /**
     * Message codes posted to handler by the worker thread, by the MAC listener and by the status
     * checks in buildData.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private String jbgPath;
    /**
     * JBIG-encoded signature, written by takeScreenShot just before it calls buildData, which
     * reads it on the same thread.
     */
    private byte[] signPic;
    /**
     * MAC returned by the previous generateMacWithPos call; a reader result counts as new only
     * when it differs from this value.
     */
    private String mac=null;
    /**
     * Latest MAC delivered by the reader's listener, written on the listener's thread and polled
     * by generateMacWithPos.
     */
    private String oldMac=null;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, the
     * main thread, and the UI work below runs there even though messages come from worker threads.
     * The progress dialog is closed first, whatever the code.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            // Both codes lead to the same screen with the same url extra; the code only decides
            // which branch runs.
            switch (msg.what) {
                case SIGN_SUCCESS:
                    Intent intentSignSuccess = new Intent(LsyNLSign.this,
                            UILsySuccess.class);
                    intentSignSuccess.putExtra("url", AppContext.lsy_url);
                    startActivity(intentSignSuccess);
                    finish();
                    break;
                case SIGN_FAILED:
                    Intent intentSignSuccess1 = new Intent(LsyNLSign.this,
                            UILsySuccess.class);
                    intentSignSuccess1.putExtra("url", AppContext.lsy_url);
                    startActivity(intentSignSuccess1);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is added, so this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        initViews();
    }

    protected void initViews() {
        // All three image files live in the app's private files directory. sign.bmp holds the raw
        // bitmap, signature.bmp the converted monochrome one, and test.jbg the JBIG output that
        // becomes signPic.
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign" + ".bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        TextView tvAmount = (TextView) this.findViewById(R.id.amount);
        tvAmount.setText(AppContext.lsyAmountForShow);

        AlwaysMarqueeTextView customerNameEt = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
        customerNameEt.setText(com.jf.ocr.sdk.R.string.app_name);

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSign) this.findViewById(R.id.es_canvas_02);

        // When no source is set, a fixed value is stored into the shared AppContext field, so
        // later readers of uniqueSrc see it too.
        if (TextUtils.isEmpty(AppContext.uniqueSrc))
            AppContext.uniqueSrc = "2497018884871104";

        // watermark: XOR of the two 4-byte halves of the BCD source
        byte[] srcPan = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        // arraycopy reads bytes 0 to 7 of srcPan, so the source must pack into at least 8 BCD
        // bytes, that is 16 digits, or the copy throws.
        byte[] srcbyte1 = new byte[4];
        System.arraycopy(srcPan, 0, srcbyte1, 0, 4);
        byte[] srcbyte2 = new byte[4];
        System.arraycopy(srcPan, 4, srcbyte2, 0, 4);

        // The XOR gives 4 bytes and bytesToHexString makes 8 hex characters; if bytes 0 and 4 were
        // 0x12 and 0x34, the first two characters would be 26. The canvas later checks the
        // signature against this text through isViaWaterMask.
        String srcWaterMark = ISO8583Utile
                .bytesToHexString(ISO8583Utile.getXorbyte(srcbyte1, srcbyte2, 4));
        elecSign.setWaterMarkText(srcWaterMark);
    }

    /**
     * Re-enables the canvas and offers two buttons, both of which return to UILeShouYin with the
     * lsy_url extra and close this screen.
     */
    private void showResultDialog(String msg) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        new SignDialog.Builder(this)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intentSignSuccess = new Intent(LsyNLSign.this,
                                        UILeShouYin.class);
                                intentSignSuccess.putExtra("url", AppContext.lsy_url);
                                startActivity(intentSignSuccess);
                                LsyNLSign.this.finish();
                            }
                        }
                )
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intentSignSuccess = new Intent(LsyNLSign.this,
                                        UILeShouYin.class);
                                intentSignSuccess.putExtra("url", AppContext.lsy_url);
                                startActivity(intentSignSuccess);
                                LsyNLSign.this.finish();
                            }
                        })
                .create().show();
    }

    /**
     * Shown for the back key. Confirming goes to UILeShouYin without the url extra and finishes;
     * the other button only dismisses, so signing can go on.
     */
    private void showCancelDialog() {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.me_dialog_content, null);
        TextView divMsg = (TextView) layout.findViewById(R.id.dialog_content_tv);
        divMsg.setText(R.string.reversale_tips);

        new AlertDialog.Builder(this)
                .setCustomTitle(layout)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //回退
                                startActivity(new Intent(LsyNLSign.this,
                                        UILeShouYin.class));
                                finish();
                            }

                        })
                .setNegativeButton(R.string.resume_sign,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                ).create().show();
    }

    /**
     * Checks run in order: something drawn, watermark accepted, network available, ME30 reader
     * linked over Bluetooth. Only when all pass is the blocking progress dialog shown.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
            return;
        }

        if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                MeTools.showDialogUnCancelable(this);
                // File conversion and the network request in buildData run off the main thread;
                // each result reaches the UI only through handler.
                new Thread() {
                    public void run() {//获取签名图片
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // Any exception from the image pipeline, or one escaping buildData, is
                            // reported with code E6.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
                        }
                    }
                }.start();
            } else {
                MeTools.showToast(this, getString(R.string.conn_bt_divice_tips));
            }
        } else {
            MeTools.toastNoNetWork(this);
        }
    }

    /**
     * Runs on the worker thread started by btnClick. The view bitmap is made black and white,
     * written to srcmapPath as a BMP, decoded back, converted again into monochromeMapPath and
     * compressed by JbigTools into jbgPath.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bmSign = elecSign.getViewBitmap(true);
        Bitmap bmSign_mono = PicTools.convertToBlackWhite(bmSign);
        byte[][] bs = Compressor.img2Byte(bmSign_mono);
        // img2Byte has already copied the pixels into bs, so the monochrome bitmap's memory is
        // released before the file write.
        bmSign_mono.recycle();
        Compressor.writeBytesToBmp(bs, srcmapPath);
        Bitmap bm = BitmapFactory.decodeFile(srcmapPath);
        if (bm != null) {
            BitmapConvertor bcConvertor = new BitmapConvertor();
            if (bcConvertor.convertBitmap(bm, monochromeMapPath)) {
                // bmp2jbg returns 0 on success. buildData is reached only when the decode, the
                // monochrome conversion and the JBIG step all succeed. Otherwise a failure
                // reaches the handler.
                int direct = JbigTools.bmp2jbg(monochromeMapPath,
                        jbgPath);
                if (direct == 0) {
                    byte[] jbgBuf = MeTools.readFileSdcard(jbgPath);
                    signPic = jbgBuf;

                    buildData();
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
    }

    /**
     * Builds a SIGNATURE transaction whose card number, amount, reference number, batch, trace
     * number, terminal and store ids all come from AppContext. Two reply levels are checked: the
     * outer service code, then the decoded ISO 8583 response code.
     */
    private void buildData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean bussinessData = new UnionPayBean();

            extendPayBean.setTransType(TransType.SIGNATURE);
            bussinessData.setPan(AppContext.debitCardNoField2);
            bussinessData.setAmount(AppContext.amount);
            bussinessData.setRetrievalReferenceNumber(AppContext.externalId);
            bussinessData.setBatchNo(AppContext.batchNo);
            bussinessData.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            bussinessData.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            bussinessData.setCardAcceptorId(AppContext.getLsyStoreCode());
            // Only for chip cards is the IC data added, taken from the field55ForSign extra of the
            // launching intent.
            if ("IC_CARD".equals(AppContext.cardType)) {
                bussinessData.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
            }
            String signPicHex = ISO8583Utile.bytesToHexString(signPic);//将byte数组转为十六进制的String
            MeA.i("debug-sign size:" + signPicHex.length());
            // Each byte becomes two hex characters, so 3000 characters allows at most 1500 JBIG
            // bytes; a 1600-byte image gives 3200 characters and fails with "L=3200" before
            // anything is sent.
            if (signPicHex.length() > 3000) {//压缩图片大小超过给定值
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signPicHex.length());
                return;
            }
            bussinessData.setSwitchingData(signPicHex);

            bussinessData.setMsgTypeCode("22");

            extendPayBean.setUnionPayBean(bussinessData);
            // The encoder receives this activity as its InteractWithPos, the path through which
            // generateMacWithPos can be called during encoding.
            byte[] stream = PosMessageEncoder.encoding(extendPayBean, LsyNLSign.this);
            RequestSignPicBean requestBean = new RequestSignPicBean();
            requestBean.field5 = AppContext.getDevUniqueID();
            requestBean.setData(stream, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");
            MeA.i("current-purchase-time:" + AppContext.timeTrace);
            LsyBusinessIshuaAPISignPicImpl bsApiSignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
            ResponseSignPicBean signResponseBean = bsApiSignPicImpl.send(requestBean);
            MeA.i("debug- send" + signResponseBean.responseCode);
            // Outer code 00 means the service returned a message; the decoded inner response code
            // must also be 00 for success. Outer 10 is reported as an operator timeout with E049,
            // and any other outer code as E33 plus the code.
            if ("00".equals(signResponseBean.responseCode)) {
                UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(signResponseBean.msg8583, LsyNLSign.this);
                MeA.i("debug- send2" + unionPayBean2.responseCode);
                if ("00".equals(unionPayBean2.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + unionPayBean2.getResponseCode());
                }
            } else if ("10".equals(signResponseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + signResponseBean.responseCode);
            }

        } catch (MacCheckException e) {
            // errorType 1 picks the message string for a MAC error in the 8583 reply; any other
            // type picks the phone MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and turned into the cancel dialog, so the screen cannot be left without
        // confirming.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            default:
                break;
        }

    }

    @Override
    public String generateMacWithPos(String mock) {
        AppContext.newLandPos.getMAC(mock,
                new GetMACListener() {
                    @Override
                    public void result(String mac, int result) {
                        // A nonzero result leaves oldMac unchanged and posts SIGN_FAILED with the
                        // matching message, but the wait loop still runs.
                        if (0 == result) {
                            oldMac = mac;
                            MeA.i("get mac:" + oldMac);
                        } else {
                            MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(result, CodeType.NL));
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, AppContext.mEMsgCodeMap.getByCode(result, CodeType.NL));
                        }
                    }
                });
        // wait for the listener to deliver a new MAC
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // The loop breaks only when oldMac is set and differs from the MAC kept from the
                // previous call; when no new value arrives, the stored mac is returned after the
                // loop, which is null if no MAC has been stored yet.
                if (null != oldMac && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog so it is not left attached to a window that is going to the
        // background.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        // handler is cleared after the explicit gc request, so messages that the worker or
        // listener threads send after this point no longer go to this activity's handler.
        System.gc();
        handler = null;
        super.finish();
    }

}
