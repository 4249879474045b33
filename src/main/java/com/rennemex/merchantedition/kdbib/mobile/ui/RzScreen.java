/*
 * Amount-entry screen for a card payment. A numeric keypad builds a two-decimal amount in a
 * TextView, and the OK button checks the network, the amount, device binding and device
 * initialization before routing by the current device type. For Bluetooth readers it opens the
 * matching device search screen for a result, or posts REQ_SUCCESS to the handler when a link
 * already exists. For N38 it configures the device on a worker thread and requests a swipe, and
 * the swipe callback posts success or failure. On success the handler opens the device-specific
 * swipe-and-PIN screen, with the amount stored in AppContext, and starts a location fix if the
 * last one is at least 30 minutes old.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as its own click and long-click listener. Keypad state is spread over integer, decimal,
 * sb and the static isdot, and keyboardAction renders all of them into result.
 */
public class RzScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {

	private Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, btDelete, okBtn,
			dotBtn;
	private TextView result;
	private Vibrator vibe;
	/**
	 * Set by processSucc when a swipe screen is launched, so onResume clears the keypad and the
	 * next payment starts from 0.00. Nothing in this class sets it back to false, so every later
	 * resume also clears the amount.
	 */
	private boolean resetAmount = false;
	/**
	 * True while a consume attempt is in flight, so extra OK presses are ignored. It is written
	 * from the UI thread, from the worker thread started by startReqSwipe and from device
	 * callbacks.
	 */
	private boolean sending = false;
	/**
	 * Created during construction on the main thread, so messages posted from the worker thread or
	 * device callbacks run here on the UI thread. Any message clears sending before it is handled,
	 * which allows a new attempt.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case REQ_SUCCESS:
				processSucc();
				beginLoc();
				break;
			case REQ_FIALED:
				// A null obj becomes an empty toast rather than a failed cast.
				String errMsg = (String) (msg.obj == null ? "" : msg.obj);
				MeTools.showToast(RzScreen.this, errMsg);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_consume_layout);
		// isdot is static and outlives a single screen, so it is cleared here to stop a new screen
		// from starting in decimal mode.
		isdot = false;
		setupViews();
	}

	/**
	 * Picks the swipe-and-PIN activity that matches the current device type and passes
	 * businessType 92 to each one. M35 and LD18 share LDSwipAndPIN. A type that matches no branch
	 * starts nothing, but resetAmount has already been set.
	 */
	private void processSucc() {
		resetAmount = true;
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			Intent intent = new Intent(RzScreen.this, N38SwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);

		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			Intent intent = new Intent(RzScreen.this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			Intent intent = new Intent(RzScreen.this, STSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		}
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            Intent intent = new Intent(RzScreen.this, NLSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        }
		else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			Intent intent = new Intent(RzScreen.this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			Intent intent = new Intent(RzScreen.this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            Intent intent = new Intent(RzScreen.this, MFSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            Intent intent = new Intent(RzScreen.this, QPSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            Intent intent = new Intent(RzScreen.this, ICSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            Intent intent = new Intent(RzScreen.this, DLSwipAndPIN.class);
            intent.putExtra("businessType", 92);
            startActivity(intent);
        }
	}

	/**
	 * Serves both as the initial display and as the sentinel that startConsume compares against to
	 * reject an empty amount.
	 */
	private static final String ZERO = "0.00";

	private void setupViews() {
		// 获取头头部
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tool_title_rzconsume);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		vibe = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		result = (TextView) findViewById(R.id.result);
		// TYPE_NULL and a hidden cursor keep the soft keyboard away, so the text only changes
		// through keyboardAction, onLongClick and onResume.
		result.setInputType(InputType.TYPE_NULL);
		result.setCursorVisible(false);
		result.setText(ZERO);
		bt0 = (Button) findViewById(R.id.bt0);
		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		bt3 = (Button) findViewById(R.id.bt3);
		bt4 = (Button) findViewById(R.id.bt4);
		bt5 = (Button) findViewById(R.id.bt5);
		bt6 = (Button) findViewById(R.id.bt6);
		bt7 = (Button) findViewById(R.id.bt7);
		bt8 = (Button) findViewById(R.id.bt8);
		btDelete = (Button) findViewById(R.id.btDelete);
		bt9 = (Button) findViewById(R.id.bt9);
		dotBtn = (Button) findViewById(R.id.dot);
		okBtn = (Button) findViewById(R.id.ok);
		bt0.setOnClickListener(this);
		bt0.setOnClickListener(this);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		bt3.setOnClickListener(this);
		bt4.setOnClickListener(this);
		bt5.setOnClickListener(this);
		bt6.setOnClickListener(this);
		bt7.setOnClickListener(this);
		bt8.setOnClickListener(this);
		bt9.setOnClickListener(this);
		dotBtn.setOnClickListener(this);
		btDelete.setOnClickListener(this);
		// onLongClick returns false and leaves the long press unconsumed, so Android still
		// delivers the normal click on release.
		btDelete.setOnLongClickListener(this);
		okBtn.setOnClickListener(this);
	}

	/**
	 * Every click vibrates for 50 ms first, including back and OK. Delete passes the sentinel
	 * "-1", which keyboardAction checks before treating its input as a digit.
	 */
	public void onClick(View v) {
		vibe.vibrate(50);
		switch (v.getId()) {
		case R.id.bt0:
			keyboardAction("0");
			break;
		case R.id.bt1:
			keyboardAction("1");
			break;
		case R.id.bt2:
			keyboardAction("2");
			break;
		case R.id.bt3:
			keyboardAction("3");
			break;
		case R.id.bt4:
			keyboardAction("4");
			break;
		case R.id.bt5:
			keyboardAction("5");
			break;
		case R.id.bt6:
			keyboardAction("6");
			break;
		case R.id.bt7:
			keyboardAction("7");
			break;
		case R.id.bt8:
			keyboardAction("8");
			break;
		case R.id.bt9:
			keyboardAction("9");
			break;
		case R.id.btDelete:
			keyboardAction("-1");
			break;
		case R.id.ok:
			startConsume();
			break;
		case R.id.dot:
			// Enters decimal mode and drops sb, so the next digit starts a fresh decimal part. The
			// display and the decimal value stay unchanged until another key is pressed.
			isdot = true;
			sb = null;
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order: network, then the in-flight flag, then a non-zero amount, then
	 * device bound, then device initialized, and only then routing by device type. Each failure
	 * shows a toast and clears sending.
	 */
	private void startConsume() {
		if (!MeTools.isNetAvail(RzScreen.this)) {
			sending = false;
			MeTools.toastNoNetWork(RzScreen.this);
			return;
		}
		if (!sending) {
			sending = true;
			// An exact text match against "0.00", so any amount deleted back to zero is rejected
			// the same way as one never typed.
			if (result.getText().toString().equals(ZERO)) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				result.startAnimation(shake);
				MeTools.showToast(RzScreen.this,
						getString(R.string.consume_amount_hint));
				sending = false;
			} else {
				if (!AppContext.isDeviceIsBind()) {
					MeTools.showToast(RzScreen.this,
							getString(R.string.bind_one_device_tip));
					sending = false;
				} else if (!AppContext.isInitSuccess()) {
					MeTools.showToast(RzScreen.this,
							getString(R.string.init_device_tips));
					sending = false;
				} else {
					// N38 only needs AppContext.posExist, not a Bluetooth link check. sending
					// stays true here until the device's swipe callback or timeout answers.
					if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
						if (AppContext.posExist) {
							AppContext.amountForShow = result.getText()
									.toString();
							AppContext.amount = MeTools
									.formatAmount(AppContext.amountForShow);
							startReqSwipe();
						} else {
							MeTools.showToast(RzScreen.this,
									getString(R.string.connect_device_tips));
							sending = false;
						}
					} else {
						// For the other types, the display text (for example "12.50") and its
						// formatted form are stored in AppContext before the link check, so a
						// search screen opened next still sees this amount.
						AppContext.amountForShow = result.getText().toString();
						AppContext.amount = MeTools
								.formatAmount(AppContext.amountForShow);

						if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
								|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
							// M35 and LD18 are both checked with the M35 type. Without a link, a
							// search screen opens with request code 200 and sending is cleared,
							// because onActivityResult continues the flow on RESULT_OK.
							if (!MeTools.checkBtLink(MeDevizeType.M35))
							{
								Intent intent = new Intent(RzScreen.this,
										BtSearchLandi.class);
								intent.putExtra("REQUEST_CODE",
										200);
								startActivityForResult(intent,
										200);
								sending = false;
							} else {
								// A live link skips the search and goes straight through the
								// handler to processSucc.
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
							if (!MeTools.checkBtLink(MeDevizeType.C821))
							{
								Intent intent = new Intent(RzScreen.this,
										BtSearchDralero.class);
								intent.putExtra("REQUEST_CODE",
										200);
								startActivityForResult(intent,
										200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						}
                        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                            if (!MeTools.checkBtLink(MeDevizeType.ME30))
                            {
                                Intent intent = new Intent(RzScreen.this,
                                        BtSearchNewLand.class);
                                intent.putExtra("REQUEST_CODE",
                                        200);
                                startActivityForResult(intent,
                                        200);
                                sending = false;
                            } else {
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                            }
                        }
						else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
							// M188 reads the AppContext.btBbposConnectState flag instead of
							// calling MeTools.checkBtLink.
							if (!AppContext.btBbposConnectState) {
								Intent intent = new Intent(RzScreen.this,
										BtSearchBTbbpos.class);
								intent.putExtra("REQUEST_CODE",
										200);
								startActivityForResult(intent,
										200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {

							if (!MeTools.checkBtLink(MeDevizeType.TY))
							{
								Intent intent = new Intent(RzScreen.this,
										BtSearchTy.class);
								intent.putExtra("REQUEST_CODE",
										200);
								startActivityForResult(intent,
										200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {

							if (!MeTools.checkBtLink(MeDevizeType.MF))
							{
								Intent intent = new Intent(RzScreen.this,
										BtSearchMF.class);
								intent.putExtra("REQUEST_CODE",
										200);
								startActivityForResult(intent,
										200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						}
                        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {

                            if (!MeTools.checkBtLink(MeDevizeType.Qpos))
                            {
                                Intent intent = new Intent(RzScreen.this,
                                        QPBtSearchQpos.class);
                                intent.putExtra("REQUEST_CODE",
                                        200);
                                startActivityForResult(intent,
                                        200);
                                sending = false;
                            } else {
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                            }
                        }
                        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {

                            if (!MeTools.checkBtLink(MeDevizeType.IC))
                            {
                                Intent intent = new Intent(RzScreen.this,
                                        BtSearchIC.class);
                                intent.putExtra("REQUEST_CODE",
                                        200);
                                startActivityForResult(intent,
                                        200);
                                sending = false;
                            } else {
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                            }
                        }
                        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {

                            if (!MeTools.checkBtLink(MeDevizeType.DL))
                            {
                                Intent intent = new Intent(RzScreen.this,
                                        BtSearchDL.class);
                                intent.putExtra("REQUEST_CODE",
                                        200);
                                startActivityForResult(intent,
                                        200);
                                sending = false;
                            } else {
                                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                            }
                        }
					}
				}
			}
		}
	}

	/**
	 * Runs device configuration and the swipe request off the UI thread. Results come back only
	 * through handler messages and the sending flag.
	 */
	public void startReqSwipe() {
		new Thread() {
			@Override
			public void run() {
				configDevice();
			}
		}.start();
	}

	/**
	 * On first use it writes the device configuration, records that it is configured, and then
	 * requests a swipe. Once the flag is set, later calls go straight to reqSwipCard.
	 */
	private void configDevice() {
		MeA.i("isDeviceIsConfiged:"
				+ AppContext.isDeviceIsConfiged());
		if (!AppContext.isDeviceIsConfiged()) {
			// This timeout listener only clears sending, so OK works again after the device stops
			// responding.
			AppContext.deviceDao.setOperationTimeoutListener(240,
					new EventListener.OperationTimeOutListener() {

						@Override
						public void setOperationTimeout(boolean timeout) {
						}

						/**
						 * POS 设备超时
						 */
						@Override
						public void isTimeout(boolean timeout) {
							sending = false;
						}
					});
			AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE,
					new EventListener.PosWriteConfigs() {

						@Override
						public void writeConfigs(int response) {
							// The configured flag is stored before the swipe request, so a later
							// attempt skips writeConfigs even if this swipe fails.
							AppContext.setDeviceIsConfiged(RzScreen.this, true);
							reqSwipCard();
						}

						/**
						 * POS 设备超时
						 */
						@Override
						public void isTimeout(boolean timeout) {
							sending = false;
						}
					});
		} else {
			reqSwipCard();
		}
	}

	/**
	 * Sends the display-form amount in AppContext.amountForShow, not the formatted
	 * AppContext.amount, together with fixed arguments. The outcome reaches the UI only through
	 * handler messages.
	 */
	private void reqSwipCard() {
		AppContext.deviceDao.reqSwipeCardListener("123456",
				AppContext.amountForShow, "123", 2, 3,
				new EventListener.SwiperCardListener() {

					/**
					 * 刷卡处理
					 */
					@Override
					public void swipeCard(int response) {
						// Response 0 continues to the swipe screen, -2 reports an inactive
						// device, -3 an amount too large and -4 a keys error; other codes leave
						// sending set until a timeout arrives.
						switch (response) {
						case 0:
							UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							break;
						case -2:
							UIHelper.sendMsgToHandler(handler, REQ_FIALED,
									getString(R.string.device_not_active));
							break;
						case -3:
							UIHelper.sendMsgToHandler(handler, REQ_FIALED,
									getString(R.string.error_amount_too_large));
							break;
						case -4:
							UIHelper.sendMsgToHandler(handler, REQ_FIALED,
									getString(R.string.keys_error));
							break;
						default:
							break;
						}
					}

					/**
					 * 设备超时
					 */
					@Override
					public void isTimeout(boolean timeout) {
						// Only a real timeout clears sending and shows the standby toast. A
						// callback carrying false changes nothing.
						if (timeout) {
							sending = false;
							posStandBy();
						}
					}
				});
	}

	/**
	 * Message codes shared by handler and UIHelper.sendMsgToHandler: success leads to processSucc
	 * and the location check, and failure shows msg.obj as a toast.
	 */
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;

	/**
	 * This flag is static, so decimal mode is shared across instances of this screen; onCreate
	 * clears it for each new screen, and onResume clears it after a successful request.
	 */
	private static boolean isdot = false;

	/**
	 * Holds the decimal digits typed since the dot was pressed, zero to two characters. null means
	 * none have been typed since the dot or the last reset, and the field is recreated on the next
	 * decimal digit.
	 */
	private StringBuffer sb = new StringBuffer();

	/**
	 * integer holds the integer part without leading zeros, capped at 6 digits. decimal is always
	 * two characters. total is the last rendered text.
	 */
	private String integer = "0";
	private String decimal = "00";
	private String total;

	/*
	 * * 小键盘逻辑***
	 */
	private void keyboardAction(String param) {
		// Trace: typing 1, 2, dot, 5 gives integer "12", sb "5" and decimal "50", shown as
		// "12.50". Delete removes the 5 and leaves decimal mode, showing "12.00". Another delete
		// shows "1.00".
		if (param.equals("-1")) { // when the delete button is pressed
			// Delete on "0.00" resets all keypad state. After a long press, the follow-up click
			// lands here and also clears integer.
			if (result.getText().toString().equals(ZERO)) {
				isdot = false;
				integer = "0";
				decimal = "00";
				sb = null;
			} else {

				if (isdot) {
					// In decimal mode with typed decimals, the last decimal digit goes first. With
					// sb null or decimal "00", the integer part is shortened instead and decimal
					// mode ends.
					if (sb != null && !"00".equals(decimal)) {
						if (sb.length() == 2) {
							sb.deleteCharAt(1);
							// Example: sb "57" becomes "5", and decimal becomes "50".
							decimal = sb.substring(0, 1) + "0";
						}

						else if (sb.length() == 1) {
							sb.deleteCharAt(0);
							decimal = "00";
							isdot = false;
						}

					} else {
						// A single integer digit falls back to "0", never to an empty string, so
						// the rendered text keeps its "x.yy" shape.
						if (integer.length() == 1) {
							integer = "0";
						} else
							integer = integer.subSequence(0,
									integer.length() - 1).toString();
						isdot = false;
					}

				} else {

					if (integer.length() == 1) {
						integer = "0";
					} else {
						integer = integer.subSequence(0, integer.length() - 1)
								.toString();
					}
				}
			}
		} else {
			// A third decimal digit is ignored, because an sb of length 2 matches neither branch.
			if (isdot) {
				if (sb == null)
					sb = new StringBuffer();
				// The first decimal digit d is padded to d + "0", so typing 3 after the dot shows
				// ".30".
				if (sb.length() == 0) {
					sb.append(param);
					decimal = sb.toString() + "0";
				} else if (sb.length() == 1) {
					sb.append(param);
					decimal = sb.toString();
				}

			} else {
				// A seventh integer digit is ignored. A lone "0" is replaced rather than extended,
				// so typing 0 on "0" keeps "0" and typing 4 gives "4".
				sb = null;
				if (integer.length() < 6) {

					if (integer.equals("0")) {
						integer = param;
					} else {
						integer += param;
					}
				}
			}
		}
		// The display is rebuilt from integer and decimal after every key. For example, "123" and
		// "05" render as "123.05".
		total = integer + "." + decimal;
		result.setText(total);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the keypad when returning from a swipe screen that processSucc launched.
		if (resetAmount) {
			integer = "0";
			decimal = "00";
			result.setText(ZERO);
			isdot = false;
			sb = null;
		}
		// The check dialog is enabled only while this screen is in the foreground, and onPause
		// disables it again.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
			AppContext.isMeEnableCheckDialog(true, this);
	}

	@Override
	public boolean onLongClick(View v) {
		// Clears the decimals and the display but leaves integer and isdot alone. The normal click
		// that follows on release runs delete on "0.00", which resets those two as well.
		if (v.getId() == R.id.btDelete) {
			sb = null;
			decimal = "00";
			vibe.vibrate(100);
			result.setText(ZERO);
		}
		return false;
	}

	/**
	 * Closes any open MeTools dialog, clears sending and tells the user that the device is on
	 * standby.
	 */
	private void posStandBy() {
		MeTools.closeDialog();
		sending = false;
		MeTools.showToast(RzScreen.this, getString(R.string.pos_standby));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
			AppContext.isMeEnableCheckDialog(false, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from any search screen, whatever the request code, posts REQ_SUCCESS, so
		// processSucc opens the swipe screen for the newly linked device.
		if (resultCode == RESULT_OK) {
			UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The location listener is removed from the shared, longer-lived client, so it cannot call
		// back into this destroyed screen.
		handler = null;
		if (AppContext.locClient != null && locListener != null)
			AppContext.locClient.unRegisterLocationListener(locListener);
		super.onDestroy();
	}

	// 需要定位时记录本次时间并开始定位
	private void beginLoc() {
		if (needLocate()) {
			// The timestamp is written before the fix is requested, so a failed or slow fix still
			// counts toward the 30-minute gap.
			AppContext.setLastLocateTime(this);
			locate();
		}
	}

	/**
	 * The listener this screen has registered on the shared AppContext.locClient. It is kept so it
	 * can be unregistered in locate and onDestroy.
	 */
	private BDLocationListener locListener;

	/**
	 * Lazily creates the shared client from the application context, registers a new listener in
	 * place of this screen's old one, and starts a high-accuracy request. Any SDK exception is
	 * only logged.
	 */
	private void locate() {
		try {
			if (AppContext.locClient == null)
				AppContext.locClient = new LocationClient(AppContext.appContext);
			if (AppContext.locClient != null) {
				// A new listener is registered on the shared client on every locate call,
				// replacing this screen's previous one.
				if (locListener != null)
					AppContext.locClient.unRegisterLocationListener(locListener);
				locListener = new BDLocationListener() {
							@Override
							public void onReceiveLocation(BDLocation location) {
								// Example: latitude 31.2304 and longitude 121.4737 are stored as
								// "T31.23040|121.47370".
								StringBuilder sb = new StringBuilder();
								sb.append("T");
								sb.append(String.format("%.5f",
										location.getLatitude()));
								sb.append("|");
								sb.append(String.format("%.5f",
										location.getLongitude()));
								MeA.i("## latitude,lontitude: "
										+ sb.toString());
								AppContext.setLocateData(RzScreen.this,
										sb.toString());
								// Stops the client after the first fix it receives, so each locate
								// call yields one stored reading.
								if (AppContext.locClient != null
										&& AppContext.locClient.isStarted()) {
									MeA.i("## locClient.stop..");
									AppContext.locClient.stop();
								}
							}
						};
				AppContext.locClient.registerLocationListener(locListener);
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				option.setCoorType("gcj02");
				option.setScanSpan(1);
				option.setIsNeedAddress(false);
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			MeA.e("## locate SDK err", e);
		}
	}

	/**
	 * Locates when no time is stored or when at least 30 whole minutes have passed. An unparsable
	 * stored time is logged and returns false.
	 */
	private boolean needLocate() {
		String lastTime = AppContext.getLastLocateTime();
		MeA.i("## loc lastTime:" + lastTime);
		if ("".equals(lastTime)) {
			MeA.i("## no send time saved! locating..");
			return true;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			Date lastDate = sdf.parse(lastTime);
			// Integer division truncates the result, so a gap of 29 min 59 s gives 29 and no
			// locate. A stored time in the future gives a negative gap and also skips locating.
			long timeDif = (new Date().getTime() - lastDate.getTime()) / 60000L;
			if (timeDif >= 30L) {
				MeA.i("## minutes >= 30! locating..");
				return true;
			}
			MeA.i("## minutes < 30! ignore..");
			return false;
		} catch (ParseException e) {
			MeA.e("calcute locate time err", e);
		}
		return false;
	}

}
