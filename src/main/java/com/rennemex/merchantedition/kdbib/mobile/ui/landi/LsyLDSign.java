/*
 * Collects a handwritten signature for a card payment, turns it into a compressed JBIG image and
 * uploads it as an ISO 8583 signature message. Tapping confirm runs validity, network and
 * Bluetooth reader checks. A worker thread then turns the drawing into a bitmap, a monochrome bmp
 * and a JBIG file, and buildData packs those bytes with transaction fields from AppContext. The
 * encoder and decoder get this activity as their InteractWithPos, whose MAC method asks the reader
 * and polls for its asynchronous answer. Each outcome reaches the UI thread as a message to
 * handler, which opens the result screen and closes this one.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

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
import android.view.View.OnClickListener;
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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.jni.JbigTools;

import java.io.UnsupportedEncodingException;

public class LsyLDSign extends Activity implements OnClickListener,InteractWithPos{
	private ElecSign elecSign;
	/**
	 * JBIG bytes read back from disk by takeScreenShot and hex-encoded by buildData; set only on
	 * the worker thread.
	 */
	private byte[] signPic;
	/**
	 * Values of Message.what that handler switches on; handler never reads any text sent with
	 * them.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private String fileDir;//文件夹
	private String jbgPath;//压缩后jbg的存储路径
	private String srcmapPath;
	private String monochromeMapPath;//bmp路径
	/**
	 * mac keeps the value last returned by generateMacWithPos and persists between calls, while
	 * oldMac is written by the reader's callback; the polling loop counts oldMac as new only when
	 * it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;//缓存mac
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		initViews();
	}
	@Override
	protected void onPause() {
		// Closes the shared progress dialog so it does not outlive the paused activity.
		MeTools.closeDialog();
		super.onPause();
	}
	@Override
	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}
	protected void initViews() {
		// The three image files live in the app's private files directory and are overwritten on
		// each attempt.
		fileDir = getApplicationContext().getFilesDir().toString() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

    	((TextView)findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
    	((AlwaysMarqueeTextView)findViewById(R.id.customer_name_090)).setText(com.jf.ocr.sdk.R.string.app_name);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

		// Falls back to a fixed 16-digit value when no identifier is set, so string2Bcd below
		// always gets input.
		if(TextUtils.isEmpty(AppContext.uniqueSrc)){
			AppContext.uniqueSrc="2497018884871104";
		}
		// 水印文字: BCD前4字节与后4字节异或
		byte[] temp=ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		// Sixteen digits pack into eight BCD bytes, and the two 4-byte halves are XORed byte by
		// byte into eight hex characters; for example, a left byte 0x12 and a right byte 0x34 give
		// 0x26, shown as "26". A source of fewer than 16 digits yields fewer than 8 bytes, and
		// arraycopy then throws.
		byte[] leftTemp=new byte[4];
		byte[] rightTemp=new byte[4];
		System.arraycopy(temp, 0, leftTemp, 0, 4);
		System.arraycopy(temp, 4, rightTemp, 0, 4);
		String result=ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(leftTemp, rightTemp, 4));
	    elecSign.setWaterMarkText(result);
	}

    /**
     * Built during activity construction on the UI thread, so messages posted from the worker are
     * handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog opened in btnClick is closed first, whatever the result.
            MeTools.closeDialog();
            switch (msg.what) {
                // Failure and success both open UILsySuccess and finish this screen; only the
                // received code differs.
                case SIGN_FAILED:
                	Intent intent = new Intent(LsyLDSign.this, UILsySuccess.class);
        			startActivity(intent);
                	finish();
                    break;
                case SIGN_SUCCESS:
        			Intent intent1 = new Intent(LsyLDSign.this, UILsySuccess.class);
        			startActivity(intent1);
                    finish();
                    break;
            }
        }
    };
	/**
	 * Re-enables the canvas and offers two buttons that both return to UILeShouYin and finish this
	 * screen.
	 */
	private void showResultDialog(String tips) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		SignDialog.Builder builder = new SignDialog.Builder(this);
		builder.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(LsyLDSign.this, UILeShouYin.class));
						finish();
					}
				});

		builder.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(LsyLDSign.this, UILeShouYin.class));
						finish();
					}
				});
		builder.create().show();
	}

	/**
	 * Replaces the default back action: OK leaves for UILeShouYin, while the other button only
	 * dismisses so signing can resume.
	 */
	private void showCancelDialog() {
		//dialog
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.me_dialog_content, null);
		TextView title = (TextView) layout.findViewById(R.id.dialog_content_tv);
		title.setText(R.string.reversale_tips);

		new AlertDialog.Builder(this)
				.setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startActivity(new Intent(LsyLDSign.this, UILeShouYin.class));
						finish();
					}
				})
				.setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.create()
				.show();
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: something drawn, watermark
	 * check passed, network present, M35 reader linked over Bluetooth.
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

		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}

		if(!MeTools.checkBtLink(MeDevizeType.M35)){
			MeTools.showToast(this,getString(R.string.conn_bt_divice_tips));
			return;
		}

		// The uncancelable dialog stays until handler closes it, which blocks another tap while
		// the worker runs.
		MeTools.showDialogUnCancelable(this);

		// Image conversion and the network send would block the UI thread, so they run here; any
		// exception escaping takeScreenShot becomes a failure with code E6.
		new Thread() {//防止阻塞主线程
			public void run() {
				try {
					takeScreenShot();//签名
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
				}
			}
		}.start();
	}

	/**
	 * Runs on a worker thread. The pipeline is view bitmap, then black-and-white, then a bmp on
	 * disk, then a monochrome bmp, then JBIG, and each stage reads the previous stage's file.
	 * Upload happens only when every stage succeeds. An undecodable bmp, a failed conversion or a
	 * nonzero JBIG result returns without sending, reporting a failure to the handler.
	 */
	public void takeScreenShot() throws Exception {
		/*************生成二值图*******************/
		Bitmap origBitmap = elecSign.getViewBitmap(true);
		Bitmap blackBmp=PicTools.convertToBlackWhite(origBitmap);
		byte[][] b = Compressor.img2Byte(blackBmp);
		// The pixels are already copied into b, so the bitmap is freed at once.
		blackBmp.recycle();

		Compressor.writeBytesToBmp(b, srcmapPath);
		// Reading the written file back checks that writeBytesToBmp produced a decodable bmp
		// before conversion.
		Bitmap srcmapBitmap = BitmapFactory.decodeFile(srcmapPath);//得到签名bmp
		if (srcmapBitmap == null) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
			return;
		}
		BitmapConvertor mBitmapConvertor = new BitmapConvertor();
		boolean isTransparentBlack = mBitmapConvertor.convertBitmap(srcmapBitmap, monochromeMapPath);
		if (isTransparentBlack) {
			int jbgResult = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
			if (jbgResult == 0) {
				// buildData reads this field, so it must be set before the call.
				signPic = MeTools.readFileSdcard(jbgPath);//压缩后的图片
				buildData();
				return;
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
	}

	/**
	 * Builds a SIGNATURE request from the transaction fields left in AppContext, sends it, and
	 * maps every result, including exceptions, to one handler message.
	 */
	private void buildData(){
		try {
			ExtendPayBean msgBean=new ExtendPayBean();
			UnionPayBean unionPayBean=new UnionPayBean();

			msgBean.setTransType(TransType.SIGNATURE);
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
			// Only chip-card payments carry IC data, which the caller passes as the field55ForSign
			// extra.
			if("IC_CARD".equals(AppContext.cardType)){
				unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
			}
			// Hex doubles the length, so the 3000-character limit allows at most 1500 image bytes;
			// a 1600-byte image gives 3200 characters and fails with "L=3200" without sending.
			String sign = ISO8583Utile.bytesToHexString(signPic);
			MeA.i("debug-sign size:" + sign.length());
			if(sign.length()>3000){
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"L="+sign.length());
				return ;
			}
			unionPayBean.setSwitchingData(sign);
			unionPayBean.setMsgTypeCode("22");

			msgBean.setUnionPayBean(unionPayBean);
			// The encoder receives this activity as its InteractWithPos.
			byte[]  reqPacket = PosMessageEncoder.encoding(msgBean,this);

			RequestSignPicBean signPicBean=new RequestSignPicBean();
			signPicBean.field5 = AppContext.getDevUniqueID();
			signPicBean.setData(reqPacket,String.valueOf(AppContext.timeTrace),AppContext.amount,"B02") ;
			MeA.i("current-purchase-time:"+AppContext.timeTrace);

			// Two response codes are checked: the outer one from the send, then, when that is
			// "00", the one inside the decoded 8583 reply. Only when both are "00" does the
			// signature count as sent.
			ResponseSignPicBean responseSignPicBean=new LsyBusinessIshuaAPISignPicImpl().send(signPicBean);
			MeA.i("debug- send"+responseSignPicBean.responseCode);
			if("00".equals(responseSignPicBean.responseCode)){
				UnionPayBean receiveUpayBean=PosMessageDecoder.decoding(responseSignPicBean.msg8583,this);
				MeA.i("debug- send2"+receiveUpayBean.responseCode);
				if("00".equals(receiveUpayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				}else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#"+receiveUpayBean.getResponseCode());
				}
			}else if("10".equals(responseSignPicBean.responseCode)){//响应码10按超时处理
				// An outer code "10" is reported as an operator timeout with E049.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_operator_timeout,"E049"));
			}else {
				// E33# carries an outer code other than 00 or 10, while E32# above carries the
				// inner one.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#"+responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 selects the 8583 MAC message; any other value selects the phone MAC
			// message.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			}else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			}
		}catch(TimeOutException timeEx){
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			// Anything else, including a null response or field, ends here as E48.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the cancel confirmation and consumes the key, so the activity is not closed
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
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
			default:
				break;
		}
	}
	@Override
	public String generateMacWithPos(String data) {
		// Sixteen hex zeros (eight zero bytes) are appended before conversion. The reader answers
		// through the listener asynchronously, so this method cannot return the result directly.
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(data+"0000000000000000"),new BasicReaderListeners.CalcMacListener()  {

			@Override
			public void onError(int code, String msg) {
				// An error only logs: oldMac stays as it was, and the loop below runs until its
				// limit.
				MeA.i("计算mac失败:"+code+","+msg);
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// The MAC bytes are kept as ASCII text; every JVM supports US-ASCII, so the
					// catch never runs.
					oldMac=new String(mac,"US-ASCII");
				} catch (UnsupportedEncodingException e1) {

				}
				MeA.i("get mac:"+oldMac);
			}
		});
		// 轮询等待读卡器回调返回新的mac值
		int i = 0;
		// Polls up to 101 times at 200 ms, about 20 seconds, and copies a new oldMac into mac. On
		// timeout the previous mac is returned, or null if no earlier call got one. An interrupt
		// skips the increment, so it does not count toward the limit.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac"+oldMac+",mac:"+mac);
				if(oldMac!=null&&!oldMac.equals(mac)) {
					mac=oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		MeA.i("generate mac: " + mac);
		return mac;
	}
}
