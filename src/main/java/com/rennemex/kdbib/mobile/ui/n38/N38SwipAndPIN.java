/*
 * Runs the N38 magnetic-card screen. It lays out labels for the business type passed in the
 * intent, animates a card being swiped, and polls the device on a background thread until a card
 * is swiped and a PIN block is entered. Device callbacks store card data in shared AppContext
 * fields and post messages to the handler, which moves the flow along. A successful swipe switches
 * to the PIN animation; a received PIN reads and advances the terminal's batch and tracking
 * numbers, then opens the next screen. Each error path goes through cancelOperate, which stops
 * polling, resets the device and finishes the activity.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

/**
 * N38 磁条卡刷卡及输入密码界面
 */
public class N38SwipAndPIN extends BasicActivity implements View.OnClickListener{
	/**
	 * Message.what codes understood by the handler below; they only need to be distinct from one
	 * another.
	 */
	private final static int DEV_INTERACT_ERR  		= 2312;
	private final static int SWIP_SUCCESS   		= 100;
	private final static int PIN_SUCCESS    		= 200;
	private final static int STOP_ALL_ANIM  		= 342;
	private final static int CHG_PWD_ANIM   		= 54;
	/**
	 * Read from the "businessType" intent extra with 21 as the default. It picks the labels in
	 * setupView, the card check in readTrack2, the next screen in nextBusiness and the PIN display
	 * in chgeEnterPIN.
	 */
	private int currentBusinessType;
	/**
	 * Loop condition of startDevListener. It is cleared by a received PIN, device error states 4
	 * to 7, a polling exception, cancelOperate, nextBusiness and onDestroy.
	 */
	private boolean listenerIsAlive;
	/**
	 * Set when the device first reports state 0, so later polls reporting the same state do not
	 * start a second PIN read; only onDestroy clears it.
	 */
	private boolean isReadingPIN;
	private ImageView pos;
	private TextView cardNumber;
	/**
	 * Set when state 2 first arrives, so the track is read once; it is cleared again only by a
	 * polling exception or onDestroy.
	 */
	private boolean isReadingTrack;
	private TextView pageTitle;
	private ImageView magneticCard;
	private ImageView hand;
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * Refreshed on each state-2 report; readPinBlock subtracts it from the current time to log the
	 * seconds between swipe and PIN entry.
	 */
	private long startTime;
	private String totalTime;
	/**
	 * Loaded only for business type 81 and handed on to UIPayerActivity after the PIN is received.
	 */
	private UIMoneyBean extra;
	private String prefix        = "n38";
	/**
	 * Customer and device description built in onCreate. Each error path prepends prefix and a
	 * message before sending it with Tools.dataCount, so repeated errors keep lengthening the same
	 * string.
	 */
	private String uMengValue    = "";
	/**
	 * Tag passed to Tools.dataCount for every swipe error report.
	 */
	private static String TAG="swing_err_n38";


	/**
	 * setupView must run before startSwip, because it assigns pos, magneticCard and hand, which
	 * the animation methods use. Keeping the screen on stops the display sleeping while the user
	 * works the device.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		setupView();
		Tools.figureCount(N38SwipAndPIN.this,"load_trade_swip_card");

		// Comma-separated customer number, SN, app version, phone model, SDK level and OS release,
		// used as the base of every error report.
		uMengValue=AppContext.getCustomerNo()+","+"SN:"+AppContext.getSn()+","+"版本: "+Tools.getUmengAppVersion(N38SwipAndPIN.this)+","+
				"手机型号: "+ Build.MODEL+","+"SDK:"+Build.VERSION.SDK_INT+","+"版本号:"+ Build.VERSION.RELEASE;

		// INFINITE keeps the card sliding until changeToPWDAnim or STOP_ALL_ANIM clears it.
		startSwip(Animation.INFINITE);
		startListenDev();
	}

	/**
	 * Finds the views and fills header, amount and card labels according to currentBusinessType. A
	 * type matching none of the branches keeps the layout's defaults apart from the common header
	 * and label settings.
	 */
	private void setupView() {
		findViewById(R.id.ic_card_img).setVisibility(View.GONE);
		pos = (ImageView) findViewById(R.id.pos_icon);
		pos.setImageResource(R.drawable.pos_icon);
		magneticCard =(ImageView) findViewById(R.id.magnetic_card_img);
		magneticCard.setImageResource(R.drawable.card);
		hand =(ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallLabel=(TextView)findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle=(TextView)findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		Intent intent = getIntent();
		// May be null; nextBusiness forwards it only when present.
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + infoForUpload);
		// A missing extra falls back to 21, which shares its branch with 92.
		currentBusinessType = intent.getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);

		}else if (currentBusinessType == 21||currentBusinessType==92) {
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			// The GONE call overrides the INVISIBLE one just before it, so the title takes no
			// space.
			amountTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);

		} else if (currentBusinessType == 51) {
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// The intent flags are compared with 12345 as a whole value. The same check elsewhere
			// skips the PIN read, stores the card as the credit card and suppresses the cancel
			// notice.
			if (12345 == getIntent().getFlags()) {
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));

			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setVisibility(View.VISIBLE);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbamount_value = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbamount_value.setVisibility(View.VISIBLE);
				ccpbamount_value.setText(AppContext.ccpbAmountForShow);

			}

		} else if (currentBusinessType == 61) {
			smallLabel.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView)findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);

			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.acturl_amount_title);

			// This local shadows the cardNumber field: it is R.id.card_number, while the field
			// (R.id.card_number1) was just given the recharge amount.
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.amountForShow);
		}else if(currentBusinessType==71){
			smallLabel.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if(currentBusinessType==81){
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView)findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");

			A.i(extra+"-----------");
			((TextView)findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");

			TextView kk_num = ((TextView)findViewById(R.id.card_kk_num));
			TextView kk_num1 = ((TextView)findViewById(R.id.card_kk_num1));

			kk_num.setVisibility(View.VISIBLE);
			kk_num1.setVisibility(View.VISIBLE);
			// The receiver's card number goes into the second of the two revealed card_kk views.
			kk_num1.setText(extra.getReceiverBankCard());

		}
	}

	/**
	 * Slides the card image from 0.9 of its width left to one width right every 2 s. count is the
	 * number of repeats after the first pass. The hand is hidden and its animation cleared, so
	 * only the card moves.
	 */
	private void startSwip(int count) {
		A.i("startSwip.....");
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		ta.setDuration(2000);
		ta.setRepeatCount(count);
		ta.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(ta);
		hand.clearAnimation();
		hand.setVisibility(View.GONE);
	}

	/**
	 * Switches to the PIN stage: the card animation stops and the card hides. pos gets a top
	 * margin of 10 pixels, and the hand moves diagonally by half its width and 0.4 of its height,
	 * repeating forever. It is reached only through the CHG_PWD_ANIM message.
	 */
	private void changeToPWDAnim() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rl= (RelativeLayout.LayoutParams) pos.getLayoutParams();
		rl.setMargins(0,10, 0, 0);
		hand.setVisibility(View.VISIBLE);
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.4f);
		ta.setDuration(2000);
		ta.setRepeatCount(Animation.INFINITE);
		ta.setRepeatMode(Animation.RESTART);
		hand.startAnimation(ta);

	}

	/**
	 * Polling goes on a new thread because startDevListener loops with sleeps until
	 * listenerIsAlive is false. Without AppContext.posExist only a notice is shown and nothing
	 * polls, so the screen stays on the swipe animation.
	 */
	private void startListenDev() {
		if(AppContext.posExist){
			new Thread(){
				public void run() {
					try {
						startDevListener();
					} catch (Exception e) {
						// Anything escaping startDevListener is counted and reported, then ends
						// the screen through DEV_INTERACT_ERR with ":N22" as its message.
						uMengValue=prefix+"获得卡类型异常"+uMengValue;
						Tools.dataCount(N38SwipAndPIN.this, AppContext.event_get_cart_type_exc_id,TAG, uMengValue);
						Tools.dataCount(N38SwipAndPIN.this, AppContext.event_swing_err_id,TAG, uMengValue);
						Tools.dataCount(N38SwipAndPIN.this,Tools.getUmengAppVersion(N38SwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
						Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id, AppContext.event_machines_n38_id);
						Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_card_type_exc_id);
						Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_card_type_exc_id);
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR	,":N22");
					}
				};
			}.start();
		}else{
			Tools.showNotify(this, getString(R.string.connect_device_tips));
		}
	}

	/**
	 * Sets AppContext.offlineConsume, which only onDestroy clears, then queries device state every
	 * 100 ms. The listener maps state codes to actions: 2 starts the track read, 0 the PIN read, 3
	 * a magnetic-head reset, and 4 to 7 end the loop with an error message.
	 */
	private void startDevListener() {
		listenerIsAlive = true;
		AppContext.offlineConsume = true;
		A.i("^^^wait swip card^^^");
		while (listenerIsAlive) {
			try {
				AppContext.deviceDao.queryDeviceStateListener(new EventListener.DeviceStateListener() {

					@Override
					public void isTimeout(boolean isTimeout) {
						if(isTimeout){
							Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_error_id, AppContext.event_machines_n38_id);
							Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_card_type_error_id);
							Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_card_type_error_id);
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR	,getString(R.string.error_device_out));
						}
					}

					@Override
					public void getDeviceState(int state) {
						switch (state) {
							case 0:
								// Even when many polls report state 0, the guard starts the PIN
								// read at most once.
								if (!isReadingPIN) {
									isReadingPIN = true;
									// Under flag 12345 no PIN is requested, so PIN_SUCCESS never
									// arrives. That flow ends through the SWIP_SUCCESS -555 path
									// instead.
									if(12345 != getIntent().getFlags()) {
										readPinBlock();
									}
								}
								A.i("---input pin finish---");
								break;
							case 2:
								// Updated on every state-2 report, even after the track read has
								// started.
								startTime = System.currentTimeMillis();
								if (!isReadingTrack) {
									A.i("^^^wait input pin^^^");
									isReadingTrack = true;
									readTrack2();
								}
								break;
							case 3://CARD_SWIPE_FAIL"刷卡失败"
								uMengValue=prefix+"获取卡类型失败 "+uMengValue;
								Tools.dataCount(N38SwipAndPIN.this, AppContext.event_get_cart_type_err_id,TAG, uMengValue);
								Tools.dataCount(N38SwipAndPIN.this, AppContext.event_swing_err_id,TAG, uMengValue);
								Tools.dataCount(N38SwipAndPIN.this,Tools.getUmengAppVersion(N38SwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
								A.i("---swipe card fail---");
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_card_type_error_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_card_type_error_id);
								// Failure does not stop the loop or touch isReadingTrack. After
								// the head reset, polling continues and the user may swipe again.
								swipeFailed();
								break;
							case 4://CANCLE用户取消
								// The check sends the error only once, even if the device repeats
								// the same state before the loop sees the cleared flag.
								if (listenerIsAlive) {
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.user_cancle));
									listenerIsAlive = false;
								}
								A.i("--#user cancel#--");
								break;
							case 5://LOW_POWER："低电量";
								if (listenerIsAlive) {
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.device_low_power));
									listenerIsAlive = false;
								}
								break;
							case 6://DEV_ERR"设备故障";
								if (listenerIsAlive) {
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.device_void));
									listenerIsAlive = false;
								}
								A.i("--#device void#--");
								break;

							case 7://MASTERKEY_LOST"主密钥遗失";
								if (listenerIsAlive) {
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.master_key_lost));
									listenerIsAlive = false;
								}
								break;
							default:
								break;
						}
					}
				});
				// Spaces out the device queries by 100 ms.
				Thread.sleep(100);
			} catch (Exception e) {
				isReadingTrack = false;
				listenerIsAlive = false;
				Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id, AppContext.event_machines_n38_id);
				Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_card_type_exc_id);
				Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_card_type_exc_id);
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":N23"));
			}
		}
	}

	/**
	 * Splits the track 2 string at its first '='. For example, "12345678=ABCD99" has the separator
	 * at index 8, giving card number "12345678" and validity "ABCD" (the four characters after
	 * '='). Type 31 then checks the card; flag 12345 keeps it as the credit card; any other case
	 * keeps it as the debit card.
	 */
	private void readTrack2() {
		AppContext.deviceDao.getTrack2(new EventListener.Track2Listener() {
			public void isTimeout(boolean connTout) {
				if (connTout) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
				}
			}

			public void getTrack2(String track2) {
				Tools.dataCount(N38SwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
				AppContext.track2Data = track2;
				String debitCardNo = track2.substring(0, track2.indexOf("="));
				int separatorIndex = track2.indexOf("=");
				AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
				AppContext.validity = track2.substring(separatorIndex + 1, separatorIndex + 5);
				if (currentBusinessType == 31) {
					int debitCardLenght = debitCardNo.length();
					// For type 31, the last four characters of the swiped number must equal the
					// last four of the AppContext.debitCardNoForShow already held. Otherwise the
					// screen ends with plz_swipe_err.
					String subDebitCardNoField2 = AppContext.debitCardNoField2.substring(debitCardLenght - 4, debitCardLenght);
					int length = AppContext.debitCardNoForShow.length();
					String subDebitCardNoForShow = AppContext.debitCardNoForShow.substring(length - 4, length);
					if (!subDebitCardNoField2.equals(subDebitCardNoForShow)) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.plz_swipe_err));
					} else {
						AppContext.debitCardNoField2 = debitCardNo;
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						// arg1 555 tells the handler to move to PIN entry.
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,555);
					}
				}else if(12345 == getIntent().getFlags()){
					AppContext.creditCardNoField48=debitCardNo;
					AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
					// -555 makes the handler call cancelOperate(""), which under flag 12345 resets
					// the device and finishes without a notice, leaving the number in
					// AppContext.creditCardNoField48.
					UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,-555);
				}else {
					AppContext.debitCardNoField2 = debitCardNo;
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,555);

				}

			}
		});
	}

	/**
	 * Shows a progress dialog, then on a new thread logs the swipe-to-PIN time and asks the device
	 * for a PIN block. A received block is stored in AppContext.pinBlock, polling stops and
	 * PIN_SUCCESS is posted. The dialog is closed by the DEV_INTERACT_ERR or STOP_ALL_ANIM
	 * handling.
	 */
	private void readPinBlock() {
		Tools.showDialog(this);
		new Thread(){
			public void run() {
				try {
					// Milliseconds converted to seconds; a gap of 2500 ms is formatted from 2.5 by
					// Tools.df.
					totalTime = Tools.df.format((double) (System.currentTimeMillis()- startTime) / 1000);
					Tools.dataCount(N38SwipAndPIN.this, "time_read_card_count2", "N38_swing_card_time", totalTime);
					AppContext.deviceDao.getPINBlock(new EventListener.PINListener() {
						public void isTimeout(boolean connTout) {
							if (connTout) {
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_pinblock_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_pinblock_error_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_pinblock_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
							}
						}

						public void getPin(String pinBlock) {
							AppContext.pinBlock = pinBlock;
							A.i("pinBlock received");
							// Polling ends here, before the batch and tracking numbers are read.
							listenerIsAlive = false;
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}
					});
				} catch (Exception e) {
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_pinblock_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_pinblock_error_id);
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_pinblock_error_id);
					// error_call_dev formatted with ":N24" marks a failure to start the PIN
					// request.
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":N24"));
				}
			};

		}.start();
	}

	/**
	 * Tells the user the swipe failed and resets the magnetic head. Only a timeout is treated as
	 * an error; the reset result itself is ignored.
	 */
	private void swipeFailed() {
		Tools.showNotify(this, getString(R.string.swipe_failure));
		AppContext.deviceDao.resetMagHeadListener(new EventListener.MagHeadListener() {
			@Override
			public void isTimeout(boolean isTimeout) {
				if(isTimeout){
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR	,getString(R.string.error_device_out));
				}
			}

			@Override
			public void resetMagHeadResult(boolean state) {
			}
		});
	}

	/**
	 * Reads terminal data starting at offset 0 on a new thread. The first six characters become
	 * AppContext.batchNo and the next six AppContext.systemTrackingNumber: "000001000123" gives
	 * "000001" and "000123". Null data ends the screen with ":N25".
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			public void run() {
				try {
					AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
						@Override
						public void isTimeout(boolean isTimeout) {
							if(isTimeout){
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_batch_number_error_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_batch_number_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR	,getString(R.string.error_device_out));
							}
						}

						@Override
						public void readData(int readlens, String data) {
							if (data!=null) {
								AppContext.batchNo = data.substring(0, 6);
								AppContext.systemTrackingNumber = data.substring(6, 12);
								updateSysNoToPOS();
							} else {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":N25"));
							}
						}
					});
				} catch (Exception e) {
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_batch_number_error_id);
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":N26"));
				}
			}
		}.start();
	}

	/**
	 * Advances the tracking number and writes the batch number followed by it back at offset 0, so
	 * the terminal holds the advanced value. For example, "000123" parses to 123, becomes 124 and
	 * is reformatted by Tools.formatSystemTrackingNo. A non-numeric value makes parseInt throw,
	 * reported as ":N28".
	 */
	private void updateSysNoToPOS() {
		new Thread() {
			public void run() {
				try {
					int tmp = Integer.parseInt(AppContext.systemTrackingNumber);
					tmp++;
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(tmp);
					String bs = AppContext.batchNo + AppContext.systemTrackingNumber;
					AppContext.deviceDao.writeDataToTerminal(0, bs, new EventListener.WriteDataListener() {
						@Override
						public void isTimeout(boolean isTimeout) {
							if(isTimeout){
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_batch_number_error_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_batch_number_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR	,getString(R.string.error_device_out));
							}
						}

						@Override
						public void writeBytes(int result) {
							// Only a result other than -1 lets the flow continue to the next
							// screen; -1 ends it with ":N27".
							if (result != -1) {
								A.i(" write system tracking number and batch number to pos successfully ! ");
								nextBusiness();
							} else {
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_batch_number_error_id);
								Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_batch_number_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":N27"));
							}
						}
					});
				} catch (Exception e) {
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id,AppContext.event_get_batch_number_error_id);
					Tools.figureCount(N38SwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38SwipAndPIN.this),AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":N28"));
				}
			}
		}.start();
	}

	/**
	 * Resets the device, stops polling and opens the screen for the business type: 21 and 92 share
	 * N38Trading, and 51 also forwards infoForUpload. Types without a branch open nothing and just
	 * finish. Type 81 never reaches here because PIN_SUCCESS handles it separately.
	 */
	private void nextBusiness() {
		Tools.resetDevice(DevizeType.N38);
		listenerIsAlive = false;
		if (currentBusinessType == 21) {
			startActivity(new Intent(N38SwipAndPIN.this, N38Trading.class));
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(N38SwipAndPIN.this, N38BalanceQuery.class));
		} else if (currentBusinessType == 51) {
			Intent intent = new Intent(N38SwipAndPIN.this, N38CCPBTrading.class);
			if (infoForUpload != null) {
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
		}else if(currentBusinessType==71){
			startActivity(new Intent(N38SwipAndPIN.this, N38KcTrading.class));
		}else if(currentBusinessType==92){
			startActivity(new Intent(N38SwipAndPIN.this, N38Trading.class));
		}
		// Animations are cleared through the handler, so the view work runs on the handler's
		// thread.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * Built during the activity's field initialisation with no Looper argument, so it is bound to
	 * the main thread's Looper. Device callbacks reach the views only by posting here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SWIP_SUCCESS:
					// 555 from readTrack2 means continue to PIN entry; any other arg1 ends the
					// screen with an empty message.
					if (555==msg.arg1) {
						chgeEnterPIN();
					}else{
						cancelOperate("");
					}
					break;
				case PIN_SUCCESS:
					Tools.figureCount(N38SwipAndPIN.this,"load_trade_input_password");
					A.i("N38刷卡已经成功请指示！！！");
					// Type 81 skips the batch and tracking steps: it marks kkpinbloctype "1" and
					// hands the bean to UIPayerActivity.
					if (currentBusinessType == 81) {
						AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(N38SwipAndPIN.this, UIPayerActivity.class);
						intent.putExtra("bean", extra);
						startActivity(intent);
						Tools.resetDevice(DevizeType.N38);
						N38SwipAndPIN.this.finish();
					}else {
						readBatchNoSysNo();
					}
					break;
				case DEV_INTERACT_ERR:
					// A message posted without an obj is shown as an empty string.
					cancelOperate(msg.obj == null ? "" : (String) msg.obj);
					Tools.closeDialog();
					break;
				case STOP_ALL_ANIM:
					magneticCard.clearAnimation();
					hand.clearAnimation();
					Tools.closeDialog();
					break;
				case CHG_PWD_ANIM:
					changeToPWDAnim();
					break;
			}
		}
	};

	/**
	 * Posts CHG_PWD_ANIM, which runs after the current message, then retitles the page and shows
	 * the swiped debit card. Type 51 shows it in card_number, type 61 in ext_data, and every other
	 * type in the card_number1 field.
	 */
	private void chgeEnterPIN() {
		UIHelper.sendMsgToHandler(handler, CHG_PWD_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		if(currentBusinessType==51){
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.content_sub_title2);
			TextView cardNumber=(TextView)findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.debitCardNoForShow);
		}else if(currentBusinessType==61){
			TextView title = (TextView) findViewById(R.id.ext_data_title);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.sjcz_bankcardno_title);
			TextView debitno = (TextView) findViewById(R.id.ext_data);
			debitno.setVisibility(View.VISIBLE);
			debitno.setText(AppContext.debitCardNoForShow);
		}else{
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/**
	 * Common exit path: stops polling and animations, shows msg unless the intent flags are 12345,
	 * then resets the device and finishes. Under that same flag condition, type 21 first returns
	 * to ConsumeScreen.
	 */
	private void cancelOperate(String msg) {
		listenerIsAlive = false;
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		if (12345 != getIntent().getFlags()) {
			Tools.showNotify(N38SwipAndPIN.this, msg);
		}
		A.i("N38SwipAndPIN device reset:" + Tools.resetDevice(DevizeType.N38));
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) {
				startActivity(new Intent(N38SwipAndPIN.this, ConsumeScreen.class));
			} else if (currentBusinessType == 41) {

			} else if (currentBusinessType == 51) {

			} else if (currentBusinessType == 31) {

			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	/**
	 * The header back button is handled as a user cancel.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			cancelOperate(getString(R.string.user_cancle));
		}
	}

	/**
	 * Volume keys are consumed so they do nothing here. Back goes through cancelOperate, so the
	 * device is reset instead of the activity just closing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate(getString(R.string.user_cancle));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clearing listenerIsAlive lets the polling thread leave its loop on its next check. The
	 * reading flags and AppContext.offlineConsume are reset along with it.
	 */
	@Override
	protected void onDestroy() {
		handler = null;
		listenerIsAlive = false;
		isReadingTrack  = false;
		isReadingPIN    = false;
		AppContext.offlineConsume = false;
		super.onDestroy();
	}

}
