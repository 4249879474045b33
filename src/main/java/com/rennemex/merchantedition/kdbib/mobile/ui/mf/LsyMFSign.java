/*
 * Runs the customer-signature step of a card payment on an MF Bluetooth terminal. The user signs
 * on an ElecSign canvas, which carries a watermark derived from AppContext.uniqueSrc. Confirming
 * starts a worker thread: takeScreenShot turns the canvas into a JBIG file, then buildData wraps
 * those bytes in an ISO 8583 signature message and sends it. Results come back as SIGN_SUCCESS or
 * SIGN_FAILED messages to the main-thread handler. The encoder and decoder receive this activity
 * as their InteractWithPos, so MAC requests reach the device through generateMacWithPos, which
 * shares the mac and oldMac fields with the device callback.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.bramelin.mobile.jni.JbigTools;
import com.dornenex.pos.listener.CalcMacListener;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;

import java.io.UnsupportedEncodingException;

public class LsyMFSign extends Activity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Message codes that the worker thread posts through UIHelper.sendMsgToHandler; handleMessage
	 * switches on them.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private ElecSign elecSign = null; // 签名黑板
	/**
	 * Holds the JBIG-compressed signature read back from jbgPath, set just before buildData runs,
	 * which hex-encodes it into the request.
	 */
	private byte[] signPic;
	private String fileDir;
	/**
	 * Built once in initViews under the app's private files directory; every signing attempt
	 * overwrites the same three files.
	 */
	private String srcmapPath, jbgPath, monochromeMapPath;
	/**
	 * oldMac is written by the device's MAC callback and mac keeps the value last returned, so a
	 * MAC only counts as new when oldMac differs from mac.
	 */
	private String mac = null, oldMac = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call stays
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		initViews();
	}

	protected void initViews() {
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		((TextView) findViewById(R.id.amount))
				.setText(AppContext.lsyAmountForShow);
		((AlwaysMarqueeTextView) this.findViewById(R.id.customer_name_090))
				.setText(com.jf.ocr.sdk.R.string.app_name);
		this.findViewById(R.id.clear).setOnClickListener(this);
		this.findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSign) this.findViewById(R.id.es_canvas_02);
		// When no unique source is set, a fixed value is stored back into AppContext so the
		// watermark can still be built.
		if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
			AppContext.uniqueSrc = "2497018884871104";
		}
		// The BCD form must have at least 8 bytes, or the copies below throw. Bytes 0–3 become the
		// left half and bytes 4–7 the right half. getXorbyte combines the two halves, and the 4
		// result bytes become 8 hex characters of watermark text, which isViaWaterMask later
		// checks the strokes against.
		byte[] tempByte = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		byte[] leftBytes = new byte[4];
		byte[] rightBytes = new byte[4];
		System.arraycopy(tempByte, 0, leftBytes, 0, 4);
		System.arraycopy(tempByte, 4, rightBytes, 0, 4);
		byte[] xorBytes = ISO8583Utile.getXorbyte(leftBytes, rightBytes, 4);
		String watermark = ISO8583Utile.bytesToHexString(xorBytes);
		elecSign.setWaterMarkText(watermark);
	}

	/*********************** handler ******************************/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {

			case SIGN_SUCCESS: {
				Intent intent = new Intent(LsyMFSign.this, UILsySuccess.class);
				startActivity(intent);
				finish();
				break;
			}
			case SIGN_FAILED: {
				Intent intent = new Intent(LsyMFSign.this, UILsySuccess.class);
				startActivity(intent);
				finish();
				break;
			}
			}
		}
	};

	/**
	 * Closes the progress dialog and re-enables the canvas. Both dialog buttons return to
	 * UILeShouYin with AppContext.lsy_url as the "url" extra.
	 */
	private void showResultDialog(String message) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(LsyMFSign.this,
										UILeShouYin.class);
								intent.putExtra("url", AppContext.lsy_url);
								startActivity(intent);
								finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(LsyMFSign.this,
										UILeShouYin.class);
								intent.putExtra("url", AppContext.lsy_url);
								startActivity(intent);
								finish();
							}
						}).create().show();
		// The device close runs on its own thread; its success or error is only logged and does
		// not change the UI.
		new Thread(new Runnable() {

			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int arg0, String arg1) {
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
	 * Shown when Back is pressed. OK leaves for UILeShouYin without a "url" extra, while
	 * resume_sign only dismisses the dialog so the current signature stays on the canvas.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.me_dialog_content, null);
		TextView dialogContent = (TextView) v
				.findViewById(R.id.dialog_content_tv);
		dialogContent.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this)
				.setCustomTitle(v)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(LsyMFSign.this,
										UILeShouYin.class);
								startActivity(intent);
								finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * 点击确定事件
	 * */
	private void btnClick() {
		// Checks run in a fixed order — something drawn, watermark passed, network available, MF
		// Bluetooth link up — and each failure shows a toast and sends nothing.
		if (!elecSign.isSigned()) {
			MeTools.showToast(this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this, getString(R.string.resign_tips));
			return;
		}
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.MF)) {
				// This uncancelable progress dialog stays up until the handler or onPause closes
				// it.
				MeTools.showDialogUnCancelable(LsyMFSign.this);
				// Bitmap file I/O, JBIG compression and the network send all happen on this
				// thread. Any exception from takeScreenShot is reported as SIGN_FAILED with code
				// E6.
				new Thread() {
					@Override
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
									getString(R.string.sign_failed, "E6"));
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
	 * Pipeline: grab the canvas, convert it to black and white, write it as sign.bmp, decode that
	 * file again, convert it to a monochrome signature.bmp, then compress that to test.jbg.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bitmap = elecSign.getViewBitmap(true);
		Bitmap bm2 = PicTools.convertToBlackWhite(bitmap);
		byte[][] b = Compressor.img2Byte(bm2);
		// bm2 can be recycled here because only the pixel array b is used afterwards.
		bm2.recycle();
		Compressor.writeBytesToBmp(b, srcmapPath);
		Bitmap bm = BitmapFactory.decodeFile(srcmapPath);
		if (bm != null) {
			BitmapConvertor bitmapConvertor = new BitmapConvertor();
			if (bitmapConvertor.convertBitmap(bm, monochromeMapPath)) {
				int rtnV = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// If any stage fails (null decode, failed conversion or a non-zero JBIG result),
				// nothing is sent and a failure reaches the handler.
				if (rtnV == 0) {
					signPic = MeTools.readFileSdcard(jbgPath);
					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
	}

	/**
	 * Builds a SIGNATURE transaction from the sale fields in AppContext and sends it. The outcome
	 * reaches the handler as SIGN_SUCCESS or as SIGN_FAILED with a short code.
	 */
	private void buildData() {

		try {
			ExtendPayBean pb = new ExtendPayBean();
			UnionPayBean bean = new UnionPayBean();
			pb.setTransType(TransType.SIGNATURE);
			bean.setPan(AppContext.debitCardNoField2);
			bean.setAmount(AppContext.amount);
			bean.setRetrievalReferenceNumber(AppContext.externalId);
			bean.setBatchNo(AppContext.batchNo);
			bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getStoreCode());
			// Only IC-card sales carry field 55, passed in by the caller as the "field55ForSign"
			// intent extra.
			if ("IC_CARD".equals(AppContext.cardType)) {
				bean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
			}
			String signString = ISO8583Utile.bytesToHexString(signPic);
			MeA.i("debug-sign size:" + signString.length());
			// The hex string uses two characters per byte, so the 3000-character limit allows at
			// most 1500 bytes of JBIG data. For example, 1600 bytes give 3200 characters, and the
			// send aborts with "L=3200".
			if (signString.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L="
						+ signString.length());
				return;
			}
			bean.setSwitchingData(signString);

			bean.setMsgTypeCode("22");
			pb.setUnionPayBean(bean);
			// The encoder receives this activity as its InteractWithPos, which is how MAC
			// generation reaches the card reader.
			byte[] msg = PosMessageEncoder.encoding(pb, this);
			RequestSignPicBean signRequestBean = new RequestSignPicBean();
			signRequestBean.field5 = AppContext.getDevUniqueID();
			signRequestBean.setData(msg, String.valueOf(AppContext.timeTrace),
					AppContext.lsyAmountForShow, "B02");
			MeA.i("current-purchase-time:"
					+ AppContext.timeTrace);
			LsyBusinessIshuaAPISignPicImpl signImpl = new LsyBusinessIshuaAPISignPicImpl();
			ResponseSignPicBean signerRespone = signImpl.send(signRequestBean);
			MeA.i("debug- send" + signerRespone.responseCode);
			// Success needs two checks: the service response code must be "00", and then the
			// decoded ISO 8583 response code must also be "00". A service code of "10" is reported
			// as an operator timeout (E049); any other code gives E33#code.
			if ("00".equals(signerRespone.responseCode)) {
				UnionPayBean msgRec = PosMessageDecoder.decoding(
						signerRespone.msg8583, this);
				MeA.i("debug- send2" + msgRec.responseCode);
				if ("00".equals(msgRec.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							"E32#" + msgRec.getResponseCode());
				}
			} else if ("10".equals(signerRespone.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_operator_timeout, "E049"));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						"E33#" + signerRespone.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 gets the ISO 8583 MAC error text; any other type gets the phone MAC
			// error text.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			}
		} catch (TimeOutException ex) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "" + "E48");
		}

	}

	/*********************** key ********************************/
	/*
	 * 监听系统按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so leaving always goes through the cancel confirmation.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showCancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*********************** on click ****************************/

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

	/*********************** mac *************************/
	@Override
	public String generateMacWithPos(String macData) {
		// Pads macData with 16 hex zeros (8 bytes) and asks the device to compute a MAC. The
		// result arrives asynchronously in oldMac, so this method blocks the calling thread while
		// it polls.
		AppContext.mfapi.MfcalculateMac(
				MeTools.hexString2ByteArray(macData + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int arg0, String arg1) {
						// A device error posts SIGN_FAILED with E66 and the device's error number,
						// but the polling loop below still runs until it times out.
						UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#"
								+ arg0);
					}

					@Override
					public void onCalcMacSucc(byte[] arg0) {
						try {
							// The device's MAC bytes are stored as US-ASCII text. If decoding
							// fails, oldMac keeps its previous value.
							oldMac = new String(arg0, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
		// poll for the new mac; an interrupted sleep is not counted as an attempt
		int i = 0;
		// Allows 101 counted sleeps of 200 ms, about 20 s in total. On timeout the method returns
		// the previous mac, which is null on the first call.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	@Override
	protected void onPause() {
		// Closes the progress dialog so it does not outlive the visible activity.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		// Asks for a garbage collection and drops the handler reference as the activity closes, so
		// later reads of handler see null.
		System.gc();
		this.handler = null;
		super.finish();
	}
}
