/*
 * Captures a cardholder's on-screen signature for a card transaction and sends it as an ISO 8583
 * signature message. The drawing is turned into a black-and-white bitmap, then a JBIG file, then
 * hex text. That text is packed with transaction fields from AppContext and sent by a business
 * client; the reply is decoded. signFlag selects the mode: 2 sends a freshly drawn signature, 1
 * resends a drawn signature for an existing order, and 0 resends data saved earlier without
 * drawing. Work runs on background threads, and results return through handler messages that
 * choose the next screen. Field 55 and picture data are kept under per-reference-number keys until
 * a send succeeds.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.mobile.jni.JbigTools;
import com.newland.controller.Listener.GetMACListener;

import java.io.File;

public class NLSign extends Activity implements View.OnClickListener,InteractWithPos {
	/**
	 * Created in onCreate. Background threads post SIGN_SUCCESS, SIGN_FAILED or NO_SIGNAGUTER to
	 * it, and each message first closes the progress dialog.
	 */
	private Handler handler;

	private ElecSign elecSign = null;// 电子签名画布
	private byte[] signPic;// 电子签名图片
	private int signFlag = 2; // 0:断网补刷，1：断电补刷，2：联网正常刷卡
	/**
	 * Set only when signFlag is 0 or 1, from the intent. It supplies the card number, amount,
	 * batch, trace and reference number for a resend.
	 */
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
	private String retrievalReferenceNumber;// 参考号
	private String field55ForSign;
	private int currentBusinessType;// 记录当前业务类型

	private String activityFlag;//"kc"时签名结果跳转到UIKcSuccessOrFail
	private String cardType;//IC刷卡

	/**
	 * Message codes handled by the handler's switch; any other code is ignored.
	 */
	private final static int SIGN_FAILED = -1;
	private final static int SIGN_SUCCESS = 1;
	private final static int NO_SIGNAGUTER = -2;
	/**
	 * Built in setupViews under the app's files directory. The same names are used on every
	 * attempt, so each new signature overwrites the files from the one before.
	 */
	private String fileDir;
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;
	/**
	 * oldMac is written by the reader callback and mac holds the last accepted value. A MAC counts
	 * as new only when it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 *	刷卡时MAC计算调用的方法
	 * @param msg8583 待计算MAC的报文
	 * @return mac
	 */
	@Override
	public String generateMacWithPos(String msg8583) {
		// On success the callback stores the result in oldMac. On failure it posts SIGN_FAILED
		// with the mapped error text, but the polling below still runs until it times out.
		AppContext.newLandPos.getMAC(msg8583, new GetMACListener() {
			@Override
			public void result(String data, int arg1) {
				if (arg1 == 0) {
					oldMac = data;
					MeA.i("get mac:" + oldMac);
				} else {
					MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(arg1, CodeType.NL));
					UIHelper.sendMsgToHandler(
							handler,
							SIGN_FAILED,
							AppContext.mEMsgCodeMap
									.getByCode(arg1, CodeType.NL));
				}
			}
		});
		// 轮询等待设备返回新的MAC
		boolean isContinue = true;
		int workingTime = 0;
		// Sleeps 200 ms per pass, and workingTime counts passes that found no new MAC. It stops at
		// 101 such passes, about 20.2 seconds. A reply equal to the previous MAC is treated as not
		// yet arrived.
		while (isContinue && workingTime <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac == null) {
					workingTime++;
				} else if (!oldMac.equals(mac)) {
					isContinue = false;
					mac = oldMac;
				} else {
					workingTime++;
				}
			} catch (InterruptedException e) {

			}
		}
		MeA.i("generate mac: " + mac);
		// On timeout this returns the previous mac, which is null if no MAC was ever accepted.
		return mac;

	}

	/**
	 * Always removes the JBIG file. When isClearSignData is true it also removes the stored field
	 * 55 and picture entries for this reference number. It is passed true only on success, so a
	 * failed send keeps the data for a later offline resend.
	 */
	private void deleteTempFile(boolean isClearSignData) {
		// 删除临时文件
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}

		if (isClearSignData) {
			// 联机签名成功后清掉本地存储的签名数据
			MeA.i("del sign-f55 data from local, key:sign_f55_"
					+ retrievalReferenceNumber);
			AppContext.commonDelData(NLSign.this, "sign_f55_"
					+ retrievalReferenceNumber);
			MeA.i("del sign-pic data from local, key:sign_pic_"
					+ retrievalReferenceNumber);
			AppContext.commonDelData(NLSign.this, "sign_pic_"
					+ retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				MeTools.closeDialog();

				AppContext.updateOrders = true;
				// 刷新列表标志位置1
				switch (msg.what) {
					case SIGN_SUCCESS:
						// Business type 92 always goes to UIRzInfoActivity with the card-type
						// flag, skipping the result dialog.
						if (currentBusinessType == 92) {
							deleteTempFile(true);
							Intent mIntent = new Intent(NLSign.this,
									UIRzInfoActivity.class);
							mIntent.putExtra("ICFlag",
									cardType);
							startActivity(mIntent);
							finish();
							break;
						}
						deleteTempFile(true);
						// For the "kc" flow the result screen replaces the dialog and this
						// activity closes.
						if ("kc".equals(activityFlag)) {//如果是扫码直接付款，不再返回扫码界面，关闭UIKcSuccessOrFail
							Intent intent = new Intent(NLSign.this,
									UIKcSuccessOrFail.class);
							intent.putExtra("state", "succ");
							startActivity(intent);
							finish();
						} else {
							showResultDialog(getString(R.string.sign_success));
						}
						break;

					case SIGN_FAILED:
						if (currentBusinessType == 92) {
							deleteTempFile(false);
							Intent mIntent = new Intent(NLSign.this,
									UIRzInfoActivity.class);
							mIntent.putExtra("ICFlag",
									cardType);
							startActivity(mIntent);
							finish();
							break;
						}
						deleteTempFile(false);
						String signFailedDetail;
						// A failure message without text shows an empty detail in the failure
						// string.
						if (msg.obj == null) {
							signFailedDetail = "";
						} else {
							signFailedDetail = (String) msg.obj;
						}
						if ("kc".equals(activityFlag)){
							Intent intent = new Intent(NLSign.this, UIKcSuccessOrFail.class);
							intent.putExtra("state", "fail");
							startActivity(intent);
							finish();
						}else {
							showResultDialog(getString(R.string.sign_failed, signFailedDetail));
						}
						break;
					// Only a toast is shown and the activity stays open, so the user can sign
					// again.
					case NO_SIGNAGUTER:
						MeTools.showToast(NLSign.this,
								getString(R.string.plz_sign));
						break;

					default:
						break;
				}
			}
		};
		// The layout must be set before setupViews, because setupViews looks views up by id.
		setContentView(R.layout.me_elec_sign_layout);

		setupViews();
	}

	private void setupViews() {
		// 设置交易金额
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		// 设置商户名称
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());

		// 清除按钮
		findViewById(R.id.clear).setOnClickListener(this);
		// 确认按钮
		findViewById(R.id.sign_sure).setOnClickListener(this);
		// 签名画布
		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

		// 缓存数据
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		// 获取补刷数据
		Intent mIntent = getIntent();
		// Read from the intent here, but replaced with the order number when resending.
		retrievalReferenceNumber = mIntent.getStringExtra("retrievalReferenceNumber");
		field55ForSign = mIntent.getStringExtra("field55ForSign");
		signFlag = mIntent.getIntExtra("signFlag", 2);
		activityFlag = mIntent.getStringExtra("activity_flag");
		cardType = mIntent.getStringExtra("ICFlag");
		// Defaults to 21 when the extra is missing; only 92 changes routing in this class.
		currentBusinessType = getIntent().getIntExtra(
				"currentBusinessType", 21);
		// A resend needs the toSignOrderInfo extra. Its values go into AppContext globals, which
		// buildData then reads to fill the message.
		if (signFlag == 0 || signFlag == 1) {
			// 补刷时获取订单详细信息
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) mIntent
					.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}

		// 如果是断网补刷，弹出dialog，避免进行其他操作
		if (signFlag == 0) {
			// An offline resend needs no drawing. It sends the stored data at once behind a dialog
			// the user cannot cancel, and the handler closes that dialog.
			MeTools.showDialogUnCancelable(NLSign.this);
			Thread th = new Thread() {
				@Override
				public void run() {
					buildData();
				}
			};
			th.start();
		} else {
			// The watermark source is BCD bytes. For resends they come from characters 5–9 of
			// orderTime with '-' removed, followed by the order number; otherwise they come from
			// the "uniqueSrc" extra.
			byte[] src = (signFlag == 0 || signFlag == 1) ? ISO8583Utile
					.string2Bcd(toSignOrderInfo.orderTime.substring(5, 10)
							.replace("-", "")
							+ toSignOrderInfo.orderNo) : ISO8583Utile
					.string2Bcd(getIntent().getStringExtra("uniqueSrc"));
			byte[] time_byte = new byte[4];
			byte[] trace_byte = new byte[4];
			// Needs at least 8 source bytes. Bytes 0–3 and 4–7 are combined by getXorbyte over 4
			// bytes and drawn as hex on the canvas.
			System.arraycopy(src, 0, time_byte, 0, 4);
			System.arraycopy(src, 4, trace_byte, 0, 4);
			String temp = ISO8583Utile.bytesToHexString(ISO8583Utile
					.getXorbyte(time_byte, trace_byte, 4));
			elecSign.setWaterMarkText(temp);
		}
	}

	/**
	 * 显示结果对话框
	 * 
	 * @param message
	 *            对话框提示信息
	 */
	private void showResultDialog(String message) {
		// Re-enables the canvas, then offers two choices: another purchase, or the order list.
		// Either choice finishes this activity.
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(this).setPositiveButton(
				R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A VIP flag of "S" or "Y" opens the VIP purchase screen with its content;
						// any other value opens the normal purchase screen.
						if (TextUtils.equals("S", AppContext.getVipFlag())
								|| TextUtils.equals("Y", AppContext
										.getVipFlag())) {
							Intent intent = new Intent(NLSign.this,
									ConsumeScreenVip.class);
							intent.putExtra("content", AppContext.getVipContent());
							startActivity(intent);
						} else {
							Intent intent = new Intent(NLSign.this,
									ConsumeScreen.class);
							startActivity(intent);
						}
						finish();
					}

				}).setNegativeButton(R.string.refresh_order_list,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(NLSign.this,
								MeOrderScreen.class);
						startActivity(intent);
						finish();
					}
				}).create().show();
	}

	/**
	 * 取消对话框
	 */
	private void showCancelDialog() {
		// Confirming leaves without sending: business type 92 goes to UIRzInfoActivity, anything
		// else to the order list. Choosing resume only closes the dialog.
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.me_dialog_content, null);

		TextView content = (TextView) view
				.findViewById(R.id.dialog_content_tv);
		content.setText(R.string.reversale_tips);

		AlertDialog mDialog = new AlertDialog.Builder(this).setCustomTitle(view)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (currentBusinessType == 92) {
									Intent mIntent = new Intent(NLSign.this,
											UIRzInfoActivity.class);
									mIntent.putExtra(
											"ICFlag",
											cardType);
									startActivity(mIntent);
								} else {
									Intent intent = new Intent(NLSign.this,
											MeOrderScreen.class);
									startActivity(intent);
								}
								finish();
							}
						}).setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		mDialog.show();
	}

	/**
	 * 按钮点击事件
	 */
	private void btnClick() {
		// The checks run in order. A signature must exist and pass the watermark check. The
		// network must be available before the reader link is checked.
		if (!elecSign.isSigned()) {
			MeTools.showToast(NLSign.this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(NLSign.this, getString(R.string.resign_tips));
		} else if (MeTools.isNetAvail(this)) {
			// With no linked reader, the Bluetooth search screen opens. A RESULT_OK return
			// re-enters this method through onActivityResult.
			if (MeTools.checkBtLink(MeDevizeType.ME30)) {
				MeTools.showDialogUnCancelable(NLSign.this);
				Thread th = new Thread() {
					@Override
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							MeA.e("sign err:", e);
							// Any exception while building the image is reported as NO_SIGNAGUTER,
							// which only shows a toast.
							UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
									getString(R.string.sign_failed, "F6"));
						}
					}
				};
				th.start();
			} else {
				// 未连接设备时先搜索蓝牙设备
				Intent intent = new Intent(NLSign.this,
						BtSearchNewLand.class);
				// Request code 200 must match the check in onActivityResult.
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			}
		} else {
			MeTools.toastNoNetWork(NLSign.this);
		}
	}

	/**
	 * 生成签名
	 * 
	 * @throws Exception
	 */
	public void takeScreenShot() throws Exception {
		// Runs off the UI thread. It goes from the canvas bitmap to black and white, to a
		// two-level byte map, to sign.bmp, to a monochrome signature.bmp, to a JBIG file, and
		// finally to the bytes in signPic.
		Bitmap elecSignBmpSrc = elecSign.getViewBitmap(true);
		// 灰度化图片
		Bitmap tempBmpSrc = PicTools.convertToBlackWhite(elecSignBmpSrc);

		// 生成二值图片,signMap是一个由二值bitmap生成的byte[][]数组
		byte[][] signMap = Compressor.img2Byte(tempBmpSrc);
		// The intermediate bitmap is no longer needed once signMap holds its pixels.
		tempBmpSrc.recycle();

		// 记录二值图片
		Compressor.writeBytesToBmp(signMap, srcmapPath);
		Bitmap signpic = null;
		try {
			// If decoding by path gives null, the same file is opened again through the app's
			// private file stream.
			signpic = BitmapFactory.decodeFile(srcmapPath);
			if (signpic == null) {
				signpic = PicTools.getBitmap(openFileInput("sign.bmp"), NLSign.this);
			}
		} catch (Exception e) {
			MeA.e("BitmapFactory.decode exception" + e);
		}
		if (signpic == null) {
			UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
			return;
		}

		if (!new BitmapConvertor().convertBitmap(signpic, monochromeMapPath)) {
			UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
			return;
		}
		// Only 0 counts as success; any other return stops here with a toast.
		int jbg = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);

		if (jbg != 0) {
			UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
			return;
		}

		// 将签购单二值化为byte[]，用于发送
		signPic = MeTools.readFileSdcard(jbgPath);

		// Sending continues on the same background thread.
		buildData();
	}

	/**
	 * Builds the SIGNATURE message from AppContext and instance fields, sends it, and posts
	 * exactly one handler message. On the path through a successful send, sign data has already
	 * been saved locally, so a later offline resend can read it back.
	 */
	private void buildData() {
		try {
			ExtendPayBean pb = new ExtendPayBean();
			UnionPayBean upb = new UnionPayBean();
			pb.setTransType(TransType.SIGNATURE);

			upb.setPan(AppContext.debitCardNoField2);
			upb.setAmount(AppContext.amount);
			upb.setRetrievalReferenceNumber(retrievalReferenceNumber);
			upb.setBatchNo(AppContext.batchNo);
			upb.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			upb.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			upb.setCardAcceptorId(AppContext.getStoreCode());

			// 正常签名（没有补刷）
			if (signFlag == 2) {
				// 如果是IC卡的话要上送55域
				if ("IC_CARD".equals(AppContext.cardType)) {
					// Field 55 is saved and sent only when AppContext.cardType is "IC_CARD".
					MeA.i("save sign-f55 data to local, key:sign_f55_"
							+ retrievalReferenceNumber);
					AppContext.commonSaveData(NLSign.this, "sign_f55_"
							+ retrievalReferenceNumber, field55ForSign);
					MeA.i("save sign-f55 data to local, value:"
							+ field55ForSign);
					upb.setICSystemRelated(field55ForSign);
				}

				MeA.i("save sign-pic data to local, key:sign_pic_"
						+ retrievalReferenceNumber);
				String picData = ISO8583Utile
						.bytesToHexString(signPic);
				MeA.i("debug- sign size:"+ picData.length());
				// picData is hex text, so at two characters per byte the 3000 limit allows at most
				// 1500 JBIG bytes. Longer data is rejected before it is saved or sent.
				if(picData.length() > 3000){
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(NLSign.this, "sign_pic_"
						+ retrievalReferenceNumber, picData);
				MeA.i("save sign-pic data to local, value:"
						+ picData);
				upb.setSwitchingData(picData);
			} else {
				// A power-loss resend drew a new signature. Only the picture is saved and sent,
				// with no field 55.
				if (signFlag == 1) {
					// 断电补刷，需要把图片保存到本地
					String picData = ISO8583Utile
							.bytesToHexString(signPic);
					if(picData.length() > 3000){
						UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
						return;
					}
					AppContext.commonSaveData(NLSign.this, "sign_pic_"
							+ retrievalReferenceNumber, picData);
					MeA.i("save sign-pic data to local, key:sign_pic_"
							+ retrievalReferenceNumber);
					MeA.i("save sign-pic data to local, value:"
							+ picData);
					upb.setSwitchingData(picData);
				} else if (signFlag == 0) {
					// An offline resend rebuilds both fields from the values stored under this
					// reference number during an earlier attempt.
					MeA.i("read sign-f55 data from local, key:sign_f55_"
							+ retrievalReferenceNumber);
					field55ForSign = AppContext.commonReadData(NLSign.this,
							"sign_f55_" + retrievalReferenceNumber);
					MeA.i("read sign-f55 data from local, value:"
							+ field55ForSign);
					upb.setICSystemRelated(field55ForSign);

					MeA.i("read sign-pic data from local, key:sign_pic_"
							+ retrievalReferenceNumber);
					String signPicData = AppContext.commonReadData(NLSign.this,
							"sign_pic_" + retrievalReferenceNumber);
					MeA.i("read sign-pic data from local, value:"
							+ signPicData);
					upb.setSwitchingData(signPicData);
				}
			}

			upb.setMsgTypeCode("22");
			pb.setUnionPayBean(upb);
			// The encoder is given this activity, whose generateMacWithPos can supply a MAC from
			// the reader.
			byte[] reqBuf = PosMessageEncoder.encoding(pb, NLSign.this);

			RequestSignPicBean request = new RequestSignPicBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			// Resends pass the fixed value "3000"; normal signing passes the current purchase time
			// trace.
			if(signFlag == 0 || signFlag == 1){
				request.setData(reqBuf, "3000");
			}else {
				request.setData(reqBuf, String.valueOf(AppContext.timeTrace));
			}

			MeA.i("current-purchase-time:"
					+ AppContext.timeTrace);

			ResponseSignPicBean response = null;
			// The "kc" flow uses its own business client; both take the same request and return
			// the same response type.
			if ("kc".equals(activityFlag)){
				BusinessSJCzSignPicImpl signPicReq = new BusinessSJCzSignPicImpl();
				response = signPicReq.send(request);
			}else {
				BusinessSignPicImpl signPicReq = new BusinessSignPicImpl();
				response = signPicReq.send(request);
			}

			// Success needs "00" twice: once from the transport reply and once from the decoded
			// 8583 reply. For example, transport "00" with 8583 "55" fails as "D66#55".
			if ("00".equals(response.responseCode)) {
				UnionPayBean bean = PosMessageDecoder.decoding(
						response.msg8583, NLSign.this);
				if ("00".equals(bean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D66#"
							+ bean.getResponseCode());
				}
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				// Transport codes "01" and "02" both show the phone MAC error; any other code
				// shows "D67#" plus that code.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D67#"
						+ response.responseCode);
			}
		} catch (MacCheckException mace) {
			// errorType 1 shows the phone MAC error; any other type shows the 8583 MAC error.
			if (1 == mace.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException te) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D68");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Both volume keys are consumed, so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// On a resend, Back goes straight to the order list. On a normal signing it asks for
			// confirmation first.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(NLSign.this, MeOrderScreen.class));
				finish();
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
		if (id == R.id.clear) {
			// 点击清除按钮,清空签名画布
			elecSign.clearCanvas();
		} else if (id == R.id.sign_sure) {
			// 点击下一步按钮,保存签名并传至后台
			btnClick();
		}
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog so it does not outlive the visible screen.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		// The handler is cleared when the activity finishes.
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the Bluetooth search, request code 200, retries the
		// confirm flow.
		if (resultCode == RESULT_OK
				&& requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
