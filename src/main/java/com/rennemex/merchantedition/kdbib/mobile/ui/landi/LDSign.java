/*
 * Captures a customer's on-screen signature, turns it into a compressed JBIG image and uploads it
 * as a signature message for the transaction named by retrievalReferenceNumber. setupViews reads
 * the intent extras, and for return and supplement flows it copies the stored order into
 * AppContext globals. In the return flow (signFlag 0) it goes straight to buildData on a
 * background thread, using data saved earlier. In the other flows the confirm button runs btnClick
 * and then takeScreenShot on a worker thread, which builds the image and calls buildData.
 * buildData encodes and sends the request and posts SIGN_SUCCESS, SIGN_FAILED or NO_SIGNAGUTER to
 * handler, which picks the next screen.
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
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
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
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.jni.JbigTools;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 上送签名图片
 */
public class LDSign extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes that worker threads post to handler. NO_SIGNAGUTER only shows a toast and
	 * keeps this screen open.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;
	private ElecSign elecSign = null;
	private String fileDir;
	/**
	 * Working files in the app's files directory, set in setupViews: the raw BMP written by
	 * Compressor, the monochrome BMP written by BitmapConvertor, and the JBIG output read into
	 * signPic.
	 */
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;

	// 对于消费，预授权 ： 2
	// 对于退货 ： 0
	// 补缴则是1
	private int signFlag = 2;
	/**
	 * Order passed in for flags 0 and 1. It stays null in the consume/pre-auth flow (2).
	 */
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

	/**
	 * Used both as the reference sent to the server and as the suffix of the local storage keys
	 * "sign_f55_" and "sign_pic_". For flags 0 and 1 it is replaced by the order's orderNo.
	 */
	private String retrievalReferenceNumber;

	/**
	 * JBIG bytes, filled only by takeScreenShot. The return flow never fills it and reads the
	 * saved hex string instead.
	 */
	private byte[] signPic;

	private String field55ForSign;
	private String activityFlag;
	/**
	 * Defaults to 21. The value 92 sends every result to UIRzInfoActivity instead of the result
	 * dialog.
	 */
	private int currentBusinessType;

	private String cardType;

	/**
	 * Last MAC returned by generateMacWithPos. The reader callback writes oldMac, and the polling
	 * loop compares the two to spot a fresh result.
	 */
	private String mac = null;

	private String oldMac = null;

	/**
	 * Built in a field initializer, so it is tied to the main thread's looper and handleMessage
	 * runs on the UI thread. Every message closes the progress dialog and sets
	 * AppContext.updateOrders before branching.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			Intent intent;
			AppContext.updateOrders = true;

			switch (msg.what) {

			// Outside type 92, a failure deletes only the JBIG file. The field 55 and signature
			// hex saved by buildData stay in local storage under this reference number.
			case SIGN_FAILED:
				if(currentBusinessType == 92){
					deleteTempFile(true);
					intent = new Intent(LDSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
				}else{
					deleteTempFile(false);
					// msg.obj carries the error text or code. A null obj becomes "" so the
					// formatted message does not show "null".
					String signMsg = msg.obj == null ? "" : (String) msg.obj;

					if("kc".equals(activityFlag)){
						intent = new Intent(LDSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "succ");
						startActivity(intent);
						finish();
					}else{
						showResultDialog(getString(R.string.sign_failed, signMsg));
					}
				}
				break;
			case SIGN_SUCCESS:
				if(currentBusinessType == 92){
					deleteTempFile(true);
					intent = new Intent(LDSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
				}else{
					deleteTempFile(true);

					if("kc".equals(activityFlag)){
						intent = new Intent(LDSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "succ");
						startActivity(intent);
						finish();
					}else {
						showResultDialog(getString(R.string.sign_success));
					}
				}
				break;

			// Used when image conversion fails. The text passed in msg.obj is not shown here, only
			// the plz_sign toast.
			case NO_SIGNAGUTER:
				MeTools.showToast(LDSign.this, getString(R.string.plz_sign));
				break;
			}
		}
	};

	/**
	 * Always removes the JBIG file. When hasfo is true it also deletes the two entries buildData
	 * saved, using the same "sign_f55_"/"sign_pic_" plus reference-number keys.
	 */
	private void deleteTempFile(boolean hasfo) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (hasfo) {
			MeA.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(LDSign.this, "sign_f55_" + retrievalReferenceNumber);

			MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
			AppContext.commonDelData(LDSign.this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		setupViews();
	}

	/**
	 * Must run before any upload, because it sets the file paths, signFlag and the reference
	 * number that buildData and deleteTempFile read.
	 */
	private void setupViews() {
		TextView amountShow = (TextView) findViewById(R.id.amount);
		amountShow.setText(AppContext.amountForShow);

		AlwaysMarqueeTextView customerName = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
		customerName.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		field55ForSign = intent.getStringExtra("field55ForSign");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		// buildData reads pan, amount, batch and trace from AppContext rather than from the order,
		// so these globals are overwritten here with the stored order's values.
		if (signFlag == 0 || signFlag == 1) {// 退货和补缴 ，读取交易数据
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");

			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;

		}
		// The return flow needs no new drawing: the saved picture is re-sent at once. It runs on a
		// thread because buildData does blocking network I/O.
		if (signFlag == 0) {// 退货
			MeTools.showDialogUnCancelable(this);
			// 上送签名报文
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();
		} else {
			byte[] tmp = null;

			if (signFlag == 0 || signFlag == 1) {// 退货和补缴
				// orderTime.substring(5,10) takes the "MM-DD" part of a "YYYY-MM-DD..." string,
				// and removing the dash gives "MMDD", which is followed by orderNo. BCD packs two
				// digits per byte, so this needs at least 16 digits for the eight bytes copied
				// below.
				tmp = ISO8583Utile.string2Bcd(toSignOrderInfo.orderTime.substring(5, 10).replace("-", "")
						+ toSignOrderInfo.orderNo);
			} else {
				tmp = ISO8583Utile.string2Bcd(getIntent().getStringExtra("uniqueSrc"));
			}

			byte[] sourcePanSerialByte1 = new byte[4];
			byte[] sourcePanSerialByte2 = new byte[4];
			System.arraycopy(tmp, 0, sourcePanSerialByte1, 0, 4);
			System.arraycopy(tmp, 4, sourcePanSerialByte2, 0, 4);

			// 异或
			byte[] xorResult = ISO8583Utile.getXorbyte(sourcePanSerialByte1, sourcePanSerialByte2, 4);
			elecSign.setWaterMarkText(ISO8583Utile.bytesToHexString(xorResult));
		}

	}

	/**
	 * Both buttons finish this activity. "Next" opens ConsumeScreenVip when the VIP flag is "S" or
	 * "Y", and ConsumeScreen otherwise. The other button opens the order list.
	 */
	private void showResultDialog(String result) {
		MeTools.closeDialog();

		elecSign.setEnabled(true);
		new SignDialog.Builder(LDSign.this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						if(TextUtils.equals("S",AppContext.getVipFlag()) || TextUtils.equals("Y",AppContext.getVipFlag())){
							Intent intent = new Intent(LDSign.this,ConsumeScreenVip.class);
							intent.putExtra("content",AppContext.getVipContent());
							startActivity(intent);
						}else {
							startActivity(new Intent(LDSign.this, ConsumeScreen.class));
						}
						finish();
					}

				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
								int which) {
				dialog.dismiss();
				startActivity(new Intent(LDSign.this, MeOrderScreen.class));
				finish();
			}
		}).create().show();

	}

	/**
	 * Shown when Back is pressed in flow 2. Confirming leaves without uploading (type 92 goes to
	 * UIRzInfoActivity, others to the order list). The negative button only closes the dialog so
	 * signing can continue.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.me_dialog_content, null);
		((TextView) contentView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(contentView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(currentBusinessType == 92) {
							Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
							intent.putExtra("ICFlag", cardType);
							startActivity(intent);
						} else {
							startActivity(new Intent(LDSign.this, MeOrderScreen.class));
						}
						finish();
					}

				})
				.setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				})
				.create().show();
	}

	/**
	 * Checks in order: something is drawn, the watermark check passes, the network is up, and the
	 * M35 reader is linked. If the reader is not linked it opens BtSearchLandi with request code
	 * 200, and onActivityResult calls this method again on RESULT_OK.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			MeTools.showToast(LDSign.this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(LDSign.this, getString(R.string.resign_tips));
			return;
		}
		if (MeTools.isNetAvail(LDSign.this)) {

			if (MeTools.checkBtLink(MeDevizeType.M35)) {
				MeTools.showDialogUnCancelable(this);
				// 上送签名报文
				new Thread() {
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							// Any exception from the image steps is shown as the NO_SIGNAGUTER
							// toast. buildData catches its own failures and reports them as
							// SIGN_FAILED.
							MeA.e("sign err:", e);

							UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
									getString(R.string.sign_failed, "F6"));
						}
					}
				}.start();
			} else {// 去连接蓝牙
				Intent intent = new Intent(LDSign.this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			}

		} else {
			MeTools.toastNoNetWork(LDSign.this);
		}
	}

	/**
	 * Chain of steps: canvas bitmap, then black and white, then Compressor byte matrix, then a BMP
	 * at srcmapPath. That BMP is decoded again, made monochrome at monochromeMapPath and turned
	 * into JBIG at jbgPath by bmp2jbg, where status 0 means success. The JBIG bytes go into
	 * signPic and buildData is called.
	 */
	public void takeScreenShot() throws Exception {

		Bitmap bm = null;

		bm = elecSign.getViewBitmap(true);

		if (bm == null) {
			Tools.showNotify(LDSign.this, "Bitmap bm = elecSign.getViewBitmap(true) is null");
			MeTools.closeDialog();
		}

		Bitmap inputBitmap = PicTools.convertToBlackWhite(bm);
		if (inputBitmap == null) {
			Tools.showNotify(LDSign.this, " Bitmap bitmap = PicTools.convertToBlackWhite(bm) is null");
			MeTools.closeDialog();
		}

		byte[][] signResult = Compressor.img2Byte(inputBitmap);
		// The bitmap is no longer needed once compressed, because the next steps decode the image
		// from the written file.
		inputBitmap.recycle();
		if (signResult == null) {
			Tools.showNotify(LDSign.this, "imgData is null");
			MeTools.closeDialog();
		}
		if (signResult.length == 0) {
			Tools.showNotify(LDSign.this, "imgData length is 0");
			MeTools.closeDialog();
		}

		Compressor.writeBytesToBmp(signResult, srcmapPath);

		inputBitmap = null;

		try {
			inputBitmap = BitmapFactory.decodeFile(srcmapPath);
			if (inputBitmap == null) {
				// Second attempt at the same file: openFileInput("sign.bmp") opens the file in the
				// files directory that srcmapPath points to.
				InputStream inputStream = openFileInput("sign.bmp");
				inputBitmap = PicTools.getBitmap(inputStream,this);
			}
		} catch (Exception e) {
			MeA.e("BitmapFactory.decode exception" + e);
		}

		if (inputBitmap != null) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {
					signPic = MeTools.readFileSdcard(jbgPath);
					buildData();
				} else {
					Tools.showNotify(LDSign.this,
							"int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath)" + status);
					UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
				}
			} else {
				Tools.showNotify(LDSign.this, "boolean flag = convertor.convertBitmap(inputBitmap,monochromeMapPath); false" + flag);
				UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
			}
		} else {
			Tools.showNotify(LDSign.this, "inputBitmap is null");
			Tools.showNotify(LDSign.this, "inputBitmap is null");
			UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
		}

	}

	/**
	 * Builds a SIGNATURE transaction whose picture and field 55 depend on signFlag, encodes it
	 * into field59 and wraps it with device and login keys. It sends the request, then checks the
	 * outer server code and the decoded ISO 8583 response code. Every outcome, including
	 * exceptions, ends in one handler message.
	 */
	private void buildData() {

		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			extendPayBean.setTransType(TransType.SIGNATURE);

			// mpos bean
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// For flow 2, field 55 (IC cards only) and the signature hex are saved under the
			// reference number before sending. A later return (flag 0) reads these entries back.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					MeA.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
					AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
					MeA.i("save sign-f55 data to local, value:***");
					// mpos bean
					unionPayBean.setICSystemRelated(field55ForSign);
				}
				MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
				String signHex = ISO8583Utile.bytesToHexString(signPic);
				MeA.i("debug- sign size:" + signHex.length());
				// Hex uses two characters per byte, so any JBIG image over 1500 bytes is rejected.
				// The signature hex is then never saved or sent.
				if (signHex.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signHex);
				MeA.i("save sign-pic data to local, value:" + signHex);
				// mpos bean
				unionPayBean.setSwitchingData(signHex);
			} else if (signFlag == 1) {// 补缴
				String signHex = ISO8583Utile.bytesToHexString(signPic);
				MeA.i("debug- sign size:" + signHex.length());
				if (signHex.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signHex);
				MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
				MeA.i("save sign-pic data to local, value:" + signHex);
				// mpos bean
				unionPayBean.setSwitchingData(signHex);
			} else if (signFlag == 0) {// 退货。都是从本地读取
				// The return flow rebuilds the request only from what flow 2 saved under this
				// reference number.
				MeA.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
				field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
				MeA.i("read sign-f55 data from local, value:***");
				// mpos bean
				unionPayBean.setICSystemRelated(field55ForSign);

				MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
				String signStr = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
				MeA.i("read sign-pic data from local, value:" + signStr);
				// mpos bean
				unionPayBean.setSwitchingData(signStr);
			}
			// Message type code "22" is set for every signFlag.
			unionPayBean.setMsgTypeCode("22");

			extendPayBean.setUnionPayBean(unionPayBean);
			// The encoder receives this activity as its InteractWithPos, whose generateMacWithPos
			// asks the card reader for a MAC.
			byte[] field59 = PosMessageEncoder.encoding(extendPayBean, this);

			// 构造bean
			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();

			// 真正的交易流水号获取逻辑
			if (signFlag == 0 || signFlag == 1) {// 退货和补缴
				// Flags 0 and 1 pass the fixed value "3000". Flow 2 passes the purchase's
				// AppContext.timeTrace.
				requestSignPicBean.setData(field59, "3000");
			} else {// 消费和预授权
				requestSignPicBean.setData(field59, String.valueOf(AppContext.timeTrace));
			}
			LDSign.printLog(requestSignPicBean);
			MeA.i("current-purchase-time:" + AppContext.timeTrace);

			// 发起网络请求
			ResponseSignPicBean responseSignPicBean;
			if("kc".equals(activityFlag)){
				// The "kc" activity flag sends through BusinessSJCzSignPicImpl, and every other
				// flow through BusinessSignPicImpl.
				responseSignPicBean = new BusinessSJCzSignPicImpl().send(requestSignPicBean);
			}else {
				responseSignPicBean = new BusinessSignPicImpl().send(requestSignPicBean);
			}
			LDSign.printLog(requestSignPicBean);
			MeA.i("debug- send" + responseSignPicBean.responseCode);
			// Two checks are needed for success: the outer server code must be "00", and then the
			// decoded 8583 response code must also be "00". For example, outer "00" with inner
			// "51" posts "E68#51". Outer "01" or "02" maps to the phone MAC error, and any other
			// outer code posts "E69#" plus that code.
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean responseUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				MeA.i("debug- send2" + responseUnionPayBean.responseCode);
				if ("00".equals(responseUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + responseUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
			}

		} catch (MacCheckException e) {
			// errorType 1 gets the phone MAC text, and every other MAC error gets the 8583 MAC
			// text. A timeout shows the network error, and any other exception posts "E70".
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The volume keys are consumed and do nothing. Back in flows 0 and 1 opens the order list
		// directly, while flow 2 asks for confirmation first.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (signFlag == 0 || signFlag == 1) {// 退货和补缴
				startActivity(new Intent(LDSign.this, MeOrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}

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
			break;
		}

	}

	@Override
	public String generateMacWithPos(String dataForMac) {
		// Appends 16 hex zeros (eight zero bytes) to the data. It then starts the reader's
		// asynchronous MAC calculation and blocks the calling thread until a result arrives.
		byte[] dataByteArray = MeTools.hexString2ByteArray(dataForMac + "0000000000000000");
		AppContext.landiMPOS.calculateMac(dataByteArray, new BasicReaderListeners.CalcMacListener() {
			@Override
			public void onError(int errorCode, String message) {
				MeA.i("计算mac失败:" + errorCode + "," + message);

				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#" + errorCode);
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {

				try {
					// The reader returns the MAC as ASCII bytes. US-ASCII is always supported, so
					// the catch is never reached.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}

				MeA.i("get mac:" + oldMac);
			}
		});

		// 等待信号
		int time = 0;
		// Polls every 200 ms and gives up after 101 tries (about 20 seconds). A result equal to
		// the MAC from the previous call is not treated as new. On timeout or reader error the
		// previous mac is returned, which is null on the first call.
		while (true) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				time++;
				if (time > 100) {
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog left open when the screen leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		System.gc();
		// The handler reference is dropped when the activity finishes.
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 200 is the Bluetooth search started by btnClick. A successful link retries the
		// confirm step without another tap.
		if (resultCode == RESULT_OK) {
			if (requestCode == 200) {
				btnClick();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs the request for debugging. Sensitive fields appear only as "***", and most values are
	 * read from AppContext rather than from the bean.
	 */
	public static void printLog(RequestSignPicBean requestTransBean) {
		MeA.i(new StringBuffer()
				.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
				.append(" requestTransBean.field5 " + requestTransBean.field5)
				.append(" .idNoForCCPB ***")
				.append(" .batchNo " + AppContext.batchNo)
				.append(" .creditCardNoField48 ***")
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount)
				.append(" .field55 ***")
				.append(" .panSerial ***")
				.append(" .validity ***")
				.toString());
	}

}
