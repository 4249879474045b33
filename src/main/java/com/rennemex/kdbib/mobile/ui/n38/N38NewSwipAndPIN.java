/*
 * Runs the card-swipe screen for a magnetic-stripe payment. A background thread polls the card
 * device for state changes; a swipe leads to reading track 2, then the PIN block, then the batch
 * and trace numbers, which are incremented and written back to the terminal. After that the flow
 * either sends a purchase request in place or opens another screen, depending on the business
 * type. Device callbacks and worker threads report only through the handler's message codes, and
 * the handler starts the next step or the result screen. State is shared through AppContext
 * statics (track data, PIN block, card numbers, batch and trace numbers) and through the flags
 * listenerIsAlive, isReadingTrack, isReadingPIN and isSending, which keep each step from running
 * twice.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener.DeviceStateListener;
import cn.welvimex.tech.api.dao.EventListener.MacListener;
import cn.welvimex.tech.api.dao.EventListener.MagHeadListener;
import cn.welvimex.tech.api.dao.EventListener.PINListener;
import cn.welvimex.tech.api.dao.EventListener.ReadDataListener;
import cn.welvimex.tech.api.dao.EventListener.Track2Listener;
import cn.welvimex.tech.api.dao.EventListener.WriteDataListener;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog.CancelCallback;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.kdbib.mobile.iso8583.utils.BerTlvObject;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

import java.util.Map;

/**
 * Implements InteractWithPos so that this activity can be passed to PosMessageEncoder.encoding and
 * PosMessageDecoder.decoding, which gives them access to generateMacWithPos and the
 * device-computed MAC.
 */
public class N38NewSwipAndPIN extends BasicActivity implements OnClickListener,InteractWithPos {
	/**
	 * Diagnostic text built in onCreate. Each failure path prepends a label and writes the result
	 * back here, so repeated failures stack their labels in front of the same text.
	 */
	private String uMengValue = "";
	private String prefix = "n38";
	private static String TAG = "swing_err_n38";
	private static String TAG2 = "trading_err_n38"; 
	/**
	 * A 60-second timer that starts with the trade request. Both the success path and
	 * tradeFailedStatus cancel it, so its onFinish cannot open a failure screen after the flow has
	 * ended.
	 */
	private MyCountDown mc;
	/**
	 * What codes of the messages posted to handler; the literal code 96 is posted as well,
	 * straight from sendTradeData, for a server response code 96.
	 */
	private static final int SWIP_SUCCESS = 100;
	private static final int PIN_SUCCESS = 200;
	private static final int TRADE_SUCCESS = 300;
	private static final int TRADE_FAILED = -300;
	private static final int STRAT_TRADE_BUSINESS = 1000;
	private static final int SHOW_TIME_OUT_DIALOG = 900;
	private static final int DEV_INTERACT_ERR = 2312;
	/**
	 * Elapsed seconds from swipe success to the start of PIN reading, formatted in readPinBlock
	 * from startTime, which is set when the device reports state 2.
	 */
	private String totalTime;
	private long startTime;
	
	private TextView mAmount;
	private TextView pageTitle;
	/**
	 * The polling loop can report the same device state many times, so these two flags make track
	 * 2 and the PIN block be read only once each.
	 */
	private boolean isReadingTrack;
	private boolean isReadingPIN;
	/**
	 * Keeps startDevListener looping. It is cleared on any terminal device state, when the PIN
	 * arrives, on cancel, before the next business step and in onDestroy.
	 */
	private boolean listenerIsAlive;
	/**
	 * Read from the intent, defaulting to 21. Here 21 sends the purchase in place, 31 checks the
	 * card's last four digits, 81 goes to UIPayerActivity after the PIN, and 41, 51, 71 and 92
	 * open other screens.
	 */
	private int currentBusinessType;
	private AnimationDrawable background;
	private String retrievalReferenceNumber;
	/**
	 * Set when the purchase request starts. It blocks a second send and makes the back key do
	 * nothing until the activity is gone.
	 */
	private boolean isSending;
	private DialogLoading loadingDialog;
	
	private CreditInfoForUpLoad infoForUpload;
	private UIMoneyBean extra;
	
	/**
	 * oldMac is written by the device MAC callback and mac holds the value last returned;
	 * generateMacWithPos only takes a callback value that is non-null and differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;

	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRADE_FAILED: // trade failed
				Tools.figureCount(N38NewSwipAndPIN.this, "load_trade_fail");
				// A failure message without text still opens the failure screen, with an empty
				// reason.
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			// obj is the DF42 text from the response's field 54 map, mapped to user text by
			// Dict.get96Error; without it a generic string resource is shown.
			case 96: // system error
				Tools.figureCount(N38NewSwipAndPIN.this, "load_trade_fail");
				if (msg != null && msg.obj != null) {
					String field63 = msg.obj.toString();
					tradeFailedStatus(Dict.get96Error(field63));
				} else {
					tradeFailedStatus(getString(R.string.get_51_field_fail));
				}
				break;
			// obj is the settlement date followed by the reference number, and it is passed on as
			// uniqueSrc with signFlag 2. The timer and the dialog are closed before this screen
			// finishes.
			case TRADE_SUCCESS:
				Tools.dataCount(N38NewSwipAndPIN.this, "success_rate","trade_suc", "磁条卡");
				Tools.figureCount(N38NewSwipAndPIN.this, "load_trade_suc");
                AppContext.undoCount++;
				Intent it2 = new Intent(N38NewSwipAndPIN.this, N38Sign.class);
				it2.putExtra("signFlag", 2);
				it2.putExtra("uniqueSrc", (String) msg.obj);
				it2.putExtra("retrievalReferenceNumber",retrievalReferenceNumber);
				if (mc != null) {
					mc.cancel();
				}
				if(loadingDialog!=null) {
					loadingDialog.closeDialog();
				}
				startActivity(it2);
				N38NewSwipAndPIN.this.finish();
				break;
			// Reached once the device hands over the PIN block. Type 81 stops here: it forwards
			// the amount bean to UIPayerActivity and resets the device. Every other type goes on
			// to read the batch and trace numbers from the terminal.
			case PIN_SUCCESS:
				Tools.figureCount(N38NewSwipAndPIN.this,"load_trade_input_password");
				if(loadingDialog == null){
					loadingDialog = new DialogLoading(N38NewSwipAndPIN.this, "ONE");
				}
				loadingDialog.showDialog();
				AppConfig2.logInfo("N38刷卡已经成功请指示！！！");
				if (currentBusinessType==81) {
					AppContext.kkpinbloctype="1";
					Intent intent = new Intent(N38NewSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					Tools.resetDevice(DevizeType.N38);
					finish();
				}else {
					readBatchNoSysNo();
				}
				break;

			// readTrack2 posts arg1 555 on the debit paths; chgeEnterPIN does nothing, so the flow
			// waits for device state 0. On the flag-12345 path it posts -555, which leads to
			// cancelOperate; that finishes the screen with the card number stored in AppContext.
			case SWIP_SUCCESS:
				if (555 == msg.arg1) {
					chgeEnterPIN();
				} else {
					cancelOperate();
				}
				break;
			// Posted only after the new trace number has been written back to the terminal.
			case STRAT_TRADE_BUSINESS:
				nextBusiness();
				break;
			// The failure dialog cannot be dismissed by back or an outside touch; its cancel
			// callback runs cancelOperate.
			case SHOW_TIME_OUT_DIALOG:
				if (background != null) {
					background.stop();
				}
				showFailedDialog(getResources().getString(R.string.swip_time_out), "");
				break;
				
			// obj is either a string-resource text or a short code such as ":N22"; when it is null
			// a default retry text is shown.
			case DEV_INTERACT_ERR:
				if(background != null){
					background.stop();
				}
				showFailedDialog(getResources().getString(R.string.swip_result_wrong), msg.obj == null?"刷卡出错，请重试" : (String)msg.obj);
				break;
				
			default:
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen awake while the user swipes and enters the PIN on the device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pos_swipcard_layout);
		setupView();
		Tools.figureCount(N38NewSwipAndPIN.this, "load_trade_swip_card");
		uMengValue = AppContext.getCustomerNo()+",SN:"+AppContext.getSn()+",版本: "+Tools.getUmengAppVersion(this)+",手机型号: "+Build.MODEL +",SDK:"+Build.VERSION.SDK_INT+",版本号:"+Build.VERSION.RELEASE;
		// The animation starts before listening begins, and it keeps running when startListenDev
		// returns early for a missing device.
		startSwipAnmi();
		startListenDev();
	}

	private void setupView() {
		pageTitle = (TextView) findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		mAmount = (TextView) findViewById(R.id.tv_trade_amount);
		mAmount.setText(AppContext.amountForShow);
		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		Intent intent = getIntent();
		// May be null. It is forwarded only to N38CCPBTrading for business type 51, and only when
		// it is present.
		infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		AppConfig2.logInfo("infoForUpload------"+infoForUpload);
		currentBusinessType = intent.getIntExtra("businessType", 21);
		// The amount bean, used only by the type-81 path in the PIN_SUCCESS handler.
		extra = (UIMoneyBean) intent.getSerializableExtra("bean");
	}

	/*--------------------------------------------------------------------------
								   private methods                          
	 ---------------------------------------------------------------------------*/
	// UI交互
	private void startSwipAnmi() {
		ImageView swipAnmi = (ImageView) findViewById(R.id.iv_pos_swip_anim);
		swipAnmi.setBackgroundResource(R.drawable.black_animation_swipe);
		// The cast requires the black_animation_swipe drawable to be an AnimationDrawable. The
		// animation is stopped on a swipe, on a timeout and on device errors.
		background = (AnimationDrawable) swipAnmi.getBackground();
		background.start();
	}
	//启动设备监听
	private void startListenDev() {
		// With no device connected only a notice is shown and no polling starts; the user leaves
		// through the header button or the back key.
		if (!AppContext.posExist) {
			Tools.showNotify(this, getString(R.string.connect_device_tips));
			return;
		}
		// startDevListener blocks in a loop with sleeps, so it runs on its own thread rather than
		// the main thread.
		Thread devListener = new Thread() {
			public void run() {
				try {
					startDevListener();
				} catch (Exception e) {
					uMengValue = prefix+"获得卡类型异常"+uMengValue;
					Tools.dataCount(N38NewSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG,uMengValue);  
					Tools.dataCount(N38NewSwipAndPIN.this, AppContext.event_swing_err_id, TAG,uMengValue);  
					Tools.dataCount(N38NewSwipAndPIN.this,Tools.getUmengAppVersion(N38NewSwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_card_type_exc_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_card_type_exc_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,":N22");
				}
			};
		};
		devListener.start();
	}

	private void startDevListener() {
		// offlineConsume stays true for the life of this screen and is cleared in onDestroy.
		listenerIsAlive = true;
		AppContext.offlineConsume = true;
		AppConfig2.logInfo("^^^wait swip card^^^");
		// Each pass registers a fresh DeviceStateListener and then sleeps 100 ms, until something
		// clears listenerIsAlive.
		while (listenerIsAlive) {
			try {
				AppContext.deviceDao.queryDeviceStateListener(new DeviceStateListener() {
					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
							Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_error_id, AppContext.event_machines_n38_id);
							Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_card_type_error_id);
							Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_card_type_error_id);
							UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
						}
					}

					@Override
					public void getDeviceState(int state) {
						// States 4, 7, 6 and 5 each post one error and stop the loop; the
						// listenerIsAlive check lets only the first such report post. State 3 logs
						// the failure and resets the magnetic head but keeps polling so the user
						// can swipe again. State 2 reads the track once, and state 0 reads the PIN
						// once.
						switch (state) {
						case 4: // 取消
							if (listenerIsAlive) {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.user_cancle));
								listenerIsAlive = false;
							}
							AppConfig2.logInfo("--#user cancel#--");
							break;
						case 7: // 密钥丢失
							if (listenerIsAlive) {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.master_key_lost));
								listenerIsAlive = false;
							}
							break;
						case 6: // 设备不存在
							if (listenerIsAlive) {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.device_void));
								listenerIsAlive = false;
							}
							AppConfig2.logInfo("--#device void#--");
							break;
						case 5: // 电量少
							if (listenerIsAlive) {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.device_low_power));
								listenerIsAlive = false;
							}
							break;
						case 3: // 刷卡失败
							uMengValue = prefix+"获取卡类型失败 "+uMengValue;
							Tools.dataCount(N38NewSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG,uMengValue);  
							Tools.dataCount(N38NewSwipAndPIN.this, AppContext.event_swing_err_id, TAG,uMengValue);  
							Tools.dataCount(N38NewSwipAndPIN.this,Tools.getUmengAppVersion(N38NewSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
							AppConfig2.logInfo("---swipe card fail---");
							Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_error_id, AppContext.event_machines_n38_id);
							Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_card_type_error_id);
							Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_card_type_error_id);
							swipeFailed();
							break;
						case 2: // 刷卡成功
							if (background != null) {
								background.stop();
							}
							// Marks the swipe time; readPinBlock turns the gap from here into
							// totalTime.
							startTime = System.currentTimeMillis();
							if (!isReadingTrack) {
								AppConfig2.logInfo("^^^wait input pin^^^");
								isReadingTrack = true;
								readTrack2();
							}
							break;
						case 0: // 密码输入完成
							if (!isReadingPIN) {
								isReadingPIN=true;
								// When the intent flags equal 12345 the PIN is never read; that
								// path ends when readTrack2 posts SWIP_SUCCESS with -555.
								if (12345 != getIntent().getFlags()) {
									readPinBlock();
								}
							}
							AppConfig2.logInfo("---input pin finish---");
							break;
						default:
							break;

						}
					}
				});
				Thread.sleep(100);
			} catch (Exception e) {
				isReadingTrack=false;
				listenerIsAlive = false;
				Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id, AppContext.event_machines_n38_id);
				Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_card_type_exc_id);
				Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_card_type_exc_id);
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N23"));
			}
		}
	}

	
	// 读取磁道信息
	private void readTrack2() {
		AppContext.deviceDao.getTrack2(new Track2Listener() {
			public void isTimeout(boolean isTimeout) {
				if (isTimeout) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
				}
			}

			@Override
			public void getTrack2(String t2) {
				Tools.dataCount(N38NewSwipAndPIN.this, "success_rate","read_suc", "磁条卡");
				AppContext.track2Data = t2;
				// 获取磁条卡卡号
				String cardNo = t2.substring(0, t2.indexOf("="));
				// 取得磁条有效期
				int i = t2.indexOf("=");
				AppContext.debitCardNoField2 = t2.substring(0, t2.indexOf("="));
				AppContext.validity = t2.substring(i + 1, i + 5);
				// 验证借记卡卡号
				if (currentBusinessType == 31) {
					int strCount = cardNo.length();
					String field2Last4str = AppContext.debitCardNoField2.substring(strCount - 4, strCount);
					int showCount = AppContext.debitCardNoForShow.length();
					String cardNoForShowLast4str = AppContext.debitCardNoForShow.substring(showCount - 4, showCount);
					if (!field2Last4str.equals(cardNoForShowLast4str)) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.plz_swipe_err));
					} else {
						// 磁条卡卡号
						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,
								555);
					}
				} else {
					// Flag 12345 stores the number as the field-48 credit card number instead of
					// the debit field-2 number.
					if (12345 == getIntent().getFlags()) {
						AppContext.creditCardNoField48 = cardNo;
						AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, -555);
					} else {
						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS,555);
					}
				}
			}
		});
	}

	// 读取密码块
	private void readPinBlock() {
		// Runs on a new thread so that the device call and the statistics call stay off the thread
		// that delivered state 0.
		new Thread() {
			public void run() {
				try {
					// Milliseconds since the swipe divided by 1000.0 and formatted by Tools.df;
					// for example 3450 ms gives 3.45 before formatting.
					totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
					Tools.dataCount(N38NewSwipAndPIN.this, "time_read_card_count2", "N38_swing_card_time", totalTime);
					AppContext.deviceDao.getPINBlock(new PINListener() {
						@Override
						public void isTimeout(boolean isTimeout) {
							if (isTimeout) {
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_pinblock_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_pinblock_error_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_pinblock_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
							}
						}

						@Override
						public void getPin(String pin) {
							// Stores the PIN block for sendTradeData, stops the polling loop, and
							// only then lets the handler move on.
							AppContext.pinBlock = pin;
							AppConfig2.logInfo("pinBlock received");
							listenerIsAlive = false;
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}
					});
				} catch (Exception e) {
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_pinblock_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_pinblock_error_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_pinblock_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":N24"));
				}
				
			}
		}.start();
	}

	/**
	 * Has an empty body: after a debit swipe nothing happens until the device reports state 0 and
	 * readPinBlock runs.
	 */
	private void chgeEnterPIN() {
	}

	/**
	 * Resets the magnetic head so another swipe can be read. The reset result is ignored, and only
	 * a timeout reports an error.
	 */
	private void swipeFailed() {
		Tools.showNotify(this,getString(R.string.swipe_failure));
		AppContext.deviceDao.resetMagHeadListener(new MagHeadListener() {
			
			@Override
			public void isTimeout(boolean isTimeout) {
				if(isTimeout){
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
				}
			}
			
			
			@Override
			public void resetMagHeadResult(boolean arg0) {
				
			}
		});
	}

	// 读取终端上的批次号和流水号
	private void readBatchNoSysNo() {
		new Thread() {
			public void run() {
				try {
					// The result string must hold at least 12 characters: the first six are the
					// batch number and the next six the trace number. For example "000001000123"
					// gives batch "000001" and trace "000123".
					AppContext.deviceDao.readDataFromTerminal(0, 6, new ReadDataListener() {
						
						@Override
						public void readData(int isTimeout, String result) {
							if (result != null) {
								AppContext.batchNo = result.substring(0, 6);
								AppContext.systemTrackingNumber = result.substring(6, 12);
								// The write-back step is chained from this callback, so it runs
								// only after a non-null read.
								updateSysNoToPOS();
							} else {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":N25"));
							}
						}
						
						@Override
						public void isTimeout(boolean isTimeout) {
							if (isTimeout) {
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_batch_number_error_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
							}
						}
					});
					
				} catch (Exception e) {
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":N26"));
				}
			}
		}.start();
	}

	// 流水号加一后与批次号一起写回终端
	private void updateSysNoToPOS() {
		new Thread() {
			public void run() {
				try {
					// The trace number is parsed as an int, incremented and re-formatted; for
					// example "000123" becomes 124 before formatting. Non-numeric text throws and
					// is reported as ":N28". This incremented value is also the one sent in field
					// 11.
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
					// Batch number followed by the new trace number, written back with the same
					// first argument, 0, used for the read.
					String updateStr = AppContext.batchNo + AppContext.systemTrackingNumber;
					AppContext.deviceDao.writeDataToTerminal(0, updateStr, new WriteDataListener() {
						@Override
						public void isTimeout(boolean isTimeout) {
							if (isTimeout) {
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_batch_number_error_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_device_out));
							}
						}
						@Override
						public void writeBytes(int bytes) {
							// A byte count of -1 signals a failed write and any other value means
							// success; only success moves on to the business step.
							if (bytes != -1) {
								AppConfig2.logInfo(" write system tracking number and batch number to pos successfully ! ");
								UIHelper.sendMsgToHandler(handler, STRAT_TRADE_BUSINESS);
							} else {
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_batch_number_error_id);
								Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":N27"));
							}
						}
					});
				} catch (Exception e) {
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_3_id,AppContext.event_get_batch_number_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_get_batch_number_error_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_get_batch_number_error_id);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":N28"));
				}
			}
		}.start();
	}

	/**
	 * Resets the device on the pool thread and stops polling before dispatching. Only type 21
	 * stays on this screen to send the purchase. Types 41, 51, 71 and 92 start another activity
	 * without finishing this one, and 92 starts a new copy of this same activity. Any other type,
	 * such as 31, starts nothing here.
	 */
	private void nextBusiness() {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Tools.resetDevice(DevizeType.N38);
			}
		});
		listenerIsAlive = false;
		if (currentBusinessType == 21) {
			startTradeBusiness();
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(N38NewSwipAndPIN.this, N38BalanceQuery.class));
		}  else if (currentBusinessType == 51) {
			Intent intent = new Intent(N38NewSwipAndPIN.this, N38CCPBTrading.class);
			if(infoForUpload!=null){
				intent.putExtra("infoForUpload", infoForUpload);
			}
			startActivity(intent);
		}else if (currentBusinessType == 71) {
			startActivity(new Intent(N38NewSwipAndPIN.this, N38KcTrading.class));
		}
		else if (currentBusinessType == 92) {
			startActivity(new Intent(N38NewSwipAndPIN.this, N38NewSwipAndPIN.class));
		}
	}

	/*--------------------------------------------------------------------------
	 *                   交易
	 ---------------------------------------------------------------------------*/

	// 消费流程发送数据
	private void startTradeBusiness() {
		// isSending makes sure only one request and one timer are ever created. The timer is built
		// here on the handler's thread, and the network call runs on the pool.
		if (!isSending) {
			mc = new MyCountDown(60 * 1000, 1000);
			mc.start();
			isSending = true;
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						sendTradeData();
					} catch (Exception e) {
						// Exceptions that escape sendTradeData are reported as ":N29" and open the
						// failure screen.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":N29");
					}
				}
			});
		}
	}

	/**
	 * Builds a purchase message from the AppContext values gathered in the earlier steps, sends
	 * it, and turns the two-level response into one handler message.
	 */
	private void sendTradeData() {
		Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_statistics_trading_equipment_id,AppContext.event_statistics_trading_equipment_branch_id, AppContext.getUserDevizeType());
		// 1子Extend
		ExtendPayBean ele = new ExtendPayBean();
		// 2组trans
		UnionPayBean data = new UnionPayBean();
		// 扩展payBean
		ele.setTransType(TransType.PURCHASE);// 消费
		// unionPayBean
		data.setProcessCode("000000"); // 3 处理码
		data.setAmount(AppContext.amount); // 4 交易的金额	
		data.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 11 受卡方系统跟踪号
		// When the PIN block equals this fixed value, entry mode 022 is sent with no field 52 and
		// no field 53. Any other value sends mode 021 together with the PIN and the security
		// control info.
		if ("2020202020202020".equals(AppContext.pinBlock)) {
			data.setPosEntryModeCode("022");
		}else {
			data.setPosEntryModeCode("021"); // 22 服务点输入方式码
			data.setPin(AppContext.pinBlock); // 52 个人标识码信息
			data.setSecurityControlInfo("2000000000000000"); // 53 安全控制信息
		}
		data.setPosConditionCode("00"); // 25 服务点条件
		data.setTrack2(AppContext.track2Data); // 35 第2 磁道数据
		data.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 41银行：终端代码，用于标识受卡机具的代码
		data.setCardAcceptorId(AppContext.getStoreCode()); // 42 商户号：受卡方标识码
		data.setCurrencyCode("156"); // 49 交易货币代码为 人民币
		BerTlvEncoder encoder = new BerTlvEncoder();
		// Four slots are enough: at most one DF42 entry, plus DF52, DF53 and DF56. When no DF42
		// case applies, the last slot stays null and goes to encode as it is.
		BerTlvObject berTlvObjects[] = new BerTlvObject[4];
		int index = 0;
		// DF42 is chosen in priority order: "2000" when isPerfectAuth is set, otherwise
		// consumeType unless it is "0000", otherwise a non-blank actFlag.
		if (AppContext.isPerfectAuth) {
			berTlvObjects[index] = new BerTlvObject("DF42", "2000".getBytes());
			index++;
		}else if (!"0000".equals(AppContext.consumeType)) {
			berTlvObjects[index] = new BerTlvObject("DF42", AppContext.consumeType.getBytes());
			index++;
		}else if(AppContext.getActFlag()!=null&&!TextUtils.isEmpty(AppContext.getActFlag().trim())){
			berTlvObjects[index] = new BerTlvObject("DF42", AppContext.getActFlag().getBytes());
			index++;
		}
		berTlvObjects[index++] = new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes());
		String tempMobileModel = Build.MODEL;
		// Builds "Android|<model>|<app version>|ISHUA", using OTHER when the model is empty; for
		// example "Android|ABC|1.0|ISHUA".
		StringBuffer mobileModel = new StringBuffer();
		mobileModel.append("Android|");
		if (!TextUtils.isEmpty(tempMobileModel)) {
			mobileModel.append(tempMobileModel + "|" + Tools.getAppVersion(getApplicationContext()));
		}else {
			mobileModel.append("OTHER|" + Tools.getAppVersion(getApplicationContext()));
		}
		
		mobileModel.append("|ISHUA");	
		berTlvObjects[index++] = new BerTlvObject("DF53", mobileModel.toString().getBytes());	//即手机型号和手机操作系统
		berTlvObjects[index++] = new BerTlvObject("DF56",AppContext.getLocateCity().getBytes());
		byte [] currencyCodeCardholderByte = encoder.encode(berTlvObjects);
		
		// The encoded TLV bytes travel as a hex string in field 54.
		data.setCurrencyCodeCardholder(ISO8583Utile.bytesToHexString(currencyCodeCardholderByte));// 54
		data.setMsgTypeCode("22");
		data.setBatchNo(AppContext.batchNo);// 60 批次号
		data.setOperator("01 "); // 62 交易ID号 = "01"+ " "
		
		// An empty location is only counted; field 63 is still set with that empty value.
		if (TextUtils.isEmpty(AppContext.getLocateData())) {
			Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_statistics_id,AppContext.event_statistics_empty_location_id, uMengValue);
		}
		data.setCustomField632(AppContext.getLocateData()); // 63 自定义数据
		ele.setUnionPayBean(data);// unionPayBean
		try {
			// 请求参数组包
			byte[] requestParam = PosMessageEncoder.encoding(ele, this);

			RequestTransBean reqBean = new RequestTransBean();
			reqBean.field5 = AppContext.getDevUniqueID();
			reqBean.loginKey = AppContext.getLoginKey();
			reqBean.macKey = AppContext.getMacKey();
			reqBean.operatorCode = AppContext.getOperatorCode();
			reqBean.setData(requestParam);

			// 开始发送请求
			BusinessTransImpl business = new BusinessTransImpl();
			// timeTrace first holds the start time and then the round-trip duration in
			// milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean response = business.send(reqBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			AppConfig2.logInfo("mobile response Code:" + response.responseCode);
			// Two checks apply in turn: the transport response code first, then field 39 of the
			// decoded 8583 message. Transport codes "01" and "02" mean the phone MAC failed, and
			// any other transport code gives the generic error.
			if ("00".equals(response.responseCode)) {
				UnionPayBean unionBean = PosMessageDecoder.decoding(response.msg8583, this);
				AppConfig2.logInfo("trade response Code:" + unionBean.responseCode);
				if ("00".equals(unionBean.getResponseCode())) { // 交易成功
					String field15 = unionBean.getDateSettlement();
					// Fixed fallbacks make sure the success message and the sign screen always get
					// a string, even when fields 15 or 37 are missing.
					if(field15 == null){
						field15 = "1111";
					}
					String field37 = unionBean.getRetrievalReferenceNumber();
					if(field37 == null){
						field37 = "203671381757";
					}
					retrievalReferenceNumber = field37;
					// The message object is the date followed by the reference; for example "1111"
					// plus a 12-character reference gives a 16-character value.
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS,field15 + retrievalReferenceNumber);
				} else if ("96".equals(unionBean.responseCode)) {// 系统错误
					// For code 96 the DF42 entry of the response's field 54 map becomes the
					// message object when it is non-empty; otherwise the handler shows its generic
					// text.
					Map<String, String> currencyCodeCardholderMap = unionBean.getCurrencyCodeCardholderMap();
					Message message = Message.obtain();
					message.what = 96;
					if (currencyCodeCardholderMap != null && !currencyCodeCardholderMap.isEmpty()) {
						String errDetail = currencyCodeCardholderMap.get("DF42");
						if (!TextUtils.isEmpty(errDetail)) {
							message.obj = errDetail;
						}
					}
					handler.sendMessage(message);
				} else {
					// 获取对应的错误消息
					String responseCode = unionBean.getResponseCode();
					// Any other field-39 code is mapped to display text through msgCodeMap, using
					// the TRANS code type.
					String codeVal = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, codeVal);// 联机失败
				}
			} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac)); // 手机MAC验证失败
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code)); // 未知原因
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_net)); // 网络超时
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone MAC failure and any other type as an 8583 MAC
			// failure.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppConfig2.logError("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":N30"); // 未知原因
		}
	}

	/**
	 * Cancels the timer and closes the dialog before opening the failure screen, so a later timer
	 * finish cannot open a second failure screen.
	 */
	private void tradeFailedStatus(String errInfo) {
		Intent intent = new Intent(this, UITradeFailed.class);
		intent.putExtra("reason", errInfo);
		if (mc != null) {
			mc.cancel();
		}
		if(loadingDialog!=null){
			loadingDialog.closeDialog();
		}
		startActivity(intent);
		finish();
	}


	@Override
	public String generateMacWithPos(String data) {
		AppContext.deviceDao.getMACValue(data, 3,  new MacListener() {

			@Override
			public void getMacValue(String mac) {
				oldMac = mac;
				AppConfig2.logInfo("call back oldMac" + oldMac);
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void isTimeout(boolean isTimeout) {
				if (isTimeout) {
					uMengValue = prefix+"计算mac失败"+uMengValue;
					Tools.dataCount(N38NewSwipAndPIN.this, AppContext.event_get_mac_err_id, TAG,uMengValue);
					Tools.dataCount(N38NewSwipAndPIN.this, AppContext.event_swing_err_id, TAG,uMengValue);
					Tools.dataCount(N38NewSwipAndPIN.this, Tools.getUmengAppVersion(N38NewSwipAndPIN.this),AppContext.event_get_mac_err_id, uMengValue);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_step_4_id,AppContext.event_count_mac_error_id, AppContext.event_machines_n38_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_machines_type_id,AppContext.event_machines_n38_id, AppContext.event_count_mac_error_id);
					Tools.figureCount(N38NewSwipAndPIN.this, AppContext.event_version_id,Tools.getUmengAppCode(N38NewSwipAndPIN.this), AppContext.event_count_mac_error_id);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_device_out));
					mac = null;
				}
			}
		});
		// 循环检测
		int i = 0;
		// i runs from 0 to 100, giving 101 waits of 200 ms, about 20.2 seconds in all.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac"+oldMac+",mac:"+mac);
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
					continue;
				}
				mac = oldMac;
				break;
			} catch (InterruptedException e) {

			}
		}
		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}
	/*--------------------------------------------------------------------------
	                                            common methods                        
	 ---------------------------------------------------------------------------*/
	
	
	
	private void cancelOperate() {
		// Stops polling and resets the device twice, once on the pool and once inline so the
		// result can be logged. It opens ConsumeScreen only for type 21 when the intent flags are
		// not 12345, and it always finishes this screen.
		listenerIsAlive = false;
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				Tools.resetDevice(DevizeType.N38);
			}
		});
		AppConfig2.logInfo("N38SwipAndPIN device reset:" + Tools.resetDevice(DevizeType.N38));
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 21) {
				startActivity(new Intent(N38NewSwipAndPIN.this, ConsumeScreen.class));
			}  else if (currentBusinessType == 41 || currentBusinessType == 51) {
			
			}
		}
		N38NewSwipAndPIN.this.finish(); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			cancelOperate();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed while this screen is shown.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		}
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Once the request is being sent, back is ignored so the trade cannot be abandoned
			// mid-flight.
			if(isSending){
				return true;
			}
			cancelOperate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clearing the flags makes the polling loop exit on its next pass and lets a new instance
		// start clean; offlineConsume is reset together with them.
		handler = null;
		listenerIsAlive = false;
		isReadingTrack=false;
		isReadingPIN=false;
		AppContext.offlineConsume = false;
		super.onDestroy();
	}


	/**
	 * Only onFinish acts: once the full 60 seconds pass, it opens the failure screen with the
	 * operator-timeout text.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 弹出退出交易页面
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
	private void showFailedDialog(String title, String msg) {
		RigntsHintDialog failedDialog = new RigntsHintDialog(this,"EIGHT",title,msg,new CancelCallback() {
			@Override
			public void handleCancel() {
				cancelOperate();
			}
		});
		// Back and outside touches cannot dismiss the dialog; it ends only through its cancel
		// callback, which runs cancelOperate.
		failedDialog.setCancelable(false);
		failedDialog.show();
	}
}
