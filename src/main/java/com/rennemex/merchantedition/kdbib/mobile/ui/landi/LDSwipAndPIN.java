/*
 * Runs one card-reading screen for the reader held in AppContext.landiMPOS. It waits for a card,
 * reads the PAN and track 2 from a swiped card or runs the PBOC/EMV flow for an IC card, then gets
 * a PIN either from the reader or from an on-screen dialog. Next it reads the batch and trace
 * numbers from the reader's user data, writes back the trace number plus one, and starts the
 * follow-on activity chosen by the business type. Reader callbacks and worker threads report only
 * through handler messages, and the handler drives the animations and each next step. Results go
 * into static AppContext fields (track 2, PAN, PIN block, field 55, batch number) for the
 * activities started afterwards. Calls run in a fixed order: waitingCard, getPanAndTrack2,
 * registCallback, SWIP_SUCCESS, PIN entry, PIN_SUCCESS, readBatchNoSysNo, updateSysNoToPOS,
 * nextBusiness.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that owns the swipe-or-insert prompt and the PIN step; it implements OnClickListener
 * only for the header back button.
 */
public class LDSwipAndPIN extends Activity implements View.OnClickListener {
	private ImageView magneticCard;
	private ImageView icCard;
	private ImageView hand;
	private ImageView showImg;
	private TextView pageTitle;
	private TextView cardNumber;

	/**
	 * Read from the "businessType" intent extra in setupView, defaulting to 21; nearly every
	 * branch in this class (labels, PBOC transaction type, next activity, cancel route) switches
	 * on it.
	 */
	private int currentBusinessType;
	/**
	 * Only filled for business type 81, from the "bean" extra, and handed on unchanged to
	 * UIPayerActivity after the PIN step.
	 */
	private UIMoneyBean extra;

	/**
	 * Animation message codes: START_SWIP and START_INSERT reschedule each other, and the two STOP
	 * codes cancel both loops.
	 */
	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	private static final int STOP_ALL_ANIM = 342;
	private static final int STOP_SWIP_INSERT_ANIM = 54;

	/**
	 * Length in milliseconds of every animation leg, and also the delay between swipe and insert
	 * legs, so each leg ends as the next one begins.
	 */
	private static final int DURATION = 2000;

	/**
	 * Result codes posted by reader callbacks; the FAILED variants carry the reader error code in
	 * arg1 and a message in obj.
	 */
	private static final int SWIP_FAILED = -100;
	private static final int SWIP_SUCCESS = 100;
	private static final int PIN_FAILED = -200;
	private static final int PIN_SUCCESS = 200;

	/**
	 * Flow codes for device errors, turning typed PIN text into a PIN block, leaving from the PIN
	 * dialog, showing the dialog, and the credit card check result.
	 */
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int CREATE_PINBLOK = 2313;
	private static final int DEV_INTERACT_CANCLE = 2314;
	protected static final int INPUT_PIN = 2315;
	private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;

	/**
	 * Name of the card type reported by the reader, passed on as the "ICFlag" extra for business
	 * type 92.
	 */
	private String mCardType = "";
    /**
     * Guards checkCreditCard so that only the first call sends a request; nothing in this class
     * sets it back to false.
     */
    private boolean isSending = false;
    private Dialog pwdEnterDialog;
    /**
     * Start time taken just before waitingCard, used by timeAnalysis to log how long the IC flow
     * took.
     */
    private long temp;
    /**
     * Written on the worker thread in checkCreditCard from the server JSON and read on the main
     * thread by the CHECK_SUCCESS case.
     */
    private String code;
    private String resultCode;
    private String msg;

	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the main looper and every case here runs on the UI thread, whatever thread posted the
	 * message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			/** 刷卡成功 **/
			case SWIP_SUCCESS:
				chgeEnterPIN();
				break;
			case SWIP_FAILED:
				// Codes 36369, 36370, 21 and 36352 count as a user cancel and leave the screen;
				// any other failure only shows its message and stays on the screen.
				String msgStr = msg.obj == null ? "" : (String) msg.obj;
				int what2 = msg.arg1;
				if (what2 == 36369 || what2 == 36370 || what2 == 21||what2 == 36352) {// 取消
					cancelOperate();
				} else {
					MeTools.showToast(LDSwipAndPIN.this, msgStr);
				}
				break;

			// Plays one swipe leg and queues the insert leg after DURATION; removing any pending
			// START_INSERT first keeps a single alternating loop going even if START_SWIP arrives
			// twice.
			case START_SWIP:
				startSwip(0);// 刷卡动画
				// onDestroy sets handler to null, so these checks stop the loop from rescheduling
				// after the activity is gone.
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				}
				break;

			case START_INSERT:
				startINPUT();

				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}
				break;
			// Both stop codes end the card loops; STOP_SWIP_INSERT_ANIM then switches to the
			// hand-on-keypad animation, while STOP_ALL_ANIM also stops the hand.
			case STOP_ALL_ANIM:
			case STOP_SWIP_INSERT_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				if (STOP_SWIP_INSERT_ANIM == msg.what) {
					changeToPWDAnim();
				} else {
					hand.clearAnimation();
				}
				break;
			case PIN_SUCCESS:
				// Business type 81 skips the batch and trace number step and goes straight to
				// UIPayerActivity with the bean, after marking kkpinbloctype and resetting the
				// reader.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(LDSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.M35);
					finish();
				} else {
					MeA.i("AppContext.pinBlock 2 ready");
					// Every other type reads the batch and trace numbers next; that chain ends in
					// nextBusiness, which starts the trading screen.
					readBatchNoSysNo();
				}
				break;

			case PIN_FAILED:
				msgStr = msg.obj == null ? "" : (String) msg.obj;
				what2 = msg.arg1;
				// Only code 36369 is taken as a cancel from the PIN keypad here; other codes are
				// shown together with the message text.
				if (what2 == 36369) {// 输密码时，键盘取消了
					cancelOperate();
				} else {
					MeTools.showToast(LDSwipAndPIN.this, "input pin error:" + what2 + msgStr);
				}
				break;
			/** 设备交互错误 **/
			case DEV_INTERACT_ERR:
				what2 = msg.arg1;
				// 555 is the value commonErrorProcess passes for codes 3 and 36368; it cancels the
				// flow and shows the operator timeout text instead of a device error.
				if (what2 == 555) {// 555自定义取消
					cancelOperate();
					MeTools.showToast(LDSwipAndPIN.this, getString(R.string.error_operator_timeout,
							getString(R.string.error_cancel_trade_tips)));
				} else {
					MeTools.showToast(LDSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				}
				break;
			case CREATE_PINBLOK:
				String pinStr = (String) msg.obj;
				// An empty PIN entry is not sent for encryption; the PIN block is filled with
				// sixteen 'F' characters and the flow goes on as after an entered PIN.
				if (TextUtils.isEmpty(pinStr)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else {
					getPinblock(pinStr);
				}
				break;
			// Posted by the PIN dialog's cancel text; it finishes without routing back, and only
			// type 91 also closes the reader first.
			case DEV_INTERACT_CANCLE:
				if (currentBusinessType == 91) {
					closeDevice();
					finish();
				} else {
					finish();
				}
				break;
			case INPUT_PIN:
				enterPIN();
				break;
			// Reached only when the server's code is "00"; resultCode "00" goes on to read track
			// data, "01" and "02" reset the reader and leave with their own message, and any other
			// resultCode leaves the screen waiting.
			case CHECK_SUCCESS:
				if("00".equals(resultCode)) {
					registCallback();
				} else if("01".equals(resultCode)) {
					MeTools.resetDevice(MeDevizeType.M35);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					MeTools.showToast(LDSwipAndPIN.this,getString(R.string.t0_credit_not_support));
					finish();
				} else if("02".equals(resultCode)) {
					MeTools.resetDevice(MeDevizeType.M35);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					MeTools.showToast(LDSwipAndPIN.this,getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			// Covers both a non-"00" server code and any exception while posting or parsing.
			case CHECK_FAILED:
				MeTools.showToast(LDSwipAndPIN.this,"校验信用卡失败");
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keeps the screen on while the customer handles the card and the reader.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keep screen alive
		setContentView(R.layout.me_ldswipcard_layout);
		// setupView must run before the branch below because it is what sets currentBusinessType.
		setupView();
		// Type 61 and the card-number-only mode (intent flags equal to 12345) get the alternating
		// swipe and insert loop; other types get a swipe animation that repeats without end, since
		// a repeat count of -1 is Animation.INFINITE.
		if (currentBusinessType == 61) {

			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else if (12345 == getIntent().getFlags()) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			startSwip(-1);
		}
		// Starts waiting on the reader in the background while the animation runs.
		startBusiness();
	}

	@SuppressLint("NewApi")
	private void setupView() {
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		showImg = (ImageView) findViewById(R.id.pos_icon);

		// When getLd18tag is "0" a different device image is shown and the hand is hidden; the
		// same check chooses the on-screen PIN dialog later.
		if (AppContext.getLd18tag(this).trim().equals("0")) {
			showImg.setBackgroundResource(R.drawable.m18_face);
			hand.setVisibility(View.INVISIBLE);
		}

		TextView smallLabel = (TextView) findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		TextView amountValue = null;

		// Any type not matched below keeps the default layout text, with no amount value filled
		// in.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 21 || currentBusinessType == 92) {
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 41) {
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			TextView scanTxt = (TextView) findViewById(R.id.tip);
			scanTxt.setVisibility(View.GONE);
			LinearLayout help = (LinearLayout) findViewById(R.id.help_layout_11);
			help.setVisibility(View.GONE);
			// With intent flags 12345 the screen only reads the card number, so the amount block
			// is hidden; otherwise it shows the card number, repayment amount and ccpb amount
			// already held in AppContext.
			if (12345 == getIntent().getFlags()) {
				RelativeLayout amountLayout = (RelativeLayout) findViewById(R.id.amount_layout);
				amountLayout.setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitleText = (TextView) findViewById(R.id.card_title1);
				cardTitleText.setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				amountTitle = (TextView) findViewById(R.id.amount_title);
				amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
				amountValue = (TextView) findViewById(R.id.amount_value);
				amountValue.setText(AppContext.amountForShow);

				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbValue.setVisibility(View.VISIBLE);
				ccpbValue.setText(AppContext.ccpbAmountForShow);

			}
		} else if (currentBusinessType == 61) {
			smallLabel.setText(getString(R.string.tool_cz_title));
			TextView scanTxt = (TextView) findViewById(R.id.tip);
			scanTxt.setVisibility(View.GONE);
			LinearLayout help = (LinearLayout) findViewById(R.id.help_layout_11);
			help.setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.phonenumber);
			TextView bankCardTitle1 = (TextView) findViewById(R.id.card_title1);
			bankCardTitle1.setText(R.string.cz_amount_title);
			TextView bankCardNo1 = (TextView) findViewById(R.id.card_number1);
			bankCardNo1.setText(AppContext.rcgAmountForShow);
			TextView actualTitle = (TextView) findViewById(R.id.card_title);
			actualTitle.setVisibility(View.VISIBLE);
			actualTitle.setText(R.string.acturl_amount_title);
			TextView actualValue = (TextView) findViewById(R.id.card_number);
			actualValue.setVisibility(View.VISIBLE);
			actualValue.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 71) {
			smallLabel.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 81) {
			// getSerializableExtra is cast straight to UIMoneyBean and dereferenced below, so type
			// 81 needs the "bean" extra to be present.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");

			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(extra.getAmount() + "元");

			TextView tv9 = (TextView) findViewById(R.id.card_kk_num);
			TextView tv10 = (TextView) findViewById(R.id.card_kk_num1);
			tv9.setVisibility(View.VISIBLE);
			tv10.setVisibility(View.VISIBLE);
			tv10.setText(extra.getReceiverBankCard());

		} else if (currentBusinessType == 91) {
			((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amountTitle.setText("刷卡金额:");
			amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.lsyAmountForShow + "元");
		}
	}

	/**
	 * Slides the magnetic card image from 0.9 of its width to the left to one full width to the
	 * right; repeatTime 0 plays once (used by the alternating loop) and -1 repeats forever.
	 */
	private void startSwip(int repeatTime) {
		MeA.i("startSwip.....");
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(DURATION);
		anim.setRepeatCount(repeatTime);
		anim.setRepeatMode(TranslateAnimation.RESTART);
		magneticCard.startAnimation(anim);
		hand.setVisibility(View.GONE);
	}

	/**
	 * Shows the IC card and slides it left by half the display width in one leg, hiding the
	 * magnetic card and stopping its animation first.
	 */
	private void startINPUT() {
		MeA.i("startINPUT.....");
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);

		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(DURATION);
		anim.setRepeatCount(0);
		anim.setRepeatMode(TranslateAnimation.RESTART);
		icCard.startAnimation(anim);
	}

	/**
	 * Hides both card images; in dialog PIN mode the hand stays hidden, otherwise it loops
	 * diagonally by half its width and 0.4 of its height toward the reader keypad.
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);

		if (AppContext.getLd18tag(this).trim().equals("0")) {
			hand.setVisibility(View.INVISIBLE);
		} else {
			hand.setVisibility(View.VISIBLE);
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0.4f);
			anim.setDuration(DURATION);
			anim.setRepeatCount(-1);
			anim.setRepeatMode(TranslateAnimation.RESTART);
			hand.startAnimation(anim);
		}
	}

	private void startBusiness() {// read pan and expire date

		// The reader call runs off the UI thread; an exception thrown while starting the wait
		// becomes DEV_INTERACT_ERR with ":E38".
		new Thread() {
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E38"));
				}
			}
		}.start();
	}

	/**
	 * Asks the reader for a magnetic or IC card with AppContext.amount and a 60 timeout; results
	 * come back through the listener below.
	 */
	private void ldRequestCard() {
		BasicReaderListeners.WaitCardType type = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD;
		String title = getString(R.string.consume);
		// Card-number-only mode and type 41 send an all-zero amount, overwriting
		// AppContext.amount.
		if (12345 == getIntent().getFlags()) {
			AppContext.amount = "000000000000";
			title = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		} else if(currentBusinessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		} else if (currentBusinessType == 31) {
			title = getString(R.string.repeal_check);
		} else if (currentBusinessType == 41) {
			AppContext.amount = "000000000000";
			title = getString(R.string.yecx_title);
		} else if (currentBusinessType == 91) {
			title = getString(R.string.lsy_title);
		}

        temp = System.currentTimeMillis();
		AppContext.landiMPOS.waitingCard(type, AppContext.amount, 60,
				new BasicReaderListeners.WaitingCardListener() {

					@Override
					public void onError(int errCode, String message) {
						MeA.i("waitingCard,err:" + errCode + "," + message);
						commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E39#") + errCode);
					}

					@Override
					public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
						Log.e("LDSwipAndPIN","AppContext.landiMPOS.onWaitingCardSucc");
						// In dialog PIN mode a progress dialog is shown here; enterPIN closes it,
						// and registCallback closes it on a PAN mismatch.
						if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
							MeTools.showDialog(LDSwipAndPIN.this);
						}

						if (cardType != null && cardType.name() != null) {
							// The type name goes into AppContext.cardType because registCallback
							// branches on it being exactly "MAGNETIC_CARD" or "IC_CARD".
							LDSwipAndPIN.this.mCardType = cardType.name();
							AppContext.cardType = cardType.name();
							Logger.i("onWaitingCardSucc,cardType:" + cardType.name());
							getPanAndTrack2();
						} else {
							// A null card type is reported as a swipe failure with ":E40", which
							// shows a toast and stays on the screen.
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
									getString(R.string.error_call_dev, ":E40"));
						}
					}

					@Override
					public void onProgressMsg(String message) {

					}
				});
	}

	/**
	 * Reads user data slot 0 on a worker thread; the reply must be at least 12 characters, with
	 * the first 6 taken as the batch number and the next 6 as the trace number.
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			public void run() {
				try {
					AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
                        @Override
                        public void onError(int errCode, String message) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                    getString(R.string.error_call_dev, ":E46#") + errCode);
                        }

                        @Override
                        public void onGetUserDataSucc(String userData) {
                            AppContext.batchNo = userData.substring(0, 6);
                            AppContext.systemTrackingNumber = userData.substring(6, 12);
                            updateSysNoToPOS();
                        }
                    } ,6000);

				} catch (Exception e) {
					// Catches only exceptions thrown while starting the request; errors reported
					// by the reader arrive through onError with ":E46#".
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E64"));
				}
			}
		}.start();
	}

	/**
	 * Increments the trace number and stores it in user data slot 1, for example "000123" parses
	 * to 123, becomes 124 and is formatted by formatSystemTrackingNo before both AppContext and
	 * the reader are updated.
	 */
	private void updateSysNoToPOS() {
		new Thread() {
			public void run() {
				try {
					// parseInt throws on non-digit text; the catch below turns that into
					// DEV_INTERACT_ERR with ":E65".
					AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
					AppContext.landiMPOS.setUserData(1, AppContext.systemTrackingNumber,
							new BasicReaderListeners.SetUserDataListener() {

								@Override
								public void onSetUserDataSucc() {
									MeA.i("流水号自增1个单位");
									// The trading screen is started only after the reader confirms
									// the write, so it can rely on the new trace number.
									nextBusiness();
								}

								@Override
								public void onError(int errCode, String message) {
									MeA.i("流水号自增1个单位,失败errCode:" + errCode
											+ ",errDesc:" + message);
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
											getString(R.string.error_call_dev, ":E49#") + errCode);
								}
							} ,6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E65"));
				}
			}
		}.start();
	}

	/**
	 * Starts the trading activity for the business type, reading the card data from AppContext;
	 * types with no branch here still stop the animation and finish.
	 */
	private void nextBusiness() {
		if (currentBusinessType == 21) {
			startActivity(new Intent(this, LDTrading.class));
		} else if (currentBusinessType == 92) {
			Intent mIn = new Intent(this, LDTrading.class);
			// Only type 92 passes the card type and its own business type as extras.
			mIn.putExtra("ICFlag", mCardType);
			mIn.putExtra("currentBusinessType", 92);
			startActivity(mIn);
		} else if (currentBusinessType == 31) {
			startActivity(new Intent(this, LDUndoTrading.class));
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(this, LDBalanceQuery.class));
		} else if (currentBusinessType == 51) {
			startActivity(new Intent(this, LDCCPBTrading.class));
		}else if (currentBusinessType == 61) {
			startActivity(new Intent(this, LDMRTrading.class));
		}  else if (currentBusinessType == 71) {
			startActivity(new Intent(this, LDKcTrading.class));
		} else if (currentBusinessType == 91) {
			startActivity(new Intent(this, LsyLDTrading.class));
		}
		// STOP_ALL_ANIM is posted before finish; it runs on a later pass of the main loop.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * Chooses what happens once a card is detected: card-number-only mode reads the plain PAN and
	 * leaves, type 92 checks the PAN with the server first, and all other types go straight to
	 * track and PIN handling.
	 */
	private void getPanAndTrack2() {
		if (12345 == getIntent().getFlags()) {
			AppContext.landiMPOS.getPANPlain(new BasicReaderListeners.GetPANListener() {
				@Override
				public void onGetPANSucc(String s) {
					MeA.i("flags=12345 get pan");
					// The plain PAN and its masked form are kept in AppContext for the screen that
					// launched this one, and no PIN is asked for in this mode.
					AppContext.creditCardNoField48 = s;
					AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}

				@Override
				public void onError(int i, String msg) {
					MeA.e("getPANPlain:" + i + ",errMsg:" + msg);
					commonErrorProcess(i, getString(R.string.error_call_dev, ":E421#") + i);
				}
			});
		} else if(currentBusinessType == 92) {
			AppContext.landiMPOS.getPANPlain(new BasicReaderListeners.GetPANListener() {

				@Override
				public void onError(int errCode, String message) {
					MeA.e("getPANPlain:" + errCode + ",errMsg:" + message);
					commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#") + errCode);
				}

				@Override
				public void onGetPANSucc(String pan) {
					MeA.i("flags=12345 get pan");
					// checkCreditCard posts CHECK_SUCCESS, whose handler then calls registCallback
					// if the server's resultCode allows it.
					checkCreditCard(pan);
				}
			});
		} else {
			registCallback();
		}
	}

	/**
	 * Reads card data by the card type: plain tracks for a magnetic card, or a PBOC run for an IC
	 * card; any other type name does nothing here.
	 */
	private void registCallback() {

		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			AppContext.landiMPOS.getTrackDataPlain(new BasicReaderListeners.GetTrackDataPlainListener() {
				@Override
				public void onError(int i, String msg) {
					commonErrorProcess(i, getString(R.string.error_call_dev, ":E41#") + i);
				}

				@Override
				public void onGetTrackDataPlainSucc(String track1Data, String track2Data,
						String track3Data) {
					boolean flag = true;
					MeA.i("track2 received");
					AppContext.track2Data = track2Data;
					// The PAN is the part of track 2 before the '=' separator, so track 2 has to
					// contain '='.
					AppContext.debitCardNoField2 = track2Data.substring(0,
							track2Data.indexOf("="));
					// For type 31 the last four digits of the swiped PAN must match those of
					// debitCardNoForShow from the original transaction; on a mismatch the flow is
					// cancelled and no PIN is asked for.
					if (currentBusinessType == 31) {
						// 判断撤销用的卡号是否跟之前刷卡交易的卡号一致:取出卡号跟AppContext. debitCardNoForShow的后四位比较
						int panLen = AppContext.debitCardNoField2.length();
						String swipedTxnPanLast4Num = AppContext.debitCardNoField2.substring(
								panLen - 4, panLen);
						int panLen2 = AppContext.debitCardNoForShow.length();
						String originalTxnPanLast4Num = AppContext.debitCardNoForShow.substring(
								panLen2 - 4, panLen2);

						if (!swipedTxnPanLast4Num.equals(originalTxnPanLast4Num)) {
							MeTools.showToast(LDSwipAndPIN.this, getString(R.string.plz_swipe_err));
							MeTools.closeDialog();
							flag = false;
							cancelOperate();
						} else {
							AppContext.debitCardNoForShow = MeTools
									.hideCardNo(AppContext.debitCardNoField2);
						}
					} else {
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
					}

					if (flag) {
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
						// In dialog mode the PIN dialog is shown through the handler; otherwise
						// the PIN is taken on the reader's keypad for this magnetic card.
						if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
							UIHelper.sendMsgToHandler(handler, INPUT_PIN);
						} else {
							enterPINforMagneticCard();
						}
					}
				}
			});
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			StartPBOCParam param = new StartPBOCParam();
			// Sets PBOC parameters: the authorized amount, all card interfaces allowed, a forced
			// online decision and a zero other amount.
			param.setAuthorizedAmount(AppContext.amount);
			param.setForbidContactCard(false);
			param.setForbidContactlessCard(false);
			param.setForbidMagicCard(false);
			param.setForceOnline(true);
			param.setOtherAmount("000000000000");
			// One yyMMddHHmmss string gives both fields, so date and time come from the same
			// moment: its first six characters are the date and its last six are the time.
			SimpleDateFormat format =new SimpleDateFormat("yyMMddHHmmss");
			String str = format.format(new Date());
			param.setDate(str.substring(0, 6));
			param.setTime(str.substring(6, 12));

			// Type 31 sends transaction type 0x20, type 41 sends 0x30, and every other type sends
			// 0x00.
			if (currentBusinessType == 31) {
				param.setTransactionType((byte) 0x20);
			} else if (currentBusinessType == 41) {
				param.setTransactionType((byte) 0x30);
			} else {
				param.setTransactionType((byte) 0x00);
			}

			AppContext.landiMPOS.startPBOC(param, new BasicReaderListeners.EMVProcessListener() {
				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult EMVResult) {
					Logger.e("onEMVProcessSucc");
					Logger.i("emv,track2 received");
					// The EMV track 2 uses 'D' as the separator, so it is changed to '=' to match
					// the magnetic format; the four characters after it are kept as validity, e.g.
					// with the separator at index 16 they are characters 17 to 20.
					String track2Data = EMVResult.getTrack2().replace("D", "=");
					AppContext.track2Data = track2Data;
					int indexOf = track2Data.indexOf("=");
					AppContext.validity = track2Data.substring(indexOf+1, indexOf+5);
					MeA.i("validity:"+AppContext.validity);
					AppContext.panSerial = EMVResult.getPanSerial();
					MeA.i("panSerial联迪的卡序列号:   --"+AppContext.panSerial);
					boolean flag = true;
					AppContext.debitCardNoField2 = track2Data.substring(0, track2Data.indexOf("="));
					if (currentBusinessType == 31) {
						// 判断撤销用的卡号是否跟之前刷卡交易的卡号一致:取出卡号跟AppContext. debitCardNoForShow的后四位比较
						int panLen = AppContext.debitCardNoField2.length();
						String swipedTxnPanLast4Num = AppContext.debitCardNoField2.substring(
								panLen - 4, panLen);
						int panLen2 = AppContext.debitCardNoForShow.length();
						String originalTxnPanLast4Num = AppContext.debitCardNoForShow.substring(
								panLen2 - 4, panLen2);

						if (!swipedTxnPanLast4Num.equals(originalTxnPanLast4Num)) {
							MeTools.showToast(LDSwipAndPIN.this, getString(R.string.plz_swipe_err));
							MeTools.closeDialog();
							flag = false;
							cancelOperate();
						} else {
							AppContext.debitCardNoForShow = MeTools
									.hideCardNo(AppContext.debitCardNoField2);
						}
					} else {
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
					}
					// Logs the time from just before waitingCard to this point, using temp.
					timeAnalysis("onWaitingCardSucc --> succ",temp);
					if(flag) {
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}
				}

				@Override
				public void onError(int errorCode, String message) {
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E42#") + errorCode);
				}
			}, new PBOCStartListener() {
				@Override
				public void onPBOCStartSuccess(StartPBOCResult startPBOCResult) {
					AppContext.field55 = ISO8583Utile.bytesToHexString(startPBOCResult.getICCardData());
					MeA.i("55域联迪：" + AppContext.field55);
					if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
						// In dialog mode the PIN is typed on screen and encrypted later by
						// getPinblock, so no PIN block is taken from the PBOC result.
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					} else {
						AppContext.pinBlock = ISO8583Utile
								.bytesToHexString(startPBOCResult.getPwdData());
						MeA.i("联迪pin ready");
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
				}

				@Override
				public void onError(int errorCode, String message) {
					Log.e("LDSwipAndPIN","onPBOCStartError---errorCode"+errorCode+ "--errorMsg--"+message);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E43#") + errorCode+message);
				}
			});
		}
	}

	/**
	 * Runs on SWIP_SUCCESS: it swaps the card animation for the PIN prompt and shows the masked
	 * card number in the slot used by the business type.
	 */
	private void chgeEnterPIN() {
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));

		if(currentBusinessType == 51) {
			TextView bankCardNoTitle2 = (TextView) findViewById(R.id.card_title);
			bankCardNoTitle2.setVisibility(View.VISIBLE);
			bankCardNoTitle2.setText(R.string.content_sub_title2);
			TextView bankCardNo2 = (TextView) findViewById(R.id.card_number);
			bankCardNo2.setVisibility(View.VISIBLE);
			bankCardNo2.setText(AppContext.debitCardNoForShow);
		} else if (currentBusinessType == 61) {
			TextView bankCardNoTitle2 = (TextView) findViewById(R.id.ext_data_title);
			bankCardNoTitle2.setVisibility(View.VISIBLE);
			bankCardNoTitle2.setText(R.string.sjcz_bankcardno_title);
			TextView bankCardNo2 = (TextView) findViewById(R.id.ext_data);
			bankCardNo2.setVisibility(View.VISIBLE);
			bankCardNo2.setText(AppContext.debitCardNoForShow);
		}else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}

	}

	/**
	 * Builds and shows the on-screen PIN dialog; a cancel posts DEV_INTERACT_CANCLE and OK posts
	 * the typed text as CREATE_PINBLOK, and each then closes the dialog.
	 */
	private void enterPIN() {

		// Closes the progress dialog opened in onWaitingCardSucc before the PIN dialog appears.
		MeTools.closeDialog();
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.me_input_pwd_layout, null);

		TextView tv19 = (TextView) view.findViewById(R.id.amount_title32);
		TextView amountValue = (TextView) view.findViewById(R.id.amount_value32);
		amountValue.setText(AppContext.amountForShow);
		TextView debiCardNop = (TextView) view.findViewById(R.id.card_number132);
		TextView cardTitle = (TextView) view.findViewById(R.id.card_title132);
		debiCardNop.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));

		final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
		if (currentBusinessType == 51) {
			cardTitle.setText(R.string.ccpb_card_title);
			debiCardNop.setText(AppContext.creditCardNoForShow);

			TextView cardNo = (TextView) view.findViewById(R.id.card_title32);
			cardNo.setVisibility(View.VISIBLE);
			cardNo.setText(R.string.card_no_title);
			TextView cardNumber = (TextView) view.findViewById(R.id.card_number32);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.debitCardNoForShow);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				cardNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) {
			TextView cardNo = (TextView) view.findViewById(R.id.ext_data_title32);
			cardNo.setVisibility(View.GONE);
			cardNo.setText(R.string.sjcz_bankcardno_title);
			TextView cardNumber = (TextView) view.findViewById(R.id.ext_data32);
			cardNumber.setVisibility(View.GONE);
			cardNumber.setText(AppContext.debitCardNoForShow);
		}

		String headTitle = getString(R.string.consume);
		// Type 41 also sets AppContext.amountForShow to "0.00" and hides the amount row; type 91
		// shows the lsy amount instead.
		if (currentBusinessType == 41) { // 余额查询
			headTitle = getString(R.string.yecx_title);
			AppContext.amountForShow = "0.00";
			amountValue.setVisibility(View.GONE);
			tv19.setVisibility(View.GONE);
		} else if (currentBusinessType == 31) {
			headTitle = getString(R.string.repeal_check);
		} else if (currentBusinessType == 51) {
			headTitle = getString(R.string.tool_xykhk_title);
		} else if(currentBusinessType == 61) {
			headTitle = getString(R.string.tool_sjcz_title);
		} else if (currentBusinessType == 91) {
			headTitle = getString(R.string.tool_lsy_title);
			amountValue.setText(AppContext.lsyAmountForShow);
		}

		TextView mainHeadTitle = (TextView) view.findViewById(R.id.main_head_title);
		mainHeadTitle.setText(headTitle);

		ImageView mainHeadBack = (ImageView) view.findViewById(R.id.main_head_back);
		mainHeadBack.setVisibility(View.VISIBLE);
		mainHeadBack.setImageResource(R.drawable.app_icon_small);

		TextView mainHeadRight = (TextView) view.findViewById(R.id.main_head_right_text);
		mainHeadRight.setVisibility(View.VISIBLE);
		mainHeadRight.setText(getString(R.string.btn_cancel));
		mainHeadRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);// 自定义555结果码
				pwdEnterDialog.dismiss();
			}
		});

		Button pwdOKBtn = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		pwdOKBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pString = pwd.getText().toString();
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pString);
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}
			}
		});

		// The field is set before show(), so both click listeners, which read pwdEnterDialog,
		// always find the dialog; the user cannot dismiss it by back or by touching outside.
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();

	}

	/**
	 * Sends the typed PIN text to the reader for encryption; in dialog mode it also gives the PAN
	 * and key index 0, and the result is then kept as returned, while otherwise the returned
	 * string's bytes are hex-encoded.
	 */
	private void getPinblock(String pinData) {
		EncryptPinData encryptPinData = new EncryptPinData();
		encryptPinData.setPinData(pinData);
		if (AppContext.getLd18tag(this).trim().equals("0")) {
			encryptPinData.setCardNO(AppContext.debitCardNoField2);
			encryptPinData.setPinKeyIndex((byte) 0);
		}

		AppContext.landiMPOS.encryptPin(encryptPinData, new BasicReaderListeners.EncryptPinDataListener() {
			@Override
			public void onEncryptPinSucc(String encryptedPinData) {

				if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
					AppContext.pinBlock = encryptedPinData;
				} else {
					AppContext.pinBlock = ISO8583Utile.bytesToHexString(encryptedPinData
							.getBytes());
				}
				MeA.i("AppContext.pinBlock 1 ready");
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}

			@Override
			public void onError(int errCode, String message) {
				MeA.i("input pin err:" + errCode);
				commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E44#") + errCode);
			}
		});
	}

	/**
	 * Has the reader collect the PIN on its own keypad for the swiped PAN and amount, with a
	 * timeout of 96, and stores the returned bytes as a hex PIN block.
	 */
	private void enterPINforMagneticCard() {
		InputPinParameter parameter = new InputPinParameter();
		parameter.setCardNO(AppContext.debitCardNoField2);
		parameter.setTimeout(96);
		parameter.setAmount(AppContext.amount);
		AppContext.landiMPOS.inputPin(parameter, new BasicReaderListeners.InputPinListener() {

			@Override
			public void onInputPinSucc(byte[] bs) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(bs);
				MeA.i("AppContext.pinBlock 1 ready");
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}

			@Override
			public void onError(int i, String s) {
				MeA.i("input pin err:" + i);
				commonErrorProcess(i, getString(R.string.error_call_dev, ":E44#") + i);
			}
		});
	}

	/**
	 * Leaves after a user cancel: it resets the reader and, outside card-number-only mode, opens
	 * the screen to return to for the business type, then always stops the animations and
	 * finishes.
	 */
	private void cancelOperate() {
		MeTools.showToast(this, getString(R.string.user_cancle));
		MeA.i("LDSwipAndPIN device reset:" + MeTools.resetDevice(MeDevizeType.M35));
		if (12345 != getIntent().getFlags()) {
			// Type 31 returns to the order screen, type 21 to the VIP or plain consume screen
			// depending on the VIP flag "S" or "Y", and type 92 to UIRzSwipCardOne; types 51, 61
			// and 91 close the reader instead, and type 41 opens nothing.
			if (currentBusinessType == 31) {
				startActivity(new Intent(this, MeOrderScreen.class));
			} else if (currentBusinessType == 21) {
				// 判断是不是VIP用户显示VIP界面
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent i = new Intent(this, ConsumeScreenVip.class);
					i.putExtra("content", AppContext.getVipContent());
					startActivity(i);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			} else if(currentBusinessType == 92) {
				startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if(currentBusinessType == 41) { //余额查询
				
			} else if(currentBusinessType == 51||currentBusinessType == 61) {
				closeDevice();
			} else if(currentBusinessType == 91) {
				closeDevice();
			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			cancelOperate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here, and back goes through the same cancel
		// path as the header button.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		}
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The animation cases check for null before rescheduling, so clearing the field stops the
		// swipe and insert loop once the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Maps reader error codes to handler messages: codes 3 and 36368 are sent as DEV_INTERACT_ERR
	 * with 555, the value that case treats as a timeout cancel, and any other code goes to
	 * SWIP_FAILED with the code and message.
	 */
	private void commonErrorProcess(int err, String msg) {
		// error codes 12 and 18 are ignored
		if (err != 12 && err != 18) {
			if (err == 3 || err == 36368) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);// 直接跳出，无需弹出错误信息框
			} else {
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, err, msg);
			}
		}
	}
	
	/**
	 * Closes the reader on a separate thread; success needs no handling, so the callback is empty.
	 */
	private void closeDevice() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
					@Override
					public void closeSucc() {
					}
				});
			}
		}).start();
		
	}

	/**
	 * Sends the PAN to the server's validCreditAndBank endpoint on a worker thread and keeps code,
	 * resultCode and msg in fields for the handler.
	 */
	private void checkCreditCard(String cardNo) {
		if(!isSending){
            isSending = true;
        }else {
            return;
        }
        final String cardNum = cardNo;
        new Thread() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<String, String>();
                data.put("cardNo", cardNum);
                MeA.i("cardNo------------------->" + MeTools.hideCardNo(AppContext.debitCardNoField2));
                String result = null;
                try {
                    result = Caller.doPost1(data, "", "Android", MeA.LEFU_CUSTOMERAPP + "validCreditAndBank");
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.optString("code");
                    resultCode = jsonObject.optString("resultCode");
                    msg = jsonObject.optString("msg");
                    // Only code "00" counts as success; the handler then decides on resultCode.
                    if ("00".equals(code)) {
                        UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                    } else {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, CHECK_FAILED,e);
                 }
            }

        }.start();
    }

	/**
	 * Logs the milliseconds passed since the given start time under the given tag.
	 */
	private void timeAnalysis(String tag,long currentTimeMillis) {
		MeA.i("ICSwipAndPIN ============ "+tag+"-------------"+(System.currentTimeMillis()-currentTimeMillis));
	}

}
