/*
 * Captures a handwritten signature for a card payment, turns it into a JBIG image and uploads it
 * with the transaction fields as an ISO 8583 signature message. The intent's signFlag picks the
 * mode. With 2 (the default) the signature follows a fresh payment. With 1 an existing order is
 * re-signed. With 0 data saved earlier for an order is resent at once, without drawing. After the
 * confirm button, btnClick checks the drawing and the links, then a worker thread runs
 * takeScreenShot and buildData, and the outcome comes back to the handler as a message.
 * Transaction fields come from AppContext statics, and the signature data is kept in local storage
 * under keys built from the retrieval reference number.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.dornenex.pos.listener.CalcMacListener;
import com.bramelin.mobile.jni.JbigTools;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ICSign extends Activity implements View.OnClickListener, InteractWithPos{
	private ElecSign elecSign = null;
	/**
	 * Result codes carried in Message.what from the worker and MAC threads to the handler;
	 * NO_SIGNAGUTER only toasts a prompt, while the other two end the flow.
	 */
	private static final int NO_SIGNAGUTER = -2;
	private static final int SIGN_FAILED = -1;
	private static final int SIGN_SUCCESS = 1;
	private String activityFlag = null;
	private String cardType = null;
	private String srcmapPath = null;
	private String jbgPath = null;
	private byte[] signPic = null;
	private String fileDir = null;
	private String monochromeMapPath = null;
	private int currentBusinessType;
	/**
	 * Mode selector read from the intent in setupViews; only 0, 1 and 2 are handled in buildData,
	 * and 0 and 1 also require a toSignOrderInfo extra.
	 */
	private int signFlag = 2;
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
	private String field55ForSign;
	private String retrievalReferenceNumber;
	/**
	 * The handler is created while the activity is built, so its messages are handled on the main
	 * thread. Each message first closes the progress dialog and sets AppContext.updateOrders,
	 * whatever the result.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			AppContext.updateOrders = true;

			int signResult = msg.what;
			switch (signResult) {
				case SIGN_SUCCESS:
					// Business type 92 goes back to UIRzInfoActivity with the card type on both
					// success and failure, and its stored signature data is always deleted.
					if (ICSign.this.currentBusinessType == 92) {
						ICSign.this.deleteTempFile(true);
						Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						ICSign.this.startActivity(intent);

						finish();
					} else {
						// A success removes the stored field 55 and picture entries, because the
						// server now holds the signature.
						ICSign.this.deleteTempFile(true);
						if ("kc".equals(activityFlag)) {
							Intent intent = new Intent(ICSign.this, UIKcSuccessOrFail.class);
							intent.putExtra("state", "succ");
							ICSign.this.startActivity(intent);
							finish();
						} else {
							ICSign.this.showResultDialog(ICSign.this.getString(R.string.sign_success));
						}
					}
					break;
				case SIGN_FAILED:
					if (ICSign.this.currentBusinessType == 92){
						ICSign.this.deleteTempFile(true);
						Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						ICSign.this.startActivity(intent);
						finish();
					} else {
						// On failure the stored entries are kept, so a later run with signFlag 0
						// can read them back and resend; only the temporary JBIG file goes.
						ICSign.this.deleteTempFile(false);
						// A failure sent without text shows the sign_failed string with an empty
						// detail.
						String errorMsg = msg.obj == null ? "" : (String) msg.obj;
						if ("kc".equals(activityFlag)){
							Intent intent = new Intent(ICSign.this, UIKcSuccessOrFail.class);
							intent.putExtra("state","succ");
							ICSign.this.startActivity(intent);
							finish();
						}else {
							ICSign.this.showResultDialog(ICSign.this.getString(R.string.sign_failed, errorMsg));
						}
					}
					
					break;
				case NO_SIGNAGUTER:
					MeTools.showToast(ICSign.this, ICSign.this.getString(R.string.plz_sign));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Always tries to remove the JBIG file under jbgPath. When isDelSignData is true it also drops
	 * the two keyed entries that buildData saved, so the key must match the one used when saving
	 * (a null reference number gives "sign_f55_null").
	 */
	private void deleteTempFile(boolean isDelSignData) {
		File tempJBGFile = new File(jbgPath);
		if (tempJBGFile.exists()) {
			tempJBGFile.delete();
		}
		if (isDelSignData) {
			MeA.i("del sign-f55 data from local, key:"
					+ "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			MeA.i("del sign-pic data from local, key:"
					+ "sign_pic_" + retrievalReferenceNumber);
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
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
		// All image files live in the app's private files directory, which is why takeScreenShot
		// can also reopen sign.bmp through openFileInput.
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
		// For order-based modes the order record overrides the AppContext amount, card, batch and
		// trace fields and the reference number, so buildData sends the order's values rather than
		// those of the last payment.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount =
					MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}
		// Mode 0 draws nothing: it shows a blocking dialog and resends the stored data on a worker
		// thread straight from onCreate.
		if (signFlag == 0) {
			MeTools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();

		} else {
			// Only modes 1 and 2 reach here. For mode 1 the watermark source is characters 5 to 9
			// of orderTime ("MM-dd" in a "yyyy-MM-dd" string, dashes removed) followed by orderNo.
			// Mode 2 takes uniqueSrc from the intent.
			String uniqSrc = (signFlag == 0 || signFlag == 1 ?
					toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + toSignOrderInfo.orderNo :
					getIntent().getStringExtra("uniqueSrc"));
			// BCD packs two digits per byte, so the source needs at least 16 digits to fill both
			// 4-byte halves. The halves are XORed byte by byte: for example 0x12 ^ 0x11 gives
			// 0x03, and the four result bytes become an 8-character hex watermark.
			byte[] uniqueSrc = ISO8583Utile.string2Bcd(uniqSrc);
			byte[] leftBytes = new byte[4];
			byte[] rightBytes = new byte[4];
			System.arraycopy(uniqueSrc, 0, leftBytes, 0, 4);
			System.arraycopy(uniqueSrc, 4, rightBytes, 0, 4);
			String tempWaterMask = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(leftBytes, rightBytes, 4));

			elecSign.setWaterMarkText(tempWaterMask);
		}
	}

	/**
	 * Re-enables the canvas and offers two ways out. The next sale opens ConsumeScreenVip, passing
	 * the VIP content, when the VIP flag is "S" or "Y", and ConsumeScreen otherwise. The other
	 * button opens the order list.
	 */
	private void showResultDialog(String msg) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);

		new SignDialog.Builder(ICSign.this)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (TextUtils.equals("S", AppContext
								.getVipFlag())
								|| TextUtils.equals("Y",
								AppContext.getVipFlag())) {
							Intent mainIntent = new Intent(
									ICSign.this, ConsumeScreenVip.class);
							mainIntent.putExtra("content", AppContext.getVipContent());
							ICSign.this.startActivity(mainIntent);
						} else {
							ICSign.this.startActivity(new Intent(ICSign.this,
									ConsumeScreen.class));
						}
						finish();
					}
				})
				.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ICSign.this.startActivity(new Intent(ICSign.this,
								MeOrderScreen.class));
						finish();
					}
				}).create().show();
	}

	/**
	 * Asks for confirmation before leaving without a signature. Confirming returns to
	 * UIRzInfoActivity for business type 92 and to the order list otherwise. The resume button
	 * only dismisses the dialog, so the drawing stays on the canvas.
	 */
	private void showCancelDialog() {
		LayoutInflater li = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vc = li.inflate(R.layout.me_dialog_content, null);
		((TextView) vc.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(vc).setPositiveButton(
				R.string.btn_ok,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (currentBusinessType == 92) {
							Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
							intent.putExtra("ICFlag", cardType);
							ICSign.this.startActivity(intent);
						} else {
							ICSign.this.startActivity(new Intent(ICSign.this,
									MeOrderScreen.class));
						}
						finish();
					}
				}).setNegativeButton(R.string.resume_sign,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: something is drawn, it
	 * passes the watermark check, it has at least 3 strokes, and the network is up.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			MeTools.showToast(this,
					getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this,
					getString(R.string.resign_tips));
			return;
		}
		if (elecSign.getStrokeCount() < 3) {
			MeTools.showToast(this,
					getString(R.string.stroke_limit));
			return;
		}

		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}

		// Without a linked IC reader, the Bluetooth search screen opens with request code 200, and
		// onActivityResult calls this method again so every check reruns.
		if (!MeTools.checkBtLink(MeDevizeType.IC)) {
			Intent btIntent = new Intent(this, BtSearchTy.class);
			btIntent.putExtra("REQUEST_CODE",
					200);
			startActivityForResult(btIntent, 200);
		} else {
			MeTools.showDialogUnCancelable(this);
			// Image conversion and the upload run off the main thread. Any exception is reported
			// as NO_SIGNAGUTER, and the handler shows only the plz_sign toast for it, ignoring the
			// attached text.
			new Thread() {
				public void run() {
					try {
						takeScreenShot();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
								getString(R.string.sign_failed, "F6"));
					}
				}
			}.start();
		}
	}

	/**
	 * Pipeline: view bitmap to black and white, written as sign.bmp, decoded again, converted to a
	 * monochrome bmp, then compressed to JBIG; buildData runs only when every step succeeds,
	 * otherwise an exception is thrown so the caller reports the failure.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] byteArr = Compressor.img2Byte(bitmap);
		// The pixel data is already copied into byteArr, so the bitmap can be released before the
		// file is written.
		bitmap.recycle();
		Compressor.writeBytesToBmp(byteArr, srcmapPath);
		bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(srcmapPath);
			if (bitmap == null) {
				// If decodeFile returns null, the same sign.bmp is read again as a stream from the
				// private files directory.
				InputStream ins = openFileInput("sign.bmp");
				bitmap = PicTools.getBitmap(ins, ICSign.this);
			}
		} catch (Exception e) {
			MeA.e("BitmapFactory.decode exception" + e);
		}

		if (bitmap != null) {
			BitmapConvertor mapConvertor = new BitmapConvertor();
			boolean isCon = mapConvertor.convertBitmap(bitmap, monochromeMapPath);
			if (isCon) {
				// Only a return value of 0 from bmp2jbg counts as success; anything else falls
				// through to the exception below.
				int convert = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (convert == 0) {
					signPic = MeTools
							.readFileSdcard(jbgPath);
					// buildData runs on this same worker thread and posts its own result, so
					// returning here skips the exception.
					buildData();
					return;
				}
			}
		}
		throw new Exception("sign image conversion failed");
	}

	private void buildData() {
		try {
			// Cleared first so a failed MAC from an earlier attempt does not stop this one.
			macFailed = false;
			ExtendPayBean transEntity = new ExtendPayBean();
			UnionPayBean data = new UnionPayBean();
			transEntity.setTransType(TransType.SIGNATURE);

			data.setPan(AppContext.debitCardNoField2);
			data.setAmount(AppContext.amount);
			data.setRetrievalReferenceNumber(retrievalReferenceNumber);
			data.setBatchNo(AppContext.batchNo);
			data.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			data.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			data.setCardAcceptorId(AppContext.getStoreCode());
			String signHexStr;
			// For a fresh payment, an IC card's field 55 is saved before sending, and so is the
			// picture unless it is too long. If the upload fails, mode 0 can later resend exactly
			// the same data.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					MeA.i("save sign-f55 data to local, key:"
							+ "sign_f55_" + retrievalReferenceNumber);
					AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber,
							field55ForSign);
					MeA.i("save sign-f55 data to local, value:"
							+ "***");
					data.setICSystemRelated(field55ForSign);
				}

				MeA.i("save sign-pic data to local, key:"
						+ "sign_pic_" + retrievalReferenceNumber);
				signHexStr = ISO8583Utile.bytesToHexString(signPic);
				MeA.i("debug- sign size:" + signHexStr.length());
				// 3000 hex characters are 1500 bytes of JBIG data; a longer signature fails with
				// the data_too_long message, and nothing is saved or sent.
				if (signHexStr.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signHexStr);
				MeA.i("save sign-pic data to local, value:" +
						signHexStr);
				data.setSwitchingData(signHexStr);
			} else if (signFlag == 1) {
				signHexStr = ISO8583Utile.bytesToHexString(signPic);
				MeA.i("debug- sign size:" + signHexStr.length());
				if (signHexStr.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signHexStr);
				MeA.i("save sign-pic data to local, key:"
						+ "sign_pic_" + retrievalReferenceNumber);
				MeA.i("save sign-pic data to local, value:" +
						signHexStr);
				data.setSwitchingData(signHexStr);
			} else if (signFlag == 0) {
				MeA.i("read sign-f55 data from local, key:"
						+ "sign_f55_" + retrievalReferenceNumber);
				field55ForSign = AppContext.commonReadData(this,
						"sign_f55_" + retrievalReferenceNumber);
				MeA.i("read sign-f55 data from local, value:"
						+ "***");
				data.setICSystemRelated(field55ForSign);

				MeA.i("read sign-pic data from local, key:"
						+ "sign_pic_" + retrievalReferenceNumber);
				String signHexStrP = AppContext.commonReadData(this,
						"sign_pic_" + retrievalReferenceNumber);
				MeA.i("read sign-pic data from local, value:" +
						signHexStrP);
				data.setSwitchingData(signHexStrP);
			}
			data.setMsgTypeCode("22");
			transEntity.setUnionPayBean(data);
			byte[] msg8583 = PosMessageEncoder.encoding(
					transEntity, ICSign.this);
			// A MAC failure has already posted SIGN_FAILED through generateMacWithPos, so
			// returning here avoids a second result message.
			if (macFailed) {
				return;
			}
			RequestSignPicBean requestTransBean = new RequestSignPicBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			// Order-based modes pass the fixed value "3000" as the second argument of setData, and
			// a fresh payment passes AppContext.timeTrace.
			if (signFlag == 0 || signFlag == 1) {
				requestTransBean.setData(msg8583, "3000");
			} else {
				requestTransBean.setData(msg8583, String.valueOf(AppContext.timeTrace));
			}
			printLog(requestTransBean);
			MeA.i("current-purchase-time:" + AppContext.timeTrace);
			ResponseSignPicBean responseBean;
			// Flows started with activity_flag "kc" upload through BusinessSJCzSignPicImpl, and
			// all others through BusinessSignPicImpl.
			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl sjCzSignPicImpl = new BusinessSJCzSignPicImpl();
				responseBean = sjCzSignPicImpl.send(requestTransBean);
			} else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseBean = businessSignPicImpl.send(requestTransBean);
			}
			printLog(requestTransBean);
			MeA.i("debug- send" + responseBean.responseCode);
			// Success needs "00" twice: first in the transport response code, then in the response
			// code of the decoded ISO 8583 reply. Other codes end up as E68# or E69# plus the
			// code.
			if ("00".equals(responseBean.responseCode)) {
				UnionPayBean respDataBean = PosMessageDecoder
						.decoding(responseBean.msg8583, ICSign.this);
				MeA.i("debug- send2" +
						respDataBean.responseCode);
				if ("00".equals(respDataBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							"E68#" +
									respDataBean.getResponseCode());
				}

			} else if ("01".equals(responseBean.responseCode)
					|| "02".equals(responseBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						"E69#" + responseBean.responseCode);
			}
		} catch (MacCheckException e) {
			// MacCheckException with errorType 1 shows error_phone_mac, and any other errorType
			// shows error_msg_8583_mac.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			// An exception thrown after a MAC failure is only logged, because that failure has
			// already been reported.
			if (macFailed) {
				return;
			}
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// Order-based modes go straight back to the order list, while a fresh payment first asks
		// for confirmation through showCancelDialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * These three fields are volatile because the reader callback thread writes them while the
	 * worker thread polls them.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	@Override
	public String generateMacWithPos(String tempStr) {
		// Eight zero bytes (16 hex zeros) are appended to the hex input before it goes to the
		// reader.
		byte[] input = MeTools.hexString2ByteArray(tempStr + "0000000000000000");
		oldMac = null;
		mac = null;
		// Resetting all three fields stops a MAC from an earlier call from being returned for this
		// message.
		macFailed = false;
		AppContext.AcApi.acI21bCalculateMac(input, new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				// Reports a reader error only once, as E66# plus the error code; macFailed also
				// makes the polling loop stop early.
				if (macFailed) {
					return;
				}
				macFailed = true;
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						"E66#" + errorCode);
			}

			@Override
			public void onCalcMacSucc(byte[] info) {
				try {
					// If the bytes cannot be decoded, oldMac stays null and the loop below ends by
					// timing out.
					oldMac = new String(info, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// Poll until the POS callback delivers a new MAC
		for (int i = 0; i <= 100; ++i) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac
						+ ",mac:" + mac);
				if (macFailed) {
					break;
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				continue;
			}
		}
		// A timeout is reported as plain E66 and sets macFailed, which buildData reads after
		// encoding.
		if (mac == null && !macFailed) {
			macFailed = true;
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66");
		}
		MeA.i("generate mac: " + mac);
		// Returns null if the reader failed or no MAC arrived in time.
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Clearing the canvas also resets the stroke count that btnClick checks against 3.
			case R.id.clear:
				elecSign.setStrokeCount(0);// 清除签名则重置笔顺计数器
				elecSign.clearCanvas();
				break;
			case R.id.sign_sure:
				btnClick();
				break;
			default:
				break;
		}
	}

	/**
	 * Closes any progress dialog when the screen loses focus.
	 */
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}

	/**
	 * Request code 200 matches the Bluetooth search started in btnClick. On RESULT_OK the whole
	 * confirmation runs again, starting with the signature checks.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 200){
			btnClick();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a single log line for the upload. Operator code, field 5, batch, store, terminal,
	 * trace, amount and PAN serial are written as they are, while keys, card data, track data,
	 * field 55, validity and PIN block are replaced by "***". buildData calls it before and after
	 * the send.
	 */
	public static void printLog(RequestSignPicBean sendBean) {
		StringBuffer debugInfo = new StringBuffer();
		debugInfo.append("requestTransBean.operatorCode:" + sendBean.operatorCode)
				.append("  requestTransBean.macKey : " + "***")
				.append(" requestTransBean.loginKey " + "***")
				.append(" requestTransBean.field5 " + sendBean.field5)
				.append(" .idNoForCCPB " + AppContext.idNoForCCPB)
				.append(" .batchNo " + AppContext.batchNo).append(" .creditCardNoField48 " + "***")
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .track2Data " + "***")
				.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount)
				.append(" .field55 " + "***")
				.append(" .panSerial " + AppContext.panSerial)
				.append(" .validity " + "***")
				.append(" .pinBlock " + "***");
		MeA.i(debugInfo.toString());
	}
}
