/*
 * Collects a handwritten signature for a card transaction, turns it into a compressed JBIG image
 * and posts it, with the transaction data, to a server. signFlag picks the mode. 2 is a new
 * transaction, 1 uploads a signature for an existing order, and 0 resends stored data without
 * drawing. A press on sign_sure goes through btnClick to a worker running takeScreenShot, then
 * buildData and creatSendata, and sendDataSER posts on another thread. The handler then shows the
 * result on the UI thread. The TLV and picture hex are stored under keys ending in
 * retrievalReferenceNumber and deleted only after a "00" reply, so a later resend can read them
 * back.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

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
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzInfoActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.BitmapConvertor;
import com.rennemex.kdbib.mobile.utils.Compressor;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.PicTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.widget.AlwaysMarqueeTextView;
import com.rennemex.merchantedition.kdbib.mobile.widget.ElecSign;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.mobile.jni.JbigTools;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BTBBPOSSign extends Activity implements View.OnClickListener {
	private ElecSign elecSign = null;
	/**
	 * Message codes for the handler. SIGN_FAILED may carry a reason string in obj, and
	 * SIGN_SUCCESS carries the parsed server reply.
	 */
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;
	private static final int SIGN_SUCCESS = 1;
	/**
	 * Suffix of both local storage keys and the externalId sent to the server. For flags 0 and 1
	 * it is replaced by the order number.
	 */
	private String retrievalReferenceNumber;

	private String fileDir;
	private String srcmapPath;// 签名图片路径
	private String jbgPath;// jbg文件路径
	private String monochromeMapPath;// 单色bmp文件路径
	private String cardType;
	private int currentBusinessType;// 当前执行的操作
	/**
	 * JBIG bytes filled by takeScreenShot. buildData hex-encodes them into signData, which doubles
	 * the length.
	 */
	private byte[] signPic;
	private String signData = "";
	/**
	 * TLV read back from local storage. For flags 0 and 1 creatSendata sends this instead of the
	 * intent value.
	 */
	private String oldfield55 = "";
	private String field55ForSign = "";
	private int signFlag=2;// 0：补签信息上送；1：签名信息上送；2:新交易签名信息上送
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;// 解析出的待签场景订单信息
	private String mac = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_elec_sign_layout);
		// 界面布局初始化
		setupViews();
	}

	private void setupViews() {
		// 显示交易信息
		((TextView) findViewById(R.id.amount)).setText((CharSequence) AppContext.amountForShow);
		// 显示商户名
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
		// 按钮事件添加
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		// 签名控件相关
		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
		// All three work files sit in app-private storage, so openFileInput("sign.bmp") later
		// reads the same file as srcmapPath.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		Intent intent2 = getIntent();
		retrievalReferenceNumber = intent2.getStringExtra("retrievalReferenceNumber");
		MeA.i("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);
		field55ForSign = intent2.getStringExtra("field55ForSign");
		MeA.i("field55ForSign--BUON--***");
		cardType = intent2.getStringExtra("card_type");
		// Defaults to 21 when absent. Only the value 92 changes routing: results then open
		// UIRzInfoActivity instead of the result dialog.
		currentBusinessType = this.getIntent().getIntExtra("currentBusinessType", 21);
		signFlag = intent2.getIntExtra("signFlag", 2);
		MeA.i("signFlag---buon--" + signFlag);
		// For these modes the serialized order overrides the global AppContext amount, card, batch
		// and trace values, so later JSON and storage keys use the order's data.
		if (signFlag == 0 || signFlag == 1) {// 补签信息上送和签名信息上送
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent2
					.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			MeA.i("retrievalReferenceNumber--补签--" + retrievalReferenceNumber);
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}


		// 以下是签名的配置；
		oldfield55 = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
		MeA.i("AppContext.commonSaveData---***");
		// A resend needs no drawing. buildData starts at once on a worker, behind an uncancelable
		// progress dialog that the result handling closes.
		if (signFlag == 0) {// 补签上送
			{
				MeA.i("SIGNFLG----" + signFlag);
				MeTools.showDialogUnCancelable(BTBBPOSSign.this);
				Thread mThread = new Thread() {
					@Override
					public void run() {
						buildData();
					}
				};
				mThread.start();
			}
		} else {// 正常签名流程
			String uniqueSrc = "";
			// Inside this else branch signFlag is never 0, so only flag 1 takes the order-based
			// source.
			if (signFlag == 0 || signFlag == 1) {
				// Takes the five characters at indexes 5 to 9 of orderTime, drops the '-'
				// characters and appends the order number.
				uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "")
						+ toSignOrderInfo.orderNo;
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
				MeA.i("uniqueSrc-------="+uniqueSrc);
			}
			// The BCD bytes must number at least 8 or arraycopy throws. The first four are
			// combined with the next four by getXorbyte, bytes past the eighth are ignored, and
			// the four-byte result is drawn as a hex watermark.
			byte[] ff = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] first4 = new byte[4];
			byte[] last4 = new byte[4];
			System.arraycopy(ff, 0, first4, 0, 4);
			System.arraycopy(ff, 4, last4, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(first4, last4, 4));
			elecSign.setWaterMarkText(uniqueCode);
			MeA.i("uniqueCode---" + uniqueCode);

			// Saved as soon as the screen opens, so the TLV survives even if the upload below
			// fails.
			if (!TextUtils.isEmpty(field55ForSign)) {
				AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
			}
		}
	}

	/**
	 * Runs on a worker thread. It prepares signData according to the mode, then uploads.
	 */
	private void buildData() {
		if (signFlag == 2) {
			// For a new transaction the TLV is stored again only when the card type is "Y".
			if ("Y".equals(cardType)) {
				MeA.i("retrievalReferenceNumber--buildData--"+retrievalReferenceNumber+"----field55ForSign---***");
				MeA.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
				MeA.i("ZHENGCHANG=--field55ForSign---***");
				AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
			}

			MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
			signData = ISO8583Utile.bytesToHexString(signPic);

			MeA.i("debug- sign size:" + signData.length());
			// The hex limit of 3000 characters allows at most 1500 image bytes. For example 1500
			// bytes give 3000 characters and pass, while 1501 bytes give 3002 and fail before
			// anything is stored.
			if (signData.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
				return;
			}
			// Stored before the upload so a failed send leaves data for a later resend.
			AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
			MeA.i("save sign-pic data to local, value:" + signData);
		} else if (signFlag == 1) {
			signData = ISO8583Utile.bytesToHexString(signPic);
			if (signData.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
				return;
			}
			AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
			MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
			MeA.i("save sign-pic data to local, value:" + signData);
		} else if (signFlag == 0) {// 补签
			// 开始从本地取的数据
			MeA.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
			MeA.i("read sign-f55 data from local, value:***");
			MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
			// The resend uses the stored hex as it is. signPic is not used on this path.
			signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
		}
		// creatSendata may return null, and sendDataSER still starts its own thread with that
		// value.
		sendDataSER(creatSendata());
	}

	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there and may touch
	 * views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SIGN_FAILED:
					// In business type 92 a failure still marks orders for refresh and opens
					// UIRzInfoActivity. The stored data is kept.
					if(currentBusinessType == 92){
						AppContext.updateOrders = true;
						deleteTempFile(false);
						Intent intent =new Intent(BTBBPOSSign.this,UIRzInfoActivity.class);
						intent.putExtra("ICFlag",cardType);
						startActivity(intent);
						BTBBPOSSign.this.finish();
					}else {
						deleteTempFile(false);
						String reason = msg.obj == null ? "" : ((String) msg.obj);
						showResultDialog(getString(R.string.sign_failed, reason));
					}
					break;
				case NO_SIGNAGUTER:
					// 未签名
					MeTools.showToast(BTBBPOSSign.this, getString(R.string.plz_sign));
					break;

				case SIGN_SUCCESS:
					// Only result code "00" counts as success and deletes the stored TLV and
					// picture. Any other code falls through to the failure handling below.
					if ("00".equals(((BBPOSInitializationResult)msg.obj).resultCode)) {
						if(currentBusinessType == 92){
							AppContext.updateOrders = true;
							deleteTempFile(true);
							Intent intent =new Intent(BTBBPOSSign.this,UIRzInfoActivity.class);
							intent.putExtra("ICFlag",cardType);
							startActivity(intent);
							BTBBPOSSign.this.finish();
						}else {
							AppContext.updateOrders = true;
							deleteTempFile(true);
							showResultDialog(getString(R.string.sign_success));
						}
						return;
					}
					if(currentBusinessType == 92){
						AppContext.updateOrders = true;
						deleteTempFile(false);
						Intent intent =new Intent(BTBBPOSSign.this,UIRzInfoActivity.class);
						intent.putExtra("ICFlag",cardType);
						startActivity(intent);
						BTBBPOSSign.this.finish();
					}else {
						String reason = "";
						deleteTempFile(false);
						try {
							reason = msg.obj == null ? "" : ((String) msg.obj);
						}catch (Exception e){
						}
						showResultDialog(getString(R.string.sign_failed, reason));
					}
					break;
			}
		}
	};

	/**
	 * Runs off the UI thread. The drawing goes to black and white, then to sign.bmp, then to a
	 * monochrome signature.bmp, then to JBIG test.jbg, and the .jbg bytes become signPic. If any
	 * step fails it throws, and the caller reports the failure.
	 */
	public void takeScreenShot() throws Exception {// 处理签名图片
		Bitmap origin = elecSign.getViewBitmap(true);
		// 转为黑白图
		origin = PicTools.convertToBlackWhite(origin);
		byte[][] buffer = Compressor.img2Byte(origin);
		// The bitmap is no longer needed once its pixels are in buffer, so its memory is freed
		// here.
		origin.recycle();
		Compressor.writeBytesToBmp(buffer, srcmapPath);// 将byte的数组转化成一个位图的文件。

		Bitmap squareImg = null;
		try {
			squareImg = BitmapFactory.decodeFile(srcmapPath);// 转化成了位图
			if (squareImg == null) {
				// Fallback decode through a stream if BitmapFactory returns null.
				FileInputStream fis = openFileInput("sign.bmp");
				squareImg = PicTools.getBitmap(fis, BTBBPOSSign.this);
			}
		} catch (Exception e) {
			MeA.e("BitmapFactory.decode exception" + e);
		}
		if (squareImg == null) {
			throw new Exception("decode failed");
		}
		boolean isConvertSuccess = new BitmapConvertor().convertBitmap(squareImg, monochromeMapPath);
		if (isConvertSuccess) {// 要用本地方法进行jbg位图的格式的转换。
			int bmp2jbg = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
			// A zero return means the conversion succeeded. Any other code is carried in the
			// thrown message.
			if (bmp2jbg == 0) {
				signPic = MeTools.readFileSdcard(jbgPath);// 一定要将签名上送。

				// This JSON is only checked for emptiness. buildData builds it again after
				// signData has been set.
				String data = creatSendata();// 最终的Json 字符串。
				if (!TextUtils.isEmpty(data)) {
					buildData();
				}
			} else {
				throw new Exception("bmp2jbg " + bmp2jbg);
			}
		} else {
			throw new Exception("convertBitmap failed");
		}
	}

	/**
	 * Fields: amount, externalId, posCati, shopNo, TLV and picData. Returns null if any put
	 * throws.
	 */
	private String creatSendata() {// 这个时候开始拼装JSON数据。
		String data = null;
		try {
			JSONObject jso = new JSONObject();
			jso.put("amount", AppContext.amount);
			jso.put("externalId", retrievalReferenceNumber);
			jso.put("posCati", AppContext.getTerminalCode());
			jso.put("shopNo", AppContext.getStoreCode());
			MeA.i("creatSendata--signFlag-" + signFlag);
			// For flags 0 and 1 this overwrites the field, so the stored TLV wins over any intent
			// value.
			if (2 != signFlag) {
				field55ForSign = oldfield55;
				MeA.i("creatSendata---***");
			}
			// A null TLV is sent as an empty string, because the field must always be present.
			if (TextUtils.isEmpty(field55ForSign)) {// 必填项，为空时传空串
				field55ForSign = "";
			}
			jso.put("TLV", field55ForSign);

			jso.put("picData", signData);
			data = jso.toString();
			MeA.i("jso--data--=***");
		} catch (Exception e) {
			MeA.i("creatSendata--BBPOS--SIGN-ERR--" + e);
		}
		return data;
	}

	/**
	 * Only the .jbg file is removed. The stored entries go only when isCleanSignData is true,
	 * which callers pass on a "00" reply.
	 */
	private void deleteTempFile(boolean isCleanSignData) {// 与签名的上送重发有关
		File fileTmp = new File(jbgPath);
		if (fileTmp.exists()) {
			fileTmp.delete();
		}
		if (isCleanSignData) {
			MeA.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	/**
	 * Closes the progress dialog and re-enables the canvas. The positive button opens the VIP
	 * consume screen when the VIP flag is "S" or "Y" and the plain one otherwise, while the
	 * negative button opens the order list; both finish this activity.
	 */
	private void showResultDialog(String content) {// 等用户手动选择操作项目；

		MeTools.closeDialog();
		elecSign.setEnabled(true);
		SignDialog.Builder builder = new SignDialog.Builder(this);
		builder.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(BTBBPOSSign.this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(BTBBPOSSign.this, ConsumeScreen.class));
				}
				BTBBPOSSign.this.finish();
			}
		})
				.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(BTBBPOSSign.this, MeOrderScreen.class));
						BTBBPOSSign.this.finish();
					}
				}).create().show();
	}

	/***** 取消交易 *****/
	private void showCancelDialog() {
		// Reached only from the back key when signFlag is 2. Confirming leaves without uploading,
		// and resume_sign just closes the dialog.
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.me_dialog_content, null);
		TextView tipsTv = (TextView) dialogView.findViewById(R.id.dialog_content_tv);
		tipsTv.setText(R.string.reversale_tips);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCustomTitle(dialogView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(currentBusinessType==92){
							Intent intent =new Intent(BTBBPOSSign.this,UIRzInfoActivity.class);
							intent.putExtra("ICFlag",cardType);
							startActivity(intent);
						} else {
							Intent intent = new Intent(BTBBPOSSign.this, MeOrderScreen.class);
							startActivity(intent);
						}
						BTBBPOSSign.this.finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * Both volume keys are consumed so they do nothing here. Back goes straight to the order list
	 * for flags 0 and 1 and asks for confirmation for a new transaction.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽音量键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signFlag == 0 || signFlag == 1) {
				Intent mIntent = new Intent(this, MeOrderScreen.class);
				startActivity(mIntent);
				finish();
			} else {
				showCancelDialog();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks run in order: something drawn, watermark check passed, network available. Only then
	 * does the progress dialog appear and the image work start off the UI thread.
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

		MeTools.showDialogUnCancelable(this);
		Thread mThread = new Thread() {
			@Override
			public void run() {
				try {
					takeScreenShot();
				} catch (Exception e) {
					// This runs on the worker thread, so the failure goes through the handler,
					// which closes the progress dialog.
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
				}
			}
		};
		mThread.start();
	}

	/**
	 * The parameter shadows the field: here signData is the whole JSON string, sent as "da".
	 */
	private void sendDataSER(final String signData) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Map param = new HashMap<>();
					param.put("oc", AppContext.getOperatorCode());
					param.put("pm", AppContext.getDevUniqueID());
					param.put("da", signData);
					param.put("lk", AppContext.getLoginKey());
					MeA.i("THRED--signData--***");
					// The login key goes both into the form parameters and to doPost1 itself.
					String res = Caller.doPost1(param, AppContext.getLoginKey(), MeA.LEFU_MES + "bb/sign");
					BBPOSInitializationResult tradeBack = LefuTMsgParser.parseBBPOSInitializationResult(res);
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS, tradeBack);
					MeA.i("THRED--signData--***");
				} catch (Exception e) {
					// Any exception, from the network or the parse, is reported without a reason,
					// so the dialog shows an empty reason.
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
				}
			}
		};
		thread.start();
	}

	@Override
	public void onClick(View v) {
		// clear only wipes the canvas, and sign_sure starts validation and upload.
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
}
