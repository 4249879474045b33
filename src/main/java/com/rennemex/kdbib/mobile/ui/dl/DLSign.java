/*
 * Captures a customer's handwritten signature for a card trade, either fresh after a swipe or
 * again for a stored order, and turns it into a compressed image passed with trade data to the
 * inherited buildData. setupViews reads the intent extras and global AppContext fields, and either
 * calls buildData at once (signFlag 0) or draws a watermark the user must sign over. The confirm
 * button runs btnClick, which starts a progress thread and a capture thread on AppContext.mPool;
 * the capture thread converts the drawing through three files and calls buildData. Results come
 * back through signSuccess and signFailed, which post to handler, and handler closes the dialog
 * and moves to the next screen. generateMacWithPos asks AppContext.dlController for a MAC and
 * polls for the asynchronous answer.
 */
package com.rennemex.kdbib.mobile.ui.dl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.sign.BaseSign;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UIPaySuccess;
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

public class DLSign extends BaseSign implements View.OnClickListener,InteractWithPos {
	private ElecSignNew elecSign = null;
	/**
	 * 0 and 1 re-sign a stored order passed as toSignOrderInfo; 0 also sends at once without a
	 * drawing; any other value (default 2) uses the current trade and the uniqueSrc extra.
	 */
	private int signFlag = 2;
	private TradeItemBean toSignOrderInfo = null;
	/**
	 * JBIG bytes read from jbgPath once conversion succeeds; still null when signFlag 0 calls
	 * buildData from setupViews.
	 */
	private byte[] signPic;
	private String retrievalReferenceNumber,field55ForSign,activityFlag,cardType;
	private int currentBusinessType;
	private DialogLoading loadingDialog;
	private RigntsHintDialog dialog,cancleDialog;
	private PerfectBillBean mPerfectBillBean;
	
	
	/**
	 * Message codes for handler; NO_SIGNAGUTER marks a failure before buildData ran, so it only
	 * closes the dialog and asks for a new signature.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int COLSE_DIALOG = 2;
	private static final int SIGN_FAILED  = -1;
	private static final int NO_SIGNAGUTER=-2;
	
	/**
	 * POS计算出的mac
	 */

	private String mac = null,oldMac = null;
	/**
	 * Written by the CalcMacListener error callback and read by the polling loop in
	 * generateMacWithPos, hence volatile; each call resets it to null.
	 */
	private volatile String macError = null;
	/**
	 * Progress value shared by the progress thread and handler; handler sets it to 100 to stop
	 * that thread.
	 */
	private volatile int current;
	private CircleProgressBar mCircleProgressBar;
	/**
	 * All under the app's files directory: the drawing goes to sign.bmp, then signature.bmp, then
	 * test.jbg.
	 */
	private String fileDir,srcmapPath,jbgPath,monochromeMapPath;
	private static String TAG = "trading_err_dl";
	private String prefix = "dl";
	/**
	 * Each failure prepends prefix and a reason to this string and never resets it, so repeated
	 * failures on one screen make it grow.
	 */
	private String uMengValue = ""; 
	
	/**
	 * 电子签名页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_new);
		Tools.figureCount(DLSign.this, "load_trade_sign");
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn() + ",版本: " + Tools.getUmengAppVersion(DLSign.this) + ",手机型号: " + android.os.Build.MODEL + ",SDK:" + android.os.Build.VERSION.SDK_INT + ",版本号:" + android.os.Build.VERSION.RELEASE;
		setupViews();
		// Fetched asynchronously; the result only matters if it has arrived by the time
		// COLSE_DIALOG runs.
		if(AppContext.isPerfectAuth){
			MobileExtraserverModel.getInstance().perfectBillQuestion(mBillObserver);
		}
	}
	
	/**
	 * Stores the bean only on return code "0000"; otherwise mPerfectBillBean stays null and
	 * success always goes to UIPaySuccess.
	 */
	private SimpleObserver<JSONEntity<PerfectBillBean>> mBillObserver  = new SimpleObserver<JSONEntity<PerfectBillBean>>(){
		@Override
		public void onParse(JSONEntity<PerfectBillBean> t) {
			if("0000".equals(t.getReturnCode())){
				mPerfectBillBean = t.getObject();
			}
		}
	};
	private void setupViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext
				.getCustomerName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
		fileDir = this.getApplicationContext().getFilesDir()+"/";
		srcmapPath = fileDir+"sign.bmp";
		jbgPath = fileDir+"test.jbg";
		monochromeMapPath = fileDir+"signature.bmp";
		TextView tv_header_left_btn = (TextView) findViewById(R.id.tv_header_left_btn);
		tv_header_left_btn.setVisibility(View.VISIBLE);
		tv_header_left_btn.setOnClickListener(this);
		((TextView)findViewById(R.id.tv_header_title)).setText("电子签名");
		// Stays disabled until MyOnTouchListener sees a move event on the canvas.
		findViewById(R.id.sign_sure).setEnabled(false);
		elecSign.setOnTouchListener(new MyOnTouchListener());
		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag =intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		// 92 sends success, failure and cancel to UIRzInfoActivity instead of the trade screens.
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",21);
		A.i("businessType DLSign SIGN get businessType----9999---"+currentBusinessType+"==92");
		// An empty or missing extra falls back to the global field55.
		if(TextUtils.isEmpty(field55ForSign)){
			field55ForSign = AppContext.field55;
		}
		// The toSignOrderInfo extra must be present here, or getAmount throws
		// NullPointerException; the global amount, batch, trace and card fields are overwritten
		// with the stored order's values.
		if(signFlag == 0||signFlag == 1){
			toSignOrderInfo = (TradeItemBean) intent
					.getSerializableExtra("toSignOrderInfo");

			((TextView) findViewById(R.id.amount)).setText(toSignOrderInfo
					.getAmount());

			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
		}
		if(signFlag==0){
			// No drawing is taken; buildData runs on a pool thread, and since no dialog exists,
			// SIGN_SUCCESS finds mCircleProgressBar null and closes straight away.
			AppContext.mPool.execute(new Runnable() {
				public void run() {
					buildData(retrievalReferenceNumber,signFlag,field55ForSign,DLSign.this,activityFlag,signPic);
				}
			});
		}else{
			String source = "";
			// 重签名的时候直接取上一次交易的日期和外部id
			if (signFlag == 0 || signFlag == 1) {
				// Dashes are stripped from the trade date before the external id is appended.
				source = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();
			} else {
				source = intent.getStringExtra("uniqueSrc");
			}

			// 源串前4字节与后4字节异或，结果作为签名水印
			byte[] sourceByte = ISO8583Utile.string2Bcd(source);
			// sourceByte must hold at least 8 bytes, or the second arraycopy throws
			// IndexOutOfBoundsException.
			byte[] leftBytes = new byte[4];
			byte[] rightBytes = new byte[4];
			System.arraycopy(sourceByte, 0, leftBytes, 0, 4);
			System.arraycopy(sourceByte, 4, rightBytes, 0, 4);
			// Example: left 12 34 56 78 and right 9A BC DE F0 give 88 88 88 88, shown as
			// "88888888".
			byte[] xor = ISO8583Utile.getXorbyte(leftBytes, rightBytes, 4);
			String xor16 = ISO8583Utile.bytesToHexString(xor);
			// btnClick refuses a signature while isViaWaterMask reports false.
			elecSign.setWaterMarkText(xor16);

		}
			
			
	}
	
	/**
	 * 展示showCancelDialog数据
	 */
	private void showCancelDialog() {
		// Built once and reused on later back presses.
		if (cancleDialog == null) {
			cancleDialog = new RigntsHintDialog(this, "TEN",new RigntsHintDialog.CancelCallback() {
						
						@Override
						public void handleCancel() {
							if(currentBusinessType == 92 ){
								Intent intall = new Intent();
								intall.setClass(DLSign.this, UIRzInfoActivity.class);
								intall.putExtra("ICFlag", cardType);
								startActivity(intall);
							}else{
								Intent intent = new Intent(DLSign.this, UITradeManageActivity.class);
								intent.putExtra("fromSign", "N");// 是从哪个页面过来的
								startActivity(intent);
							}
							finish();
							
						}
					});
		}
		cancleDialog.show();
	}
	
	/**
	 * 签名点击事件
	 */
	private void btnClick() {
		// Checks run in order and stop at the first failure: something drawn, watermark covered,
		// then at least three strokes.
		if (!elecSign.isSigned()) {
			Tools.showNotify(DLSign.this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			Tools.showNotify(DLSign.this, getString(R.string.resign_tips));
			return;
		}
		if (elecSign.getStrokeCount() < 3) {
			Tools.showNotify(DLSign.this, getString(R.string.stroke_limit));
			return;
		}
		if(Tools.isNetAvail(DLSign.this)){
			// Needs a network and a linked reader of type DevizeType.DL before any work starts.
			if(Tools.checkBtLink(DevizeType.DL)){
				loadingDialog = new DialogLoading(DLSign.this, "TWO");
				mCircleProgressBar = loadingDialog.mCircleProgressBar;
				// Reset here because handler leaves it at 100, which would end the new progress
				// loop at once.
				current = 0;
				AppContext.mPool.execute(new Runnable() {
					public void run() {
						// 显示的进度
						while (current <= 100) {
							if (current == 99)
								current = 0;
	
							current++;
							mCircleProgressBar.setProgress(current);
							delay();
						}
	
					}
				});
				// Any exception from capture or buildData is posted as NO_SIGNAGUTER with code F6.
				AppContext.mPool.execute(new Runnable() {
					public void run() {
						try {
							// 电子签名截屏
							takeScreenShot();
							
						} catch (Exception e) {
							A.e("sign err:", e);
							UIHelper.sendMsgToHandler(handler,NO_SIGNAGUTER,
									getString(R.string.sign_failed, "F6"));
						}
					}
				});
			}else{
				Tools.showNotify(DLSign.this, "请先初始化您的刷卡器");
			}
		}else{
			Tools.toastNoNetWork(DLSign.this);
		}
	}
	
	/**
	 * 电子签名截图
	 */
	public void takeScreenShot() throws Exception {
		// Pipeline: canvas bitmap to black and white, to byte rows, to sign.bmp, decoded back,
		// converted to signature.bmp, then to test.jbg.
		Bitmap b = PicTools.convertToBlackWhite(elecSign.getViewBitmap(true));
		byte[][] signBytes = Compressor.img2Byte(b);
		// Only the byte rows are needed from here on, so the bitmap is freed at once.
		b.recycle();
		Compressor.writeBytesToBmp(signBytes, srcmapPath);
		Bitmap inputBitmap = null;
		try {
			inputBitmap = BitmapFactory.decodeFile(srcmapPath);
			// openFileInput reads from the files directory, so this retries the same sign.bmp
			// through another decoder.
			if (inputBitmap == null) {
				inputBitmap = PicTools
						.getBitmap(
								DLSign.this.openFileInput("sign.bmp"),DLSign.this);
			}
		} catch (Exception e) {
			// Only statistics here; inputBitmap stays null, so the null branch below also reports
			// and notifies the handler.
			uMengValue = prefix + "decode file exception" + e + uMengValue;
			Tools.dataCount(DLSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
			Tools.dataCount(DLSign.this, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(DLSign.this, Tools.getUmengAppVersion(DLSign.this), AppContext.event_sign_err_id, uMengValue);
			Tools.figureCount(DLSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_p27_id);
			Tools.figureCount(DLSign.this, AppContext.event_machines_type_id,  AppContext.event_machines_p27_id, AppContext.event_get_pic_error_id);
			Tools.figureCount(DLSign.this, AppContext.event_version_id,  Tools.getUmengAppCode(DLSign.this), AppContext.event_get_pic_error_id);
		}
		
		// On the null, false or non-zero results below, statistics are recorded and a failure
		// message is sent to the handler so the loading dialog is closed.
		if(inputBitmap != null){
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				// Status 0 means conversion succeeded; any other value is handled as a failure.
				int status = JbigTools.bmp2jbg(monochromeMapPath,jbgPath);
				if(status == 0){
					signPic = Tools.readFileSdcard(jbgPath);
					// Runs synchronously on this capture thread, so its exceptions reach the catch
					// in btnClick.
					buildData(retrievalReferenceNumber,signFlag,field55ForSign,DLSign.this,activityFlag,signPic);
				}else{
					uMengValue = prefix + "status is not 0" + uMengValue;
					UIHelper.sendMsgToHandler(handler,NO_SIGNAGUTER,
							getString(R.string.sign_failed, "F6"));
					Tools.dataCount(DLSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
					Tools.dataCount(DLSign.this, AppContext.event_init_err_id, TAG, uMengValue);
					Tools.dataCount(DLSign.this, Tools.getUmengAppVersion(DLSign.this), AppContext.event_sign_err_id, uMengValue);
					Tools.figureCount(DLSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_p27_id);
					Tools.figureCount(DLSign.this, AppContext.event_machines_type_id,  AppContext.event_machines_p27_id, AppContext.event_get_pic_error_id);
					Tools.figureCount(DLSign.this, AppContext.event_version_id,  Tools.getUmengAppCode(DLSign.this), AppContext.event_get_pic_error_id);
				}
			}else{
				uMengValue = prefix + "flag is false" + uMengValue;
				UIHelper.sendMsgToHandler(handler,NO_SIGNAGUTER,
						getString(R.string.sign_failed, "F6"));
				Tools.dataCount(DLSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
				Tools.dataCount(DLSign.this, AppContext.event_init_err_id, TAG, uMengValue);
				Tools.dataCount(DLSign.this, Tools.getUmengAppVersion(DLSign.this), AppContext.event_sign_err_id, uMengValue);
				Tools.figureCount(DLSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLSign.this, AppContext.event_machines_type_id,  AppContext.event_machines_p27_id, AppContext.event_get_pic_error_id);
				Tools.figureCount(DLSign.this, AppContext.event_version_id,  Tools.getUmengAppCode(DLSign.this), AppContext.event_get_pic_error_id);
			}		
		}else{
			uMengValue = prefix + "inputBitmap is null" + uMengValue;
			UIHelper.sendMsgToHandler(handler,NO_SIGNAGUTER,
					getString(R.string.sign_failed, "F6"));
			Tools.dataCount(DLSign.this, AppContext.event_sign_err_id, TAG, uMengValue);
			Tools.dataCount(DLSign.this, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(DLSign.this, Tools.getUmengAppVersion(DLSign.this), AppContext.event_sign_err_id, uMengValue);
			Tools.figureCount(DLSign.this, AppContext.event_machines_step_4_id, AppContext.event_get_pic_error_id, AppContext.event_machines_p27_id);
			Tools.figureCount(DLSign.this, AppContext.event_machines_type_id,  AppContext.event_machines_p27_id, AppContext.event_get_pic_error_id);
			Tools.figureCount(DLSign.this, AppContext.event_version_id,  Tools.getUmengAppCode(DLSign.this), AppContext.event_get_pic_error_id);
		}
		
	}

	/**
	 * 删除临时文件
	 */
	private void deleteTempFile(boolean all){
		// The jbg file is always removed; the stored f55 and picture entries keyed by
		// retrievalReferenceNumber only when all is true.
		File file = new File(jbgPath);
		if(file.exists()){
			file.delete();
		}
		if(all){
			AppContext.commonDelData(DLSign.this, "sign_f55_"+retrievalReferenceNumber);
			AppContext.commonDelData(DLSign.this, "sign_pic_"+retrievalReferenceNumber);
		}
	}
	
	
	/**
	 * 展示dialog
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Set on every message, whatever its outcome.
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:
				// With a progress dialog, closing waits for the hook animation, whose callback
				// posts COLSE_DIALOG.
				if (mCircleProgressBar != null) {
					current = 100;
					loadingDialog.mWaitcontent.setText("签名成功");
					mCircleProgressBar
							.setDrawHookCallBack(new CircleProgressBar.DrawHookCallBack() {
								public void drawHookComplete() {
									UIHelper.sendMsgToHandler(handler,
											COLSE_DIALOG);
								}
							});
				} else {
					UIHelper.sendMsgToHandler(handler, COLSE_DIALOG);
				}
				break;
			case COLSE_DIALOG:
				
				if (loadingDialog != null)
					loadingDialog.closeDialog();

				// Never lowered below zero.
				if (AppContext.undoCount > 0)
					AppContext.undoCount--;

				if(currentBusinessType == 92 ){
					deleteTempFile(true);
					Intent intall = new Intent();
					intall.setClass(DLSign.this, UIRzInfoActivity.class);
					intall.putExtra("ICFlag", cardType);
					startActivity(intall);
					finish();
				}else{
					//刷卡签名
					deleteTempFile(true);
					
					// startTradingActivity is called without finish, so this screen stays on the
					// back stack.
					if(mPerfectBillBean != null&&"Y".equals(mPerfectBillBean.getIsShow())){//是否弹出完善信息界面
						Tools.startTradingActivity(DLSign.this , mPerfectBillBean);
					}else{
						Intent intent = new Intent(DLSign.this, UIPaySuccess.class);
						intent.putExtra("fromSign", "N");
						startActivity(intent);
						finish();
					}
				}
				break;
			case SIGN_FAILED:
				current = 100;
				if (loadingDialog != null)
					loadingDialog.closeDialog();
				if(currentBusinessType == 92 ){
					deleteTempFile(true);
					Intent intall = new Intent();
					intall.setClass(DLSign.this, UIRzInfoActivity.class);
					intall.putExtra("ICFlag", cardType);
					startActivity(intall);
					finish();
				}else{
					// The stored f55 and picture entries are kept on this failure; only the jbg
					// file is removed.
					deleteTempFile(false);
													
					if(msg.obj != null){
						String returnCode = (String) msg.obj;
					}
					// Created once; later failures show the same dialog again.
					if (dialog == null) {
						dialog = new RigntsHintDialog(DLSign.this, "EIGHT", getResources().getString(R.string.sign_failed_dia), "", new RigntsHintDialog.CancelCallback() {

							@Override
							public void handleCancel() {
								dialog.dismiss();
							}
						});
					}
					dialog.show();
				}
				
				break;
			// No navigation; the user stays on this screen and can sign again.
			case NO_SIGNAGUTER:
				current = 100;
				if (loadingDialog != null)
					loadingDialog.closeDialog();
				Tools.showNotify(DLSign.this, getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void signSuccess() {
		// Safe to call from pool threads because handler was built while the activity was
		// constructed and handles messages on that thread's looper.
		UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
	}

	@Override
	public void signFailed(String strReason) {
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED,strReason);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed and do nothing.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}	
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(signFlag==0||signFlag==1){
				startActivity(new Intent(DLSign.this,UITradeManageActivity.class));
				finish();
			}else{
				showCancelDialog();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()== R.id.tv_header_left_btn){
			Tools.dataCount(DLSign.this, AppContext.event_id, "sign_p27", "返回");
			if(signFlag==0||signFlag==1){
				startActivity(new Intent(DLSign.this,UITradeManageActivity.class));
				finish();
			}else{
				showCancelDialog();
			}
		}
		if(v.getId()== R.id.clear){
			Tools.dataCount(DLSign.this, AppContext.event_id, "sign_p27", "重新签名");
			// Confirm is disabled again until the next move on the canvas.
			elecSign.clearCanvas();
			elecSign.clearCanvas();
			findViewById(R.id.sign_sure).setEnabled(false);
		} else if (v.getId() == R.id.sign_sure) {
			Tools.dataCount(DLSign.this, AppContext.event_id, "sign_p27", "确认签名");
			btnClick();
		}
		
	}
	
	@Override
	public String generateMacWithPos(String source) {
		macError = null;
		// Sixteen zero hex digits add 8 zero bytes, so source "ABCD" becomes
		// "ABCD0000000000000000", 10 bytes.
		AppContext.dlController.calculateMac(Tools.hexString2ByteArray(source+"0000000000000000"),new CalcMacListener() {
			@Override
			public void onError(int arg0, String arg1) {
				uMengValue = prefix + "计算mac失败" +arg0+arg1+"  "+uMengValue;
				Tools.dataCount(DLSign.this, AppContext.event_get_mac_err_id, TAG, uMengValue);
				Tools.dataCount(DLSign.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(DLSign.this, Tools.getUmengAppVersion(DLSign.this), AppContext.event_get_mac_err_id, uMengValue);
				Tools.figureCount(DLSign.this, AppContext.event_machines_step_4_id, AppContext.event_count_mac_error_id, AppContext.event_machines_p27_id);
				Tools.figureCount(DLSign.this, AppContext.event_machines_type_id,  AppContext.event_machines_p27_id, AppContext.event_count_mac_error_id);
				Tools.figureCount(DLSign.this, AppContext.event_version_id,  Tools.getUmengAppCode(DLSign.this), AppContext.event_count_mac_error_id);
				// Reported once by buildData, through the exception thrown from the wait below.
				macError = "E66#"+arg0;
			}
			@Override
			public void onCalcMacSucc(byte[] arg0) {
				oldMac= DCCharUtils.showResult16Str(arg0);
			}
		});
		A.i("++++++++++++++++++ macXORSource MFSign ------->  " + source + "  oldMac -----> "
				+ oldMac);
		// 等待POS返回新的mac
		int i = 0;
		// Polls every 200 ms up to 101 times, about 20 seconds; an error from the callback is
		// thrown as IllegalStateException.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macError != null) {
					throw new IllegalStateException(macError);
				}
				// Done only when a result differs from the previous call's mac; if the reader
				// returns the same value again, the loop waits out the limit and returns that
				// value, and with no result at all it returns the previous mac, null on a first
				// call.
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

	

	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.sign_sure).setEnabled(true);
			}
			// Returning false lets the canvas still handle the touch and draw.
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume for page-time statistics.
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void finish() {
		System.gc();
		// Set to null after System.gc(), just before super.finish() closes the screen.
		handler = null;
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);

	}
	
	// 为了显示进度加的延时
	void delay() {
		try {
			// 50 ms per step sets the speed of the progress animation; an interrupt only prints
			// the stack trace.
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
}
