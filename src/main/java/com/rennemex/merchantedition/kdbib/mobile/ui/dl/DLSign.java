/*
 * Collects a cardholder's handwritten signature on a drawing canvas, turns it into a small JBIG
 * picture, and sends it to the host in an 8583 signature message, then routes the user to the next
 * screen by the result. setupViews reads the intent and decides the mode through signFlag. The
 * confirm button runs btnClick, which starts a worker thread that runs takeScreenShot and then
 * buildData. Every outcome comes back as a message to handler, which runs on the main thread. The
 * steps share state through AppContext globals and through data stored under keys built from the
 * retrieval reference number. generateMacWithPos supplies MACs by polling a callback.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdb.mobile.dialog.SignDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.kdbib.mobile.client.business.BusinessSignPicImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.kdbib.mobile.utils.PicTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ElecSignNew;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.bramelin.mobile.jni.JbigTools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Besides being the screen, it acts as the InteractWithPos object: buildData passes itself to the
 * 8583 encoder and decoder, and generateMacWithPos is the method that interface requires.
 */
public class DLSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * These three values are the msg.what codes that handler switches on; worker threads post them
     * through UIHelper.sendMsgToHandler.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private static final int NO_SIGNAGUTER = -2;
    /**
     * Defaults to 21 when the extra is missing; only the value 92 changes routing, sending
     * success, failure and cancel to UIRzInfoActivity with the ICFlag extra.
     */
    private int currentBusinessType;
    private String cardType;

    private ElecSignNew elecSign = null;
    /**
     * All four paths sit in the app's private files directory; deleteTempFile removes only
     * jbgPath, and sign.bmp and signature.bmp are overwritten on each submit.
     */
    private String srcmapPath, fileDir, monochromeMapPath, jbgPath;// 签名图片存储路径
    private String activityFlag, field55ForSign, retrievalReferenceNumber;
    /**
     * Drives the whole flow: 0 resends stored signature data without drawing, 1 signs for an order
     * passed in the intent, and any other value (default 2) signs a trade just made, using
     * AppContext data and the uniqueSrc watermark.
     */
    private int signFlag = 2;// 签名标志
    private TradeItemBean toSignOrderInfo = null;
    /**
     * Filled in takeScreenShot with the JBIG file bytes and read by buildData for flags 1 and 2;
     * flag 0 never sets it and uses stored hex text instead.
     */
    private byte[] signPic;
    /**
     * oldMac receives each MAC from the device callback, and mac keeps the value last returned by
     * generateMacWithPos; a MAC counts as new only when the two differ.
     */
    private String mac = null, oldMac = null;
    /**
     * volatile so the polling loop in generateMacWithPos sees a write made on another thread, and
     * so buildData's final catch can read it.
     */
    private volatile String macError = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign);
        setupViews();
    }

    /**
     * 取得金额、姓名
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.amount))
                .setText(AppContext.amountForShow);

        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext
                .getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // Ends with a slash so the file names below can be appended directly.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView tvLeft = (TextView) findViewById(R.id.tv_header_left_btn);
        tvLeft.setVisibility(View.VISIBLE);
        tvLeft.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tv_header_title);
        tvTitle.setText("电子签名");

        findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.clear).setVisibility(View.GONE);
        findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_sure).setVisibility(View.GONE);

        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent startIntent = getIntent();
        retrievalReferenceNumber = startIntent
                .getStringExtra("retrievalReferenceNumber");

        signFlag = startIntent.getIntExtra("signFlag", 2);
        field55ForSign = startIntent.getStringExtra("field55ForSign");
        signFlag = startIntent.getIntExtra("signFlag", 2);
        activityFlag = startIntent.getStringExtra("activity_flag");
        cardType = startIntent.getStringExtra("ICFlag");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        // 如果获取不到55域，使用全局变量
        if (TextUtils.isEmpty(field55ForSign)) {
            field55ForSign = AppContext.field55;
        }

        // 从待签名订单中重新对全局变量进行赋值
        if ((signFlag == 0) || (signFlag == 1)) {
            toSignOrderInfo = (TradeItemBean) startIntent
                    .getSerializableExtra("toSignOrderInfo");

            // Flags 0 and 1 require the toSignOrderInfo extra; if it is absent, this line throws a
            // NullPointerException before the screen is usable.
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();

            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());

            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
        }

        // Flag 0 needs no drawing, so buildData starts at once on a worker thread behind an
        // uncancelable dialog, which handler closes when the result arrives.
        if (signFlag == 0) {
            Tools.showDialogUnCancelable(DLSign.this);

            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {// 设置签名水印

            // Only flag 1 can reach the order branch here. The watermark source is the order's
            // trade date without dashes followed by its external id; otherwise it is the uniqueSrc
            // extra.
            final String tptext = ((signFlag == 0) || (signFlag == 1)) ? toSignOrderInfo
                    .getTradeDate().replace("-", "")
                    + toSignOrderInfo.getExternalId() : getIntent()
                    .getStringExtra("uniqueSrc");
            // The BCD bytes must number at least 8, or the copies below throw. For example, left
            // 12 34 56 78 and right 11 22 33 44 XOR to 03 16 65 3C, and that hex text becomes the
            // watermark that btnClick later checks with isViaWaterMask.
            final byte[] srcBytes = ISO8583Utile.string2Bcd(tptext);
            final byte[] leftBytes = new byte[4];
            final byte[] rightBytes = new byte[4];
            System.arraycopy(srcBytes, 0, leftBytes, 0, 4);
            System.arraycopy(srcBytes, 4, rightBytes, 0, 4);
            final byte[] xorBytes = ISO8583Utile.getXorbyte(leftBytes, rightBytes, 4);
            elecSign.setWaterMarkText(ISO8583Utile.bytesToHexString(xorBytes));
        }
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there even though every message
     * is posted from a worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Closes the progress dialog for every message kind, including the NO_SIGNAGUTER toast
            // case.
            Tools.closeDialog();

            // 交易完成后更新订单信息
            AppContext.updateOrders = true;

            String data = null;
            switch (msg.what) {
                case SIGN_SUCCESS: // 电子签名成功
                    // The guard keeps undoCount at zero or above; showResultDialog reads it to
                    // decide whether the user may start a new trade.
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;// 减少还需签名笔数
                    }

                    // For business type 92, success clears all stored data and leaves for
                    // UIRzInfoActivity without showing a result dialog.
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        DLSign.this.finish();
                    } else {
                        // 删除本地保存的数据
                        deleteTempFile(true);
                        // The "kc" flow leaves for UIKcSuccessOrFail instead of showing the
                        // dialog.
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(DLSign.this,
                                    UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            DLSign.this.finish();
                        } else {
                            // 弹出交易成功提示信息
                            showResultDialog(getString(R.string.sign_success));
                        }
                    }
                    break;

                case SIGN_FAILED:// 电子签名失败
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(DLSign.this,
                                UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        DLSign.this.finish();
                    } else {
                        // 删除生成的jbg文件，保留本地签名数据
                        deleteTempFile(false);
                        // The message text is inserted into the sign_failed string; for example,
                        // an inner response code of 51 arrives here as "E68#51".
                        data = (msg.obj == null) ? "" : (String) msg.obj;
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(DLSign.this,
                                    UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            DLSign.this.finish();
                        } else {
                            // 弹出交易失败提示信息
                            showResultDialog(getString(R.string.sign_failed, data));
                        }
                    }
                    break;

                // Shown when building the picture fails. The message text passed with it is not
                // used.
                case NO_SIGNAGUTER:
                    Tools.showToast(DLSign.this, getString(R.string.plz_sign));
                    break;
            }
        }
    };

    /**
     * 交易完成时,删除本地存储文件
     */
    private void deleteTempFile(boolean type) {

        // 删除生成的jbg文件
        File tempJbgFile = new File(jbgPath);
        if (tempJbgFile.exists()) {
            tempJbgFile.delete();
        }

        // 删除本地存储的签名数据
        if (type) {
            AppContext.commonDelData(DLSign.this,
                    "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(DLSign.this,
                    "sign_pic_" + retrievalReferenceNumber);
        }
    }

    /**
     * Enables the clear and confirm buttons as soon as the finger moves on the canvas; a tap alone
     * leaves them gray.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // 开始书写后启用清除和确认按钮
                case MotionEvent.ACTION_MOVE:
                    DLSign.this.findViewById(R.id.clear_gray).setVisibility(
                            View.GONE);
                    DLSign.this.findViewById(R.id.clear).setVisibility(
                            View.VISIBLE);
                    DLSign.this.findViewById(R.id.sign_sure_gray).setVisibility(
                            View.GONE);
                    DLSign.this.findViewById(R.id.sign_sure).setVisibility(
                            View.VISIBLE);
                    break;

                default:
                    break;
            }

            // Returning false leaves the event unconsumed, so the canvas still receives it and
            // draws the stroke.
            return false;
        }

    }

    /**
     * Closes any dialog and re-enables the canvas before asking the user either to start a new
     * trade or to open the trade list.
     */
    private void showResultDialog(String data) {
        Tools.closeDialog();
        elecSign.setEnabled(true);
        SignDialog.Builder builder = new SignDialog.Builder(this);
        builder.setPositiveButton(R.string.consume_next,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A new trade is offered only when no signatures are still owed; otherwise
                        // the user stays here and sees check_sign_tips.
                        if (AppContext.undoCount <= 0) {
                            // VIP flag S or Y passes the VIP content text to ConsumeScreen; other
                            // flags open it without extras.
                            if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                                Intent intent = new Intent(DLSign.this, ConsumeScreen.class);
                                intent.putExtra("content", AppContext.getVipContent());
                                startActivity(intent);
                            } else {
                                startActivity(new Intent(DLSign.this,
                                        ConsumeScreen.class));
                            }
                            DLSign.this.finish();
                        } else {
                            Tools.showNotify(
                                    DLSign.this,
                                    getString(R.string.check_sign_tips));
                        }
                    }
                });

        // The second choice always opens the trade management list and closes this screen.
        builder.setNegativeButton(R.string.refresh_order_list,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(DLSign.this,
                                UITradeManageActivity.class));
                        DLSign.this.finish();
                    }
                });
        builder.create().show();
    }

    /**
     * 是否取消此次签名提示框
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_content, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv))
                .setText(R.string.reversale_tips);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setCustomTitle(view);
        dialog.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentBusinessType == 92) {
                            Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
                            intent.putExtra("ICFlag", cardType);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(DLSign.this,
                                    UITradeManageActivity.class));
                        }
                        DLSign.this.finish();
                    }

                }).setNegativeButton(R.string.resume_sign,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                }).create().show();
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast. For example, a signed
     * canvas with a valid watermark and 5 strokes stops at the stroke check, and the network and
     * reader are never checked.
     */
    private void btnClick() {
        // 验证签名是否已签署
        if (!elecSign.isSigned()) {
            Tools.showToast(DLSign.this, getString(R.string.sign_tips));
            return;
        }

        if (!elecSign.isViaWaterMask()) {
            Tools.showToast(DLSign.this, getString(R.string.resign_tips));
            return;
        }

        // 验证签名笔数，不足6笔不允许通过
        if (elecSign.getStrokeCount() < 6) {
            Tools.showToast(DLSign.this, getString(R.string.stroke_limit));
            return;
        }

        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(DLSign.this);
            return;
        }

        // Sending needs a linked DL card reader, because MAC generation goes through
        // AppContext.dlController.
        boolean tag = Tools.checkBtLink(DevizeType.DL);

        if (tag) {
            Tools.showDialogUnCancelable(DLSign.this);
            // The image work and the network call run off the main thread; any exception from
            // takeScreenShot is reported as NO_SIGNAGUTER.
            new Thread() {
                @Override
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        A.e("sign err:", e);
                        UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
                                DLSign.this.getString(R.string.sign_failed, "F6"));
                    }
                }
            }.start();
        } else {
            Tools.showNotify(this, "请先初始化您的刷卡器");
        }
    }


    /**
     * Pipeline: view bitmap, then black and white, then a 2D byte map, then sign.bmp, then decoded
     * again, then converted to signature.bmp, then jbg. If any step fails, buildData never runs and
     * the handler is told.
     */
    public void takeScreenShot() throws Exception {
        Bitmap b = elecSign.getViewBitmap(true);
        // 把签名图片变成黑白二值图片
        b = PicTools.convertToBlackWhite(b);

        // 1.压缩成二维byte
        byte[][] monochromeMap = Compressor.img2Byte(b);

        // 回收位图
        b.recycle();

        // 2.将黑白图片压缩写入sign.bmp
        Compressor.writeBytesToBmp(monochromeMap, srcmapPath);

        // 3.转码压缩
        b = null;
        // If both reads fail or throw, the exception is only logged, b stays null, and control
        // falls through to the failure message at the end.
        try {
            // 方式1从本地路径上读取文件
            b = BitmapFactory.decodeFile(srcmapPath);
            if (b == null) {
                // 方式2从输入流中读取文件
                b = PicTools.getBitmap(openFileInput("sign.bmp"), this);
            }
        } catch (Exception e) {
            MeA.e("BitmapFactory.decode exception" + e);
        }

        // 4:图片转码为jbg
        if ((b != null)
                && new BitmapConvertor().convertBitmap(b, monochromeMapPath)) {
            // A return of 0 is taken as success. Any other value sends a message to the handler
            // below.
            if (JbigTools.bmp2jbg(monochromeMapPath, jbgPath) == 0) {
                // buildData runs on this same worker thread; returning here skips the failure
                // message below.
                signPic = Tools.readFileSdcard(jbgPath);
                buildData();
                return;
            }
        }
        UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
                DLSign.this.getString(R.string.sign_failed, "F6"));
    }

    /**
     * Builds the signature message, sends it, and posts exactly one result message to handler on
     * each path that finishes. It must run off the main thread, as both callers do.
     */
    private void buildData() {

        // Cleared so that an error left from an earlier MAC attempt is not reported for this send.
        macError = null;
        try {
            final ExtendPayBean extendBean = new ExtendPayBean();
            final UnionPayBean unionBean = new UnionPayBean();

            // 基本必送域
            extendBean.setTransType(TransType.SIGNATURE);
            unionBean.setPan(AppContext.debitCardNoField2);
            unionBean.setAmount(AppContext.amount);
            unionBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionBean.setBatchNo(AppContext.batchNo);
            unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionBean.setCardAcceptorId(AppContext.getStoreCode());

            // 55域及签名数据
            if (signFlag == 2) {
                if ("IC_CARD".equals(AppContext.cardType)) {// IC交易需上送55域
                    AppContext.commonSaveData(this, "sign_f55_"
                            + retrievalReferenceNumber, field55ForSign);

                    unionBean.setICSystemRelated(field55ForSign);

                }

                final String hexData = ISO8583Utile.bytesToHexString(signPic);

                // Hex text longer than 3000 characters fails before anything is stored or sent,
                // and the user sees sign_tips_data_too_long.
                if (hexData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.sign_tips_data_too_long));
                    return;
                }

                AppContext.commonSaveData(this, "sign_pic_"
                        + retrievalReferenceNumber, hexData);
                unionBean.setSwitchingData(hexData);
            } else if (signFlag == 1) {
                final String hexData = ISO8583Utile.bytesToHexString(signPic);

                if (hexData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.sign_tips_data_too_long));
                    return;
                }

                AppContext.commonSaveData(this, "sign_pic_"
                        + retrievalReferenceNumber, hexData);
                unionBean.setSwitchingData(hexData);
            } else if (signFlag == 0) {
                field55ForSign = AppContext.commonReadData(this, "sign_f55_"
                        + retrievalReferenceNumber);
                unionBean.setICSystemRelated(field55ForSign);

                unionBean.setSwitchingData(AppContext.commonReadData(this,
                        "sign_pic_" + retrievalReferenceNumber));
            }

            unionBean.setMsgTypeCode("22");

            extendBean.setUnionPayBean(unionBean);
            // 组8583报文
            final byte[] out = PosMessageEncoder.encoding(extendBean, this);

            final RequestSignPicBean data = new RequestSignPicBean();
            data.field5 = AppContext.getDevUniqueID();
            data.loginKey = AppContext.getLoginKey();
            data.macKey = AppContext.getMacKey();
            data.operatorCode = AppContext.getOperatorCode();

            // Flags 0 and 1 pass the fixed text "3000" as the second setData argument; a fresh
            // signature passes AppContext.timeTrace.
            if ((signFlag == 0) || (signFlag == 1)) {
                data.setData(out, "3000");
            } else {
                data.setData(out, String.valueOf(AppContext.timeTrace));
            }

            final BusinessSignPicImpl business = new BusinessSignPicImpl();
            final ResponseSignPicBean responseBean = business.send(data);

            // Success needs two checks: the transport response code must be "00", and the decoded
            // 8583 response code must also be "00".
            if ("00".equals(responseBean.responseCode)) {
                A.i("++++++++++++++++++ MFSign  ------->   "
                        + "PosMessageDecoder.decoding ");

                // 8583解报文
                final UnionPayBean unionResult = PosMessageDecoder.decoding(responseBean.msg8583, this);

                if ("00".equals(unionResult.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#"
                            + unionResult.getResponseCode());
                }
            } else if ("01".equals(responseBean.responseCode)
                    || "02".equals(responseBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#"
                        + responseBean.responseCode);
            }
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            // 向主机发送请求超时
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                    getString(R.string.error_net));
        } catch (Exception e) {
            // 其他异常
            A.e("fatal err:", e);
            // When a device MAC error was recorded, its "E66#" code is shown instead of the
            // generic E70.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, (macError != null) ? macError : "E70");

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both volume keys, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((signFlag == 0) || (signFlag == 1)) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                this.finish();
            } else {
                showCancelDialog();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The header back button follows the same rule as the hardware back key.
        if (id == R.id.tv_header_left_btn) {
            Tools.dataCount(this, AppContext.event_id, "sign_p27", "返回");
            // 按下标题栏返回按钮
            if ((signFlag == 0) || (signFlag == 1)) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                this.finish();
            } else {
                showCancelDialog();
            }
        } else if (id == R.id.clear) {
            // 重新签名
            Tools.dataCount(this, AppContext.event_id, "sign_p27", "重新签名");

            // After clearing, both buttons return to gray until the next move on the canvas
            // re-enables them.
            elecSign.clearCanvas();
            elecSign.clearCanvas();

            DLSign.this.findViewById(R.id.clear_gray).setVisibility(
                    View.VISIBLE);
            DLSign.this.findViewById(R.id.clear)
                    .setVisibility(View.GONE);
            DLSign.this.findViewById(R.id.sign_sure_gray).setVisibility(
                    View.VISIBLE);
            DLSign.this.findViewById(R.id.sign_sure).setVisibility(
                    View.GONE);
        } else if (id == R.id.sign_sure) {
            // 确认签名提交
            Tools.dataCount(this, AppContext.event_id, "sign_p27", "确认签名");

            btnClick();
        }

    }

    @Override
    protected void onPause() {
        // Closing the dialog on pause stops the progress dialog from outliving the screen; the
        // analytics page end pairs with the page start in onResume.
        Tools.closeDialog();
        super.onPause();

        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 200 repeats the whole submit check in btnClick.
        if (resultCode == RESULT_OK && requestCode == 200) {
            btnClick();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    public String generateMacWithPos(String macXORSource) {

        macError = null;
        // Sixteen '0' characters are appended to the source before it is converted to bytes and
        // passed to the reader.
        AppContext.dlController.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

            @Override
            public void onError(int errCode, String errMsg) {
                // Recorded here and reported once by buildData after the polling loop stops.
                macError = "E66#" + errCode;
            }

            @Override
            public void onCalcMacSucc(byte[] calc_mac) {
                String macStr = DCCharUtils.showResult16Str(calc_mac);
                oldMac = macStr;
            }
        });

        A.i("++++++++++++++++++ macXORSource MFSign ------->  " + macXORSource + "  oldMac -----> " + oldMac);

        // 轮询等待刷卡器返回新的MAC
        int i = 0;
        // Checks every 200 ms for at most 101 counted passes, about 20.2 seconds. A recorded error
        // is thrown as IllegalStateException, which buildData's final catch reports through
        // macError.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macError != null) {
                    throw new IllegalStateException(macError);
                }
                // A MAC counts as new only when it differs from the one returned last time; mac
                // then keeps it for the next comparison.
                if ((oldMac != null) && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // 被中断的等待不计入次数
            }
        }

        // If no new MAC arrives before the limit, this returns the previous call's value, which is
        // null on the first call.
        return mac;
    }

}
