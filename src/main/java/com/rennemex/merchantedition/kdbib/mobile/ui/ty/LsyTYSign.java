/*
 * Captures a handwritten signature, turns it into a compressed monochrome image, sends it as an
 * ISO 8583 signature message and then opens the next screen. A tap on the confirm button runs
 * several checks, then starts a background thread. On that thread takeScreenShot builds the image
 * files and buildData encodes and sends the message. During encoding, generateMacWithPos asks the
 * card device for a MAC and waits for the answer. Results reach the UI thread through handler. The
 * signPic field carries the image bytes from takeScreenShot to buildData, and mac and oldMac pass
 * the MAC from the device callback to the waiting loop.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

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
import com.dornenex.pos.listener.CalcMacListener;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;

import java.io.UnsupportedEncodingException;

public class LsyTYSign extends Activity implements android.view.View.OnClickListener, InteractWithPos {

	/**
	 * The signature canvas; showResultDialog enables it again.
	 */
	private ElecSign elecSign = null;

	/**
	 * The MAC last returned by generateMacWithPos; a device result equal to it is treated as not
	 * yet arrived.
	 */
	private String mac = null;

	/**
	 * Message codes for handler; both lead to UILsySuccess.
	 */
	private static final int SIGN_SUCCESS = 1;

	private static final int SIGN_FAILED = -1;

	/**
	 * Written by the device's MAC callback and read by the polling loop in generateMacWithPos.
	 */
	private String oldMac = null;

	/**
	 * App-private files directory with a trailing slash; each signing overwrites the same three
	 * files under it.
	 */
	private String fileDir;

	private String srcmapPath;

	private String jbgPath;

	private String monochromeMapPath;

	/**
	 * Bytes of the JBIG file, set by takeScreenShot just before it calls buildData.
	 */
	private byte[] signPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before content is added, so it must come before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		initViews();
	}

	protected void initViews() {
		fileDir = this.getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(com.jf.ocr.sdk.R.string.app_name);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
		// Ensures the watermark below always has an input.
		if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
			/** 添加默认的 */
			AppContext.uniqueSrc = "2497018884871104";
		}
		// The two copies below read the first 8 bytes, so the converted value must be at least 8
		// bytes long or arraycopy throws.
		byte[] uniBytes = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		byte[] leftBytes = new byte[4];
		byte[] rightBytes = new byte[4];
		System.arraycopy(uniBytes, 0, leftBytes, 0, 4);
		System.arraycopy(uniBytes, 4, rightBytes, 0, 4);
		// Watermark text is the hex form of getXorbyte applied to the left and right 4-byte
		// halves.
		String waterMark = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(leftBytes, rightBytes, 4));
		elecSign.setWaterMarkText(waterMark);
	}

	/**
	 * Created on the UI thread by the field initializer, so messages sent from background threads
	 * are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the uncancelable progress dialog opened in btnClick before leaving the
			// screen.
			MeTools.closeDialog();
			switch (msg.what) {
				case SIGN_FAILED:
					Intent intentSucc02 = new Intent(LsyTYSign.this, UILsySuccess.class);
					startActivity(intentSucc02);
					finish();
					break;

				case SIGN_SUCCESS:
					Intent intentSucc = new Intent(LsyTYSign.this, UILsySuccess.class);
					startActivity(intentSucc);
					finish();
					break;
			}
		}
	};

	/**
	 * Both buttons do the same thing: open UILeShouYin with AppContext.lsy_url as the "url" extra
	 * and close this screen.
	 */
	private void showResultDialog(String errorcode) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(LsyTYSign.this).setPositiveButton(R.string.consume_next,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);
						intent.putExtra("url", AppContext.lsy_url);
						startActivity(intent);
						finish();
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				finish();
			}
		}).create().show();
		//在finish前把设备断开
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The device is closed off the UI thread; the listener only logs the outcome.
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						MeA.i("+++++++++++++++++onError");
					}

					@Override
					public void closeSucc() {
						MeA.i("+++++++++++++++++closeSucc");
					}
				});
			}
		}).start();
	}

	/**
	 * Shown when the back key is pressed; confirming opens UILeShouYin with no "url" extra, while
	 * the other button just dismisses the dialog so signing can continue.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.me_dialog_content, null);
		((TextView) v.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(v)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);
						startActivity(intent);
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
	 * The checks run in order: something drawn, watermark passed, network up, TY Bluetooth link
	 * up. The first failure shows a toast and returns before any dialog or thread starts.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			MeTools.showToast(LsyTYSign.this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(LsyTYSign.this, getString(R.string.resign_tips));
			return;
		}
		//网络判断
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!MeTools.checkBtLink(MeDevizeType.TY)) {
			MeTools.showToast(LsyTYSign.this, getString(R.string.conn_bt_divice_tips));
			return;
		}
		MeTools.showDialogUnCancelable(LsyTYSign.this);
		// The image work and the blocking network send run off the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					takeScreenShot();
				} catch (Exception e) {
					// buildData catches its own exceptions, so this mainly reports failures from
					// the image steps as E6.
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, "E6"));
				}
			}
		}.start();

	}

	/**
	 * Pipeline: view bitmap, black and white, bit array, sign.bmp, monochrome signature.bmp, then
	 * JBIG test.jbg. Any step that fails returns without sending, reporting a failure.
	 */
	public void takeScreenShot() throws Exception {
		final Bitmap bitmap = elecSign.getViewBitmap(true);
		// 手签Bitmap --> 黑白处理
		Bitmap bitmapTemp = PicTools.convertToBlackWhite(bitmap);
		// 黑白图byte[][]
		byte[][] bwGraph = Compressor.img2Byte(bitmapTemp);
		// 释放bitmap缓存-sign
		bitmapTemp.recycle();
		// 黑白图生成bmp图片-sign
		Compressor.writeBytesToBmp(bwGraph, srcmapPath);
		// Reads the written BMP back; a null result means the file could not be decoded.
		Bitmap srcBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (srcBitmap == null) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
			return;
		}
		// 生成黑白bmp位图-单色图 signature.bmp
		if (new BitmapConvertor().convertBitmap(srcBitmap, monochromeMapPath)) {
			// 读取bmp位图转换为jbg-test.jbg
			int flag = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
			// Only a return value of 0 is treated as success.
			if (flag == 0) {
				signPic = MeTools.readFileSdcard(jbgPath);
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
				return;
			}
		} else {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
			return;
		}
		// Runs on the same background thread, after signPic has been filled.
		buildData();
	}

	private void buildData() {
		try {
			ExtendPayBean payBean = new ExtendPayBean();
			UnionPayBean unionBean = new UnionPayBean();
			payBean.setTransType(TransType.SIGNATURE);
			unionBean.setPan(AppContext.debitCardNoField2);
			unionBean.setAmount(AppContext.amount);
			unionBean.setRetrievalReferenceNumber(AppContext.externalId);
			unionBean.setBatchNo(AppContext.batchNo);
			unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionBean.setCardAcceptorId(AppContext.getStoreCode());
			// For IC cards the extra "field55ForSign" from the starting intent is added; other
			// card types send no IC data.
			if ("IC_CARD".equals(AppContext.cardType)) {
				unionBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
			}
			String hexSign = ISO8583Utile.bytesToHexString(signPic);
			MeA.i("debug-sign size:" + hexSign.length());
			// The hex text must be at most 3000 characters; for example, 3200 characters fails
			// with the text "L=3200" and nothing is sent.
			if (hexSign.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + hexSign.length());
				return;
			}
			unionBean.setSwitchingData(hexSign);
			unionBean.setMsgTypeCode("22");
			payBean.setUnionPayBean(unionBean);
			// Passes this activity as the InteractWithPos callback, so the encoder can reach
			// generateMacWithPos.
			byte[] sendData = PosMessageEncoder.encoding(payBean, this);
			final RequestSignPicBean requestSignPic = new RequestSignPicBean();
			requestSignPic.field5 = AppContext.getDevUniqueID();
			requestSignPic.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");
			MeA.i("current-purchase-time:" + AppContext.timeTrace);
			// Blocks this thread until the server replies or the client throws.
			final ResponseSignPicBean response = new LsyBusinessIshuaAPISignPicImpl().send(requestSignPic);
			MeA.i("debug- send" + response.responseCode);
			// There are two levels of success: the transport code must be "00", and then the
			// decoded 8583 response code must also be "00". A transport code of "05", for example,
			// yields "E33#05".
			if ("00".equals(response.responseCode)) {
				UnionPayBean unionBean2 = PosMessageDecoder.decoding(response.msg8583, this);
				MeA.i("debug- send2" + unionBean2.responseCode);
				if ("00".equals(unionBean2.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + unionBean2.getResponseCode());
				}
			} else if ("10".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + response.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 and any other value map to different messages.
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
		// Returning true consumes the back key, so the activity only closes through the dialog.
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
	public String generateMacWithPos(String mac8583) {
		// Sixteen zero hex characters, that is 8 zero bytes, are appended to the MAC input before
		// it goes to the device, which answers asynchronously.
		AppContext.lfMposApi.TYMposCalculateMac(MeTools.hexString2ByteArray(mac8583 + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				// Reports failure, but the polling loop below keeps waiting until it times out.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#" + errorCode);
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// US-ASCII is always supported, so the empty catch is not reached in practice.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// poll for the asynchronously computed MAC
		int count = 0;
		// Checks every 200 ms (1000 * 3 / 15) for up to 101 rounds, about 20 seconds. On timeout
		// it returns the previous mac, which is null on the first call.
		while (count <= 100) {
			try {
				Thread.sleep(1000 * 3 / 15);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					return mac;
				}
				// Only a full sleep advances count; an interrupted sleep is caught and the round
				// is repeated.
				count++;
			} catch (InterruptedException e) {
			}
		}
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
		// System.gc is only a request to the runtime; handler is cleared as the activity closes.
		System.gc();
		handler = null;
		super.finish();
	}

}
