/*
 * Runs a contactless card payment screen: msgResult receives the card read result, initeCarInfo
 * copies the card data from GlobelData.mTlvaLue tag "57" into static AppContext fields, and the
 * handler then shows a PIN dialog. A six-character PIN becomes a clear PIN block via creatPinBlok,
 * which encryptionPinblok then 3DES-encrypts with AppContext.getnfcPK() before NfcTrading is
 * started. An empty PIN skips both steps and starts NfcTrading with an empty pinBlock. Each step
 * reports by posting a message code to handler, so the next step always runs on the handler's
 * thread, in that order. HandshakeDeck is bound in onResume and stopped in onPause and onDestroy.
 */
package com.rennemex.kdbib.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.nfc.GlobelData;
import com.rennemex.kdbib.mobile.nfc.HandshakeDeck;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NfcTrading;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NFC交易
 *
 */
public class UINfcPay extends BasicActivity implements OnClickListener {
	private static final String TAG = "nfcData";

	/**
	 * Kept as a field so both dialog buttons can dismiss it, and so enterPIN can close a dialog
	 * that is still showing before it builds a new one.
	 */
	private Dialog pwdEnterDialog;

	/**
	 * Message codes for handler. Each step posts one of them, and handleMessage picks the next
	 * step from it.
	 */
	private static final int DEV_INTERACT_CANCLE = 235;
	private static final int CREATE_PINBLOK_FAIL = 236;
	private static final int CREATE_PINBLOK = 237;
	private static final int ENCRYPTIONPINBLOK_FAIL = 239;
	private static final int ENCRYPTIONPINBLOK_SUCCESS = 238;
	private static final int CREATE_PINBLOK_SUCCESS = 234;
	private static final int INIT_INFO_FAIL = 0X241; // 初始化信息失败
	private static final int INIT_INFO_SUCC = 0X240; // 初始化信息成功

	private int currentBusinessType;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the activity, which is the main thread. This lets the background steps touch views and start
	 * activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// An empty entry means no PIN, so pinBlock is cleared and payment goes on straight
			// away. Six characters go on to build a PIN block. Any other length only shows a
			// toast, and the dialog has already been dismissed by then.
			case CREATE_PINBLOK:
				String pwd = (String) msg.obj;
				AppConfig2.i("nfc------pwd==******");
				if (TextUtils.isEmpty(pwd)) {
					AppContext.pinBlock = "";
					startActivity((new Intent(UINfcPay.this, NfcTrading.class)));
					finish();
				} else {
					if (pwd.length() == 6) {
						creatPinBlok(pwd);
					} else {
						Tools.showToast(UINfcPay.this, "密码格式错误");
					}
				}

				break;
			// The message text from creatPinBlok is ignored here. This fixed toast is shown
			// instead.
			case CREATE_PINBLOK_FAIL:
				Tools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N11");
				break;

			// At this point pinBlock holds the clear XOR block. encryptionPinblok overwrites it
			// with the encrypted form.
			case CREATE_PINBLOK_SUCCESS:
				AppConfig2.i("nfc---pinblock==******");
				encryptionPinblok(AppContext.pinBlock, AppContext.getnfcPK());
				break;

			case ENCRYPTIONPINBLOK_FAIL:
				// encryptionPinblok always attaches a text, so the fixed fallback is used only if
				// that text is empty.
				String errorMsg = (String) msg.obj;
				if (!TextUtils.isEmpty(errorMsg)) {
					Tools.showToast(UINfcPay.this, errorMsg);
				} else {
					Tools.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N10");
				}
				break;
			case ENCRYPTIONPINBLOK_SUCCESS:
				startActivity((new Intent(UINfcPay.this, NfcTrading.class)));
				finish();
				break;
			case DEV_INTERACT_CANCLE:
				finish();
				break;
			// The card data is ready, so the user is now asked for the PIN.
			case INIT_INFO_SUCC:
				enterPIN();
				break;
			case INIT_INFO_FAIL:
				Tools.showToast(UINfcPay.this, "读卡出错，请尝试重新贴卡或尝试其他卡片");

				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_pay);

		// Falls back to 21 when the launching intent has no "businessType" extra.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);

		((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	/**
	 * Shows a non-cancelable dialog with the amount and the masked card number, so only its two
	 * buttons close it. Cancel posts DEV_INTERACT_CANCLE, which finishes the activity. OK posts
	 * CREATE_PINBLOK with the raw text. The card number must already have been set by
	 * initeCarInfo.
	 */
	protected void enterPIN() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dView = (View) inflater.inflate(R.layout.input_pwd_layout, null);

		((TextView) dView.findViewById(R.id.amount_title32)).setText("消费金额");
		((TextView) dView.findViewById(R.id.amount_value32))
				.setText(AppContext.amountForShow);

		TextView titleView3 = (TextView) dView
				.findViewById(R.id.card_title132);
		titleView3.setText("刷卡卡号");

		TextView message3 = (TextView) dView
				.findViewById(R.id.card_number132);

		message3.setText(Tools.hideCardNo(AppContext.debitCardNoField2));

		String title;
		final EditText pwdView = (EditText) dView.findViewById(R.id.input_pwd_32);

		title = getString(R.string.consume);
		TextView tv_title = (TextView) dView.findViewById(R.id.main_head_title);
		ImageView backBtn = (ImageView) dView.findViewById(R.id.main_head_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setImageResource(R.drawable.app_icon_small);
		tv_title.setText(title);
		TextView backBtnString = (TextView) dView
				.findViewById(R.id.main_head_right_text);
		backBtnString.setVisibility(View.VISIBLE);
		backBtnString.setText(getString(R.string.btn_cancel));
		backBtnString.setTextColor(Color.BLACK);
		backBtnString.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posts the cancel message before dismissing. The handler then finishes the
				// activity.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});

		Button ok = (Button) dView.findViewById(R.id.pwd_ok_btn_14);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The text is sent unchecked; the length check happens in handleMessage.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwdView
						.getText().toString());
				pwdEnterDialog.dismiss();
			}
		});

		// Closes any earlier dialog before its reference is replaced, so a repeated INIT_INFO_SUCC
		// does not leave an orphan dialog on screen.
		if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
			pwdEnterDialog.dismiss();
		}
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(dView);

		pwdEnterDialog.setCancelable(false);

		pwdEnterDialog.setCanceledOnTouchOutside(false);

		pwdEnterDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Binds and starts HandshakeDeck each time the screen comes to the front. Failures are only
	 * printed, so the screen stays open.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			HandshakeDeck.bindActivity(UINfcPay.this);
			HandshakeDeck.showService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The service is stopped whenever the screen leaves the foreground. onDestroy stops it again.
	 */
	@Override
	protected void onPause() {
		System.out.println("nfcDataUINfcPay --> onPause");
		super.onPause();
		HandshakeDeck.pauseOrStopService();
	}

	/**
	 * Intents delivered to this running instance are passed to HandshakeDeck.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("nfcDataUINfcPay --> onNewIntent");
		super.onNewIntent(intent);
		HandshakeDeck.handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HandshakeDeck.pauseOrStopService();
	}

	/**
	 * Only the entry at key 0 is read. It is stored as field55 before the card fields are parsed.
	 */
	public void msgResult(SparseArray<String> result, int apduStatus) {
		System.out.println("nfcDataUINfcPay --> msgResult");
		AppContext.field55 = result.get(0);
		initeCarInfo();
	}

	// 初始化卡信息
	private void initeCarInfo() {
		System.out.println("nfcDataUINfcPay --> initeCarInfo");
		// Any exception in here, such as a separator with fewer than four characters after it, is
		// reported as INIT_INFO_FAIL.
		try {
			// Strips one trailing F pad and turns the first D or d separator into '='. For
			// example, "1234567890123456D2512F" becomes "1234567890123456D2512", then
			// "1234567890123456=2512".
			if (GlobelData.mTlvaLue.get("57") != null) {
				AppContext.track2Data = GlobelData.mTlvaLue.get("57");
				if (!TextUtils.isEmpty(AppContext.track2Data)) {
					if (AppContext.track2Data.endsWith("F")
							|| AppContext.track2Data.endsWith("f")) {
						AppContext.track2Data = AppContext.track2Data
								.substring(
										0,
										AppContext.track2Data.length()
												- 1);
					}
					AppContext.track2Data = AppContext.track2Data
							.replaceFirst("[Dd]", "=");
				}
			}

			// When tag "57" is absent, nothing is posted, so the screen keeps waiting for another
			// read.
			if (GlobelData.mTlvaLue.get("57") != null) {
				// The pattern is anchored, so find matches at most once. Its alternatives are
				// tried in order, so any value that starts with at least 16 digits gives a
				// 16-character match.
				Pattern p = Pattern.compile("^(\\d{16}|\\d{19})");
				Matcher ma = p.matcher(GlobelData.mTlvaLue.get("57"));

				AppConfig2.i("trak2==******");
				while (ma.find()) {
					if (ma.group(0).length() == 16) {
						AppConfig2.i("AppContext.debitCardNoField2===" + Tools.hideCardNo(AppContext.debitCardNoField2));
						String[] tmpArray = null;
						if (GlobelData.mTlvaLue.get("57").contains("d")) {
							tmpArray = GlobelData.mTlvaLue.get("57").split("d");
						} else if (GlobelData.mTlvaLue.get("57").contains("D")) {
							tmpArray = GlobelData.mTlvaLue.get("57").split("D");
						}

						// Without a separator, tmpArray stays null and validity keeps its earlier
						// value. For the example value "2512" is taken.
						if (tmpArray != null && tmpArray.length > 0) {
							AppContext.validity=tmpArray[1].substring(0, 4);
							AppConfig2.i("AppContext.validity==****");
							AppConfig2.i("AppContext.panSerial==" + AppContext.panSerial);
						}
						break;
					}
					AppConfig2.i("-----------"
							+ ma.group(0).substring(0, 7) + " || "
							+ ma.group(0).substring(15));
				}
				// The card number is everything before the first separator; uppercase D is checked
				// first. If there is no separator, the whole value is used.
				String[] tmpArray = null;
				String track2 = GlobelData.mTlvaLue.get("57");
				if(track2.contains("D")){
					tmpArray = track2.split("D");
				}else{
					tmpArray = track2.split("d");
				}
				AppContext.debitCardNoField2 = tmpArray[0];
				AppContext.panSerial = GlobelData.str5F34;
				// When tag 5F34 gave no value, the sequence number defaults to "01".
				if(TextUtils.isEmpty(AppContext.panSerial)){
					AppContext.panSerial = "01";
				}
				AppContext.track2Data = AppContext.track2Data.replaceFirst("D",
						"=");
				AppConfig2.i("pan[0]====" + Tools.hideCardNo(AppContext.debitCardNoField2));
				AppConfig2.i("clear -data ==******--" + AppContext.panSerial + "---"
						+ "****--******"
						+ "--" + AppContext.amount + "--"
						+ Tools.hideCardNo(AppContext.debitCardNoField2));
				UIHelper.sendMsgToHandler(handler, INIT_INFO_SUCC);// 数据准备完毕
			}
		} catch (Exception e) {
			AppConfig2.e("inint ininfo---errr" + e);
			UIHelper.sendMsgToHandler(handler, INIT_INFO_FAIL);// 数据准备失败
		}

	}

	/**
	 * 生成pinblok
	 */
	protected void creatPinBlok(String pwd) {
		// Builds a clear PIN block. The card number's last digit is dropped, the last 12 digits
		// left are kept, and "0000" is put in front. This is XORed with "06"+PIN padded with F.
		// Example: "1234567890123456" gives "0000456789012345", and PIN "123456" gives
		// "06123456FFFFFFFF"; the XOR is 06 12 71 31 76 FE DC BA.
		String pinClear = "";
		try {
			String orginalCardNo = AppContext.debitCardNoField2;
			// A card number shorter than 13 characters makes substring throw, and that ends in the
			// catch below.
			orginalCardNo = orginalCardNo.substring(0,
					orginalCardNo.length() - 1);
			String newcardno = orginalCardNo.substring(orginalCardNo.length()
					- 12, orginalCardNo.length());
			AppConfig2.i("******------newcardno1");
			newcardno = "0000" + newcardno;
			if (!TextUtils.isEmpty(pwd)) {
				if (pwd.length() == 6) {
					pinClear = "06" + pwd + "FFFFFFFF";
				} else {
					pinClear = "12" + pwd + "FF";
				}
			}
			if (TextUtils.isEmpty(pinClear) || TextUtils.isEmpty(newcardno)) {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL,
						"卡数据有误N02");
			} else {
				// Both hex strings are 16 digits, so the XOR works on 8 bytes each.
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(ISO8583Utile
						.getXorbyte(ISO8583Utile.hexStringToByte(newcardno),
								ISO8583Utile.hexStringToByte(pinClear)));
				AppConfig2.i("creatPinBlok====******");
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_SUCCESS);
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK_FAIL,
					"卡数据有误N03");
			AppConfig2.e("creatPinBlok====" + e);
		}

	}

	/**
	 * 3des加密密码
	 */
	protected String encryptionPinblok(String pwd, String PK) {
		// Needs both the clear block and the key. The encrypted hex replaces AppContext.pinBlock.
		// The outcome is sent only through handler, and the return value is always "".
		if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(PK)) {
			try {
				AppContext.pinBlock = ISO8583Utile
						.bytesToHexString(ISO8583Utile.compute3DES(PK, pwd));
				AppConfig2.i("encryptionPinblok====******");
				UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_SUCCESS);
			} catch (Exception e) {
				AppConfig2.e("encryptionPinblok--errr===" + e);
				UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL,
						"卡数据不全，请重新贴卡N04");
			}
			
		} else {
			UIHelper.sendMsgToHandler(handler, ENCRYPTIONPINBLOK_FAIL,
					"卡数据不全，请重新贴卡N03");
		}
		return "";
	}

}
