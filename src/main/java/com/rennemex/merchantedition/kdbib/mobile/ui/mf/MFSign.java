/*
 * Collects a cardholder's handwritten signature for a card transaction, turns it into a compressed
 * monochrome image and sends it to the server inside an ISO 8583 signature message. The confirm
 * button runs a chain of checks. A background thread then captures the canvas, converts it through
 * BMP and JBIG files and calls buildData, which encodes and sends the message and posts one of
 * three codes to the handler on the UI thread. signFlag picks the mode: 2 signs a fresh purchase,
 * 1 signs an order picked from a list, and 0 resends image and chip data saved earlier without any
 * drawing. Card and order details reach buildData through static AppContext fields, which
 * setupViews must fill first; as an InteractWithPos, the activity also obtains MACs from the
 * Bluetooth device.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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
 * elec sign screen
 */
public class MFSign extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes posted from the worker thread to the handler; NO_SIGNAGUTER only shows a
	 * toast, while the other two end the screen.
	 */
	private final static int SIGN_SUCCESS = 1;

	private final static int SIGN_FAILED = -1;

	private final static int NO_SIGNAGUTER = -2;

	private ElecSign elecSign = null;

	/**
	 * Folder in app-private storage that holds the three intermediate signature files.
	 */
	private String fileDir;

	private String srcmapPath;

	private String jbgPath;

	private String monochromeMapPath;

	/**
	 * JBIG bytes read back from jbgPath; buildData hex-encodes them into the message's switching
	 * data.
	 */
	private byte[] signPic;

	/**
	 * Also the suffix of the stored keys "sign_f55_" and "sign_pic_", so a later resend with
	 * signFlag 0 finds the same data.
	 */
	private String retrievalReferenceNumber;

	/**
	 * When "kc", the request goes through BusinessSJCzSignPicImpl and the result screen is
	 * UIKcSuccessOrFail instead of the result dialog.
	 */
	private String activityFlag;

	private String field55ForSign;

	private String cardType;

	/**
	 * Defaults to 21; the value 92 sends every exit path to UIRzInfoActivity.
	 */
	private int currentBusinessType;

	/**
	 * 2 is a fresh purchase, 1 signs a listed order and 0 resends stored data; only 0 and 1 read
	 * toSignOrderInfo.
	 */
	private int signFlag = 2;

	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

	/**
	 * Last MAC handed out by generateMacWithPos; a new device answer counts only when it differs
	 * from this.
	 */
	private String mac = null;

	/**
	 * Written by the device callback on whatever thread it uses; the polling loop copies it into
	 * mac.
	 */
	private String oldMac = null;

	/**
	 * Runs on the UI thread, so worker threads reach the views only by posting here; it first
	 * closes the progress dialog they opened.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			MeTools.closeDialog();

			// 更新消费页面，取最新流水
			AppContext.updateOrders = true;

			switch (msg.what) {
			case SIGN_SUCCESS:
				// Business type 92 returns before deleteTempFile, so the stored keys and the JBIG
				// file stay in place on this path.
				if (currentBusinessType == 92) {
					Intent intent = new Intent(MFSign.this,
							UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					MFSign.this.startActivity(intent);
					MFSign.this.finish();
					return;
				}
				// On success the stored image and chip data are no longer needed for a resend, so
				// they are removed along with the JBIG file.
				deleteTempFile(true);
				if ("kc".equals(activityFlag)) {
					Intent intent = new Intent(MFSign.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "succ");
					MFSign.this.startActivity(intent);
					MFSign.this.finish();
				} else {
					showResultDialog(getString(R.string.sign_success));
				}

				break;
			case SIGN_FAILED:
				if (currentBusinessType == 92) {
					Intent intent = new Intent(MFSign.this,
							UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					MFSign.this.startActivity(intent);
					MFSign.this.finish();
					return;
				}
				deleteTempFile(false);
				// msg.obj carries the error text, such as "E69#" plus a server code; a missing
				// text yields an empty detail in the dialog.
				String info = msg.obj == null ? "" : (String) msg.obj;
				if ("kc".equals(activityFlag)) {
					Intent intent = new Intent(MFSign.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "succ");
					MFSign.this.startActivity(intent);
					MFSign.this.finish();
				} else {
					showResultDialog(getString(R.string.sign_failed, info));
				}

				break;
			case NO_SIGNAGUTER:
					MeTools.showToast(MFSign.this,
							getString(R.string.plz_sign));

					break;
			default:
				// does NOT need to process
			}
		}
	};

	/**
	 * Always removes the JBIG file; the stored keys go only when removeData is true, so a failed
	 * send keeps them for a later signFlag 0 resend.
	 */
	private void deleteTempFile(boolean removeData) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (removeData) {
			AppContext.commonDelData(this, "sign_f55_"
					+ retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_"
					+ retrievalReferenceNumber);
		}
	}

	/**
	 * onCreate(Bundle savedInstanceState)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_elec_sign_layout);

		setupViews();
	}

	/**
	 * Reads the intent extras into fields and, for listed orders, overwrites the AppContext
	 * transaction fields before any message is built.
	 */
	private void setupViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext
				.amountForShow);

		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());

		findViewById(R.id.clear).setOnClickListener(this);

		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

		fileDir = MFSign.this.getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		field55ForSign = intent.getStringExtra("field55ForSign");

		activityFlag = intent.getStringExtra("activity_flag");

		// A missing extra means 2, the fresh-purchase path.
		signFlag = intent.getIntExtra("signFlag", 2);

		cardType = intent.getStringExtra("ICFlag");

		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);
		// For signFlag 0 or 1 the intent must carry toSignOrderInfo; a missing one fails here with
		// a NullPointerException at its first use.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent
					.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}

		// Resend mode skips drawing: it blocks the UI with a dialog and builds the message on a
		// worker thread straight away, using the stored data.
		if (signFlag == 0) {

			MeTools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();

		} else {
			byte[] data;
			// Inside this else branch the test can only match signFlag 1; characters 5 to 9 of
			// orderTime with dashes removed, followed by the order number, form the digit string.
			if (signFlag == 0 || signFlag == 1) {
				data = ISO8583Utile.string2Bcd(toSignOrderInfo.orderTime
						.substring(5, 10).replace("-", "")
						+ toSignOrderInfo.orderNo);
			} else {
				String src = getIntent().getStringExtra("uniqueSrc");
				data = ISO8583Utile.string2Bcd(src);
			}

			// watermark is the XOR of the first and second 4 bytes
			byte[] leftBytes = new byte[4];
			byte[] rightBytes = new byte[4];
			System.arraycopy(data, 0, leftBytes, 0, 4);
			System.arraycopy(data, 4, rightBytes, 0, 4);

			// BCD packs two digits per byte, so the source needs at least 16 digits; for example,
			// bytes 12 34 56 78 XOR 11 11 11 11 give 03 25 47 69, which becomes the
			// eight-character hex watermark.
			String waterMarkText = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(
					leftBytes, rightBytes, 4));

			elecSign.setWaterMarkText(waterMarkText);
		}
	}

	/**
	 * Re-enables the canvas and lets the user either start the next sale or open the order list;
	 * both choices finish this screen.
	 */
	private void showResultDialog(String content) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);

		SignDialog.Builder dialog = new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// VIP flag "S" or "Y" opens the VIP consume screen with the stored
								// VIP content; any other value opens the plain consume screen.
								if(TextUtils.equals("S", AppContext.getVipFlag())
										|| TextUtils.equals("Y", AppContext.getVipFlag())){
									Intent intent = new Intent(
											MFSign.this,
											ConsumeScreenVip.class);
									intent.putExtra(
											"content",
											AppContext.getVipContent());
									MFSign.this.startActivity(intent);
								}else{
									MFSign.this.startActivity(new Intent(
											MFSign.this, ConsumeScreen.class));
								}
								MFSign.this.finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								MFSign.this.startActivity(new Intent(
										MFSign.this, MeOrderScreen.class));
								MFSign.this.finish();
							}
						});
		dialog.create().show();
	}

	/**
	 * 签名时点击返回按钮.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View vi = inflater.inflate(R.layout.me_dialog_content, null);

		((TextView) vi.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);

		new AlertDialog.Builder(this)
				.setCustomTitle(vi)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Confirming abandons the signature and leaves the screen, to the
								// info screen for business type 92 or to the order list otherwise.
								if (currentBusinessType == 92) {
									Intent intent = new Intent(MFSign.this,
											UIRzInfoActivity.class);
									intent.putExtra("ICFlag", cardType);
									MFSign.this.startActivity(intent);

								} else {
									MFSign.this.startActivity(new Intent(
											MFSign.this, MeOrderScreen.class));
								}
								MFSign.this.finish();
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
	 * Checks run in a fixed order, and each failure shows feedback and stops: drawn, watermark
	 * intact, network up, Bluetooth linked.
	 */
	private void btnClick() {
		// check hava sign
		if (!elecSign.isSigned()) {
			MeTools.showToast(MFSign.this, getString(R.string.sign_tips));
			return;
		}

		// check the signature picture
		if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(MFSign.this, getString(R.string.resign_tips));
			return;
		}

		// check netWork
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return ;
		}

		// check phone connect device by bluetooth
		if (!MeTools.checkBtLink(MeDevizeType.MF)) {
			// With no link, the search screen opens with request code 200; onActivityResult calls
			// this method again once it returns RESULT_OK.
			Intent intent = new Intent(this, BtSearchMF.class);
			intent.putExtra("REQUEST_CODE", 200);
			startActivityForResult(intent, 200);
			return;
		}

		MeTools.showDialogUnCancelable(MFSign.this);

		// Image work and networking stay off the UI thread; an exception here shows only the
		// "please sign" toast, because NO_SIGNAGUTER ignores its text.
		new Thread() {
			public void run() {
				try {
					takeScreenShot();
				} catch (Exception e) {
					MeA.e("sign err:", e);
					UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
							getString(R.string.sign_failed, "F6"));
				}
			};
		}.start();
	}

	/**
	 * screen shot
	 * 
	 * @throws Exception
	 */
	public void takeScreenShot() throws Exception {

		// Chain: canvas bitmap, black-and-white bitmap, byte matrix written to sign.bmp,
		// re-decoded, converted to signature.bmp, then compressed to test.jbg.
		Bitmap source = elecSign.getViewBitmap(true);

		Bitmap bitmap = PicTools.convertToBlackWhite(source);

		byte[][] value = Compressor.img2Byte(bitmap);

		bitmap.recycle();
		// save screen capture to file.
		Compressor.writeBytesToBmp(value, srcmapPath);

		// Decoding errors are only logged; a null result falls through to the NO_SIGNAGUTER
		// message at the end.
		Bitmap signManImage = null;
		try {
			signManImage = BitmapFactory.decodeFile(srcmapPath);

			// Fallback reads the same sign.bmp through openFileInput, because srcmapPath lies in
			// the private files folder.
			if (signManImage == null) {
				signManImage = PicTools.getBitmap(MFSign.this
						.openFileInput("sign.bmp"), this);
			}

		} catch (Exception e) {
			MeA.e("BitmapFactory.decode exception" + e);
		}

		if (signManImage != null) {

			BitmapConvertor bitmapConvertor = new BitmapConvertor();
			if (bitmapConvertor.convertBitmap(signManImage, monochromeMapPath)) {

				// bmp2jbg returning 0 counts as success; any other value or a failed conversion
				// ends in NO_SIGNAGUTER.
				if (JbigTools.bmp2jbg(monochromeMapPath, jbgPath) == 0) {
					this.signPic = MeTools.readFileSdcard(jbgPath);
					// buildData runs on this same worker thread, and the return keeps the
					// NO_SIGNAGUTER message below from being sent as well.
					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER);
	}

	/**
	 * Encodes a signature message, sends it, decodes the reply and posts exactly one result code
	 * to the handler; every exception becomes SIGN_FAILED.
	 */
	private void buildData() {
		try {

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

			// Fresh purchases store the image, and for IC cards field 55 too, before sending, so a
			// failed send can be repeated later with signFlag 0.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {

					AppContext.commonSaveData(this, "sign_f55_"
							+ retrievalReferenceNumber, field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);

				}

				String switchingData90 = ISO8583Utile
						.bytesToHexString(signPic);
				// 3000 hex characters equal 1500 JBIG bytes; a larger image is rejected before
				// anything is stored or sent.
				if (switchingData90.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}

				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, switchingData90);

				unionPayBean.setSwitchingData(switchingData90);

			} else if (signFlag == 1) {

				String switchingData90 = ISO8583Utile
						.bytesToHexString(signPic);
				if (switchingData90.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}

				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, switchingData90);

				unionPayBean.setSwitchingData(switchingData90);

			} else if (signFlag == 0) {
				// resend the signature data saved earlier
				field55ForSign = AppContext.commonReadData(this,
						"sign_f55_" + retrievalReferenceNumber);
				// The values come from the earlier fresh or listed-order send under the same
				// retrieval reference number.
				unionPayBean.setICSystemRelated(field55ForSign);

				unionPayBean.setSwitchingData(AppContext.commonReadData(this,
						"sign_pic_" + retrievalReferenceNumber));
			}

			unionPayBean.setMsgTypeCode("22");

			extendPayBean.setUnionPayBean(unionPayBean);

			byte[] requestData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestSignPicBean requestTransBean = new RequestSignPicBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			// Resends of listed orders pass the fixed "3000", while fresh signatures pass the
			// purchase's timeTrace.
			if (signFlag == 0 || signFlag == 1) {
				requestTransBean.setData(requestData, "3000");
			} else {
				requestTransBean.setData(requestData,
						String.valueOf(AppContext.timeTrace));
			}
			printLog(requestTransBean);

			MeA.i("current-purchase-time:"
					+ AppContext.timeTrace);
			ResponseSignPicBean responseSignPicBean;
			if ("kc".equals(activityFlag)) {
				responseSignPicBean = new BusinessSJCzSignPicImpl()
						.send(requestTransBean);
			} else {
				responseSignPicBean = new BusinessSignPicImpl()
						.send(requestTransBean);

			}

			// Two levels must both return "00": the transport response code and then the response
			// code inside the decoded ISO 8583 reply.
			if ("00"
					.equals(responseSignPicBean.responseCode)) {

				UnionPayBean msg8583r = PosMessageDecoder.decoding(
						responseSignPicBean.msg8583, this);

				if ("00".equals(msg8583r.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(
							handler,
							SIGN_FAILED,
							"E68#"
									+ msg8583r.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				// Transport codes "01" and "02" share the same error text as a phone-side MAC
				// failure.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						"E69#"
								+ responseSignPicBean.responseCode);
			}

		} catch (MacCheckException e_mac) {
			// errorType 1 reports the phone-side MAC; other values mean the reply's ISO 8583 MAC
			// did not check.
			if (1 == e_mac.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));

			} else {// msg8583 mac check failed
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e_time) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					"E70");
		}
	}

	/**
	 * onKeyDown(int keyCode, KeyEvent event)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed so they do nothing here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Listed-order and resend modes go straight to the order list; a fresh purchase asks
			// first, since leaving abandons its signature.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(MFSign.this, MeOrderScreen.class));
				finish();

				return true;
			}
			showCancelDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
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
			// nothing to do
		}
	}

	/**
	 * Asks the Bluetooth device for a MAC and blocks the calling thread until a new value arrives
	 * or the wait runs out, so the encoder must not call it on the UI thread.
	 */
	@Override
	public String generateMacWithPos(String oriStr) {
		
		// Eight zero bytes, written as 16 hex zeros, are appended to the input before it goes to
		// the device.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(oriStr
				+ "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int rc, String fromFc) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						"E66#" + rc);
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {

				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}

		});

		// wait for the device to return a new mac
		int i = 0;
		// Polls every 200 ms for up to 101 rounds, about 20 seconds; if no new value arrives, the
		// previous MAC, or null on the first call, is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A callback value equal to the last returned MAC is treated as old, which is how
				// a fresh answer is told apart from the previous one.
				if (oldMac != null && !oldMac.equals(mac)) {

					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				continue;
			}
		}

		return mac;
	}

	/**
	 * onPause()
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// close dialog
		MeTools.closeDialog();
		super.onPause();
	}

	/**
	 * finish()
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}

	/**
	 * onActivityResult(int requestCode, int resultCode, Intent data)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful return from the Bluetooth search (request code 200) restarts the
		// confirm flow.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs the request context, printing card, key and PIN related fields as "****" and the other
	 * identifiers and amounts as plain text.
	 */
	public static void printLog(RequestSignPicBean request) {
		MeA.i(new StringBuffer()
		.append("requestTransBean.operatorCode:" + request.operatorCode)
		.append("  requestTransBean.macKey : " + "****")
		.append(" requestTransBean.loginKey " + "****")
		.append(" requestTransBean.field5 " + request.field5)
		.append(" .idNoForCCPB " + "****")
		.append(" .batchNo " + AppContext.batchNo)
		.append(" .creditCardNoField48 " + "****")
		.append(" .getStoreCode " + AppContext.getStoreCode())
		.append(" .getTerminalCode " + AppContext.getTerminalCode())
		.append(" .track2Data " + "****")
		.append(" .systemTrackingNumber "
				+ AppContext.systemTrackingNumber)
		.append(" .amount " + AppContext.amount)
		.append(" .field55 " + "****")
		.append(" .panSerial " + AppContext.panSerial)
		.append(" .validity " + "****")
		.append(" .pinBlock " + "****")
		.toString());
	}
}
