/*
 * Drives the card-swipe and PIN-entry screen for an N38 card reader, then opens a follow-up screen
 * chosen by the business type. onCreate fills in the amounts, starts a looping card animation and
 * starts a background thread that asks the reader for its state every 100 ms. State callbacks
 * start readTrack2 and readPinBlock, whose results reach the UI only as messages to the shared
 * handler. After the PIN, the chain runs readBatchNoSysNo, updateSysNoToPOS and nextBusiness in
 * that order, and every error message ends in cancelOperate. Card number, PIN block, batch and
 * tracking numbers are passed on through static AppContext fields; type 81 also forwards its bean
 * as an intent extra.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener.DeviceStateListener;
import cn.welvimex.tech.api.dao.EventListener.MagHeadListener;
import cn.welvimex.tech.api.dao.EventListener.PINListener;
import cn.welvimex.tech.api.dao.EventListener.ReadDataListener;
import cn.welvimex.tech.api.dao.EventListener.Track2Listener;
import cn.welvimex.tech.api.dao.EventListener.WriteDataListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

public class N38SwipAndPIN extends Activity implements OnClickListener {
	/**
	 * Message codes for the handler; device callbacks on worker threads post these so that view
	 * changes run on the UI thread.
	 */
	private final static int SWIP_SUCCESS = 0x64;
	private final static int CHG_PWD_ANIM = 0x36;
	private final static int PIN_SUCCESS = 0xc8;
	private final static int DEV_INTERACT_ERR = 0x908;

	private final static int STOP_ALL_ANIM = 0x156;

	/**
	 * Set on the first matching device state so the polling loop, which queries again every 100
	 * ms, starts each read only once; onDestroy clears both.
	 */
	private boolean isReadingTrack;
	private boolean isReadingPIN;

	private TextView pageTitle;
	private TextView cardNumber;

	private ImageView pos;
	private ImageView magneticCard;
	private ImageView hand;

	/**
	 * Read from the "businessType" extra, default 21; it selects the labels in setupView, the card
	 * check in readTrack2, the post-PIN path and the screen opened in nextBusiness.
	 */
	private int currentBusinessType;

	/**
	 * Keeps the polling loop in startDevListener running; it is cleared by a received PIN block,
	 * device states 4 to 7, an exception while polling, nextBusiness, cancelOperate or onDestroy.
	 */
	private boolean listenerIsAlive;

	/**
	 * Only set for business type 81, from the "bean" extra; it is forwarded unchanged to
	 * UIPayerActivity once the PIN is read.
	 */
	private UIMoneyBean extra;

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity, and
	 * views may be touched in handleMessage.
	 */
	private Handler handler = new Handler() {// 事件的分发中心
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case SWIP_SUCCESS:
				// 刷卡成功
				int cmd = msg.arg1;
				// readTrack2 posts 0x22b when the card is accepted and -0x22b after storing a
				// credit card number in the 12345-flag mode; any other value, including that
				// negative one, cancels with an empty message, which in that mode only finishes
				// the screen.
				if (cmd == 0x22b) {
					chgeEnterPIN();
				} else {
					cancelOperate("");
				}

				break;
			case PIN_SUCCESS:
				MeA.i("N38刷卡已经成功请指示！！！");
				// Type 81 skips the batch and tracking-number exchange: it marks the PIN block
				// type in AppContext, opens UIPayerActivity with the bean, resets the reader and
				// closes.
				if (currentBusinessType == 81){
					AppContext.kkpinbloctype ="1";
					Intent intent = new Intent(N38SwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.N38);
					finish();
				}else {
					readBatchNoSysNo();
				}
				break;
			case CHG_PWD_ANIM:
				changeToPWDAnim();
				break;
			// msg.obj carries the error text; a null obj becomes an empty toast message.
			case DEV_INTERACT_ERR:
				cancelOperate((String) (msg.obj == null ? "" : msg.obj));
				MeTools.closeDialog();
				break;
			// Posted by cancelOperate and nextBusiness, which both finish the activity, so the
			// animations and the progress dialog are stopped as it closes.
			case STOP_ALL_ANIM:
				magneticCard.clearAnimation();//停止动画
				hand.clearAnimation();//停止动画
				MeTools.closeDialog();
				break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// setupView must run before startSwip, because startSwip uses the image views it looks up,
		// and before polling starts, because device messages update those views.
		setContentView(R.layout.me_ldswipcard_layout);
		setupView();
		startSwip(-1);
		startListenDev();
	}

	private void setupView() {

		findViewById(R.id.ic_card_img).setVisibility(View.GONE);
		pos = (ImageView) findViewById(R.id.pos_icon);
		pos.setImageResource(R.drawable.pos_icon);
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCard.setImageResource(R.drawable.card);
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));

		TextView small_label = (TextView) findViewById(R.id.small_label);
		small_label.setVisibility(View.VISIBLE);
		TextView amount_title = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		currentBusinessType = getIntent().getIntExtra("businessType",
				21);

		if (currentBusinessType == 31) {
			small_label.setText(getString(R.string.repeal_));
			amount_title.setText(getString(R.string.repeal_amount));

			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setText(AppContext.amountForShow);

		} else if ((currentBusinessType == 21)
				|| (currentBusinessType == 92)) {

			small_label.setText(getString(R.string.consume_));
			amount_title.setText(getString(R.string.consume_amount));

			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setText(AppContext.amountForShow);

		} else if (currentBusinessType == 41) {
			small_label.setText(getString(R.string.balance_));

			amount_title.setVisibility(View.INVISIBLE);// 不显示金额

			amount_title.setVisibility(View.GONE);
			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setVisibility(View.GONE);

		} else if (currentBusinessType == 51) {

			small_label.setText(getString(R.string.tool_function_sub_title1));

			TextView tip_msg = (TextView) findViewById(R.id.tip);
			tip_msg.setVisibility(View.GONE);
			LinearLayout help_layout = (LinearLayout) findViewById(R.id.help_layout_11);
			help_layout.setVisibility(View.GONE);
			// The 12345 intent flag selects a mode where the amount block is hidden, the swiped
			// number is stored as the credit card number and no PIN is requested (see readTrack2
			// and the state 0 branch).
			if (12345 == getIntent().getFlags()) {

				((RelativeLayout) findViewById(R.id.amount_layout))
						.setVisibility(View.GONE);

				pageTitle
						.setText(getString(R.string.tool_function_sub_title2));
			} else {

				// 设置title
				pageTitle
						.setText(getString(R.string.tool_function_sub_title3));

				TextView card_title1 = (TextView) findViewById(R.id.card_title1);
				card_title1.setText(R.string.content_sub_title1);
				// 设置信用卡号

				cardNumber.setText(AppContext.creditCardNoForShow);

				// 设置金额

				amount_title.setText(getString(R.string.ccpb_edit_text_tips_1));

				TextView amount_value = (TextView) findViewById(R.id.amount_value);
				amount_value.setText(AppContext.amountForShow);

				TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
				findViewById(R.id.ccpb_amount_title).setVisibility(
						View.VISIBLE);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.ccpbAmountForShow);
			}

		} else if (currentBusinessType == 61) {
			small_label.setText(getString(R.string.tool_cz_title));

			TextView tip_msg = (TextView) findViewById(R.id.tip);
			tip_msg.setVisibility(View.GONE);
			LinearLayout help_layout = (LinearLayout) findViewById(R.id.help_layout_11);
			help_layout.setVisibility(View.GONE);

			amount_title.setText(getString(R.string.phoneno_title));

			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setText(AppContext.phonenumber);

			TextView card_title1 = (TextView) findViewById(R.id.card_title1);
			card_title1.setText(R.string.cz_amount_title);// 充值金额

			TextView card_number1 = (TextView) findViewById(R.id.card_number1);

			card_number1.setText(AppContext.rcgAmountForShow);

			// 设置实收金额

			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);

			card_title.setText(R.string.acturl_amount_title);// 实收金额

			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 71) {
			// 空充

			small_label.setText(getString(R.string.kc_account));

			amount_title.setText(getString(R.string.kc_kc_amount));

			TextView amount_value = (TextView) findViewById(R.id.amount_value);
			amount_value.setText(AppContext.amountForShow);

		}else if (currentBusinessType == 81) {
			// extra must be present for type 81; its amount and receiver card number are shown
			// here and the bean is reused after the PIN.
			extra= (UIMoneyBean)getIntent().getSerializableExtra("bean");
			((TextView)findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amount_title.setText("转账金额:");
			MeA.i(extra+"-----------");
			((TextView)findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			((TextView)findViewById(R.id.card_kk_num)).setVisibility(View.VISIBLE);
			TextView receiverBankCard = (TextView)findViewById(R.id.card_kk_num1);
			receiverBankCard.setVisibility(View.VISIBLE);
			receiverBankCard.setText(extra.getReceiverBankCard());
        }

	}

	/**
	 * 
	 * 刷卡动画的显示
	 * 
	 * 
	 */
	private void startSwip(int depath) {
		MeA.i("startSwip.....");

		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation transAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		transAnim.setDuration(2000);
		// depath is the repeat count; onCreate passes -1, the value of Animation.INFINITE, so the
		// card keeps sliding until changeToPWDAnim or STOP_ALL_ANIM clears it.
		transAnim.setRepeatCount(depath);
		transAnim.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(transAnim);

		hand.clearAnimation();

		hand.setVisibility(View.GONE);
	}

	/**
	 * Runs through CHG_PWD_ANIM after a good swipe: hides the card, sets the POS image's top
	 * margin to 10 px and loops a hand animation that moves right by half and down by 0.4 of its
	 * own size every 2 s.
	 */
	private void changeToPWDAnim() {
		// 停止磁卡动画
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.GONE);

		RelativeLayout.LayoutParams posLP = (RelativeLayout.LayoutParams) pos.getLayoutParams();
		posLP.setMargins(0, 10, 0, 0);
		// 显示手的动画
		hand.setVisibility(View.VISIBLE);

		TranslateAnimation transAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.4F);
		transAnim.setDuration(2000);
		transAnim.setRepeatCount(Animation.INFINITE);
		transAnim.setRepeatMode(Animation.RESTART);
		hand.startAnimation(transAnim);
	}

	/**
	 * Polling runs on a new thread because it loops with sleeps; any exception escaping it posts
	 * error ":N22". With no reader connected only a toast is shown and the swipe animation keeps
	 * running.
	 */
	private void startListenDev() {

		if (AppContext.posExist) {

			new Thread() {
				public void run() {
					try {
						startDevListener();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler,
								DEV_INTERACT_ERR, ":N22");
					}
				};
			}.start();
		} else {
			MeTools.showToast(this, getString(R.string.connect_device_tips));
		}
	}

	/**
	 * Each pass asks the reader for its state again and sleeps 100 ms; the loop ends only when
	 * listenerIsAlive is false. offlineConsume is set here and reset in onDestroy.
	 */
	private void startDevListener() {

		listenerIsAlive = true;
		AppContext.offlineConsume = true;

		MeA.i("^^^wait swip card^^^");
		while (true) {

			if (!listenerIsAlive) {
				break;
			}

			try {

				AppContext.deviceDao
						.queryDeviceStateListener(new DeviceStateListener() {
							public void isTimeout(boolean arg0) {

								if (arg0) {

									UIHelper.sendMsgToHandler(handler,
											DEV_INTERACT_ERR,
											N38SwipAndPIN.this
													.getString(R.string.error_device_out));
								}

							}

							@Override
							public void getDeviceState(int deviceState) {

								// State 2 starts the track read, 0 starts the PIN read, 3 resets
								// the magnetic head, and 4 to 7 each post a fixed error and stop
								// polling; any other value is ignored.
								switch (deviceState) {
								case 0:
									if (!isReadingPIN) {

										isReadingPIN = true;

										// In the 12345-flag mode isReadingPIN is still set, so
										// later polls never request the PIN either.
										if (12345 != N38SwipAndPIN.this
												.getIntent().getFlags()) {

											readPinBlock();
										}
									}

									MeA
											.i("---input pin finish---");

									break;

								case 2:

									if (!isReadingTrack) {
										MeA.i("^^^wait input pin^^^");

										isReadingTrack = true;
										// 读取磁道2
										readTrack2();
									}
									break;
								case 3:
									// 重置磁头并提示刷卡失败
									MeA
											.i("---swipe card fail---");

									// Polling is not stopped here, so the user can swipe again.
									swipeFailed();
									break;
								case 4:
									// The listenerIsAlive check lets each of these errors post
									// only once, even if the reader reports the same state on a
									// later poll before the loop exits.
									if (listenerIsAlive) {

										// 用户取消操作
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												N38SwipAndPIN.this
														.getString(R.string.user_cancle));
										listenerIsAlive = false;
									}
									MeA.i("--#user cancel#--");
									break;

								case 5:
									if (listenerIsAlive) {
										// 电量低
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												N38SwipAndPIN.this
														.getString(R.string.device_low_power));
										listenerIsAlive = false;
									}
									break;
								case 6:
									if (listenerIsAlive) {
										// 设备丢失
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												N38SwipAndPIN.this
														.getString(R.string.device_void));
										listenerIsAlive = false;
									}
									MeA.i("--#device void#--");
									break;

								case 7:
									if (listenerIsAlive) {
										// 母钥无效

										UIHelper.sendMsgToHandler(
												handler,
												DEV_INTERACT_ERR,
												N38SwipAndPIN.this
														.getString(R.string.master_key_lost));
										listenerIsAlive = false;
									}
									break;
								}

							}
						});

				Thread.sleep(100);

			} catch (Exception e) {
				
				// Any exception from the query or the sleep ends polling and posts ":N23";
				// isReadingPIN is left as it was.
				isReadingTrack = false;

				listenerIsAlive = false;
				UIHelper.sendMsgToHandler(
						handler,
						DEV_INTERACT_ERR,
						getString(R.string.error_call_dev,
								":N23"));
			}
		}
	}

	/**
	 * The result is written to AppContext before SWIP_SUCCESS is posted, so chgeEnterPIN can read
	 * debitCardNoForShow.
	 */
	private void readTrack2() {

		AppContext.deviceDao.getTrack2(new Track2Listener() {

			@Override
			public void isTimeout(boolean arg0) {

				if (arg0) {

					UIHelper
							.sendMsgToHandler(
									handler,
									DEV_INTERACT_ERR,
									N38SwipAndPIN.this
											.getString(R.string.error_device_out));

				}

			}

			@Override
			public void getTrack2(String track2) {

				AppContext.track2Data = track2;
				// track2 must contain '=': the card number is the text before it and the validity
				// the 4 characters after, e.g. "1234567890123456=2612101" gives cardNo
				// "1234567890123456" and validity "2612".
				String cardNo = track2.substring(0, track2.indexOf("="));

				int et_one = track2.indexOf("=");
				AppContext.debitCardNoField2 = track2.substring(0,
						track2.indexOf("="));
				AppContext.validity = track2.substring(et_one + 1, et_one + 5);
				if (currentBusinessType == 31) {

					// For type 31 the swiped card must end in the same 4 characters as
					// debitCardNoForShow from the original transaction, e.g. swiped ...3456
					// against a shown number ending 3456 matches; a mismatch posts an error, which
					// cancels back to MeOrderScreen.
					int lenOfRes = cardNo.length();
					String lastfRes = AppContext.debitCardNoField2.substring(
							lenOfRes - 4, lenOfRes);

					int lenOff = AppContext.debitCardNoForShow.length();
					String lastfff = AppContext.debitCardNoForShow.substring(
							lenOff - 4, lenOff);
					// 撤销交易:对比后4位和原交易卡号是否一致

					if (!lastfRes.equals(lastfff)) {

						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
								N38SwipAndPIN.this
										.getString(R.string.plz_swipe_err));
					} else {

						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,
								0x22b);
					}

				} else {
					// 设置48域卡号

					if (12345 == N38SwipAndPIN.this.getIntent().getFlags()) {

						// In the 12345-flag mode the number goes to the credit card fields, and
						// the negative code makes the handler finish the screen without a PIN (see
						// SWIP_SUCCESS).
						AppContext.creditCardNoField48 = cardNo;
						AppContext.creditCardNoForShow = MeTools
								.hideCardNo(AppContext.creditCardNoField48);

						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,
								-0x22b);
					} else {

						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,
								0x22b);
					}
				}
			}
		});
	}

	/**
	 * Shows a progress dialog first; DEV_INTERACT_ERR and STOP_ALL_ANIM close it.
	 */
	private void readPinBlock() {
		MeTools.showDialog(N38SwipAndPIN.this);
		new Thread() {
			public void run() {

				try {
					AppContext.deviceDao.getPINBlock(new PINListener() {
						@Override
						public void isTimeout(boolean arg0) {
							if (arg0) {

								UIHelper.sendMsgToHandler(handler,
										DEV_INTERACT_ERR,
										N38SwipAndPIN.this
												.getString(R.string.error_device_out));
							}
						}

						@Override
						public void getPin(String arg0) {
							AppContext.pinBlock = arg0;
							MeA.i("pinBlock read");

							// Polling stops before PIN_SUCCESS is posted, so no further device
							// states are handled during the batch and tracking-number exchange.
							listenerIsAlive = false;

							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);

						}
					});
				} catch (Exception e) {

					UIHelper.sendMsgToHandler(
							handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev,
									":N24"));
				}

			}
		}.start();
	}

	/**
	 * Shows the failure toast and resets the magnetic head; the reset result is ignored and only a
	 * timeout is reported.
	 */
	private void swipeFailed() {
		MeTools.showToast(this, getString(R.string.swipe_failure));
		AppContext.deviceDao.resetMagHeadListener(new MagHeadListener() {

			@Override
			public void resetMagHeadResult(boolean isSuccess) {

			}

			@Override
			public void isTimeout(boolean isTimeOut) {
				if (isTimeOut) {

					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							N38SwipAndPIN.this
									.getString(R.string.error_device_out));
				}

			}
		});

	}

	/**
	 * Reached after the PIN for every business type except 81; on success the reply is handed to
	 * updateSysNoToPOS, a null reply posts ":N25" and an exception ":N26".
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			public void run() {
				try {
					// 读取系统跟踪号和批次号
					AppContext.deviceDao.readDataFromTerminal(0x00, 0x06,
							new ReadDataListener() {
								@Override
								public void isTimeout(boolean arg0) {

									if (arg0) {

										UIHelper.sendMsgToHandler(
												handler,
												DEV_INTERACT_ERR,
												N38SwipAndPIN.this
														.getString(R.string.error_device_out));
									}

								}

								@Override
								public void readData(int arg0, String arg1) {

									if (arg1 != null) {

										// The reply is split by position: the first 6 characters
										// are the batch number and the next 6 the system tracking
										// number, e.g. "000001000123" gives batch "000001" and
										// tracking "000123".
										AppContext.batchNo = arg1.substring(0,
												6);
										AppContext.systemTrackingNumber = arg1
												.substring(6, 12);

										// 读完系统跟踪号和批次号更新至刷卡机中
										updateSysNoToPOS();
									} else {
										// 处理失败
										UIHelper.sendMsgToHandler(
												handler,
												DEV_INTERACT_ERR,
												getString(R.string.error_call_dev,
														":N25"));
									}

								}
							});
				} catch (Exception e) {
					// 处理失败
					UIHelper.sendMsgToHandler(
							handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev,
									":N26"));
				}
			}
		}.start();
	}
	
	private void updateSysNoToPOS() {
		new Thread() {
			public void run() {
				
				try{
				    // 系统跟踪号加一
				    int currentBatch = Integer.parseInt(AppContext.systemTrackingNumber);
				    // With tracking "000123", parseInt gives 123, so 124 is formatted and written
				    // back after the unchanged batch number; a non-numeric value makes parseInt
				    // throw, which posts ":N28".
				    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(currentBatch + 1);
				    // 写入更新后的系统跟踪号和批次号
				    String data = AppContext.batchNo + AppContext.systemTrackingNumber;
				    // 写入系统跟踪号和批次号
				    AppContext.deviceDao.writeDataToTerminal(0x00, data, new WriteDataListener() {
				        @Override
				        public void isTimeout(boolean arg0) {
				            if (arg0) {
				                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, N38SwipAndPIN.this.getString(R.string.error_device_out));
				            }
				        }
				        
				        @Override
				        public void writeBytes(int arg0) {
				            // -1 reports a failed write and posts ":N27"; any other count is taken
				            // as success and moves on to nextBusiness.
				            if (arg0 != -1) {
				                // 写入系统跟踪号和批次号成功
				                MeA.i(" write system tracking number and batch number to pos successfully ! ");
				                nextBusiness();
				            } else {
				                // 写入系统跟踪号和批次号失败
				                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N27"));
				            }
				        }
				    });
				}catch(Exception e){
					// 写入系统跟踪号和批次号失败
				    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":N28"));
				}
			}
		}.start();
	}

	/**
	 * Runs on the write callback's thread, not the UI thread; it only starts activities and leaves
	 * view work to the handler via STOP_ALL_ANIM. Business types without a branch here only reset
	 * the reader and finish.
	 */
	private void nextBusiness() {

		MeTools.resetDevice(MeDevizeType.N38);
		
		listenerIsAlive = false;
		if (currentBusinessType == 21) {
			// 消费交易
			Intent intent = new Intent(N38SwipAndPIN.this, N38Trading.class);
			startActivity(intent);
		} else if (currentBusinessType == 31) {
			// 消费撤销
			Intent intent = new Intent(N38SwipAndPIN.this,
					N38UndoTrading.class);
			startActivity(intent);
		} else if (currentBusinessType == 41) {
			// 余额查询
			Intent intent = new Intent(N38SwipAndPIN.this,
					N38BalanceQuery.class);
			startActivity(intent);
		} else if (currentBusinessType == 51) {
			Intent intent = new Intent(N38SwipAndPIN.this,
					N38CCPBTrading.class);
			startActivity(intent);
		} else if (currentBusinessType == 61) {
			Intent intent = new Intent(N38SwipAndPIN.this,
					N38MRTrading.class);
			startActivity(intent);
		} else if (currentBusinessType == 71) {
			// 空充

			Intent intent = new Intent(N38SwipAndPIN.this,
					N38KcTrading.class);
			startActivity(intent);
		}

		// 停止所有动画

		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		finish();
	}

	/**
	 * Runs on the UI thread via SWIP_SUCCESS; the animation switch is posted as CHG_PWD_ANIM, so
	 * it runs on a later message after the title and card number are updated.
	 */
	private void chgeEnterPIN() {
		// 刷卡成功后要改变图片
		UIHelper.sendMsgToHandler(handler, CHG_PWD_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));

		// Type 51 shows the swiped card in the second card row, type 61 in the extra-data row, and
		// every other type in the first card-number field.
		if (currentBusinessType == 51) {

			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.content_sub_title2);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.debitCardNoForShow);

		} else if (currentBusinessType == 61) {
			TextView ext_data_title = (TextView) findViewById(R.id.ext_data_title);
			ext_data_title.setVisibility(View.VISIBLE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) findViewById(R.id.ext_data);
			ext_data.setVisibility(View.VISIBLE);
			ext_data.setText(AppContext.debitCardNoForShow);
		}

		else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/**
	 * Shared exit for errors and user cancels: stops polling, resets the reader, shows the message
	 * unless in the 12345-flag mode, returns to MeOrderScreen for type 31 or a consume screen for
	 * type 21, and finishes; other types just finish.
	 */
	private void cancelOperate(String message) {

		listenerIsAlive = false;

		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		
		if (12345 != getIntent().getFlags()) {
			MeTools.showToast(this, message);
		}
		// resetDevice is called while building the log text, so removing this log line would also
		// drop the reader reset.
		MeA.i(
				"N38SwipAndPIN device reset:" + MeTools.resetDevice(MeDevizeType.N38));
		
		if (12345 != getIntent().getFlags()) {

			if (currentBusinessType == 31) {
				// 回退到撤销列表

				Intent intent = new Intent(this, MeOrderScreen.class);
				startActivity(intent);
			} else if (currentBusinessType == 21) {

				// A VIP flag of "S" or "Y" opens ConsumeScreenVip with the VIP content; any other
				// value, including null, opens ConsumeScreen.
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {

					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {

					Intent intent = new Intent(this, ConsumeScreen.class);
					startActivity(intent);
				}

			}
		}

		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View v) {

		// Only the header back button is registered with this listener, and it takes the same
		// cancel path as the Back key.
		switch (v.getId()) {

		case R.id.main_head_back:// 用户取消操作

			cancelOperate(getString(R.string.user_cancle));
			break;
		}

	}

	@Override
	/**
	 * 侧键监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed so they do nothing on this screen, and Back runs cancelOperate
		// in place of the default finish.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {

			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {

			// 主动执行取消操作
			cancelOperate(getString(R.string.user_cancle));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		// Clearing listenerIsAlive makes a still-running poll loop exit on its next pass;
		// offlineConsume is reset to undo the value set in startDevListener.
		handler = null;
		listenerIsAlive = false;
		isReadingTrack = false;
		isReadingPIN = false;
		AppContext.offlineConsume = false;

		super.onDestroy();
	}

}
