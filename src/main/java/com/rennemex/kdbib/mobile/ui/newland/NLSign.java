/*
 * Captures a handwritten signature for a card trade, turns it into a JBIG image and sends it
 * inside an ISO 8583 signature message, then routes the user by the result. setupViews reads the
 * intent; signFlag picks the mode, and mode 0 sends at once on a background thread. Modes 1 and 2
 * wait for the confirm button: btnClick checks the drawing and starts a progress spinner. A worker
 * thread then runs takeScreenShot and buildData, which reports back by posting codes to handler.
 * Trade data is shared through static AppContext fields and through locally stored "sign_f55_" and
 * "sign_pic_" entries keyed by the retrieval reference number.
 */
package com.rennemex.kdbib.mobile.ui.newland;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestSignPicBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseSignPicBean;
import com.rennemex.kdbib.mobile.client.business.BusinessSJCzSignPicImpl;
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
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
import com.rennemex.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.kdbib.mobile.utils.PicTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.CircleProgressBar;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.ElecSignNew;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.PerfectBillBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.bramelin.mobile.jni.JbigTools;
import com.newland.controller.Listener.GetMACListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;

public class NLSign extends BasicActivity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it runs on the main looper and may touch views. Worker threads reach it through
	 * UIHelper.sendMsgToHandler, and every message first sets AppContext.updateOrders.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppContext.updateOrders = true;
			switch (msg.what) {
				// Image building failed before anything was sent. Setting current to 100 ends the
				// spinner loop in btnClick: it increments once more to 101, then its while test
				// fails.
				case NO_SIGNAGUTER:
					// 未签名
					current = 100;
					if (loadingDialog != null) {
						loadingDialog.closeDialog();
					}
					Tools.showNotify(NLSign.this, getString(R.string.plz_sign));
					break;
				// The dialog is closed only after the progress bar finishes its hook animation,
				// whose callback posts COLSE_DIALOG. With no progress bar (mode 0 never creates
				// one) it posts COLSE_DIALOG at once.
				case SIGN_SUCCESS:
					// 签名成功
					if (mCircleProgressBar != null) {
						current = 100;
						loadingDialog.mWaitcontent.setText("签名成功");
						mCircleProgressBar.setDrawHookCallBack(new CircleProgressBar.DrawHookCallBack() {
							@Override
							public void drawHookComplete() {
								UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
							}
						});
					} else {
						UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
					}
					break;
				// Failure deletes only the JBIG file and keeps the stored f55 and picture entries,
				// which a mode 0 run reads back.
				case SIGN_FAILED:
					// 签名失败
					current = 100;
					if (loadingDialog != null) {
						loadingDialog.closeDialog();
					}
					// Business type 92 skips the failure dialog and goes straight to
					// UIRzInfoActivity with the card-type flag.
					if (currentBusinessType == 92) {
						deleteTempFile(false);
						Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);
						finish();
						return;
					}
					deleteTempFile(false);
					if (msg.obj != null) {
						String message = ((String) msg.obj);
					}
					// The failure dialog is built on first use and reused on later failures.
					if (dialog == null) {
						dialog = new RigntsHintDialog(NLSign.this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "", new RigntsHintDialog.CancelCallback() {
							@Override
							public void handleCancel() {
								dialog.dismiss();
							}
						});
					}
					dialog.show();
					break;
				// Success path: closes the loading dialog and deletes both the JBIG file and the
				// stored entries for this reference number.
				case COLSE_DIALOG:
					if (loadingDialog != null) {
						loadingDialog.closeDialog();
					}
					// The counter is only lowered while positive, so it never goes below zero
					// here.
					if (AppContext.undoCount > 0) {
						AppContext.undoCount--;
					}
					if (currentBusinessType == 92) {
						deleteTempFile(true);
						Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);
						finish();
						return;
					}
					deleteTempFile(true);
					// The full-bill screen opens only if the query from onCreate has already
					// returned with IsShow "Y"; otherwise UIPaySuccess is shown.
					if (mPerfectBillBean != null && "Y".equals(mPerfectBillBean.getIsShow())) {
						Tools.startTradingActivity(NLSign.this, mPerfectBillBean);
					} else {
						Intent intent = new Intent(NLSign.this, UIPaySuccess.class);
						intent.putExtra("fromSign", "N");
						startActivity(intent);
						finish();
					}
					break;
				default:
					break;
			}
		}
	};
	private ElecSignNew elecSign = null;
	/**
	 * Mode selector: 2 (default) signs using the current AppContext trade fields and saves f55 and
	 * picture locally. 1 signs again for the order in toSignOrderInfo. 0 resends saved data
	 * without any drawing.
	 */
	private int signFlag = 2;
	/**
	 * Message codes posted to handler by the worker threads and by the MAC callback.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private static final int COLSE_DIALOG = 2;
	private static final int NO_SIGNAGUTER = -2;
	private TradeItemBean toSignOrderInfo = null;
	/**
	 * JBIG bytes read back from jbgPath; buildData hex-encodes them.
	 */
	private byte[] signPic;
	/**
	 * The three paths are set in setupViews under the app files directory: raw bitmap, converted
	 * monochrome bitmap and JBIG output.
	 */
	private String fileDir;
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;
	private DialogLoading loadingDialog;
	private RigntsHintDialog dialog;
	/**
	 * Spinner step shared by the spinner thread and handler; 100 or more ends the loop.
	 */
	private int current;// 当前
	private String field55ForSign;
	private String retrievalReferenceNumber;
	/**
	 * oldMac is written by the device callback; mac keeps the value last returned.
	 * generateMacWithPos treats oldMac as new only when it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;
	private String activityFlag;
	/**
	 * Prepended to analytics strings to mark the reader family.
	 */
	private String prefix = "nl";
	private static String TAG = "trading_err_nl";
	/**
	 * Built in onCreate; each failure path prepends its own text, so the string grows with every
	 * reported error.
	 */
	private String uMengValue = "";
	private String cardType;
	/**
	 * 92 sends the user to UIRzInfoActivity after success, failure or cancel; read with default
	 * 21.
	 */
	private int currentBusinessType;
	private CircleProgressBar mCircleProgressBar;
	/**
	 * Stays null unless the bill query answers with return code "0000".
	 */
	private PerfectBillBean mPerfectBillBean;
	private RigntsHintDialog cancleDialog;

	/**
	 * Always removes the JBIG file. With saved true it also deletes both stored entries, which
	 * only the success path asks for.
	 */
	private void deleteTempFile(boolean saved) {
		File f = new File(jbgPath);
		if (f.exists()) {
			f.delete();
		}
		if (saved) {
			A.i("del sign-f55 data from local, key:" + "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			A.i("del sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_new);
		Tools.figureCount(this, "load_trade_sign");
		// Device, app and customer details appended to every analytics error string.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: "
				+ Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL + ",SDK:"
				+ Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
		setupViews();
		// The bill query is asynchronous; handler checks mPerfectBillBean for null, so a late or
		// failed answer just falls back to UIPaySuccess.
		if (AppContext.isPerfectAuth) {
			MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
		}
	}

	/**
	 * 查询完整账单
	 */
	private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {
		@Override
		public void onParse(JSONEntity<PerfectBillBean> jsonEntity) {
			// Any other return code leaves mPerfectBillBean null.
			if ("0000".equals(jsonEntity.getReturnCode())) {
				mPerfectBillBean = jsonEntity.getObject();
			}
		}
	};

	private void setupViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
		// All three paths sit in getFilesDir, so openFileInput("sign.bmp") later opens the same
		// file as srcmapPath.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		TextView backImageView = (TextView) findViewById(R.id.tv_header_left_btn);
		backImageView.setVisibility(View.VISIBLE);
		backImageView.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		// Confirm stays disabled until MyOnTouchListener sees a move on the canvas.
		findViewById(R.id.sign_sure).setEnabled(false);
		elecSign.setOnTouchListener(new MyOnTouchListener());
		Intent intent = getIntent();
		retrievalReferenceNumber = intent
				.getStringExtra("retrievalReferenceNumber");
		field55ForSign = intent.getStringExtra("field55ForSign");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

		// Modes 0 and 1 require toSignOrderInfo in the intent; a missing extra makes getAmount
		// throw. Its values overwrite the AppContext trade fields, and its external id becomes the
		// reference number, so buildData and the storage keys use this order.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo
					.getAmount());
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
			field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
		}

		// Mode 0 sends right away, reading f55 and picture from local storage, so no watermark or
		// signing is needed.
		if (signFlag == 0) {
			new Thread() {
				@Override
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// Watermark source: for mode 1 the trade date without dashes plus the external id; for
			// mode 2 the "uniqueSrc" extra.
			String uniqueSrc = "";
			if (signFlag == 0 || signFlag == 1) {
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();
			} else {
				Intent next = getIntent();
				uniqueSrc = next.getStringExtra("uniqueSrc");
			}
			// The first 8 packed bytes are split into two 4-byte halves and XORed, so string2Bcd
			// must yield at least 8 bytes or arraycopy throws. Example: halves 12 34 56 78 and 11
			// 11 11 11 give 03 25 47 69, shown as hex text.
			byte[] src = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] left = new byte[4];
			byte[] right = new byte[4];
			System.arraycopy(src, 0, left, 0, 4);
			System.arraycopy(src, 4, right, 0, 4);
			byte[] xor = ISO8583Utile.getXorbyte(left, right, 4);
			String wMark = ISO8583Utile.bytesToHexString(xor);
			elecSign.setWaterMarkText(wMark);
		}
	}

	/**
	 * Built once. Confirming it leaves for UIRzInfoActivity (type 92) or UITradeManageActivity,
	 * then finishes.
	 */
	private void showCancelDialog() {
		if (cancleDialog == null) {
			cancleDialog = new RigntsHintDialog(this, "TEN",
					new RigntsHintDialog.CancelCallback() {
						@Override
						public void handleCancel() {
							if (currentBusinessType == 92) {
								Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
								intent.putExtra("ICFlag", cardType);
								startActivity(intent);
							} else {
								Intent intent = new Intent(NLSign.this, UITradeManageActivity.class);
								intent.putExtra("fromSign", "N");
								startActivity(intent);
							}
							finish();
						}
					});
		}
		cancleDialog.show();
	}

	/**
	 * Confirm runs only with a signature present, drawn over the watermark, of at least 3 strokes,
	 * with network, and with the ME30 reader linked.
	 */
	private void btnClick() {

		if (!elecSign.isSigned()) {
			Tools.showNotify(NLSign.this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			Tools.showNotify(NLSign.this, getString(R.string.resign_tips));
			return;
		}
		if (elecSign.getStrokeCount() < 3) {
			Tools.showNotify(NLSign.this, getString(R.string.stroke_limit));
			return;
		}

		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		if (Tools.checkBtLink(DevizeType.ME30)) {
			loadingDialog = new DialogLoading(NLSign.this, "TWO");
			mCircleProgressBar = loadingDialog.mCircleProgressBar;
			current = 0;
			// Spinner loop: current runs 1 to 99, then wraps from 99 to 0, so it cycles about
			// every 5 s (99 steps of 50 ms) until handler sets it to 100.
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					while (current <= 100) {
						if (current == 99) {
							current = 0;
						}
						current++;
						mCircleProgressBar.setProgress(current);
						delay();
					}
				}
			});
			// Capture and send run off the main thread, since buildData blocks on the network. Any
			// exception from takeScreenShot posts NO_SIGNAGUTER with code F6.
			new Thread() {
				@Override
				public void run() {
					try {
						takeScreenShot();
					} catch (Exception e) {
						A.e("sign err:", e);
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
					}
				}
			}.start();
		} else {
			Tools.showNotify(this, "请先初始化您的刷卡器");
		}
	}

	/**
	 * Pipeline: view bitmap, then black and white, then byte rows written as a BMP, decoded back,
	 * converted to monochrome, then JBIG via bmp2jbg. On success it calls buildData on this same
	 * thread. Each failing step logs analytics and posts NO_SIGNAGUTER.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap tempBitmap = elecSign.getViewBitmap(true);
		tempBitmap = PicTools.convertToBlackWhite(tempBitmap);
		byte[][] bytes = Compressor.img2Byte(tempBitmap);
		// The bitmap is recycled once its pixels are copied into bytes and must not be used after
		// this.
		tempBitmap.recycle();
		Compressor.writeBytesToBmp(bytes, srcmapPath);
		Bitmap inputBitmap = null;
		try {
			inputBitmap = BitmapFactory.decodeFile(srcmapPath);

			// If BitmapFactory cannot decode the file, the same file is opened as a stream and
			// decoded through PicTools.
			if (inputBitmap == null) {
				FileInputStream fis = openFileInput("sign.bmp");
				inputBitmap = PicTools.getBitmap(fis, this);
			}
		} catch (Exception e) {
			// A decode exception is only logged here; inputBitmap stays null, so the null branch
			// below also reports and posts the failure.
			uMengValue = prefix + "decode file exception" + e + uMengValue;
			Tools.dataCount(this, AppContext.event_sign_err_id, TAG,
					uMengValue);

			Tools.dataCount(this, AppContext.event_init_err_id, TAG,
					uMengValue);

			Tools.dataCount(this, Tools.getUmengAppVersion(this),
					AppContext.event_sign_err_id, uMengValue);

			Tools.figureCount(this, AppContext.event_machines_step_4_id,
					AppContext.event_get_pic_error_id,
					AppContext.event_machines_me30_id);

			Tools.figureCount(this, AppContext.event_machines_type_id,
					AppContext.event_machines_me30_id,
					AppContext.event_get_pic_error_id);

			Tools.figureCount(this, AppContext.event_version_id,
					Tools.getUmengAppCode(this),
					AppContext.event_get_pic_error_id);
		}

		// Three failure branches follow, each with its own analytics text: conversion returned
		// false, bmp2jbg gave a non-zero status, or no bitmap could be decoded.
		if (null != inputBitmap) {
			BitmapConvertor bc = new BitmapConvertor();
			boolean flag = bc.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				// A status of 0 means the JBIG file was written. Any other status is reported
				// to analytics and to the user.
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					buildData();
				} else {
					uMengValue = prefix + "status is not 0" + uMengValue;
					Tools.dataCount(this,
							AppContext.event_sign_err_id, TAG,
							uMengValue);

					Tools.dataCount(this, AppContext.event_init_err_id,
							TAG, uMengValue);

					Tools.dataCount(this, Tools.getUmengAppVersion(this),
							AppContext.event_sign_err_id, uMengValue);

					Tools.figureCount(this,
							AppContext.event_machines_step_4_id,
							AppContext.event_get_pic_error_id,
							AppContext.event_machines_me30_id);

					Tools.figureCount(this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_me30_id,
							AppContext.event_get_pic_error_id);

					Tools.figureCount(this, AppContext.event_version_id,
							Tools.getUmengAppCode(this),
							AppContext.event_get_pic_error_id);
					UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
				}
			} else {
				uMengValue = prefix + "flag is false" + uMengValue;
				Tools.dataCount(this, AppContext.event_sign_err_id, TAG,
						uMengValue);

				Tools.dataCount(this, AppContext.event_init_err_id, TAG,
						uMengValue);

				Tools.dataCount(this, Tools.getUmengAppVersion(this),
						AppContext.event_sign_err_id, uMengValue);

				Tools.figureCount(this, Tools.getUmengAppCode(this),
						AppContext.event_get_pic_error_id,
						AppContext.event_machines_me30_id);

				Tools.figureCount(this, Tools.getUmengAppCode(this),
						AppContext.event_machines_me30_id,
						AppContext.event_get_pic_error_id);
				UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
			}
		} else {
			uMengValue = prefix + "inputBitmap is null"
					+ uMengValue;

			Tools.dataCount(this, AppContext.event_sign_err_id, TAG,
					uMengValue);

			Tools.dataCount(this, AppContext.event_init_err_id, TAG,
					uMengValue);

			Tools.dataCount(this, Tools.getUmengAppVersion(this),
					AppContext.event_sign_err_id, uMengValue);

			Tools.figureCount(this, AppContext.event_machines_step_4_id,
					AppContext.event_get_pic_error_id,
					AppContext.event_machines_me30_id);

			Tools.figureCount(this, AppContext.event_machines_type_id,
					AppContext.event_machines_me30_id,
					AppContext.event_get_pic_error_id);

			Tools.figureCount(this, AppContext.event_version_id,
					Tools.getUmengAppCode(this),
					AppContext.event_get_pic_error_id);
			UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
		}
	}

	/**
	 * Builds a SIGNATURE-type message from AppContext fields and the reference number, sends it
	 * synchronously and posts SIGN_SUCCESS or SIGN_FAILED. It always runs on a worker thread.
	 */
	private void buildData() {
		try {
			ExtendPayBean extendBean = new ExtendPayBean();
			UnionPayBean outBean = new UnionPayBean();
			extendBean.setTransType(TransType.SIGNATURE);
			outBean.setPan(AppContext.debitCardNoField2);
			outBean.setAmount(AppContext.amount);
			outBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			outBean.setBatchNo(AppContext.batchNo);
			outBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			outBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			outBean.setCardAcceptorId(AppContext.getStoreCode());
			// Mode 2: IC cards also save and attach field 55, and the picture is saved before
			// sending so a later mode 0 run can resend both.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					A.i("save sign-f55 data to local, key:"
							+ "sign_f55_" + retrievalReferenceNumber);
					AppContext.commonSaveData(this, "sign_f55_"
							+ retrievalReferenceNumber, field55ForSign);
					A.i("save sign-f55 data to local, value:"
							+ field55ForSign);
					outBean.setICSystemRelated(field55ForSign);
				}
				A.i("save sign-pic data to local, key:"
						+ "sign_pic_" + retrievalReferenceNumber);
				String str_pic = ISO8583Utile.bytesToHexString(signPic);
				A.i("debug- sign size:" + str_pic.length());
				// 3000 hex characters means 1500 image bytes. A 1600-byte JBIG gives 3200
				// characters and is rejected before anything is saved or sent.
				if (str_pic.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, str_pic);
				A.i("save sign-pic data to local, value:"
						+ str_pic);
				outBean.setSwitchingData(str_pic);
			} else if (signFlag == 1) {
				// Mode 1 sends a fresh picture but no field 55.
				String str_pic = ISO8583Utile.bytesToHexString(signPic);
				if (str_pic.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, str_pic);
				A.i("save sign-pic data to local, key:"
						+ "sign_pic_" + retrievalReferenceNumber);
				A.i("save sign-pic data to local, value:"
						+ str_pic);
				outBean.setSwitchingData(str_pic);
			} else if (signFlag == 0) {
				// Mode 0 reads field 55 and the hex picture from storage; signPic is not used.
				A.i("read sign-f55 data from local, key:"
						+ "sign_f55_" + retrievalReferenceNumber);
				field55ForSign = AppContext.commonReadData(this, "sign_f55_"
						+ retrievalReferenceNumber);
				A.i("read sign-f55 data from local, value:"
						+ field55ForSign);
				outBean.setICSystemRelated(field55ForSign);
				A.i("read sign-pic data from local, key:"
						+ "sign_pic_" + retrievalReferenceNumber);
				String signPicData = AppContext.commonReadData(this, "sign_pic_"
						+ retrievalReferenceNumber);
				A.i("read sign-pic data from local, value:"
						+ signPicData);
				outBean.setSwitchingData(signPicData);
			}
			outBean.setMsgTypeCode("22");
			extendBean.setUnionPayBean(outBean);
			byte[] msg8583 = PosMessageEncoder.encoding(extendBean, this);
			RequestSignPicBean reqSignPicBean = new RequestSignPicBean();
			reqSignPicBean.field5 = AppContext.getDevUniqueID();
			reqSignPicBean.loginKey = AppContext.getLoginKey();
			reqSignPicBean.macKey = AppContext.getMacKey();
			reqSignPicBean.operatorCode = AppContext.getOperatorCode();
			// The second setData argument is "3000" for modes 0 and 1 and the current
			// AppContext.timeTrace for mode 2.
			if (signFlag == 0 || signFlag == 1) {
				reqSignPicBean.setData(msg8583, "3000");
			} else {
				reqSignPicBean.setData(msg8583, String.valueOf(AppContext.timeTrace));
			}
			A.i("current-purchase-time:" + AppContext.timeTrace);
			ResponseSignPicBean resBean = null;
			// Activity flag "kc" picks the BusinessSJCzSignPicImpl sender.
			if ("kc".equals(activityFlag)) {
				resBean = new BusinessSJCzSignPicImpl().send(reqSignPicBean);
			} else {
				resBean = new BusinessSignPicImpl().send(reqSignPicBean);
			}
			// Two checks: the transport response code must be "00", then the decoded 8583 reply
			// must also carry "00". A failed inner code is reported as "D66#" plus that code.
			if ("00".equals(resBean.responseCode)) {
				UnionPayBean unionPayBean = PosMessageDecoder.decoding(resBean.msg8583, this);
				if ("00".equals(unionPayBean.getResponseCode())) {
					// 签名成功
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							"D66#" + unionPayBean.getResponseCode());
				}
			} else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
				// Transport codes "01" and "02" show the phone MAC error; any other code gives
				// "D67#" plus the code.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D67#" + resBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 marks a phone MAC failure; other types a MAC error in the 8583 packet.
			// Any other exception, including a null response, ends as "D68".
			if (1 == e.errorType) {
				// 手机mac校验失败
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				// 8583包mac错误
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			// 发送超时
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			A.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D68");
		}
	}

	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.sign_sure).setEnabled(true);
			}
			// Returning false leaves the event unconsumed, so the canvas still draws the stroke.
			return false;
		}
	}

	/**
	 * Volume keys are swallowed. Back leaves at once in modes 0 and 1 but asks first in mode 2,
	 * matching the header back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signFlag == 0 || signFlag == 1) {
				Intent intent = new Intent(this, UITradeManageActivity.class);
				startActivity(intent);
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
		switch (v.getId()) {
			case R.id.clear:
				Tools.dataCount(this, AppContext.event_id, "sign_newland",
						"重新签名");
				// Clearing also disables confirm until the next move touch.
				elecSign.clearCanvas();
				findViewById(R.id.sign_sure).setEnabled(false);
				break;
			case R.id.tv_header_left_btn:
				Tools.dataCount(this, AppContext.event_id, "sign_newland",
						"返回");
				if (signFlag == 0 || signFlag == 1) {
					Intent intent = new Intent(this, UITradeManageActivity.class);
					startActivity(intent);
					finish();
				} else {
					showCancelDialog();
				}
				break;
			case R.id.sign_sure:
				Tools.dataCount(this, AppContext.event_id, "sign_newland",
						"确认签名");
				btnClick();
				break;
		}
	}

	/**
	 * Asks the reader for a MAC through a callback, then blocks the caller while polling for the
	 * result. It must not run on the main thread.
	 */
	@Override
	public String generateMacWithPos(String data) {
		AppContext.newLandPos.getMAC(data, new GetMACListener() {

			@Override
			public void result(String macResult, int code) {
				// Code 0 stores the MAC. Any other code is logged and posts SIGN_FAILED with the
				// text mapped from the code.
				if (code == 0) {
					oldMac = macResult;
					A.i("get mac:" + oldMac);
				} else {
					uMengValue = prefix + "计算mac失败"
							+ uMengValue;

					Tools.dataCount(NLSign.this,
							AppContext.event_get_mac_err_id, TAG, uMengValue);

					Tools.dataCount(NLSign.this,
							AppContext.event_swing_err_id, TAG, uMengValue);

					Tools.dataCount(NLSign.this,
							Tools.getUmengAppVersion(NLSign.this),
							AppContext.event_get_mac_err_id, uMengValue);

					A.i("计算mac失败:"
							+ AppContext.msgCodeMap.getByCode(code,
							CodeType.NL));

					Tools.figureCount(NLSign.this,
							AppContext.event_machines_step_4_id,
							AppContext.event_count_mac_error_id,
							AppContext.event_machines_me30_id);

					Tools.figureCount(NLSign.this,
							AppContext.event_machines_type_id,
							AppContext.event_machines_me30_id,
							AppContext.event_count_mac_error_id);

					Tools.figureCount(NLSign.this,
							AppContext.event_version_id,
							Tools.getUmengAppCode(NLSign.this),
							AppContext.event_count_mac_error_id);

					UIHelper.sendMsgToHandler(
							handler,
							SIGN_FAILED,
							AppContext.msgCodeMap.getByCode(code,
									CodeType.NL));

				}
			}
		});
		// 轮询等待设备回调的mac，被中断时不计入次数
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 s. A result equal to the previously
		// returned mac is not counted as new.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				A.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e1) {

			}
		}
		// After a timeout mac keeps its previous value, which is null on the first call.
		A.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		// Clears the handler field before finishing, so posts made afterwards read a null field.
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this);
	}

	/**
	 * One 50 ms spinner step; an interrupt only prints the stack trace and ends the wait early.
	 */
	void delay() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
