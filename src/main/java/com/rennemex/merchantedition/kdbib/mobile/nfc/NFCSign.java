/*
 * Captures a customer's handwritten signature, turns it into a JBIG-compressed picture, packs it
 * with the order reference, field 55 data, amount and store code into one message, and sends it to
 * the server on a worker thread. The intent picks the mode: signFlag 2 signs the current
 * transaction, 1 signs an existing order with a fresh drawing, and 0 resends the picture stored
 * for an existing order without drawing. Results go back through the handler to the main thread.
 * There, the temporary JBIG file is deleted, the stored field 55 and picture for the reference are
 * cleared on success, and a dialog offers the next consumption or the order list. For flag 2,
 * field 55 is saved under the reference before each send, so a later signing of that order can
 * read it back.
 */
package com.rennemex.merchantedition.kdbib.mobile.nfc;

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
import android.view.Window;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.dialog.SignDialog;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestNfcSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseNfcSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessNfcSignImpl;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.NfcConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.mobile.jni.JbigTools;

import java.io.File;

public class NFCSign extends Activity implements View.OnClickListener {
    private String srcmapPath;// 源电子签名图片

    private String jbgPath;// 处理路径

    private String monochromeMapPath;// 黑白位图

    /**
     * JBIG bytes of the signature. They come from the compressed file after drawing, or for flag 0
     * from the hex string stored under "sign_pic_" plus the reference; initInfo length-prefixes
     * them as the last field.
     */
    private byte[] signPic;

    /**
     * Result codes posted by the worker threads; NO_SIGNAGUTER is posted when the picture pipeline
     * throws.
     */
    private static final int SIGN_SUCCESS = 1;

    private static final int SIGN_FAILED = -1;

    private static final int NO_SIGNAGUTER = -2;

    private static final int INITINFO_SUCC = 0X1001;

    private static final int INITINFO_FAIL = 0X1002;

    private String fileDir;

    private ElecSign elecSign = null;;

    private String signData = "";

    /**
     * Key suffix for stored data and the first field of the message; for flags 0 and 1 it is
     * replaced by the order number.
     */
    private String retrievalReferenceNumber = "";

    private String field55ForSign = "";

    private int signFlag = 2;// 0、1：按已有订单签名 2：当前交易签名

    /**
     * Set only for flags 0 and 1; the watermark and the global amount and batch values are taken
     * from it.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

    /**
     * Created during construction on the main thread, so messages posted from worker threads are
     * handled on the UI thread; every result closes the progress dialog and marks the order list
     * for refresh.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            MeTools.closeDialog();

            AppContext.updateOrders = true;

            String str = null;

            switch (msg.what)
            {
                case NO_SIGNAGUTER:
                    MeTools.showToast(NFCSign.this,
                            getString(R.string.plz_sign));
                    break;

                case SIGN_SUCCESS:
                    deleteTempFile(true);
                    showResultDialog(getString(R.string.sign_success));
                    break;

                case SIGN_FAILED:
                    deleteTempFile(false);

                    // A failure posted without an object, as the exception path in sendData does,
                    // shows an empty detail in the failure text.
                    str = (msg.obj == null ? "" : (String) msg.obj);;
                    showResultDialog(getString(R.string.sign_failed, str));
                    break;
            }
        }
    };

    /**
     * Always removes the JBIG file; the stored field 55 and picture are removed only after a
     * successful send, so a failed one can be retried from the order list.
     */
    private void deleteTempFile(boolean isSuccess)
    {
        File file = new File(jbgPath);

        if (file.exists())
        {
            file.delete();
        }

        if (isSuccess)
        {
            AppContext.commonDelData(NFCSign.this, "sign_f55_"
                    + retrievalReferenceNumber);

            AppContext.commonDelData(NFCSign.this, "sign_pic_"
                    + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);

        setupViews();
    }

    private void setupViews()
    {
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
                .setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        this.elecSign = ((ElecSign) findViewById(R.id.es_canvas_02));

        // The app-private files directory; the three working files below all live here.
        this.fileDir = (getApplicationContext().getFilesDir() + "/");

        this.srcmapPath = (this.fileDir + "sign.bmp");

        this.jbgPath = (this.fileDir + "test.jbg");

        this.monochromeMapPath = (this.fileDir + "signature.bmp");

        // Runs before the intent is read, so it clears any JBIG file left over from an earlier
        // signing.
        deleteTempFile(true);

        Intent intent = getIntent();

        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");

        signFlag = intent.getIntExtra("signFlag", 2);

        field55ForSign = intent.getStringExtra("field55ForSign");

        // Falls back to the global field 55 when the caller passes none.
        if (TextUtils.isEmpty(field55ForSign))
        {
            field55ForSign = AppContext.field55;
        }

        // For an existing order, the global card, amount, batch and trace values are overwritten
        // from the order, so the amount display and initInfo use that order; field 55 then comes
        // from storage keyed by the order number and replaces the intent value.
        if ((signFlag == 0) || (signFlag == 1))
        {
            toSignOrderInfo = ((queryOrdersDealerBan.OrderList) intent
                    .getSerializableExtra("toSignOrderInfo"));

            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools
                    .formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;

            field55ForSign = AppContext.commonReadData(NFCSign.this,
                    "sign_f55_" + retrievalReferenceNumber);
        }

        TextView amounttxt = (TextView) findViewById(R.id.amount);
        amounttxt.setText(AppContext.amountForShow);

        // Flag 0 sends right away on a worker thread, without a new signature, the picture kept
        // for this order.
        if (signFlag == 0)
        {
            // No drawing is needed here: the stored hex picture is decoded and the send starts at
            // once, behind a dialog that cannot be cancelled.
            signPic = ISO8583Utile.hexStringToByte(AppContext.commonReadData(NFCSign.this,
                    "sign_pic_" + retrievalReferenceNumber));
            MeTools.showDialogUnCancelable(NFCSign.this);
            new Thread()
            {
                public void run()
                {
                    buildData();
                }
            }.start();
        }
        else
        {
            String unionStr = "";
            if ((signFlag == 0) || (signFlag == 1))
            {
                // For orders the watermark source is characters 5 to 9 of orderTime with dashes
                // removed, followed by the order number; a "YYYY-MM-DD..." time gives "MM-DD",
                // which becomes four digits.
                unionStr = toSignOrderInfo.orderTime.substring(5, 10).replace(
                        "-", "")
                        + toSignOrderInfo.orderNo;
            }
            else
            {
                Intent intent1 = getIntent();
                unionStr = intent1.getStringExtra("uniqueSrc");
            }

            // BCD packs two digits per byte, so the source needs at least 16 digits to fill 8
            // bytes. Bytes 0 to 3 are XORed with bytes 4 to 7, and the 4-byte result becomes an
            // 8-character hex watermark that btnClick requires the signature to cross.
            byte[] dataArr = ISO8583Utile.string2Bcd(unionStr);
            byte[] a = new byte[4];
            byte[] b = new byte[4];
            System.arraycopy(dataArr, 0, a, 0, a.length);
            System.arraycopy(dataArr, 4, b, 0, b.length);

            byte[] c = ISO8583Utile.getXorbyte(a, b, a.length);// 对一笔流水进行异或
            String tmp = ISO8583Utile.bytesToHexString(c);
            elecSign.setWaterMarkText(tmp);
        }
    }

    /**
     * Re-enables the canvas, and both buttons finish this screen after opening the next one.
     */
    private void showResultDialog(String msg)
    {
        MeTools.closeDialog();

        elecSign.setEnabled(true);

        new SignDialog.Builder(this)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                dialog.dismiss();

                                startActivity(new Intent(
                                        NFCSign.this,
                                        NfcConsumeScreen.class));

                                finish();
                            }
                        })
                .setNegativeButton(
                        R.string.refresh_order_list,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                dialog.dismiss();

                                startActivity(new Intent(
                                        NFCSign.this,
                                        MeOrderScreen.class));

                                finish();
                            }
                        }).create().show();
    }

    /**
     * Shown only for flag 2 when back is pressed: OK abandons signing and opens the order list,
     * and the other button keeps the user here.
     */
    private void showCancelDialog()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.me_dialog_content,
                null);
        TextView content_tv = (TextView) view
                .findViewById(R.id.dialog_content_tv);
        content_tv.setText(R.string.reversale_tips);
        new AlertDialog.Builder(NFCSign.this)
                .setCustomTitle(view)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                startActivity(new Intent(
                                        NFCSign.this,
                                        MeOrderScreen.class));
                                finish();
                            }
                        })
                .setNegativeButton(R.string.resume_sign,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Checks run in order: something is drawn, the strokes cross the watermark, there are at least
     * 6 strokes, and the network is up. Only then does the picture pipeline and send run on a
     * worker thread. Any exception there posts NO_SIGNAGUTER, whose handler shows the please-sign
     * toast and does not show the attached text.
     */
    private void btnClick()
    {
        if (!elecSign.isSigned())
        {
            MeTools.showToast(this,
                    getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask())
        {
            MeTools.showToast(this,
                    getString(R.string.resign_tips));
        }
        else if (elecSign.getStrokeCount() < 6)
        {
            MeTools.showToast(this,
                    getString(R.string.stroke_limit));
        }
        else
        {
            if (MeTools.isNetAvail(NFCSign.this))
            {
                MeTools.showDialogUnCancelable(this);
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            takeScreenShot();
                        }
                        catch (Exception e)
                        {
                            UIHelper.sendMsgToHandler(handler,
                                    NO_SIGNAGUTER, getString(R.string.sign_failed,"F6"));
                        }
                    }
                }.start();
            }
            else
            {
                MeTools.toastNoNetWork(this);
            }
        }
    }

    /**
     * Pipeline: canvas bitmap, black and white, byte matrix, BMP file, decoded bitmap, monochrome
     * BMP, JBIG file, hex string; a failure in any step after the BMP write throws, and the
     * caller reports it.
     */
    public void takeScreenShot() throws Exception
    {
        // A picture from the signature view, turned black and white, then into a byte matrix
        // written out as the source BMP.
        Bitmap scrollBmp = elecSign.getViewBitmap(true);
        Bitmap blackWhiteBitmap = PicTools.convertToBlackWhite(scrollBmp);

        byte[][] arry = Compressor.img2Byte(blackWhiteBitmap);
        // The matrix holds everything needed from this bitmap, so its pixel memory is released at
        // once.
        blackWhiteBitmap.recycle();

        Compressor.writeBytesToBmp(arry, this.srcmapPath);

        Bitmap mBit = null;

        try
        {
            // decodeFile returns null rather than throwing when it cannot decode, so the same file
            // is then read through openFileInput, which resolves "sign.bmp" in the same files
            // directory.
            mBit = BitmapFactory.decodeFile(this.srcmapPath);

            if(mBit == null){
                mBit = PicTools.getBitmap(openFileInput("sign.bmp"), NFCSign.this);
            }

        }
        catch (Exception exception)
        {
            MeA.e("BitmapFactory.decode exception"
                    + exception);
        }

        if ((mBit != null)
                && (true == new BitmapConvertor().convertBitmap(mBit,
                this.monochromeMapPath)))
        {
            // bmp2jbg signals success with 0; any other result throws so the caller reports it.
            if (JbigTools.bmp2jbg(this.monochromeMapPath, this.jbgPath)  == 0)
            {
                // The JBIG file is read back as the bytes that initInfo sends; signData is only
                // logged here.
                this.signPic = MeTools
                        .readFileSdcard(this.jbgPath);

                signData = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("signdate============" + signData);

                // Continues on this same worker thread, so the network call never runs on the UI
                // thread.
                buildData();
            }
            else
            {
                throw new Exception("bmp2jbg failed");
            }
        }
        else
        {
            throw new Exception("bitmap conversion failed");
        }
    }

    /**
     * Called from a worker thread in both modes. A null or empty message from initInfo ends the
     * attempt here: the dialog closes and a toast appears, and no request is sent.
     */
    private void buildData()
    {
        byte[] msgDatas = initInfo();
        if (msgDatas != null && msgDatas.length > 0)
            sendData(msgDatas);
        else

        {
            MeTools.closeDialog();

            MeTools.showToast(this, "签名数据缺失，加密出错");
        }
    }

    /**
     * The request carries the device ID, login key, MAC key and operator code from AppContext. The
     * response code "00" is success; any other code reaches the handler as "code|errorMsg". An
     * exception posts SIGN_FAILED with no detail.
     */
    private void sendData(byte[] msgDatas)
    {
        RequestNfcSignBean requestSignBean = new RequestNfcSignBean();

        requestSignBean.field5 = AppContext.getDevUniqueID();

        requestSignBean.loginKey = AppContext.getLoginKey();

        requestSignBean.macKey = AppContext.getMacKey();

        requestSignBean.operatorCode = AppContext.getOperatorCode();

        requestSignBean.setData(msgDatas, 0);

        // Saved before sending, so the field 55 of the current transaction survives a failure and
        // can be read back when the order is signed later.
        if (signFlag == 2)
        {
            AppContext.commonSaveData(NFCSign.this, "sign_f55_"
                            + retrievalReferenceNumber,
                    field55ForSign);
        }

        BusinessNfcSignImpl nfcSignImpl = new BusinessNfcSignImpl();

        try
        {
            ResponseNfcSignBean responseSignInfo = nfcSignImpl
                    .send(requestSignBean);

            if ("00".equals(responseSignInfo.responseCode))
            {
                UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
            }
            else
            {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, responseSignInfo.responseCode + "|"
                        + responseSignInfo.errorMsg);
            }
        }
        catch (Exception exception)
        {
            MeA.i("NFC--SIGN--ERR-==" + exception);

            UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
        }
    }

    /**
     * Volume keys are consumed and do nothing. Back is always consumed: existing orders return
     * straight to the order list, and the current transaction asks for confirmation first.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
            // back键的 keyCode == KeyEvent.KEYCODE_BACK
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if ((signFlag == 0) || (signFlag == 1))
            {
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
            }
            else
            {
                showCancelDialog();
            }

            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.clear:
                // The stroke count is reset along with the canvas, so the six-stroke check counts
                // only the new drawing.
                this.elecSign.setStrokeCount(0);
                this.elecSign.clearCanvas();
                break;

            case R.id.sign_sure:
                this.btnClick();
                break;
        }
    }

    @Override
    protected void onPause()
    {
        // Closes any progress dialog so it does not outlive the visible screen.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish()
    {
        System.gc();
        // Drops pending result messages so none is handled after the screen closes.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Joins five fields, each preceded by the text MeTools.getLen builds from its byte length and
     * 4: reference, field 55, amount, store code, then picture. The amount is placed before the
     * store code although it is computed after it. Strings use the platform default charset. Any
     * exception, such as a null signPic, is logged and yields null, which buildData reports.
     */
    private byte[] initInfo()
    {
        byte[] msgFinal = null;
        try
        {
            byte[] bytes = retrievalReferenceNumber.getBytes();
            byte[] refNumb = MeTools.bytel(
                    MeTools.getLen(bytes.length, 4).getBytes(), bytes);

            // An empty field 55 is sent as "4F00" so the field is never empty.
            if (TextUtils.isEmpty(field55ForSign))
                field55ForSign = "4F00";

            bytes = field55ForSign.getBytes();
            byte[] new55 = MeTools.bytel(MeTools.getLen(bytes.length, 4)
                    .getBytes(), bytes);

            bytes = AppContext.getStoreCode().getBytes();
            byte[] storeCode = MeTools.bytel(MeTools.getLen(bytes.length, 4)
                    .getBytes(), bytes);

            bytes = MeTools.formatAmount(AppContext.amount).getBytes();
            byte[] amount = MeTools.bytel(MeTools.getLen(bytes.length, 4)
                    .getBytes(), bytes);

            byte[] picA = MeTools.bytel(
                    MeTools.getLen(signPic.length, 4).getBytes(), signPic);

            msgFinal = MeTools.bytel(refNumb, new55);
            msgFinal = MeTools.bytel(msgFinal, amount);
            msgFinal = MeTools.bytel(msgFinal, storeCode);
            msgFinal = MeTools.bytel(msgFinal, picA);

            MeA.i("al-----------" + msgFinal.length);
        }
        catch (Exception e)
        {
            MeA.e("initinfo--err ==" + e);
        }

        return msgFinal;
    }

}
