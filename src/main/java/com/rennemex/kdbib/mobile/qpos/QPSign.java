/*
 * Captures a handwritten signature for a card payment, turns it into a JBIG-compressed monochrome
 * image and passes it with the retrieval reference number, sign flag and field 55 data to the
 * inherited buildData, handing this activity over as the InteractWithPos callback. signSuccess and
 * signFailed post messages to a main-thread Handler, which closes the loading dialog and opens
 * either the authentication info screen or the trade list. Setup reads intent extras; when
 * signFlag is 0 or 1 it loads a saved order and copies its fields into AppContext statics. A
 * progress animation and the image work run on AppContext.mPool and share the volatile fields
 * current and progressRun. MAC generation sends a request to the QPOS reader and polls for the
 * value that the listener registered in onResume receives.
 */
package com.rennemex.kdbib.mobile.qpos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.sign.BaseSign;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.kdbib.mobile.utils.PicTools;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.CircleProgressBar;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.ElecSignNew;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.PerfectBillBean;
import com.rennemex.kdbib.okhttp.responseBean.TradeItemBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.bramelin.mobile.jni.JbigTools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPSign extends BaseSign implements View.OnClickListener, InteractWithPos {

	/**
	 * Drawing canvas; btnClick checks it for a signature, watermark coverage and stroke count
	 * before any upload starts.
	 */
	private ElecSignNew elecSign = null;
	private String fileDir;

	/**
	 * Message codes for handler; NO_SIGNAGUTER is sent when the signature image cannot be
	 * produced, and COLSE_DIALOG follows a success.
	 */
	private final static int SIGN_SUCCESS = 1;
	private final static int SIGN_FAILED = -1;
	private final static int NO_SIGNAGUTER = -2;
	private final static int COLSE_DIALOG = 2;
	private DialogLoading loadingDialog;
	private RigntsHintDialog cancleDialog;
	private RigntsHintDialog dialog;
	private CircleProgressBar mCircleProgressBar;
	private String activityFlag;
	private final static String TAG = "trading_err_qpos";
	/**
	 * Defaults to 2; 0 and 1 mean an existing order from toSignOrderInfo is being signed, and 0
	 * also skips drawing and builds data at once.
	 */
	private int signFlag = 2;
	private int currentBusinessType;
	private String cardType;
	/* 主界面取签名数据所述的订单信息 */
	private TradeItemBean toSignOrderInfo = null;
	private String srcmapPath;// 手绘图片存储路径
	private String jbgPath;// jbg压缩图片存储路径
	private String monochromeMapPath;// 单色图片存放路径
	/**
	 * JBIG bytes read back from jbgPath in takeScreenShot; the signFlag 0 path in setupViews
	 * passes it before anything has been assigned here.
	 */
	private byte[] signPic;

	/**
	 * mac is the last value returned by generateMacWithPos; oldMac is written by the reader
	 * callback onRequestCalculateMac, and a difference between them signals a fresh result.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Volatile because the handler writes them on the main thread while the progress loop reads
	 * them on a pool thread; progressRun counts attempts so a stale loop sees a newer number and
	 * stops.
	 */
	private volatile int current;
	private volatile int progressRun;
	/**
	 * Prepended to uMengValue in error reports so they can be told apart by reader type.
	 */
	private String prefix = "qpos";
	private String retrievalReferenceNumber;
	private String field55ForSign;
	/**
	 * Built once in onCreate; each reported failure prepends more text, so repeated failures in
	 * one session keep growing the string.
	 */
	private String uMengValue = "";

	/**
	 * Set only when the perfect-bill query returns "0000"; while null, a successful signature goes
	 * straight to the trade list.
	 */
	private PerfectBillBean mPerfectBillBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_new);
		// Counts the page load as an analytics event before the views are built.
		Tools.figureCount(this, "load_trade_sign");
		// Device and merchant summary attached to every error report sent from takeScreenShot.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(this) + ",手机型号: "
				+ android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT + ",版本号:"
				+ android.os.Build.VERSION.RELEASE;

		setupViews();

		// The bill query runs only when isPerfectAuth is set; its result is read later in the
		// COLSE_DIALOG case.
		if (AppContext.isPerfectAuth) {
			MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
		}
	}

	/**
	 * Keeps the bill only on return code "0000"; any other code leaves mPerfectBillBean null.
	 */
	private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver = new SimpleObserver<JSONEntity<PerfectBillBean>>() {

		@Override
		public void onParse(JSONEntity<PerfectBillBean> t) {
			if ("0000".equals(t.getReturnCode())) {
				mPerfectBillBean = t.getObject();
			}
		}
	};

	/**
	 * Binds the views, fixes the three temp file paths, reads the intent extras and either starts
	 * building data at once (signFlag 0) or sets the canvas watermark.
	 */
	private void setupViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
		// App-private files directory with a trailing slash so the file names below can be
		// appended directly.
		fileDir = getApplicationContext().getFilesDir() + "/";

		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		// Passed unchanged to buildData.
		activityFlag = getIntent().getStringExtra("activity_flag");

		TextView tv = (TextView) findViewById(R.id.tv_header_left_btn);
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		// Stays disabled until MyOnTouchListener sees a finger move; clearing the canvas disables
		// it again.
		findViewById(R.id.sign_sure).setEnabled(false);
		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		cardType = intent.getStringExtra("ICFlag");
		// Defaults to 21; 92 routes both success and failure to UIRzInfoActivity instead of the
		// trade list.
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		signFlag = intent.getIntExtra("signFlag", 2);
		// For 0 or 1 the toSignOrderInfo extra must be present; its amount, card number, batch and
		// trace numbers overwrite the AppContext statics, and field 55 is reloaded from storage
		// under "sign_f55_" plus the reference number, the key deleteTempFile removes after
		// success.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo.getAmount());

			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			// AppContext.amount later feeds onRequestSetAmount, which strips its leading zeros.
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
			field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
		}

		if (signFlag == 0) {// 处理QPOS卡机签名逻辑
			// Runs off the main thread because buildData may wait on the reader, as in
			// generateMacWithPos.
			AppContext.mPool.execute(new Runnable() {
				public void run() {
					buildData(retrievalReferenceNumber, signFlag, field55ForSign, QPSign.this, activityFlag, signPic);
				}
			});
		} else {
			String uniqueSrc;
			if (signFlag == 0 || signFlag == 1) {
				// Trade date with dashes removed, followed by the external id, so the watermark is
				// tied to this order.
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();

				AppConfig2.logError("toSignOrderInfo.getTradeDate()---" + toSignOrderInfo.getTradeDate()
						+ "---toSignOrderInfo.getOrderId()" + toSignOrderInfo.getOrderId());

			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			byte[] uniqueSrcbyte = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] res = new byte[4];
			byte[] res1 = new byte[4];
			// System.arraycopy throws if string2Bcd returns fewer than 8 bytes.
			System.arraycopy(uniqueSrcbyte, 0, res, 0, 4);
			System.arraycopy(uniqueSrcbyte, 4, res1, 0, 4);
			// XORs the first 4 BCD bytes with the next 4; for 12 34 56 78 and 11 22 33 44 the
			// result is 03 16 65 3C, rendered as an 8-character hex watermark.
			String waterMaskText = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(res, res1, 4));
			elecSign.setWaterMarkText(waterMaskText);
		}

	}

	// 取消动作之前的通知框
	private void showCancelDialog() {
		// 取消动作提示框
		if (cancleDialog == null) {
			// Created once and reused; cancelling opens UIRzInfoActivity for type 92 and otherwise
			// the trade list with fromSign "N".
			cancleDialog = new RigntsHintDialog(this, "TEN", new RigntsHintDialog.CancelCallback() {

				public void handleCancel() {
					if (currentBusinessType == 92) {
						Intent intent = new Intent(QPSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);

					} else {
						// 跳转到交易流水
						Intent intent = new Intent(QPSign.this, UITradeManageActivity.class);
						intent.putExtra("fromSign", "N");
						QPSign.this.startActivity(intent);
						finish();
					}
					finish();
				}
			});

		}
		cancleDialog.show();
	}

	/**
	 * Checks run in order and each failure shows a notice and returns before any thread starts: a
	 * signature exists, it passes over the watermark, it has at least 3 strokes, the network is up
	 * and the QPOS link is established.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			Tools.showNotify(this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			Tools.showNotify(this, getString(R.string.resign_tips));
			return;
		}
		if (elecSign.getStrokeCount() < 3) {
			Tools.showNotify(this, getString(R.string.stroke_limit));
			return;
		}
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		if (!Tools.checkBtLink(DevizeType.Qpos)) {

			Tools.showNotify(this, "请先初始化您的刷卡器");
			return;
		}
		// 显示加载框
		loadingDialog = new DialogLoading(this, "TWO");
		mCircleProgressBar = loadingDialog.mCircleProgressBar;
		// 线程维护加载进度条
		final int attempt = ++progressRun;
		AppContext.mPool.execute(new Runnable() {
			public void run() {
				// Cycles progress 1..99 until the success handler sets current to 100; the next
				// increment takes it past 100 and ends the loop. On failure the handler ends this
				// attempt's loop.
				while (current <= 100 && attempt == progressRun) {
					if (current == 99) {
						current = 0;
					}
					current++;
					mCircleProgressBar.setProgress(current);
					delay();
				}
			}
		});

		// 签名过程实现异步处理
		AppContext.mPool.execute(new Runnable() {
			public void run() {
				try {
					takeScreenShot();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
				}
			}
		});
	}

	/**
	 * Pipeline: canvas bitmap to black and white, to a byte matrix, to a BMP at srcmapPath,
	 * decoded back, converted to a monochrome BMP, compressed to JBIG, read as bytes and passed to
	 * buildData. Only full success returns early; every other path ends in NO_SIGNAGUTER.
	 */
	public void takeScreenShot() throws Exception {

		Bitmap bitmap = PicTools.convertToBlackWhite(elecSign.getViewBitmap(true));
		byte[][] data = Compressor.img2Byte(bitmap);
		// The bitmap is recycled once its pixels are in data, since only the byte matrix is used
		// afterwards.
		bitmap.recycle();

		Compressor.writeBytesToBmp(data, srcmapPath);
		// 读取保存的手写图片
		Bitmap bitm = null;
		try {
			bitm = BitmapFactory.decodeFile(srcmapPath);
			if (bitm == null) {
				// srcmapPath is filesDir plus "sign.bmp", so this reopens the same file through
				// openFileInput when decodeFile returns null.
				FileInputStream fis = this.openFileInput("sign.bmp");
				bitm = PicTools.getBitmap(fis, QPSign.this);
			}
		} catch (Exception e) {
			// The exception is reported and bitm stays null, so execution falls through to the
			// failure message at the end.
			uMengValue = prefix + "decode file exception" + e + uMengValue;
			Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
			Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(this, Tools.getUmengAppVersion(this),AppContext.event_sign_err_id,uMengValue);
			Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id,
					AppContext.event_machines_a19_id);
			Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_a19_id,
					AppContext.event_get_pic_error_id);
			Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this), AppContext.event_get_pic_error_id);
		}

		if (bitm != null) {
			boolean flag = new BitmapConvertor().convertBitmap(bitm, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// JbigTools.bmp2jbg returns 0 on success; any other status is reported and ends in
				// the failure message.
				if (status == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					// buildData runs on this pool thread and reports its outcome through
					// signSuccess or signFailed.
					buildData(retrievalReferenceNumber, signFlag, field55ForSign, this, activityFlag, signPic);
					return;
				} else {
					uMengValue = prefix + "status is not 0" + uMengValue;
					Tools.dataCount(this, AppContext.event_sign_err_id, TAG, uMengValue);
					Tools.dataCount(this, AppContext.event_init_err_id, TAG, uMengValue);
					Tools.dataCount(this, Tools.getUmengAppVersion(this),AppContext.event_sign_err_id,uMengValue);
					Tools.figureCount(this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id,
							AppContext.event_machines_a19_id);
					Tools.figureCount(this, AppContext.event_machines_type_id, AppContext.event_machines_a19_id,
							AppContext.event_get_pic_error_id);
					Tools.figureCount(this, AppContext.event_version_id, Tools.getUmengAppCode(this),
							AppContext.event_get_pic_error_id);
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:
				if (mCircleProgressBar != null) {
					// Setting 100 lets the progress loop finish after its next increment;
					// COLSE_DIALOG follows once the hook animation ends, or at once when no
					// progress bar was shown.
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
			case SIGN_FAILED:
				// Bumping the attempt counter stops the progress loop started by btnClick.
				progressRun++;
				if (loadingDialog != null) {
					loadingDialog.closeDialog();
				}
				// 电子签名失败
				if (currentBusinessType == 92) {// 认证业务
					AppContext.updateOrders = true;
					deleteTempFile(true);
					Intent intent = new Intent(QPSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
				} else {
					// Outside type 92 only the JBIG file is removed; the stored field 55 and
					// picture for this reference number are kept.
					deleteTempFile(false);
					String reason = "";
					if (msg.obj != null)
						reason = (String) msg.obj;
					// Built once and reused on later failures; its cancel only dismisses it,
					// leaving the user on the canvas to try again.
					if (dialog == null) {
						dialog = new RigntsHintDialog(QPSign.this, "EIGHT",
								getResources().getString(R.string.sign_failed_dia), "",
								new RigntsHintDialog.CancelCallback() {

									public void handleCancel() {
										dialog.dismiss();
									}
								});
					}
					dialog.show();
				}
				break;
			case NO_SIGNAGUTER:
				// Stops the progress loop, then asks the user to sign again without leaving the
				// screen.
				progressRun++;
				if (loadingDialog != null) {
					loadingDialog.closeDialog();
				}
				Tools.showNotify(QPSign.this, getString(R.string.plz_sign));
				break;
			case COLSE_DIALOG:
				if (loadingDialog != null) {
					loadingDialog.closeDialog();
				}

				// Decrements undoCount but never takes it below zero.
				if (AppContext.undoCount > 0) {
					AppContext.undoCount = AppContext.undoCount - 1;
				}
				// 电子签名成功后
				if (currentBusinessType == 92) {// 认证业务
					AppContext.updateOrders = true;
					deleteTempFile(true);
					Intent intent = new Intent(QPSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
				} else {
					AppContext.updateOrders = true;
					deleteTempFile(true);
					
					// When the bill says "Y", startTradingActivity opens instead and the method
					// returns before the trade-list intent and finish.
					if(mPerfectBillBean!=null){
						if("Y".equals(mPerfectBillBean.getIsShow())){
							Tools.startTradingActivity(QPSign.this, mPerfectBillBean);
							return;
						}
					}
					
					Intent intent = new Intent(QPSign.this, UITradeManageActivity.class);
					// "Y" marks arrival after a successful signature; the cancel path sends "N".
					intent.putExtra("fromSign", "Y");
					startActivity(intent);
					finish();

				}
				break;
			}
		}
	};

	/**
	 * Always deletes the JBIG file; on success it also deletes the stored field 55 and picture
	 * keyed by the reference number, so a later sign of this order cannot reload them.
	 */
	private void deleteTempFile(boolean isSuccess) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (isSuccess) {
			AppContext.commonDelData(QPSign.this, "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(QPSign.this, "sign_pic_" + retrievalReferenceNumber);
		}

	}

	@Override
	public void signSuccess() {
		// Called from the thread running buildData; posting to the handler moves the UI work onto
		// the main thread.
		UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
	}

	@Override
	public void signFailed(String msg) {
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, msg);
	}

	/**
	 * Volume keys are consumed; back behaves like the header back button, going straight to the
	 * trade list for signFlag 0 or 1 and otherwise asking for confirmation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// volum increase key
		if (keyCode == event.KEYCODE_VOLUME_UP) {
			return true;
		}
		// volum decrease key
		if (keyCode == event.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		// back key
		if (keyCode == event.KEYCODE_BACK) {
			if (signFlag == 0 || signFlag == 1) {
				Intent intent = new Intent(this, UITradeManageActivity.class);
				this.startActivity(intent);
				finish();
			} else {
				showCancelDialog();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.clear:
			Tools.dataCount(this, AppContext.event_id,"sign_a19","重新签名");
			elecSign.clearCanvas();
			findViewById(R.id.sign_sure).setEnabled(false);
			break;
		case R.id.sign_sure:
			Tools.dataCount(this, AppContext.event_id,"sign_a19","确认签名");
			btnClick();
			break;
		case R.id.tv_header_left_btn:
			Tools.dataCount(this, AppContext.event_id,"sign_a19","返回");
			if (signFlag == 0 || signFlag == 1) {
				Intent intent = new Intent(this, UITradeManageActivity.class);
				this.startActivity(intent);
				finish();
			} else {
				showCancelDialog();
			}
			break;
		}
	}

	@Override
	public String generateMacWithPos(String mac_input) {

		byte[] src = Tools.hexString2ByteArray(mac_input);
		byte[] dB = QPOSUtil.ecb(src);
		
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(dB),5);
		// 等待刷卡器回调新的MAC
		int i = 0;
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

	// 手指移动时启用确认按钮
	private class MyOnTouchListener implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.sign_sure).setEnabled(true);
			}
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	/**
	 * 50 ms per progress step, so one 1 to 99 cycle takes about 5 seconds.
	 */
	void delay() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forces a garbage collection and drops the handler reference before the activity finishes.
	 */
	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
		// Registers the listener on every resume, so reader callbacks reach this activity while it
		// is visible.
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * Answers the reader's prompts for amount, server connection, final confirmation, PIN, time
	 * and EMV application; onRequestCalculateMac passes the reader's MAC to generateMacWithPos
	 * through oldMac. The remaining callbacks do nothing.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onRequestSetAmount() {
			String amount = AppContext.amount;
			// 定义参数
			amount = amount.replaceAll("^(0+)", "");
			AppContext.qpos.setAmount(amount, "", "156", QPOSService.TransactionType.GOODS);
		}

		@Override
		public void onRequestIsServerConnected() {
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestFinalConfirm() {
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestSetPin() {
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onRequestCalculateMac(String mac) {
			byte[] bytes = QPOSUtil.HexStringToByteArray(mac);
			QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(bytes));
			// Keeps the first 8 hex characters; generateMacWithPos treats a change in this value
			// as the new MAC.
			oldMac = mac.substring(0, 8);
		}

		@Override
		public void onRequestOnlineProcess(String arg0) {
		}

		@Override
		public void onRequestTime() {
			// Fourteen digits in yyyyMMddHHmmss order, using the device's default time zone.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionLog(String arg0) {
		}

		@Override
		public void onBluetoothBonded() {
		}

		@Override
		public void onBluetoothBondFailed() {
		}

		@Override
		public void onBluetoothBondTimeout() {
		}

		@Override
		public void onBluetoothBonding() {
		}

		@Override
		public void onCbcMacResult(String result) {
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
		}

		@Override
		public void onError(QPOSService.Error arg0) {
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
		}

		@Override
		public void onPinKey_TDES_Result(String result) {
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> arg0) {
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
		}

		@Override
		public void onRequestBatchData(String arg0) {
		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
		}

		@Override
		public void onRequestNoQposDetected() {
		}

		@Override
		public void onRequestQposConnected() {
		}

		@Override
		public void onRequestQposDisconnected() {
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
			// Always selects the first application offered, whatever the list contains.
			AppContext.qpos.selectEmvApp(0);

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
		}

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void onReturnReversalData(String arg0) {
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
		}

	}

	/**
	 * One listener per activity instance; onResume registers it with AppContext.qpos.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
}
