/*
 * Lets the user draw a signature for a card transaction, turns it into a compressed JBIG picture
 * and uploads it inside an ISO 8583 signature message sent over HTTP. The drawing is reduced to
 * black and white, written as a BMP, made monochrome, then compressed to JBIG on a worker thread;
 * buildData packs that picture with the transaction data held in AppContext and sends it. signFlag
 * selects the mode: 2 signs a live transaction, 1 re-signs an order passed in from the list, and 0
 * resends stored data without drawing. Worker threads report every outcome through the Handler,
 * which picks the next screen on the main thread.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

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
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.dialog.SignDialog;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessSJCzSignPicImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessSignPicImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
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
import com.dornenex.pos.listener.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 电子签名页面
 */
public class TYSign extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Signature canvas; it also carries the watermark text and reports whether the strokes cross
     * that watermark.
     */
    private ElecSign elecSign = null;

    /**
     * Message codes sent to the handler; NO_SIGNAGUTER only shows a toast, while the other two end
     * the flow.
     */
    private final static int SIGN_SUCCESS = 1;
    private final static int SIGN_FAILED = -1;
    private final static int NO_SIGNAGUTER = -2;
    /**
     * Mode read from the intent, defaulting to 2 when the extra is absent; 0 and 1 require a
     * toSignOrderInfo extra.
     */
    private int signFlag = 2;
    /**
     * Work files live in the app's private files directory; setupViews builds all four paths from
     * it.
     */
    private String fileDir;
    private String srcmapPath;
    private String jbgPath;
    private String monochromeMapPath;
    private String retrievalReferenceNumber;// 交易参考号
    private String activityFlag;
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    /**
     * JBIG bytes read back after compression; buildData reads them only in modes 1 and 2.
     */
    private byte[] signPic;
    /**
     * mac holds the last MAC returned, and oldMac is the newest value written by the POS callback;
     * generateMacWithPos compares the two to detect a fresh result.
     */
    private String mac = null;
    private String oldMac = null;
    private int currentBusinessType;
    private String cardType;
    private String field55ForSign;

    /**
     * Runs on the main thread, so worker threads post here instead of touching views. Every
     * message first closes the progress dialog and marks the order list for refresh.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    // Business type 92 goes to the info screen on success or failure, and no
                    // temporary data is removed on this path.
                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(TYSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        // Passing true also drops the stored field 55 and picture saved under this
                        // reference number, so a later resend cannot repeat an upload that
                        // succeeded.
                        deleteTempFile(true);//签名成功后删除本地保存的
                        if ("kc".equals(activityFlag)) {
                            Intent it2 = new Intent(TYSign.this, UIKcSuccessOrFail.class);
                            it2.putExtra("state", "succ");
                            startActivity(it2);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_success));
                        }
                    }
                    break;

                case NO_SIGNAGUTER:
                    MeTools.showToast(TYSign.this, getString(R.string.plz_sign));
                    break;

                case SIGN_FAILED:

                    if (currentBusinessType == 92) {
                        Intent intent = new Intent(TYSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        deleteTempFile(false);
                        // A failure message may come without text; an empty string keeps the
                        // formatted failure text valid.
                        String errMsg = msg.obj == null ? "" : (String) msg.obj;
                        if ("kc".equals(activityFlag)) {
                            Intent it2 = new Intent(TYSign.this, UIKcSuccessOrFail.class);
                            it2.putExtra("state", "succ");
                            startActivity(it2);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_failed, errMsg));
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Only the JBIG file is deleted here; the BMP work files are left in place and get overwritten
     * on the next signature.
     */
    private void deleteTempFile(boolean flag) {
        File file = new File(jbgPath);
        if (file.exists()) {
            // 删除文件
            file.delete();
        }

        // Stored upload data is kept after a failure so that mode 0 can resend it later.
        if (flag) {
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    private void setupViews() {
        // 显示金额
        TextView amountShow = ((TextView) findViewById(R.id.amount));
        // Amount and merchant name come from shared AppContext state set by the payment flow. In
        // modes 0 and 1 the amount field is reassigned further down, after this text is already
        // set.
        amountShow.setText(AppContext.amountForShow);

        AlwaysMarqueeTextView merchantName = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
        merchantName.setText(AppContext.getMerchantName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        // getFilesDir has no trailing separator, so one is added before the file names are
        // appended.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");// 交易参考号
        field55ForSign = intent.getStringExtra("field55ForSign");
        activityFlag = intent.getStringExtra("activity_flag");
        signFlag = intent.getIntExtra("signFlag", 2);//有没有上送签名的标志
        cardType = intent.getStringExtra("ICFlag");

        // Defaults to 21 when the caller passes no business type; only the value 92 changes
        // behaviour in this class.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        // In modes 0 and 1 the order object overwrites the shared AppContext card, amount, batch
        // and trace fields, and its order number becomes the reference number. buildData reads
        // these same fields later.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }

        // Mode 0 needs no drawing: an uncancelable dialog blocks the screen while buildData
        // resends the stored field 55 and picture on a background thread.
        if (signFlag == 0) {
            MeTools.showDialogUnCancelable(TYSign.this);

            new Thread() {
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            // 生成水印
            String wartMarkStr = signFlag == 0 || signFlag == 1 ? toSignOrderInfo.orderTime.substring(5, 10).replace("-", "")
                    + toSignOrderInfo.orderNo : getIntent().getStringExtra("uniqueSrc");
            // The watermark source is characters 5 to 9 of orderTime with dashes removed, followed
            // by orderNo, or the uniqueSrc extra in mode 2. Packed as BCD, it must give at least 8
            // bytes, meaning at least 16 digits, or the copies below throw.
            byte[] original = ISO8583Utile.string2Bcd(wartMarkStr);
            // Despite their names, both buffers hold 4 bytes: bytes 0 to 3 and bytes 4 to 7 of the
            // BCD value.
            byte[] lastSix = new byte[4];
            byte[] firstSix = new byte[4];
            System.arraycopy(original, 0, firstSix, 0, 4);
            System.arraycopy(original, 4, lastSix, 0, 4);
            // The two halves are XORed byte by byte, giving 8 hex characters. For example, bytes
            // 0x12 and 0x34 give 0x26, written as "26".
            String hexString = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(firstSix, lastSix, 4));
            elecSign.setWaterMarkText(hexString);
        }

    }

    /**
     * 签名地方 展示 dialog 签名成功后 是否重新刷卡过
     *
     * @param content 弹出内容
     */
    private void showResultDialog(String content) {
        // Re-enables the canvas and offers two exits: the next payment screen (the VIP variant
        // when the VIP flag is "S" or "Y") or the order list. Both exits finish this activity.
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // TextUtils.equals accepts null, so a missing VIP flag falls through to the plain
                // consume screen.
                if (TextUtils.equals("S",
                        AppContext.getVipFlag())
                        || TextUtils.equals("Y",
                        AppContext.getVipFlag())) {
                    Intent intent = new Intent(
                            TYSign.this,
                            ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(TYSign.this,
                            ConsumeScreen.class));
                }
                finish();
            }
        }).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(TYSign.this, MeOrderScreen.class));
                finish();
            }
        }).create().show();
    }

    /**
     * 展示dialog提示用户定单已撤回
     */
    private void showCancelDialog() {
        // Shown when the user presses back in mode 2. Confirming leaves the screen (to the info
        // screen for type 92, otherwise the order list); resuming just closes the dialog.
        View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.me_dialog_content, null);
        TextView contentTextView = (TextView) contentView.findViewById(R.id.dialog_content_tv);
        contentTextView.setText(R.string.reversale_tips);
        new AlertDialog.Builder(this).setCustomTitle(contentView).setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This branch does not call deleteTempFile, so data already saved for this
                        // reference number stays stored.
                        if (currentBusinessType == 92) {
                            Intent intent = new Intent(TYSign.this, UIRzInfoActivity.class);
                            intent.putExtra("ICFlag", cardType);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(TYSign.this, MeOrderScreen.class));
                        }
                        finish();
                    }
                }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }


    /**
     * Checks run in order: a signature is drawn, it covers the watermark, the network is up, and a
     * Bluetooth link to the TY device exists. Only then does work start on a thread.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
        } else {
            if (MeTools.isNetAvail(this)) {
                if (MeTools.checkBtLink(MeDevizeType.TY)) {
                    MeTools.showDialogUnCancelable(TYSign.this);

                    new Thread() {
                        public void run() {
                            try {
                                takeScreenShot();
                            } catch (Exception e) {
                                // Any exception from image conversion or sending ends in a toast
                                // rather than the failure dialog, so the user can sign again.
                                MeA.e("sign err:", e);
                                UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                            }
                        }
                    }.start();
                } else {
                    // With no device link, the search screen is started with request code 200;
                    // onActivityResult repeats this method when it returns RESULT_OK.
                    Intent intent = new Intent(TYSign.this, BtSearchTy.class);
                    intent.putExtra("REQUEST_CODE", 200);
                    startActivityForResult(intent, 200);
                }
            } else {
                MeTools.toastNoNetWork(this);
            }
        }
    }

    /**
     * Runs on the worker thread. It converts the canvas through BMP, then monochrome BMP, then
     * JBIG, and calls buildData only when every stage succeeds.
     */
    public void takeScreenShot() throws Exception {
        // 1-获取签名图片
        Bitmap signBitmap = PicTools.convertToBlackWhite(elecSign.getViewBitmap(true));
        byte[][] byteBlackWhite = Compressor.img2Byte(signBitmap);
        signBitmap.recycle();
        Compressor.writeBytesToBmp(byteBlackWhite, srcmapPath);

        // 2-获取jbig图片并建包
        Bitmap bmp = null;
        try {
            // If decodeFile gives null, the same file is opened again by name through
            // openFileInput. sign.bmp matches the file name in srcmapPath.
            bmp = BitmapFactory.decodeFile(srcmapPath);
            if (bmp == null) {
                bmp = PicTools.getBitmap(this.openFileInput("sign.bmp"), this);
            }
        } catch (Exception e) {
            MeA.e("BitmapFactory.decode exception" + e.toString());
        }

        if (bmp != null) {
            BitmapConvertor bitmapConvertor = new BitmapConvertor();
            if (bitmapConvertor.convertBitmap(bmp, monochromeMapPath)) {
                // The native converter reports success with 0; any other value falls through to
                // the failure message.
                int isOkConvertJbig = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (isOkConvertJbig == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }
            }
        }
        // Reached when decoding, monochrome conversion or JBIG compression fails; the user is
        // asked to sign again.
        UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
    }

    /**
     * 建包并发送
     */
    private void buildData() {
        // Builds the signature message from the shared AppContext transaction fields, sends it,
        // and posts exactly one result message to the handler. Every exception is caught and
        // turned into SIGN_FAILED.
        try {
            //1- 建8583包
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            // In mode 2 the data is saved under the reference number before sending: field 55 only
            // for IC cards, and the picture always. Mode 0 can then resend it if this upload
            // fails.
            if (signFlag == 2) {
                // 上送55域
                if ("IC_CARD".equals(AppContext.cardType)) {
                    // Saving happens before the length check below, so an oversized picture still
                    // leaves field 55 stored.
                    AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    unionPayBean.setICSystemRelated(field55ForSign);
                }

                String picHexStrSign = ISO8583Utile.bytesToHexString(signPic);//转成16进制串
                // The hex text holds two characters per byte, so the limit of 3000 allows JBIG
                // data of at most 1500 bytes.
                if (picHexStrSign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, picHexStrSign);
                unionPayBean.setSwitchingData(picHexStrSign);
            } else if (signFlag == 1) {
                String picHexStrSign = ISO8583Utile.bytesToHexString(signPic);//转成16进制串
                if (picHexStrSign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, picHexStrSign);
                unionPayBean.setSwitchingData(picHexStrSign);
            } else if (signFlag == 0) {//查询补签名信息
                // Mode 0 reads both values back from storage; if nothing was saved under this
                // reference number, whatever commonReadData returns is sent unchanged.
                field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
                unionPayBean.setICSystemRelated(field55ForSign);
                unionPayBean.setSwitchingData(AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber));
            }

            // PosMessageEncoder receives this activity as its InteractWithPos, so encoding can
            // call generateMacWithPos and block this worker thread while the MAC is computed.
            unionPayBean.setMsgTypeCode("22");
            extendPayBean.setUnionPayBean(unionPayBean);
            byte[] msgByte = PosMessageEncoder.encoding(extendPayBean, this);


            //2-建HTTP包
            RequestSignPicBean requestTransBean = new RequestSignPicBean();

            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            // Modes 0 and 1 pass the fixed value "3000" as the second setData argument; mode 2
            // passes the purchase time trace from AppContext.
            if (signFlag == 0 || signFlag == 1) {
                requestTransBean.setData(msgByte, "3000");
            } else {
                requestTransBean.setData(msgByte, AppContext.timeTrace + "");
            }

            /*日志*/
            printLog(requestTransBean);
            MeA.i("current-purchase-time:" + AppContext.timeTrace);

            //3- 通讯
            ResponseSignPicBean responseBean = null;
            // The "kc" flow uses its own send client; both clients take the same request bean and
            // return the same response type.
            if ("kc".equals(activityFlag)) {
                //卡次电子签字
                responseBean = new BusinessSJCzSignPicImpl().send(requestTransBean);
            } else {
                responseBean = new BusinessSignPicImpl().send(requestTransBean);
            }

            // Two levels of codes are checked: the HTTP layer's responseCode first, then the
            // response code inside the decoded 8583 reply. Only "00" at both levels counts as
            // success.
            if ("00".equals(responseBean.responseCode)) {
                UnionPayBean signResponse = null;
                signResponse = PosMessageDecoder.decoding(responseBean.msg8583, this);
                if ("00".equals(signResponse.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + signResponse.getResponseCode());

                }
            } else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
                // Outer codes "01" and "02" are both reported with the phone MAC error text.
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseBean.responseCode);//// 签名图片上传失败
            }
        } catch (MacCheckException e) {
            // errorType 1 is reported with the phone MAC text; any other type is treated as an
            // 8583 MAC failure.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");//// 未知错误
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;

        // Back is always consumed. In modes 0 and 1 it goes straight to the order list; in mode 2
        // it asks for confirmation first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (signFlag == 0 || signFlag == 1) {//查询不弹框
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
            } else {
                showCancelDialog();
            }
            return true;
        } else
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

    // POS通用
    @Override
    public String generateMacWithPos(String msg8583) {
        // 计算mac
        AppContext.lfMposApi.TYMposCalculateMac(
                MeTools.hexString2ByteArray(msg8583 + "0000000000000000"),
                new CalcMacListener() {

                    // An error posts SIGN_FAILED while the caller's polling loop keeps waiting;
                    // that loop still ends on its own timeout.
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#" + errorCode);
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macBytes) {
                        try {
                            // The callback may run on another thread and only sets oldMac; the
                            // polling loop below picks the value up from there.
                            oldMac = new String(macBytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                });

        // 轮询等待mac计算结果
        int i = 0;
        // Polls up to 101 times at 200 ms, about 20 seconds, stopping early only when oldMac is
        // non-null and differs from the last returned mac.
        while (i <= 100) {
            try {
                // 休眠1/5s
                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }

        // On timeout this returns the previous mac, or null if no MAC was ever received.
        return mac;
    }

    @Override
    protected void onPause() {
        // Closing the progress dialog here keeps it from outliving the activity when another
        // screen takes over.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // After finish the handler is null, so messages must be posted before the activity
        // finishes.
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth search started by btnClick uses request code 200; on success the
        // whole confirm sequence runs again.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            btnClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs request and transaction context in one line, writing fixed "***" markers in place of
     * keys, track data, PIN block and similar fields instead of their values.
     */
    public static void printLog(RequestSignPicBean requestTransBean) {
        StringBuffer infoSb = new StringBuffer();
        infoSb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode);
        infoSb.append("  requestTransBean.macKey : ***");
        infoSb.append(" requestTransBean.loginKey ***");
        infoSb.append(" requestTransBean.field5 " + requestTransBean.field5);
        infoSb.append(" .idNoForCCPB ***");
        infoSb.append(" .batchNo " + AppContext.batchNo);
        // creditCardNoField48 is read from shared AppContext state; this class never sets it.
        infoSb.append(" .creditCardNoField48 " + AppContext.creditCardNoField48);
        infoSb.append(" .getStoreCode " + AppContext.getStoreCode());
        infoSb.append(" .getTerminalCode " + AppContext.getTerminalCode());
        infoSb.append(" .track2Data ***");
        infoSb.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber);
        infoSb.append(" .amount " + AppContext.amount);
        infoSb.append(" .field55 ***");
        infoSb.append(" .panSerial ***");
        infoSb.append(" .validity ***");
        infoSb.append(" .pinBlock ***");
        MeA.i(infoSb.toString());
    }
}
