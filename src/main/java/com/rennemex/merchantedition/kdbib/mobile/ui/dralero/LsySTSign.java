/*
 * Captures a customer's signature for a card payment and sends it as an ISO 8583 signature
 * message. The user draws on the ElecSign canvas, which carries a watermark derived from
 * AppContext.uniqueSrc. On confirmation, a worker thread turns the drawing into a monochrome BMP,
 * compresses it to JBIG, wraps the bytes with the payment data held in AppContext, and sends the
 * request. The activity also acts as the InteractWithPos for encoding, supplying MACs computed by
 * the Bluetooth MPOS controller through a polling loop. Results go back to the UI thread as
 * handler messages, which close the progress dialog and move on to the next screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSController;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
import com.bramelin.mobile.jni.JbigTools;

import java.io.UnsupportedEncodingException;

/**
 * 签名
 */
public class LsySTSign extends Activity implements View.OnClickListener, InteractWithPos {
    // 签名成功
    private static final int SIGN_SUCCESS = 1;

    // 签名失败
    private static final int SIGN_FAILED = -1;

    /**
     * Drawing canvas; it also says whether a signature exists and whether it passed the watermark
     * check.
     */
    private ElecSign elecSign = null;

    /**
     * Black and white BMP written from the captured bitmap and then read back by BitmapFactory.
     */
    private String srcmapPath;

    /**
     * JBIG output of JbigTools.bmp2jbg, whose bytes become signPic.
     */
    private String jbgPath;

    /**
     * Monochrome BMP written by BitmapConvertor and used as the JBIG input.
     */
    private String monochromeMapPath;

    private String fileDir;

    /**
     * Compressed signature bytes, set in takeScreenShot just before buildData reads them on the
     * same worker thread.
     */
    private byte[] signPic;

    /**
     * The last MAC returned by generateMacWithPos; a new device result must differ from it to end
     * the wait.
     */
    private String mac = null;

    /**
     * The latest MAC string delivered by the device callback, decoded as US-ASCII.
     */
    private String oldMac = null;

    /**
     * Set by the device error callback and read by the polling loop; volatile so the loop sees a
     * write made from another thread.
     */
    private volatile boolean macFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws when the window
        // is set up.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        initViews();
    }

    @SuppressWarnings("deprecation")
    protected void initViews() {
        // All three work files sit in app-private storage and are overwritten on every
        // confirmation.
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";


        TextView amount = (TextView) this.findViewById(R.id.amount);
        amount.setText(AppContext.lsyAmountForShow);
        AlwaysMarqueeTextView customerName = (AlwaysMarqueeTextView) this.findViewById(R.id.customer_name_090);
        customerName.setText(com.jf.ocr.sdk.R.string.app_name);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) this.findViewById(R.id.es_canvas_02);
        // An empty value is replaced in the shared AppContext, so later readers see the same
        // default.
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
            AppContext.uniqueSrc = "2497018884871104";
        }
        // The BCD form must have at least 8 bytes (16 digits), or the arraycopy calls below throw.
        byte[] signWaterMarkRule = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        byte[] byte1 = new byte[4];
        byte[] byte2 = new byte[4];
        System.arraycopy(signWaterMarkRule, 0, byte1, 0, 4);
        System.arraycopy(signWaterMarkRule, 4, byte2, 0, 4);
        // The watermark is the first 4 BCD bytes XORed with the next 4, shown as hex; for example,
        // first byte 0x12 and fifth byte 0x34 give 0x26 as the leading pair "26".
        byte[] result = ISO8583Utile.getXorbyte(byte1, byte2, 4);
        String signWaterMark = ISO8583Utile.bytesToHexString(result);
        elecSign.setWaterMarkText(signWaterMark);
    }

    /**
     * Built during activity creation on the main thread, so messages posted by the worker thread
     * are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // The blocking progress dialog opened in btnClick is closed for every message,
            // whatever the outcome.
            MeTools.closeDialog();
            // Both result codes start UILsySuccess and finish this activity; messages with other
            // codes only close the dialog.
            switch (msg.what) {
                case SIGN_FAILED:
                    Intent intent = new Intent(LsySTSign.this, UILsySuccess.class);
                    startActivity(intent);
                    finish();
                    break;
                case SIGN_SUCCESS:
                    Intent intentSuccess = new Intent(LsySTSign.this, UILsySuccess.class);
                    startActivity(intentSuccess);
                    finish();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    private void showResultDialog(String msg) {
        MeTools.closeDialog();
        // Re-enables the canvas so the user can interact again while the dialog is shown.
        elecSign.setEnabled(true);
        SignDialog.Builder builder = new SignDialog.Builder(this);
        // Both buttons behave the same: they open UILeShouYin with AppContext.lsy_url and close
        // this screen.
        builder.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                finish();

            }
        });
        builder.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 撤销
     */
    private void showCancelDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tvView = layoutInflater.inflate(R.layout.me_dialog_content, null);
        TextView messageView = (TextView) tvView.findViewById(R.id.dialog_content_tv);
        messageView.setText(R.string.reversale_tips);
        // Confirming leaves for UILeShouYin without the url extra; declining only closes the
        // dialog so signing can go on.
        new AlertDialog.Builder(this).setCustomTitle(tvView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startActivity(new Intent(LsySTSign.this, UILeShouYin.class));
                finish();
            }
        }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void btnClick() {
        // The checks run in order: drawn signature, watermark check, network, then a C821
        // Bluetooth link. Only when all pass is the work started.
        if (!elecSign.isSigned()) {
            MeTools.showToast(LsySTSign.this, getString(R.string.sign_tips));
            return;
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(LsySTSign.this, getString(R.string.resign_tips));
        } else if (!MeTools.isNetAvail(LsySTSign.this)) {
            MeTools.toastNoNetWork(LsySTSign.this);
        } else if (MeTools.checkBtLink(MeDevizeType.C821)) {
            // The uncancelable dialog keeps the user from acting again while the worker thread
            // runs.
            MeTools.showDialogUnCancelable(LsySTSign.this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        // Any exception during image conversion or sending that reaches here is
                        // posted as the generic E6 failure.
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
                    }
                }
            }.start();
        } else {
            MeTools.showToast(LsySTSign.this, getString(R.string.conn_bt_divice_tips));
        }
    }

    /**
     * This runs on a worker thread. The drawn view becomes black and white, is written to a BMP,
     * re-read, reduced to a monochrome BMP and compressed to JBIG. Only a zero result from bmp2jbg
     * goes on to the upload. The early returns post a failure message to the handler.
     */
    public void takeScreenShot() throws Exception {
        final boolean viaWatermark = true;
        // true asks the canvas for its bitmap including the watermark.
        Bitmap b1 = elecSign.getViewBitmap(viaWatermark);
        Bitmap bitmap = PicTools.convertToBlackWhite(b1);
        byte[][] data = Compressor.img2Byte(bitmap);
        // The converted bitmap is not used after img2Byte, so its pixel memory is released at
        // once.
        bitmap.recycle();
        Compressor.writeBytesToBmp(data, srcmapPath);
        // The BMP is read back from disk so that the converter works on the file form; a null
        // result means the file could not be decoded.
        Bitmap b = BitmapFactory.decodeFile(srcmapPath);
        // 位图格式化
        if (b == null) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
            return;
        }
        BitmapConvertor convertor = new BitmapConvertor();
        boolean result = convertor.convertBitmap(b, monochromeMapPath);
        if (!result) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
            return;
        }
        int success = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
        if (success == 0) {
            signPic = MeTools.readFileSdcard(jbgPath);
            buildData();
        } else {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
        }
    }

    /**
     * Fills an ISO 8583 signature request from the payment values stored in AppContext, encodes
     * it, and sends it with LsyBusinessIshuaAPISignPicImpl. Every outcome is posted to the handler
     * as SIGN_SUCCESS or SIGN_FAILED with a code.
     */
    private void buildData() {
        try {
            ExtendPayBean requestBean = new ExtendPayBean();
            UnionPayBean uni8583Bean = new UnionPayBean();

            // 根据交易类型设置其他信息
            TransType transType = TransType.SIGNATURE;
            requestBean.setTransType(transType);
            uni8583Bean.setPan(AppContext.debitCardNoField2);
            uni8583Bean.setAmount(AppContext.amount);
            uni8583Bean.setRetrievalReferenceNumber(AppContext.externalId);
            uni8583Bean.setBatchNo(AppContext.batchNo);
            uni8583Bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            uni8583Bean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            uni8583Bean.setCardAcceptorId(AppContext.getLsyStoreCode());

            // Field 55 data is added only for chip cards and comes from the Intent that started
            // this activity.
            if ("IC_CARD".equals(AppContext.cardType)) {
                uni8583Bean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
            }

            // Hex doubles the length, so the 3000-character limit allows at most 1500 JBIG bytes;
            // for example, 1600 bytes give 3200 characters and fail with "L=3200".
            String str = ISO8583Utile.bytesToHexString(signPic);
            MeA.i("debug-sign size:" + str.length());
            if (str.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + str.length());
                return;
            }
            uni8583Bean.setSwitchingData(str);
            uni8583Bean.setMsgTypeCode("22");
            requestBean.setUnionPayBean(uni8583Bean);

            // this is passed as the InteractWithPos, which supplies generateMacWithPos.
            byte[] res8583data = PosMessageEncoder.encoding(requestBean, this);
            RequestSignPicBean bean = new RequestSignPicBean();
            bean.field5 = AppContext.getDevUniqueID();
            bean.operatorCode = AppContext.getOperatorCode();
            // Wraps the encoded message with the purchase trace time, display amount and the "B02"
            // marker.
            bean.setData(res8583data, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");
            MeA.i("current-purchase-time:" + AppContext.timeTrace);
            ResponseSignPicBean result = new LsyBusinessIshuaAPISignPicImpl().send(bean);
            MeA.i("debug- send" + result.responseCode);
            // Success needs two checks: the transport reply code "00", then "00" in the decoded
            // 8583 response. Code "10" maps to the operator timeout text.
            if ("00".equals(result.responseCode)) {
                UnionPayBean unbean = PosMessageDecoder.decoding(result.msg8583, this);
                MeA.e("debug- send2" + unbean.responseCode);
                if ("00".equals(unbean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E13#" + unbean.getResponseCode());
                }
            } else if ("10".equals(result.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E037"));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E14#" + result.responseCode);
            }
        } catch (MacCheckException e) {
            // An errorType of 1 selects the 8583 MAC message; any other value selects the phone
            // MAC message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            // When macFailed is set, the device error callback has already posted F69, so no
            // second failure is posted.
            if (macFailed) {
                return;
            }
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E15#");
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed here and asks for confirmation instead of leaving straight away.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.clear:
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;

        }

    }

    @Override
    public String generateMacWithPos(String dataLv1) {
        byte[] bts = StringUtil.hexStr2Bytes(dataLv1);
        MPOSController mpos = AppContext.controller;
        // Reset before each request so that an earlier failure does not end this wait.
        macFailed = false;
        MPOSControllerCallback callback = new MPOSControllerCallback() {
            @Override
            public void onError(int errCode, String msg) {
                MeA.i("计算mac失败:" + errCode + "," + msg);
                // On a device error the failure message is posted and the polling loop ends.
                macFailed = true;
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F69#" + errCode);
            }

            @Override
            public void onCalMACSuc(byte[] mac) {
                try {
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                MeA.i("get mac:" + oldMac);
            }
        };
        mpos.calMac(0, bts, callback);
        int max = 100;
        int i = 0;
        // Uncounted interrupted sleeps can make the wait longer than the 101 counted checks.
        while (i <= max) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    // Not caught by this try, so the exception leaves the method and ends the
                    // request.
                    throw new IllegalStateException("F69");
                }
                // A result equal to the previous MAC is not taken as new, so the loop keeps
                // waiting for a different value.
                if (oldMac != null && (!oldMac.equals(mac))) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted wait is retried without counting
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog whenever the screen leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // Clears the handler reference before the activity finishes.
        handler = null;
        super.finish();
    }

}
