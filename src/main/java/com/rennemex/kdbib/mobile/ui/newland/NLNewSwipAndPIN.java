/*
 * Runs one card-present transaction against the card reader: it reads a magnetic stripe or chip
 * card, collects an encrypted PIN, advances the batch and trace number kept on the reader, then
 * starts the online ISO 8583 request and routes to the signature or failure screen. Reader SDK
 * callbacks, worker threads and the InteractWithPos callbacks never update the UI directly; they
 * post message codes to one Handler, which runs each next step on the main thread. Card data, PIN
 * block, batch and trace numbers and chip data are stored in static AppContext fields, where later
 * screens read them. The steps run in a fixed order: read card, optional credit-card check, PIN,
 * read and save the trace number, send, then second chip authorization or straight to signing.
 */
package com.rennemex.kdbib.mobile.ui.newland;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.mpos.util.HexUtil;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Function:新大引导版（该类包括：刷卡、输密码、引导8583报文请求数据成功和失败页面处理流程）
 */
public class NLNewSwipAndPIN extends BaseTrans implements View.OnClickListener,InteractWithPos {
	/**
	 * Result codes posted by checkCreditCard. Like every code below, they must stay distinct from
	 * all other cases in the handler switch, including the literal 96.
	 */
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;
	/**
	 * Optional upload record from the launching intent; it is only forwarded to the business-type
	 * 51 screen in nextBusiness.
	 */
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * code, msg and resultCode are written on the checkCreditCard worker thread before it posts a
	 * message; the handler then reads resultCode on the main thread.
	 */
	private String code;
	private String msg;
	private String resultCode;
	/**
	 * Guards checkCreditCard against a second request; no shown code clears it, so only the first
	 * call on a given screen sends a request.
	 */
	private boolean isSending = false;
	private DialogLoading loadingDialog;
	private TextView amountsTitle;
	/**
	 * "MAGNETIC_CARD" or "IC_CARD" once a card is read, empty before that; passed to the signature
	 * screen as the ICFlag extra.
	 */
	private String mCardType = "";
	private static String TAG = "trading_err_nl";
	/**
	 * Error code from transFail4TransErrCode; tradeFailedStatus builds its fallback message from
	 * it when no text reason is given.
	 */
	private String transErrCode;
	private TextView mAmount;
	private UIMoneyBean extra;
	private AnimationDrawable background;// 刷卡动画
	private RigntsHintDialog mRemindDialog;// 提示框
	private TextView pageTitle;// 标题
	/**
	 * Read from the "businessType" extra, defaulting to 21; it selects the reader prompts, whether
	 * the card's last four digits are checked (31), whether a credit-card check runs first (92)
	 * and which screen follows.
	 */
	private int currentBusinessType;// 当前联网所做的业务类型

	/**
	 * Handler message codes. SWIP_FAILED and PIN_FAILED are also reused as arg1 markers: with
	 * SWIP_FAILED as arg1 the user cancelled, with PIN_FAILED as arg1 the card was forced out.
	 */
	private static final int SWIP_SUCCESS = 100;// 刷卡成功返回值
	private static final int SWIP_FAILED = -100;// 刷卡失败返回值

	private static final int TIME_OUT = -400;
	private static final int PIN_SUCCESS = 200;
	private static final int PIN_FAILED = -200;
	private static final int TRADE_SUCCESS = 300;
	private static final int TRADE_FAILED = -300;
	private static final int START_SIGN = 400;
	private static final int SHOW_TIME_OUT_DIALOG = 900;
	private static final int DEV_INTERACT_ERR = 2312;

	private static final int STRAT_TRADE_BUSINESS = 1000;// start trade
															// business
	private static final int MAC_ERROR_PHONE = -600;// 手机计算mac失败
	private static final int MAC_ERROR_MSG8583 = -700;// 8583报文返回mac不正确
	private static final int NEED_INITIALIZE_MACHINE = -800;// 需要重新初始化机具
	
	private static final int TRADE_AFTER_FAILED = -301;// 交易成功操作后失败，用于产生交易失败的界面
	/**
	 * Set when a magnetic swipe succeeds; enterPIN subtracts it from the current time to report
	 * how long reading took.
	 */
	private long startTime;
	private String totalTime;
    /**
     * responseCode, ICSystemRelated, dateSettlement and retrievalReferenceNumber are filled by
     * transSuccess; the first two feed the second chip authorization and the last two go to the
     * signature screen.
     */
    private String responseCode="99";
    private String ICSystemRelated;
    private String dateSettlement;
    private String retrievalReferenceNumber;

	/**
	 * Device and app context string sent with every analytics error event; each failure prepends
	 * its own label, so the text grows over repeated failures.
	 */
	private String uMengValue = "";
	/**
	 * True while an online request is pending; during that time the back key is swallowed and does
	 * not cancel.
	 */
	private boolean sending;
	/**
	 * 60-second guard timer for the online request; both exits cancel it, beginSignProcess and
	 * tradeFailedStatus.
	 */
	private MyCountDown mc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
   	 super.onCreate(savedInstanceState);
    	// Keeps the screen on while the user swipes and types on the reader, which can take up to
    	// the reader's 60-second timeouts.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	 setContentView(R.layout.pos_swipcard_layout);
    	 setupView();
    	 Tools.figureCount(this, "load_trade_swip_card");
    	 uMengValue = AppContext.getCustomerNo() + ",SN:"
    	 + AppContext.getSn() + ",版本: "
    	 + Tools.getUmengAppVersion(this) + ",手机型号: " + Build.MODEL
    	 + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
    	 + Build.VERSION.RELEASE;
       // The animation runs until a reader callback or a failure message stops it.
       startSwipAnmi();// 刷卡动画
 
       // Starts the reader on a background thread so onCreate returns at once.
       startBusiness();
   }

   // 标题名称、刷卡金额控件初始化
   @SuppressLint("NewApi")
   private void setupView() {
   	pageTitle = (TextView) findViewById(R.id.tv_header_title);
   	pageTitle.setText(getString(R.string.plz_swipe)); // 新大标题
   	mAmount = (TextView) findViewById(R.id.tv_trade_amount);
   	mAmount.setText(AppContext.amountForShow);
   	findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
   	findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

   	Intent intent = getIntent();
   	infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
   	AppConfig2.logInfo("infoForUpload------"+infoForUpload);
   	// 21 is used when the launcher passes no business type.
   	currentBusinessType = intent.getIntExtra("businessType",21);// 业务类型
   	extra = (UIMoneyBean) intent.getSerializableExtra("bean");
   }

   /**
    * 开启刷卡动画
    */
   private void startSwipAnmi() {
   	ImageView iv_pos_swip_anim = (ImageView) findViewById(R.id.iv_pos_swip_anim);
   	iv_pos_swip_anim.setBackgroundResource(R.drawable.white_animation_swipe);
   	// The background set on the line above is an animation-list drawable, which is why the cast to
   	// AnimationDrawable holds.
   	background = (AnimationDrawable) iv_pos_swip_anim.getBackground();
   	background.start();
   }

   /**
    * 新大刷卡
    */
   private void startBusiness() {
   	// The reader SDK call runs off the main thread; any exception it throws is counted in
   	// analytics and turned into a DEV_INTERACT_ERR message with the ":D42" tag, which shows the
   	// failure dialog.
   	new Thread(){
   		public void run() {
               try {
               	nlRequestCard();
               } catch (Exception err) {
               	AppConfig2.logError("nlRequestCard,err", err);
                   uMengValue = "nl获得卡类型异常" + uMengValue;
                   Tools.dataCount(NLNewSwipAndPIN.this,
                           AppContext.event_get_cart_type_exc_id, TAG,
                           uMengValue);// 刷卡友盟统计刷卡错误事件
                   Tools.dataCount(NLNewSwipAndPIN.this,
                           AppContext.event_swing_err_id, TAG, uMengValue);// 友盟统计错误代码
                   Tools.dataCount(NLNewSwipAndPIN.this,
                           Tools.getUmengAppVersion(NLNewSwipAndPIN.this),
                           AppContext.event_get_cart_type_exc_id, uMengValue);// 按版本统计
                   Tools.figureCount(NLNewSwipAndPIN.this,
                           AppContext.event_machines_step_3_id,
                           AppContext.event_get_card_type_exc_id,
                           AppContext.event_machines_m188_id);// 流式仪器化-获取卡类型（异常）
                   Tools.figureCount(NLNewSwipAndPIN.this,
                           AppContext.event_machines_type_id,
                           AppContext.event_machines_m188_id,
                           AppContext.event_get_card_type_exc_id);// 设备类型
                   Tools.figureCount(NLNewSwipAndPIN.this,
                           AppContext.event_version_id,
                           Tools.getUmengAppCode(NLNewSwipAndPIN.this),
                           AppContext.event_get_card_type_exc_id);// 按版本统计
               	// DEV_INTERACT_ERR with text (not arg1 555) shows the failure dialog; closing that
               	// dialog calls cancelOperate.
               	UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":D42"));
               }
   		};
   	}.start();
   }

   /**
    * 开始刷卡
    */
   private void nlRequestCard() {
   	// The title, amount line and swipe prompt below are the texts drawn on the reader's own
   	// screen, chosen by business type.
   	String amountTip = getString(R.string.pos_amount);
   	String swipTip = getString(R.string.trans_mode_2);
   	String titleName = "         " + getString(R.string.consume);
   	// When the launching intent's flags equal 12345, only the card number is read: getCardNum
   	// stores it in AppContext and closes the screen, with no PIN and no transaction.
   	if (12345 == getIntent().getFlags()) {// 获取卡号
   		AppContext.amountForShow = "0.00";
   		getCardNum(getString(R.string.swip_card_for_cardno));
   		return;
   	}else if (currentBusinessType == 41) {
   		AppContext.amountForShow = "0.00";
   		amountTip = "";
   		titleName = getString(R.string.yecx_title);
   	} else if (currentBusinessType == 31) {
   		titleName = getString(R.string.repeal_check);
   	} else if (currentBusinessType == 51) {
   		titleName = getString(R.string.pos_xykhk_title);
   	} else if (currentBusinessType == 71) {
   		swipTip = getString(R.string.trans_mode_0);
   		titleName = getString(R.string.kc_account);
   	} else if (currentBusinessType == 61) {
   		swipTip = getString(R.string.trans_mode_0);
   		titleName = getString(R.string.tool_sjcz_title);
   	}
		AppConfig2.logInfo("startSwipe,AppContext.amount------:"+ AppContext.amountForShow);
		// The reader waits up to 60 seconds. The amount is parsed from the display string, so a
		// changed AppContext.amountForShow changes what the reader shows. The two trailing texts
		// are the reader's error prompts for chip and swipe.
		ReadCardParams readCardParams = new ReadCardParams(60, TimeUnit.SECONDS,
				titleName+"\n" + amountTip, new BigDecimal(Tools.parse(AppContext.amountForShow)),"\n"+swipTip,
				"\n"+getString(R.string.pos_err_ic_tip),"\n"+getString(R.string.pos_err_swip_tip));
		// The first listener handles a magnetic swipe, the second a chip (PBOC) read; the SDK
		// calls whichever matches the inserted card.
		AppContext.newLandPos.startReadCard(readCardParams,
				new ReadCardListener() {

					// Event ids: 0 means the swipe worked, 1 timeout, 2 cancel, 4007 card forced
					// out; any other id is counted in analytics and shown through msgCodeMap with
					// the ":D43" tag.
					@Override
					public void result(String track2Data, String otherData1,
							String otherData2, int otherCode, int eventId) {
						// 停止刷卡动画
						if (background!=null) {
						   background.stop();
						}
						AppConfig2.logInfo("eventId------:" + eventId);
						if (0 == eventId) {// 刷卡成功
							// Only the magnetic path records startTime here; enterPIN measures the
							// reading time from it.
							startTime = System.currentTimeMillis();
							AppContext.cardType = "MAGNETIC_CARD";
							mCardType = "MAGNETIC_CARD";
							AppConfig2
									.logInfo("startSwipe,cardType:MAGNETIC_CARD");
							AppConfig2.logInfo("track2 received");
							magneticCardSwipeProcess(track2Data);
						} else if (1 == eventId) {// 刷卡超时
							UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
						} else if (2 == eventId) {// 取消
							// The SWIP_FAILED marker in arg1 makes the handler show a cancel
							// notice and close instead of showing a dialog.
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,SWIP_FAILED);
						} else if (4007 == eventId) {// 设备强制拔出
							// The PIN_FAILED marker in arg1 makes the handler show the card-read
							// failure dialog.
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,PIN_FAILED);
						} else {
							uMengValue = "nl获取卡类型失败 " + uMengValue;
							Tools.dataCount(NLNewSwipAndPIN.this,
									AppContext.event_get_cart_type_err_id, TAG,
									uMengValue);// 刷卡友盟统计刷卡错误事件
							Tools.dataCount(NLNewSwipAndPIN.this,
									AppContext.event_swing_err_id, TAG,
									uMengValue);// 友盟统计错误代码
							Tools.dataCount(NLNewSwipAndPIN.this, Tools
									.getUmengAppVersion(NLNewSwipAndPIN.this),
									AppContext.event_get_cart_type_err_id,
									uMengValue);// 按版本统计
							Tools
									.figureCount(
											NLNewSwipAndPIN.this,
											AppContext.event_machines_step_3_id,
											AppContext.event_get_card_type_error_id,
											AppContext.event_machines_m188_id);// 流式仪器化-获取卡类型（失败）
							Tools.figureCount(NLNewSwipAndPIN.this,
									AppContext.event_machines_type_id,
									AppContext.event_machines_m188_id,
									AppContext.event_get_card_type_error_id);// 设备类型
							Tools.figureCount(NLNewSwipAndPIN.this,
									AppContext.event_version_id,
									Tools.getUmengAppCode(NLNewSwipAndPIN.this),
									AppContext.event_get_card_type_error_id);// 按版本统计
								UIHelper
										.sendMsgToHandler(
												handler,
												SWIP_FAILED,
												getString(
														R.string.error_call_dev,":D43")
														+ AppContext.msgCodeMap
																.getByCode(
																		eventId,
																		CodeType.NL));
						}
						}
				}, new StartPBOCListener() {

					@Override
					public void result(PBOCResult pbocResult, int eventId) {
						// On success the chip result fills the same AppContext fields the magnetic
						// path fills, plus the card serial number and field 55 chip data.
						if (0 == eventId) {// IC卡读卡成功
							Tools
									.dataCount(NLNewSwipAndPIN.this,
											"success_rate", "read_suc", "芯片卡");
							AppContext.cardType = "IC_CARD";
							mCardType = "IC_CARD";
							AppConfig2.logInfo("startSwipe,IC_CARD");
							AppContext.panSerial = pbocResult.getCardSerialNumber();
							AppConfig2.logInfo("PBOC panSerial:"+AppContext.panSerial);
							AppContext.track2Data = pbocResult.getTrack_2_eqv_data();
							// Removes every 'F' from the track-2 equivalent data, including the
							// padding nibble, so the text before '=' is the bare card number.
							AppContext.track2Data = AppContext.track2Data.replaceAll("F", "");
							AppConfig2.logInfo("PBOC track2 received");
							// Assumes the track data holds an '=' separator; the card number is
							// everything before it.
							AppContext.debitCardNoField2 = AppContext.track2Data.substring(0,AppContext.track2Data.indexOf("="));
							// ICC data as a hex string; beginSignProcess uses it as the signature
							// field 55 when no second-authorization field is built.
							AppContext.field55 = HexUtil.toString(pbocResult.getICData());
							AppConfig2.logInfo("PBOC field55 received");
							AppContext.validity = pbocResult.getCardExpirationDate();
							// For example "251231" becomes "2512"; values of any other length are
							// kept as they are.
							if (6 == AppContext.validity.length()) {// PBOC获取的有效期是6位，需要取前4位
								AppContext.validity = AppContext.validity.substring(0, 4);
							}
							AppConfig2.logInfo("PBOC expireDT received");
							boolean flag = true;// 标记是否继续后续流程
							// Type 31 requires the same card as the one already held in
							// debitCardNoForShow: the last four digits of both must match. For
							// example, "6222…1234" against "****1234" passes, while "…5678"
							// cancels the whole operation.
							if (currentBusinessType == 31) {// 需要核对卡号后四位
								int len = AppContext.debitCardNoField2.length();
								String cardNo1 = AppContext.debitCardNoField2.substring(len - 4, len);
								len = AppContext.debitCardNoForShow.length();
								// Both numbers must have at least four characters for these
								// substrings.
								String cardNo2 = AppContext.debitCardNoForShow.substring(len - 4, len);
								if (!cardNo1.equals(cardNo2)) {
									flag = false;
									Tools.showNotify(NLNewSwipAndPIN.this,getString(R.string.plz_swipe_err));
									cancelOperate();// 取消操作
								} else {// 验卡成功
									AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
								}
							} else {// 其他情况不需要验卡
								AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
							}
							if(flag){
								// Shows the "enter PIN on the reader" dialog on the phone.
								UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);// 显示输入密码框提示
								// Type 92 first asks the server whether the card qualifies; in
								// that case PIN entry only starts from the CHECK_SUCCESS handler
								// case.
								if(currentBusinessType==92){
									checkCreditCard(AppContext.debitCardNoField2);// 校验卡是否为信用卡
								}else{
									enterPIN();
								}
							}
						} else if (2 == eventId) {// 取消
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,SWIP_FAILED);
						} else if (1 == eventId) {
							UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
						} else if (4007 == eventId) {// 设备强制拔出
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED,PIN_FAILED);
						} else {
							uMengValue = "nl开始PBOC错误 " + uMengValue;
							Tools.dataCount(NLNewSwipAndPIN.this,
									AppContext.event_start_pboc_err_id, TAG,
									uMengValue);// 刷卡友盟统计刷卡错误事件
							Tools.dataCount(NLNewSwipAndPIN.this,
									AppContext.event_swing_err_id, TAG,
									uMengValue);// 友盟统计错误代码
							Tools.dataCount(NLNewSwipAndPIN.this, Tools
									.getUmengAppVersion(NLNewSwipAndPIN.this),
									AppContext.event_start_pboc_err_id,
									uMengValue);// 按版本统计
							Tools.figureCount(NLNewSwipAndPIN.this,
									AppContext.event_machines_step_3_id,
									AppContext.event_open_pboc_error_id,
									AppContext.event_machines_m188_id);// 流式仪器化-开启pboc（失败）
							Tools.figureCount(NLNewSwipAndPIN.this,
									AppContext.event_machines_type_id,
									AppContext.event_machines_m188_id,
									AppContext.event_open_pboc_error_id);// 设备类型
							Tools.figureCount(NLNewSwipAndPIN.this,
									AppContext.event_version_id,
									Tools.getUmengAppCode(NLNewSwipAndPIN.this),
									AppContext.event_open_pboc_error_id);// 按版本统计
							UIHelper
									.sendMsgToHandler(
											handler,
											SWIP_FAILED,
											getString(
													R.string.error_call_dev,
													":D44")
													+ AppContext.msgCodeMap
															.getByCode(eventId,
																	CodeType.NL));
						}
					}
				}, 2);
		}

   /**
    * 新大获取卡号
    */
   private void getCardNum(String errMsg) {
   	String remindTip = getString(R.string.trans_mode_2);
   	// Reads only the card number, with a 60-second timeout; the third text is the caller's prompt,
   	// here the "swipe for card number" string.
   	AppContext.newLandPos.getCardNo("\n\n" + remindTip, "请重试", errMsg, 60,
   			TimeUnit.SECONDS, new GetCardNoListener() {

   				public void result(String creditCardNoField48, int eventId) {
   					if (eventId == 0) {
   						// The number is left in AppContext for whichever screen launched this one,
   						// because the screen finishes right after without returning a result.
   						AppContext.creditCardNoField48 = creditCardNoField48;
   						AppContext.creditCardNoForShow = Tools
   								.hideCardNo(AppContext.creditCardNoField48);
                         // Resets the reader so it leaves the card-reading state before the screen
                         // closes.
                         Tools.resetDevice(DevizeType.ME30);
   						NLNewSwipAndPIN.this.finish();
   					} else if (eventId == 2) {
   						UIHelper
   								.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
   					} else if (eventId == 1) {
   						UIHelper.sendMsgToHandler(handler, SHOW_TIME_OUT_DIALOG);
   					} else if (eventId == 4007) {
   						UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
   								PIN_FAILED);
   					} else {
   						// Unknown event ids are counted in analytics and shown with the ":D45"
   						// tag; ids 1, 2 and 4007 use the same handling as the card-read listeners.
   						uMengValue = "nl获得卡号错误 " + uMengValue;
   						Tools.dataCount(NLNewSwipAndPIN.this,
   								AppContext.event_get_magnetic_card_no_err_id,
   								TAG, uMengValue);// 友盟统计获取卡号错误事件
   						Tools
   								.dataCount(NLNewSwipAndPIN.this,
   										AppContext.event_swing_err_id, TAG,
   										uMengValue);// 友盟统计错误代码
   						Tools.dataCount(NLNewSwipAndPIN.this, Tools
   								.getUmengAppVersion(NLNewSwipAndPIN.this),
   								AppContext.event_get_magnetic_card_no_err_id,
   								uMengValue);// 按版本统计
   						Tools
   								.figureCount(
   										NLNewSwipAndPIN.this,
   										AppContext.event_machines_step_3_id,
   										AppContext.event_get_card_no_error_id,
   										AppContext.event_machines_m188_id);// 流式仪器化-获取卡号（失败）
   						Tools.figureCount(NLNewSwipAndPIN.this,
   								AppContext.event_machines_type_id,
   								AppContext.event_machines_m188_id,
   								AppContext.event_get_card_no_error_id);// 设备类型
   						Tools.figureCount(NLNewSwipAndPIN.this,
   								AppContext.event_version_id,
   								Tools.getUmengAppCode(NLNewSwipAndPIN.this),
   								AppContext.event_get_card_no_error_id);// 按版本统计
   						UIHelper
   								.sendMsgToHandler(
   										handler,
   										SWIP_FAILED,
   										getString(R.string.error_call_dev, ":D45")
   												+ AppContext.msgCodeMap
   														.getByCode(eventId,
   																CodeType.NL));
   					}
   				}
   			});
   }

   @Override
   public void transSuccess(String responseCode,String ICSystemRelated ,
            String dateSettlement,String retrievalReferenceNumber) {
	// Called from the sending thread, so the values are stored in fields first and the work
	// continues on the main thread through TRADE_SUCCESS.
	this.responseCode=responseCode;
	this.ICSystemRelated=ICSystemRelated;
	this.dateSettlement=dateSettlement;
	this.retrievalReferenceNumber=retrievalReferenceNumber;
	UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
   }

   @Override
   public void transFail4NeedInit(){
	   // Shows the "re-initialize the reader" failure screen through tradeFailedStatus.
	   UIHelper.sendMsgToHandler(handler, NEED_INITIALIZE_MACHINE);
   }

   @Override
   public void transFail4Msg(String msg){
	   // The message text becomes msg.obj; the TRADE_FAILED case ends the chip session but does
	   // not read the text.
	   UIHelper.sendMsgToHandler(handler, TRADE_FAILED,msg);
   }

   @Override
   public void transFail96(Message msg){
	   // The message comes prebuilt by the caller; the handler's literal case 96 expects the
	   // server error code in obj and maps it with Dict.get96Error.
	   handler.sendMessage(msg);
   }

  @Override
  public void transFail4TransErrCode(String transErrCode,String msg){
	   // Stored so tradeFailedStatus can put the code into its fallback text if no reason string
	   // arrives.
	   this.transErrCode=transErrCode;
	   UIHelper.sendMsgToHandler(handler, TRADE_FAILED,msg);
  }

   /**
    * mac is the value last returned; oldMac is the latest value written by the reader callback. A
    * new result must differ from mac to be taken.
    */
   private String mac = null;
   private String oldMac = null;
   /**
    * Blocks the calling thread until the reader returns the MAC of the ISO 8583 data. It is never
    * to be called on the main thread, because it sleeps in a loop.
    */
   @Override
   public String generateMacWithPos(String data) {
	// 计算8583数据的mac
	AppContext.newLandPos.getMAC(data, new GetMACListener() {

		// Runs on an SDK thread; on success it only stores the value in oldMac, and the loop below
		// picks it up.
		public void result(String macData, int eventId) {
			if (eventId == 0) {// mac计算成功
				oldMac = macData;
				AppConfig2.logInfo("get mac success");
			} else {
				uMengValue = "nl计算mac失败" + uMengValue;
				Tools.dataCount(NLNewSwipAndPIN.this,
						AppContext.event_get_mac_err_id, TAG,
						uMengValue);// 刷卡友盟统计刷卡错误事件
				Tools.dataCount(NLNewSwipAndPIN.this,
						AppContext.event_swing_err_id, TAG,
						uMengValue);// 友盟统计错误代码
				Tools.dataCount(NLNewSwipAndPIN.this, Tools
						.getUmengAppVersion(NLNewSwipAndPIN.this),
						AppContext.event_get_mac_err_id,
						uMengValue);// 按版本统计
				Tools
						.figureCount(
								NLNewSwipAndPIN.this,
								AppContext.event_machines_step_4_id,
								AppContext.event_count_mac_error_id,
								AppContext.event_machines_me30_id);// 流式仪器化-计算mac（失败）
				Tools.figureCount(NLNewSwipAndPIN.this,
						AppContext.event_machines_type_id,
						AppContext.event_machines_me30_id,
						AppContext.event_count_mac_error_id);// 设备类型
				Tools.figureCount(NLNewSwipAndPIN.this,
						AppContext.event_version_id,
						Tools.getUmengAppCode(NLNewSwipAndPIN.this),
						AppContext.event_count_mac_error_id);// 按版本统计
				// On failure nothing is signalled to the loop; it keeps polling until its limit.
				AppConfig2.logInfo("计算mac失败:"
						+ AppContext.msgCodeMap
								.getByCode(eventId, CodeType.NL));
			}
		}
	});
	// ========等待主板算mac 结果返回=======
	int i = 0;
	// Polls every 200 ms for at most 101 rounds (i from 0 to 100), about 20 seconds. An interrupt
	// skips the count, so interrupts lengthen the wait.
	while (i <= 100) {
		try {
			Thread.sleep(200);
			AppConfig2.logInfo("sleep waiting for mac");
			// A value equal to the one returned before counts as "not arrived yet". If nothing new
			// comes in time, the method returns the earlier mac, which is null on the first call.
			if (oldMac == null||oldMac.equals(mac)) {
				i++;
				continue;
			} else {
				mac = oldMac;
				break;
			}
		} catch (InterruptedException e) {
			continue;
		}
	}
	AppConfig2.logInfo("generate mac finished: " + (mac != null));
	return mac;
}

   // Handler事件处理
   private Handler handler = new Handler() {
   	// Runs on the main thread, so every UI change, dialog and screen switch in the flow happens
   	// here, whichever thread posted the message.
   	public void handleMessage(android.os.Message msg) {
   		switch (msg.what) {
   		case NEED_INITIALIZE_MACHINE:// 需要重新初始化机具
   			tradeFailedStatus(getString(R.string.trans_error_tips));
   			break;
   		case TIME_OUT:// 超时
   			tradeFailedStatus(getString(R.string.error_operator_timeout,
   					getString(R.string.error_net)));
   			break;
   		case SWIP_SUCCESS:// 刷卡成功，提示输入密码
   			// The PIN prompt cannot be dismissed by back or touch; its cancel button calls
   			// cancelOperate, which resets the reader and leaves the screen.
   			mRemindDialog = new RigntsHintDialog(NLNewSwipAndPIN.this, "NINE",
   					getResources().getString(R.string.enter_pin_tips),
   					getResources().getString(R.string.remind_cancle), "N",
   					new RigntsHintDialog.CancelCallback() {

   						@Override
   						public void handleCancel() {
   							cancelOperate();
   						}
   					});
   			mRemindDialog.setCancelable(false);
   			mRemindDialog.show();
   			break;
   		case PIN_SUCCESS:// 密码输入成功
   			AppConfig2.logInfo("+++++++++++=pin block++++++++++=");
   			if (mRemindDialog != null) {
   				mRemindDialog.dismiss();
   			}
   			// Created once and reused, so several PIN_SUCCESS messages do not stack loading
   			// dialogs.
   			if (loadingDialog == null) {
   				loadingDialog = new DialogLoading(NLNewSwipAndPIN.this, "ONE");// 输密码成功后提交数据加载圈
   			}
   			loadingDialog.showDialog();// 显示加载框
   			Tools.figureCount(NLNewSwipAndPIN.this, "load_trade_input_password");// 流式友盟统计,输密码-成功
   			// Type 81 leaves for the payer screen with the PIN block already in AppContext and
   			// skips the batch/trace step and the online request here.
   			if (currentBusinessType == 81) {// 跳转付款人页面
   				AppContext.kkpinbloctype = "1";
   				Intent intent = new Intent(NLNewSwipAndPIN.this,UIPayerActivity.class);
   				intent.putExtra("bean", extra);
   				startActivity(intent);
                Tools.resetDevice(DevizeType.ME30);
   				finish();
   			} else {
   				// Every other type next reads the batch and trace number from the reader; the
   				// chain continues through updateSysNoToPOS and STRAT_TRADE_BUSINESS.
   				readBatchNoSysNo();
   			}
   			break;
   		case TRADE_SUCCESS:// 交易成功
   			// Counts completed transactions in the shared AppContext counter.
   			AppContext.undoCount ++;
   			tradeSuccessProcess();
   			Tools.figureCount(NLNewSwipAndPIN.this, "load_trade_suc");// 刷卡友盟统计（成功）
   			break;
   		case START_SIGN:// 跳转到Sign
   			beginSignProcess();
   			break;
   		case TRADE_AFTER_FAILED:// 交易成功后操作失败
   			// The reason text travels in obj; an empty reason makes tradeFailedStatus build its
   			// own fallback.
   			String oriReason = msg.obj==null?"":(String)msg.obj;
   			tradeFailedStatus(oriReason);
   			break;
   		case TRADE_FAILED:// 交易失败
   			Tools.figureCount(NLNewSwipAndPIN.this, "load_trade_fail");// 刷卡友盟统计（失败）
   			// Ends the chip session on a worker thread; this case opens no failure screen itself,
   			// so the screen stays until another message or the countdown does.
   			tradeFailedProcess();
   			break;
   		case MAC_ERROR_PHONE:// 手机计算mac失败
   			tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
   			break;
   		case MAC_ERROR_MSG8583:// 8583报文返回mac不正确
   			tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
   			break;
   		case STRAT_TRADE_BUSINESS:// 开始交易业务
   			nextBusiness();
   			break;
   		// Senders pass either an int marker, read here as arg1, or a text, read as obj. The marker
   		// picks the branch: user cancel, card forced out, 9758, or the given text.
   		case SWIP_FAILED:// 刷卡失败
   			if (background!= null) {
   				background.stop();
   			}
        // Null becomes "" here, so the swip_time_out fallback below is chosen only when msg.obj is
        // null and swipMsg is not.
        String swipMsg = msg.obj==null?"":(String)msg.obj;
   			if(msg.arg1 == SWIP_FAILED){
       			Tools.showNotify(NLNewSwipAndPIN.this,getString(R.string.user_cancle));
   				finish();
   			}else if(msg.arg1 == PIN_FAILED){// 设备强制拔出
   				showFailedDialog(getResources().getString(R.string.swip_result_wrong), getResources().getString(R.string.read_card_failed01));
   			}else if(msg.arg1 == 9758){
   				showFailedDialog(getResources().getString(R.string.swip_result_wrong), getResources().getString(R.string.error_msg_8583_mac));
   			}else{
   				showFailedDialog(getResources().getString(R.string.swip_result_wrong), swipMsg==null?getResources().getString(R.string.swip_time_out):(String)msg.obj);
   			}
   			break;
   		// arg1 SWIP_FAILED comes from a cancel on the PIN keypad; any other arg1 is shown as a
   		// notice together with its text.
   		case PIN_FAILED:// 输密码失败
   			String pinMsg = msg.obj==null?"":(String)msg.obj;
   			if(msg.arg1==SWIP_FAILED){
   				Tools.showNotify(NLNewSwipAndPIN.this,getString(R.string.user_cancle));
   				finish();
   			}else{
   				Tools.showNotify(NLNewSwipAndPIN.this,msg.arg1+pinMsg);
   			}
   			break;
   		case SHOW_TIME_OUT_DIALOG://刷卡超时
   			if (background!= null) {
   				background.stop();
   			}
   			showFailedDialog(getResources().getString(R.string.swip_time_out), "");
   			break;
   		// Literal 96 comes from messages built by the sending code and passed in through
   		// transFail96; both branches end the chip session and then open the failure screen.
   		case 96://96交易
               if (msg == null||msg.obj==null) {
                   tradeFailedProcess();
                   tradeFailedStatus(getString(R.string.get_51_field_fail));
               } else {
            	   String errCode = msg.obj.toString();
                  tradeFailedProcess();
                  tradeFailedStatus(Dict.get96Error(errCode));
              }
   			break;
   		case DEV_INTERACT_ERR:
   			// 555 is the marker enterPIN posts when PIN entry times out; that case cancels quietly
   			// instead of showing a dialog.
   			if(msg.arg1==555){//取消按钮
   				cancelOperate();
   			}else{
   				//任何原因没有取出交易金额/卡号的情况都展示刷卡失败（等同刷卡超时），阻断后续交易流程
   				showFailedDialog(getResources().getString(R.string.swip_result_wrong), msg.obj==null?"刷卡器响应超时，请重试！":(String)msg.obj);
   			}
   			break;
   		case CHECK_FAILED:
   			showFailedDialog(getResources().getString(R.string.swip_result_wrong), "校验信用卡失败");
   			break;
   		case CHECK_SUCCESS:
   			// "00" continues to PIN entry, while "01" and "02" show their own notice and close;
   			// any other resultCode leaves the screen as it is.
   			if("00".equals(resultCode)){
   				enterPIN();
   			}else if("01".equals(resultCode)){
   				Tools.showNotify(NLNewSwipAndPIN.this, getString(R.string.t0_credit_not_support));	
   				finish();
   			}else if("02".equals(resultCode)){
   				Tools.showNotify(NLNewSwipAndPIN.this, getString(R.string.t0_credit_not_credit));	
   				finish();
   			}
   			break;
       default:
           break;
   		}
   	}
   };

   /**
    * 刷卡成功操作
    */
   private void magneticCardSwipeProcess(String track2Data) {
   	// Handles a magnetic swipe the same way the chip listener handles a chip read: it stores the
   	// track, pulls the card number, checks the last four digits for type 31, then runs the credit
   	// check for type 92 or starts PIN entry.
   	Tools.dataCount(NLNewSwipAndPIN.this, "success_rate", "read_suc", "磁条卡");
   	AppContext.track2Data = track2Data;
   	// Assumes the track-2 text contains '='; the card number is everything before it.
   	AppContext.debitCardNoField2 = track2Data.substring(0,
   			track2Data.indexOf("="));
   	boolean flag = true;
   	if (currentBusinessType == 31) {// 需要核对卡号后四位
   		int len = AppContext.debitCardNoField2.length();
   		String cardNo1 = AppContext.debitCardNoField2.substring(len - 4, len);
   		len = AppContext.debitCardNoForShow.length();
   		String cardNo2 = AppContext.debitCardNoForShow.substring(len - 4, len);
   		if (!cardNo1.equals(cardNo2)) {
   			flag = false;
   			Tools.showNotify(NLNewSwipAndPIN.this,getString(R.string.plz_swipe_err));
   			// cancelOperate also finishes the screen, so no PIN entry starts after a mismatch.
   			cancelOperate();// 取消操作
   		} else {// 验卡成功
   			AppContext.debitCardNoForShow = Tools
   					.hideCardNo(AppContext.debitCardNoField2);
   		}
   	} else {// 其他情况不需要验卡
   		AppContext.debitCardNoForShow = Tools
   				.hideCardNo(AppContext.debitCardNoField2);
   	}
   	if (flag) {
           if(currentBusinessType == 92){// 校验卡是否为信用卡
        	   checkCreditCard(AppContext.debitCardNoField2);
           }else{
               enterPIN();
           }
   	}
   }

   /**
    * 密码键盘
    */
   private void enterPIN() {
   	// 用空格来占位使用
   	String amountTip = getString(R.string.pos_amount);
   	// Titles for the reader's PIN screen; unlike nlRequestCard, types 71 and 81 keep the default
   	// title here.
   	String titleName = "         " + getString(R.string.consume);
   	if (currentBusinessType == 41) {
   		AppContext.amountForShow = "0.00";
   		amountTip = "";
   		titleName = "       " + getString(R.string.yecx_title);
   	} else if (currentBusinessType == 31) {
   		titleName = "         " + getString(R.string.repeal_check);
   	} else if (currentBusinessType == 51) {
   		titleName = "       " + getString(R.string.tool_xykhk_title);
   	} else if (currentBusinessType == 61) {
   		titleName = "       " + getString(R.string.tool_sjcz_title);
   	}
   	// Posts the PIN prompt dialog again; the callers already posted it, and the new dialog
   	// replaces mRemindDialog.
   	UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);// 显示输入密码框提示
   	AppConfig2.logInfo("----------shu----mi---ma --------------");
   	// Seconds since the swipe, formatted by Tools.df; for example 4500 ms becomes 4.5 before
   	// formatting, and the result is sent as an analytics value.
   	totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
   	Tools.dataCount(NLNewSwipAndPIN.this, "time_read_card_count3", "ME30_swing_card_time",totalTime);
   	// The card number and amount are passed so the reader shows them and builds the PIN block for
   	// this card.
   	InputPINParam inputPINParam = new InputPINParam(2, 
   			AppContext.debitCardNoField2, 6, 
   			titleName+"\n" + amountTip, new BigDecimal(
   			Tools.parse(AppContext.amountForShow)), "\n卡号："
   			+ AppContext.debitCardNoForShow, "\n请输入密码：");
   	// The reader waits at most 60 seconds for the PIN.
   	AppContext.newLandPos.startInputPIN(inputPINParam, 60, new StartInputPINListener() {

   		public void result(String pinBlock, int eventId) {
   			if (eventId == 0) {// 密码输入成功
   				// The PIN block stays only in AppContext; the online request and the type 81
   				// screen read it from there.
   				AppContext.pinBlock = pinBlock;
   				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
   			} else if (eventId == 1) {// 超时
   				// 555 in arg1 makes the DEV_INTERACT_ERR case call cancelOperate instead of
   				// showing a dialog.
   				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,555);
   			} else if (eventId == 2) {// 取消
   				UIHelper.sendMsgToHandler(handler, PIN_FAILED,SWIP_FAILED);
   			} else if (eventId == 4007) {// 设备强制拔出
   				UIHelper.sendMsgToHandler(handler, SWIP_FAILED,PIN_FAILED);
   			} else {// 开始密码键盘后，返回的错误
   				// Other errors are only logged; no message is posted, so the PIN prompt dialog
   				// stays up until the user cancels it.
   				AppConfig2.logError("startInputPIN,err:"+ AppContext.msgCodeMap
   						.getByCode(eventId, CodeType.NL));
   			}
   		}
   	});
   }

   /**
    * 取消操作
    */
   private void cancelOperate() {
   	// The reader reset runs on the shared pool so the main thread is not blocked while the screen
   	// closes.
   	AppContext.mPool.execute(new Runnable() {
		@Override
		public void run() {
          Tools.resetDevice(DevizeType.ME30);
        }
	});

   	// In card-number-only mode the screen just closes. Otherwise type 21 returns to the consume
   	// screen and type 92 to UIRzSwipCardOne, and other types only close.
   	if (12345 != getIntent().getFlags()) {
   		if (currentBusinessType == 21) {
   			startActivity(new Intent(this, ConsumeScreen.class));
   		} else if(currentBusinessType == 92){
    		startActivity(new Intent(this, UIRzSwipCardOne.class));
    	}
   	}
   	finish();
   }

   /**
    * 按钮点击事件
    */
   @Override
   public void onClick(View v) {
   	if (v.getId() == R.id.tv_header_left_btn) {
   		cancelOperate();
   	}
   }

   @Override
   protected void onDestroy() {
   	// Drops the handler reference when the screen is destroyed; reader callbacks that arrive later
   	// post to this field.
   	handler = null;
   	super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   	AppConfig2.logInfo("keyCode:" + keyCode);
   	// Volume keys are swallowed so they cannot disturb the device session.
   	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
   		return true;
   	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
   		return true;
   	}else if (keyCode == KeyEvent.KEYCODE_HOME) {// 锁定Home键盘
   		cancelOperate();
   		return true;
   	} else if (KeyEvent.KEYCODE_BACK == keyCode) {
   			// While a request is in flight, back is swallowed so the flow is not abandoned
   			// mid-transaction; tradeFailedStatus clears the flag.
   			if (sending) {// 联网过程中，取消操作不能返回
   				return true;
   			}
   			cancelOperate();
   			return true;
   	}
   	return super.onKeyDown(keyCode, event);
   }

   public void closeNewland(){
   	// Closes the reader connection on its own thread and ignores the result code.
   	new Thread(){
   		public void run() {
   			AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
   				
   				@Override
   				public void result(int eventId) {}
   			});
   	};
   }.start();
   }
   
   // 读取设备系统流水
   private void readBatchNoSysNo() {
   	new Thread(){
   		public void run() {
   			try {
   				// Slot 1 of the reader's user data holds the 6-digit batch number followed by the
   				// 6-digit trace number; updateSysNoToPOS writes the same slot back.
   				AppContext.newLandPos.fetchUserData(
   						1, new FetchUserDataListener() {

   							@Override
   							public void result(String data, int eventId) {
   								if (eventId == 0) {
   									AppConfig2.logInfo("读取批次号流水号成功"+ data);
   									// For data "000001000123", batchNo becomes "000001" and
   									// systemTrackingNumber becomes "000123". The data must have at
   									// least 12 characters.
   									AppContext.batchNo = data.substring(0, 6);
   									AppContext.systemTrackingNumber = data.substring(6,12);
   									updateSysNoToPOS();
   								} else {
   									AppConfig2.logInfo("读取批次号失败:"+ AppContext.msgCodeMap
       										.getByCode(eventId, CodeType.NL));
   									uMengValue = "nl读取批次流水异常 "+ uMengValue;
   									Tools.dataCount(
   											NLNewSwipAndPIN.this,
   											AppContext.event_get_batch_serial_no_err_id,
   											TAG, uMengValue);// 刷卡友盟统计刷卡错误事件
   									Tools.dataCount(NLNewSwipAndPIN.this,
   											AppContext.event_swing_err_id,
   											TAG, uMengValue);// 友盟统计错误代码
   									Tools
   											.dataCount(
   													NLNewSwipAndPIN.this,
   													Tools
   															.getUmengAppVersion(NLNewSwipAndPIN.this),
   													AppContext.event_get_batch_serial_no_err_id,
   													uMengValue);// 按版本统计
   									Tools
   											.figureCount(
   													NLNewSwipAndPIN.this,
   													AppContext.event_machines_step_3_id,
   													AppContext.event_get_batch_number_error_id,
   													AppContext.event_machines_m188_id);// 流式仪器化-获取批次号（失败）
   									Tools.figureCount(NLNewSwipAndPIN.this,
   											AppContext.event_machines_type_id,
   											AppContext.event_machines_m188_id,
   											AppContext.event_get_batch_number_error_id);// 设备类型
   									Tools
   											.figureCount(
   													NLNewSwipAndPIN.this,
   													AppContext.event_version_id,
   													Tools.getUmengAppCode(NLNewSwipAndPIN.this),
   													AppContext.event_get_batch_number_error_id);// 按版本统计
   									// A read failure shows the failure dialog with the ":D47" tag;
   									// the transaction is not sent.
   									UIHelper
   											.sendMsgToHandler(
   													handler,
   													DEV_INTERACT_ERR,
   													getString(
   															R.string.error_call_dev,
   															":D47")
   															+ AppContext.msgCodeMap
   																	.getByCode(
   																			eventId,
   																			CodeType.NL));
   								}
   							}
   						});
   			} catch (Exception err) {
   				uMengValue = "nl读取批次流水异常 " + uMengValue;
   				Tools
   						.dataCount(
   								NLNewSwipAndPIN.this,
   								AppContext.event_get_batch_serial_no_err_id,
   								TAG, uMengValue);// 刷卡友盟统计刷卡错误事件
   				Tools.dataCount(NLNewSwipAndPIN.this,
   						AppContext.event_swing_err_id, TAG, uMengValue);// 友盟统计错误代码
   				Tools.dataCount(NLNewSwipAndPIN.this, Tools
   						.getUmengAppVersion(NLNewSwipAndPIN.this),
   						AppContext.event_get_batch_serial_no_err_id,
   						uMengValue);// 按版本统计
   				Tools
   						.figureCount(
   								NLNewSwipAndPIN.this,
   								AppContext.event_machines_step_3_id,
   								AppContext.event_get_batch_number_error_id,
   								AppContext.event_machines_m188_id);// 流式仪器化-获取批次号（失败）
   				Tools.figureCount(NLNewSwipAndPIN.this,
   						AppContext.event_machines_type_id,
   						AppContext.event_machines_m188_id,
   						AppContext.event_get_batch_number_error_id);// 设备类型
   				Tools
   						.figureCount(
   								NLNewSwipAndPIN.this,
   								AppContext.event_version_id,
   								Tools
   										.getUmengAppCode(NLNewSwipAndPIN.this),
   								AppContext.event_get_batch_number_error_id);// 按版本统计
   				// The ":D64" tag marks an exception thrown by the fetch call itself, as opposed to
   				// the error event handled above.
   				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
   						getString(R.string.error_call_dev, ":D64"));
   			}
   		}
   	}.start();
   }

   /**
    * 系统流水号加1后保存到POS
    */
   private void updateSysNoToPOS() {
   	new Thread() {
   		public void run() {
   			try {
   				// The trace number is raised by one before sending, for example "000123" becomes
   				// 123 and then 124, which Tools.formatSystemTrackingNo turns back into the stored
   				// text.
   				int userSysValue = Integer
   						.parseInt(AppContext.systemTrackingNumber);
   				userSysValue = userSysValue + 1;
   				AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(userSysValue);
   				// Batch and the new trace number are written back to slot 1, so the next
   				// transaction reads the raised value.
   				String save = AppContext.batchNo+ AppContext.systemTrackingNumber;
   				AppContext.newLandPos.saveUserData(1, save,new SaveUserDataListener() {

   					@Override
   					public void result(int eventId) {
   						if (eventId == 0) {// 保存流水号成功后跳转
   							AppConfig2.logInfo("更新批次号+流水号,成功");
   							// The online request starts only after the new number is saved, so a
   							// transaction that fails later still uses up its number.
   							UIHelper.sendMsgToHandler(handler,STRAT_TRADE_BUSINESS);
   						} else {
   							AppConfig2.logInfo("18保存流水号失败:"+ AppContext.msgCodeMap
   										.getByCode(eventId,
   												CodeType.NL));
   							uMengValue = "nl注入批次流水错误 "+ uMengValue;
   							Tools
   									.dataCount(
   											NLNewSwipAndPIN.this,
   											AppContext.event_inject_batch_serial_no_err_id,
   											TAG, uMengValue);// 刷卡友盟统计刷卡错误事件
   							Tools
   									.dataCount(NLNewSwipAndPIN.this,
   											AppContext.event_swing_err_id,
   											TAG, uMengValue);// 友盟统计错误代码
   							Tools.dataCount(NLNewSwipAndPIN.this,
   									Tools.getUmengAppVersion(NLNewSwipAndPIN.this),
   									AppContext.event_inject_batch_serial_no_err_id,
   									uMengValue);// 按版本统计
   							Tools
   									.figureCount(
   											NLNewSwipAndPIN.this,
   											AppContext.event_machines_step_3_id,
   											AppContext.event_update_batch_number_error_id,
   											AppContext.event_machines_m188_id);// 流式仪器化-更新批次号（失败）
   							Tools
   									.figureCount(
   											NLNewSwipAndPIN.this,
   											AppContext.event_machines_type_id,
   											AppContext.event_machines_m188_id,
   											AppContext.event_update_batch_number_error_id);// 设备类型
   							Tools
   									.figureCount(
   											NLNewSwipAndPIN.this,
   											AppContext.event_version_id,
   											Tools
   													.getUmengAppCode(NLNewSwipAndPIN.this),
   											AppContext.event_update_batch_number_error_id);// 按版本统计
   							UIHelper
   									.sendMsgToHandler(
   											handler,
   											DEV_INTERACT_ERR,
   											getString(
   													R.string.error_call_dev,
   													":D48")
   													+ AppContext.msgCodeMap
   															.getByCode(
   																	eventId,
   																	CodeType.NL));
   						}
   					}
   				});

   			} catch (Exception e) {
   				// A trace number that does not parse as an int, or any other exception here, ends
   				// with the ":D65" failure dialog.
   				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":D65"));
   			}
   		}
   	}.start();

   }
   
   /**
    * Function:跳转
    */
   private void nextBusiness(){
   	// Types 21 and 92 send the request from this screen. Types 41, 51 and 71 hand over to their
   	// own screens, which read the card data from AppContext, and this screen stays open behind
   	// them. Other types do nothing here.
   	if (currentBusinessType == 21 || currentBusinessType == 92) {// 刷卡进入消费业务
   		startTradeBusiness();
   	} else if (currentBusinessType == 41) {// 刷卡进入余额查询业务
   		startActivity(new Intent(this, NLBalanceQuery.class));
   	} else if (currentBusinessType == 51) {
   		Intent intent2 = new Intent(this, NLCCPBTrading.class);
   		// The upload record is attached only when the launching intent supplied one.
   		if (infoForUpload!=null) {
   			intent2.putExtra("infoForUpload", infoForUpload);
   		}
   		startActivity(intent2);
   	} else if (currentBusinessType == 71) {
   		startActivity(new Intent(this, NLKcTrading.class));
   	}
   }

   /**
    * function:启动8583请求
    */
   private void startTradeBusiness() {// 网络判断、设备交互判断
   	// Both the network and the reader link must be up; each failure goes straight to the failure
   	// screen without sending.
   	if (Tools.isNetAvail(this)) {
   		if (Tools.checkBtLink(DevizeType.ME30)) {
   			// Fails the transaction after 60 seconds unless beginSignProcess or tradeFailedStatus
   			// cancels the timer first.
   			mc = new MyCountDown(60000, 1000);
   			mc.start();
   			// Set before the worker starts so the back key is blocked for the whole request.
   			sending = true;
   			AppContext.mPool.execute(new Runnable() {
   				public void run() {
   					try {
   						// Runs the ISO 8583 exchange off the main thread with this screen as the
   						// InteractWithPos receiver; the outcome returns through transSuccess or
   						// the transFail callbacks.
   						sendTradeData(NLNewSwipAndPIN.this);
   					} catch (Exception err) {
   						// An exception from sending is turned into TRADE_FAILED with the ":D46"
   						// tag.
   						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D46");
   					}
   				}
   			});
   		} else {
   			sending = false;
   			tradeFailedStatus(getString(R.string.device_out));
   		}
   	} else {
   		sending = false;
   		tradeFailedStatus(getString(R.string.network_not_connected));
   	}
   }

   /**
    * Function:联网交易成功后，上送交易结果给IC卡
    */
   private void tradeSuccessProcess(){
       // Runs on the pool: chip cards must first finish the second authorization on the card,
       // while magnetic cards go straight to signing.
       AppContext.mPool.execute(new Runnable() {
      	public void run() {
      		try {
      			if ("IC_CARD".equals(AppContext.cardType)) {
      				Tools.dataCount(NLNewSwipAndPIN.this, "success_rate","trade_suc", "芯片卡");// 友盟统计，交易（成功）
      				startSecondPBOC();
      			} else {
      				Tools.dataCount(NLNewSwipAndPIN.this, "success_rate","trade_suc", "磁条卡");// 友盟统计，交易（成功）
               beginSignProcess();
      			}
      		} catch (Exception err) {
      			// Any exception is turned into the failure screen with the ":D49" tag.
      			UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D49"));
      		}
      	}
      });
   }

   /**
    * Function: IC卡二次授权，成功后生成签名用的55域.
    */
   private void startSecondPBOC() {
	// TCvalue的创建
	AppContext.newLandPos.secondPBOC(responseCode, ICSystemRelated,new SecondPBOCListener() {
   			@Override
   			public void result(byte[] issuerAuthenticationData, int eventId) {
   				if (eventId == 0) {
   					// With no issuer data the flow signs at once, field55ForSign stays unset, and
   					// beginSignProcess falls back to the field 55 from the card read.
   					if (null == issuerAuthenticationData) {
                   UIHelper.sendMsgToHandler(handler, START_SIGN);
   					} else {//二次授权成功
   						// The issuer data is kept as hex and parsed as TLV by makeSignIC55.
   						TCvalue = ISO8583Utile.bytesToHexString(issuerAuthenticationData);
   						AppConfig2.logInfo("PBOC二次授权成功");
   						field55ForSign = makeSignIC55();
   						// The chip session is closed before signing; an error from closing is only
   						// logged, and signing goes ahead either way.
   						AppContext.newLandPos.endPBOC(new EndPBOCListener(){
								public void result(int resultCode) {
									if (resultCode==0) {
										AppConfig2.logInfo("emv end..");
										UIHelper.sendMsgToHandler(handler, START_SIGN);
									} else {
										AppConfig2.logInfo("二次授权结束err："+AppContext.msgCodeMap.getByCode(resultCode, CodeType.NL));
										UIHelper.sendMsgToHandler(handler, START_SIGN);
									}
								}
   						});
                       }
   				} else if (eventId == 4007) {// 设备强制拔出
   					// A card pulled out during the second authorization ends on the failure
   					// screen, although the host already approved the transaction.
   					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_forced_out_card));
   				} else {
   					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":D51")
   			                            + AppContext.msgCodeMap.getByCode(eventId,CodeType.NL)+getString(R.string.error_conform_order));
   				}
   			}
   		});
   	}

   /**
    * ==method 回调成功处理==
    */
   private void beginSignProcess(){
       //交易成功后更新UpdateOrder标志
       AppContext.updateOrders = true;
       // Only this screen goes to signing; it must be started once, because the screen finishes
       // right after.
       Intent intent2 = new Intent(NLNewSwipAndPIN.this,NLSign.class);
       if("IC_CARD".equals(AppContext.cardType)){
           // Uses the field built after the second authorization when there is one; an empty
           // result, for example after a makeSignIC55 error, falls back to the field 55 from
           // reading the card.
           if(TextUtils.isEmpty(field55ForSign)) {
               intent2.putExtra("field55ForSign", AppContext.field55);
           } else {
               intent2.putExtra("field55ForSign", field55ForSign);
           }
       }
       //交易成功后将日期、流水号传过去给签名界面，以便将签名上送服务器
       intent2.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
       intent2.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
       intent2.putExtra("ICFlag", mCardType);
       intent2.putExtra("currentBusinessType", currentBusinessType);
       // Stops the guard timer so it cannot open the failure screen after the screen has moved on.
       if(mc!=null){mc.cancel();}
       if (loadingDialog!= null) {
           loadingDialog.closeDialog();
       }
       startActivity(intent2);
       finish();
   }

   /**
    * 交易失败操作
    */
   private void tradeFailedProcess() {
   	// Only ends an open chip session and ignores its result; magnetic transactions do nothing
   	// here.
   	AppContext.mPool.execute(new Runnable() {
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.newLandPos.endPBOC(new EndPBOCListener(){
							@Override
							public void result(int resultCode) {
								
							}
						
						});
					}
				} catch (Exception err) {
					AppConfig2.logError("onlineDataProcess error:", err);
					// An exception from ending the session shows the failure screen with the
					// ":D54" tag.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":D54")
		                    + getString(R.string.error_conform_order));
				}
			}
		});
   }
	   
	   /**
	    * 交易失败显示
	    */
	   private void tradeFailedStatus(String msg) {
	   	// With an empty reason the screen shows "交易失败 ：" followed by transErrCode, or by "server
	   	// err" when no code was stored.
	   	if (TextUtils.isEmpty(msg)) {
	   		if (TextUtils.isEmpty(transErrCode)) {
	   			msg="交易失败 ："+"server err";
	   		}else{
	   			msg ="交易失败 ："+transErrCode;
	   		}
	   	}
	   	AppContext.updateOrders = true;//交易失败后更新UpdateOrder标志
	   	// Clears the flag so the back key works again, and cancels the guard timer so it does not
	   	// open a second failure screen.
	   	sending = false;
	   	Intent intent = new Intent(this, UITradeFailed.class);
	   	intent.putExtra("reason", msg);
	   	if (mc!=null) {
	   		mc.cancel();
	   	}
	   	if (loadingDialog!= null) {
	   		loadingDialog.closeDialog();
	   	}
	   	startActivity(intent);
	   	finish();
	   }

	/**
	 * Set by startSecondPBOC only; makeSignIC55 returns an empty string on error, which
	 * beginSignProcess treats as missing.
	 */
	private String field55ForSign;
	/**
	 * Hex text of the issuer data from the second authorization; makeSignIC55 parses it as TLV.
	 */
	private String TCvalue;

	/**
	 * 55域组装：tlv自定义格式： length 数据
	 *  9F2608
	 *  9500
	 *  4F0A A000000333010101
	 *  5F3402
	 *  9B00
	 *  9F3602
	 *  8200
	 *  9F3704
	 *  50  KPLUS-DEBIT
	 * @return 签名用的55域，出错时为空串
	 */
	private String makeSignIC55() {
		// Builds the field as tag, length and value, always in the order 9F26, 95, 4F, 5F34, 9B,
		// 9F36, 82, 9F37, 50. A missing tag is written as the tag followed by "00", so every tag
		// appears once. Most lengths are fixed text; only 4F and 50 are computed.
		String field55 = "";
		try {
			StringBuilder field55Builder = new StringBuilder();
			// An exception anywhere in parsing or building leaves field55 as "", because the
			// builder text is only copied at the end.
			Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
			//9F26-Application Cryptogram
			TlvModel tlvModel = tlvMap.get("9F26");
			if (tlvModel!=null) {
				field55Builder.append("9F26");
				field55Builder.append("08");
				field55Builder.append(tlvModel.getValue());
			}else{
				field55Builder.append("9F2600");
			}
			//95-TVR
			tlvModel = tlvMap.get("95");
			if (tlvModel!=null) {
				field55Builder.append("9505");
				field55Builder.append(tlvModel.getValue());
			}else{
				field55Builder.append("9500");
			}
			//AID
			tlvModel = tlvMap.get("4F");
			if (tlvModel!=null) {
				// The 4F value text is turned into bytes and hex-encoded again, and its length is
				// the count of those hex characters. For example, an 8-character value gives 16
				// hex characters, so the length written is "10".
				String aid50 = ISO8583Utile.bytesToHexString(tlvModel.getValue().getBytes());
				String h1 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(aid50.length()).toUpperCase(), 2);
                field55Builder.append("4F");//AID
                field55Builder.append(h1);
                field55Builder.append(aid50);
			}else{
				field55Builder.append("4F00");
			}
			//5F34-卡序列号
			tlvModel = tlvMap.get("5F34");
			String h2 = tlvModel == null ? null : tlvModel.getValue();
			if (h2!=null) {
				field55Builder.append("5F3402");
				// The card serial number is passed to StringFillLeftZero with width 4 after the
				// fixed length "02".
				field55Builder.append(ISO8583Utile.StringFillLeftZero(h2, 4));
			}else{
				field55Builder.append("5F3400");
			}
			//9B-Transaction Status Information
			tlvModel = tlvMap.get("9B");
			String h3 = tlvModel == null ? null : tlvModel.getValue();
			if (h3!=null) {
				field55Builder.append("9B02");
				field55Builder.append(h3);
			}else{
				field55Builder.append("9B00");
			}
			//ATC
			tlvModel = tlvMap.get("9F36");
			if (tlvModel!=null) {
				field55Builder.append("9F3602");
				field55Builder.append(tlvModel.getValue());
			}else{
				field55Builder.append("9F3600");
			}
			//AIP
			tlvModel = tlvMap.get("82");
			if (tlvModel!=null) {
				field55Builder.append("8202");
				field55Builder.append(tlvModel.getValue());
			}else{
				field55Builder.append("8200");
			}
			//unpredictablenumber
			tlvModel = tlvMap.get("9F37");
			if (tlvModel!=null) {
				field55Builder.append("9F3704");
				field55Builder.append(tlvModel.getValue());
			}else{
				field55Builder.append("9F3700");
			}
			//50 应用标签
			tlvModel = tlvMap.get("50");
			if (tlvModel!=null) {
				String aid5F = tlvModel.getValue();
				int aidLen = aid5F.length();
				// The length is the number of characters halved and rounded up, for example 11
				// characters give 6, written in hex through StringFillLeftZero with width 2. The
				// value itself is appended as it is.
				if(aidLen%2==0){
					aidLen = aidLen/2;
				}else{
					aidLen = aidLen/2+1;
				}
				String h4 = ISO8583Utile.StringFillLeftZero(Integer.toHexString(aidLen).toUpperCase(), 2);
                field55Builder.append("50");
                field55Builder.append(h4);
                field55Builder.append(aid5F);
			}else{
				field55Builder.append("5000");
			}
			field55 = field55Builder.toString();
		} catch (Exception e) {
			AppConfig2.logError("TC value error data");
		}
		AppConfig2.logInfo("field55 for sign length:" + field55.length());
		return field55;
	}

	/**
	 * function ： 过滤的错误信息Popu显示
	 * 
	 * @param titName
	 *            提示标题
	 * @param contName
	 *            异常要提示的内容
	 */
	private void showFailedDialog(String titName,String contName) {
		// Every failure dialog cannot be dismissed by back or touch; closing it calls
		// cancelOperate, so the reader is reset and the screen leaves.
		RigntsHintDialog dialog = new RigntsHintDialog(this, "EIGHT", titName,contName, new RigntsHintDialog.CancelCallback() {

			@Override
			public void handleCancel() {
				cancelOperate();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
   
   /**
    * Inner class so onFinish can call tradeFailedStatus on this screen; it is created from a
    * handler case, so its callbacks run on the main thread.
    */
   class MyCountDown extends CountDownTimer {
   	// 参数依次为总时长,和计时的时间间隔
   	public MyCountDown(long millisInFuture, long countDownInterval) {
   		super(millisInFuture, countDownInterval);
   	}

   	@Override
   	public void onFinish() {
   		// Reached only when the online request got no result within 60 seconds.
   		tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
   	}

   	@Override
   	public void onTick(long millisUntilFinished) {
   		// 每隔countDownInterval秒会回调一次onTick()方法
   	}
   }

   // 关闭页面时一并关闭提示框
   @Override
   public void finish() {
   	// The PIN prompt dialog belongs to this screen, so it is dismissed here to keep it from
   	// outliving the finished screen; this runs on every exit path that calls finish.
   	super.finish();
   	if (mRemindDialog != null) {
   		mRemindDialog.dismiss();
   		mRemindDialog = null;
   	}
   }
	   
	private void chgeEnterPIN(){
	}
	
	private void checkCreditCard(final String cardNo){
	       // The flag is set before the thread starts, so repeated calls do not send parallel
	       // requests.
	       if(!isSending){
	           isSending = true;
	          new Thread(){
	              public void run() {
	                  Map<String, String> map = new HashMap<String , String>();
	                  // Sends the card number held in AppContext.debitCardNoField2.
	                  map.put("cardNo", AppContext.debitCardNoField2);
	
	                  AppConfig2.logInfo("cardNo------------------->"+Tools.hideCardNo(AppContext.debitCardNoField2));
	                  try {
	                      // POSTs to the validCreditAndBank endpoint; the JSON "code" decides
	                      // success or failure, and "resultCode" then picks the branch in the
	                      // CHECK_SUCCESS case.
	                      String result = Caller.doPost1(map, "", "Android", AppConfig2.LEFU_CUSTOMERAPP+"/validCreditAndBank");
	                      JSONObject obj = new JSONObject(result);
	                      code = obj.optString("code");
	                      resultCode = obj.optString("resultCode");
	                      msg = obj.optString("msg");
	                      // optString returns "" for missing keys, so a reply without "code"
	                      // counts as failed.
	                      if("00".equals(code)){
	                    	  UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
	                      }else{
	                    	  UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
	                      }
	                  } catch (Exception e) {
	                	  // Network or JSON errors end in the "credit card check failed" dialog.
	                	  UIHelper.sendMsgToHandler(handler, CHECK_FAILED,e);
	                  }
	              };
	          }.start();
	       }
	   }
}
