/*
 * Runs one card-reader transaction screen. It asks a QPOS reader for a card and copies the
 * magnetic-stripe or chip track data into shared AppContext fields. It then takes the PIN from
 * either the reader's own keypad or an on-screen six-digit dialog, and moves on to a trade
 * request, a balance query or a repayment screen according to the business type. Reader callbacks
 * arrive on MyQPOSServiceListener and worker threads, and most of their results are passed to the
 * single Handler as message codes. The server's answer comes back through the InteractWithPos
 * methods, which store the response fields and post TRADE_SUCCESS or a failure code. Success
 * leads, for chip cards through the reader, to the signature screen; failure leads to
 * UITradeFailed.
 */
package com.rennemex.kdbib.mobile.qpos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseTrans;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.ui.UIMoneyBean;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIPayerActivity;
import com.rennemex.kdbib.mobile.ui.UIRzSwipCardOne;
import com.rennemex.kdbib.mobile.ui.UITradeFailed;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Dict;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.mobile.widget.DialogLoading;
import com.rennemex.kdbib.mobile.widget.GridPasswordView;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QPNewSwipAndPIN extends BaseTrans implements View.OnClickListener,InteractWithPos {
	/**
	 * Used as the event label in the analytics counts sent from onError and startBusiness.
	 */
	private static String TAG = "swing_err_qpos";
	/**
	 * Message codes handled in handleMessage. Each negative code marks a failure. Code 96 is also
	 * handled there, arriving as a ready-made Message through transFail96.
	 */
	private final static int START_SIGN = 400;
	private final static int TRADE_SUCCESS = 300;//交易成功
	private static final int SWIP_FAILED = -100;//刷卡失败
	private static final int PIN_FAILED = -200;//密码失败
	private static final int PIN_SUCCESS = 200;//密码成功
	private static final int TRADE_FAILED = -300;//交易失败
	private static final int TRADE_AFTER_FAILED = -301;//交易失败后冲正
	private static final int STRAT_TRADE_BUSINESS = 1000;//开始交易业务
	private static final int NEED_INITIALIZE_MACHINE = -800;//"交易失败，请重启机器重新初始化!";
	private static final int MAC_ERROR_MSG8583 = -700;//"交易失败，8583信息串MAC校验错误";
	private static final int MAC_ERROR_PHONE = -600;//"交易失败，手机端MAC校验错误";
	private static final int TIME_OUT = -500;//"超时";

	private static final int CREATE_PIN = 234;
	private static final int DEV_INTERACT_CANCLE = 235;
	protected static final int INPUT_PIN = 156;//输入密码
	private static final int PWDANIMOTION_OPEN = 291;
	protected static final int SWIP_FAILED_TX = 158;//刷卡失败

	/**
	 * Guards checkCreditCard. Once it is set, any later call returns at once, so only one
	 * validation request is started for this screen.
	 */
	private boolean isSending = false;
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;
	/**
	 * Taken from the intent in setupView and passed on to QPCCPBTrading when the business type is
	 * 51.
	 */
	private CreditInfoForUpLoad infoForUpload;

	//pos error
	private static final int DEV_INTERACT_ERR = 2312;//弱设备交互失败
	/**
	 * Set to "IC_CARD" or "MAGNETIC_CARD" when a card is read, and sent to the signature screen as
	 * ICFlag.
	 */
	private String mCardType = "";
	enum QPOS_STEP{QPOS_STEP_GET_INIT,QPOS_STEP_GET_QPOSID,QPOS_STEP_GET_BATCN_NO,QPOS_STEP_DO_TRADE}
	/**
	 * Records the stage of reader interaction: written in ldRequestCard and in the PIN_SUCCESS
	 * case.
	 */
	public QPOS_STEP qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;
	/**
	 * Filled by transSuccess and appended after the fixed prefix that tradeSuccessProcess sends
	 * back to a chip card.
	 */
	private String ICSystemRelated;//交易成功时返回的IC卡数据域

	/**
	 * Joined with retrievalReferenceNumber to form the uniqueSrc extra for the signature screen.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * Stays "99" until transSuccess stores the server's code.
	 */
	private String responseCode = "99";
	/**
	 * Created the first time a PIN is confirmed in the dialog. It is closed in beginSignProcess
	 * and tradeFailedStatus before the screen leaves.
	 */
	private DialogLoading loadingDialog;
	private String prefix = "qpos";
	/**
	 * Latest digits from the password view. They become the CREATE_PIN payload when the confirm
	 * button is pressed.
	 */
	private String mPassWord;
	private GridPasswordView mPasswordView;
	private Dialog pwdEnterDialog;
	private TextView pageTitle;
	private TextView mAmount;
	private AnimationDrawable background;
	/**
	 * Analytics label built in onCreate. Error paths prepend text to it, so each repeated error
	 * lengthens the same string.
	 */
	private String uMengValue = "";

	/**
	 * Read from the intent's "businessType" extra, with 21 when it is absent. It decides the
	 * card-number check (31), the server card check (92), the PIN hand-off (81), the next screen
	 * and the cancel target.
	 */
	private int currentBusinessType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕长亮
		setContentView(R.layout.pos_swipcard_layout);
		setupView();
		uMengValue = AppContext.getCustomerNo()+",SN:"+AppContext.getSn()+",版本: "+Tools.getUmengAppVersion(this)+",手机型号: "+Build.MODEL+",SDK:"+Build.VERSION.SDK_INT + ",版本号:" + Build.VERSION.RELEASE;
		// Clears any expiry left by an earlier card, so only this read can fill it.
		AppContext.validity = null;
		startSwipAnmi();
		// Started after setupView so that currentBusinessType and the intent extras are already
		// loaded when ldRequestCard reads them.
		startBusiness();
	}

	/**
	 * One listener instance. onResume registers it with the shared reader.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

	/**
	 * Receives the reader's callbacks. Only the id, display, confirmation, amount, time,
	 * online-process, trade-result, PIN, batch, reversal, parameter, error and card-number
	 * callbacks do any work; the rest are empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		@Override
		public void onQposInfoResult(Hashtable<String, String> arg0) {

		}
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			// The keypad flag is kept as a string. Later checks compare it with "true" to decide
			// whether the reader collected the PIN itself.
			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			String merchantId = posIdTable.get("merchantId");
			// The id's first six characters become the batch number and the next six the tracking
			// number. For example, "000123000456…" gives batchNo "000123" and tracking number
			// "000456". The id is expected to hold at least 12 characters.
			if (merchantId != null && !"".equals(merchantId)) {
				AppContext.batchNo = merchantId.substring(0, 6);
				AppContext.systemTrackingNumber = merchantId.substring(6, 12);
			} else {
				// With no id, both counters start at zero, so the first readBatchNoSysNo call uses
				// tracking number 0 + 1.
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
			}
			// An empty keypad flag ends the read with a device error.
			if (AppContext.qposisKeyboard == null || "".equals(AppContext.qposisKeyboard)) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR);
				return;
			}
			// Once the keypad flag is known, the card request is retried off the UI thread. This
			// time ldRequestCard takes the doTrade path.
			new Thread(){
				public void run() {
					try {
						ldRequestCard();
					} catch (Exception e) {
						e.printStackTrace();
						Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_a19_id);
						Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_get_card_type_exc_id);
						Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(QPNewSwipAndPIN.this),AppContext.event_get_card_type_exc_id);
						UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,getString(R.string.error_call_dev,":E38"));
					}
				};
			}.start();
		}

		@Override
		public void onCbcMacResult(String arg0) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onEmvICCExceptionData(String arg0) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			A.e("calMac: "+calMac+", temp3: "+ QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac))));
			// Keeps only the first eight characters of the reader's MAC. generateMacWithPos polls
			// this field and treats a change as the new result.
			oldMac =calMac.substring(0,8);

		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {
			// Only MAG_TO_ICC_TRADE produces a visible prompt, asking for the chip card to be
			// inserted. INPUT_PIN_ING is received but ignored.
			if(displayMsg == QPOSService.Display.INPUT_PIN_ING){
				//请输入密码

			}else if(displayMsg == QPOSService.Display.MAG_TO_ICC_TRADE){
				Tools.showNotify(QPNewSwipAndPIN.this,"请插入芯片卡！");

			}


		}

		@Override
		public void onRequestFinalConfirm() {
			// Confirms on the user's behalf, without showing anything.
			AppContext.qpos.finalConfirm(true);

		}

		@Override
		public void onRequestIsServerConnected() {
			// Always reports the server as reachable. The network check happens later in
			// startTradeBusiness.
			AppContext.qpos.isServerConnected(true);

		}

		@Override
		public void onRequestNoQposDetected() {
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			// Chip-card path: the reader's TLV is split by anlysEmvIccData into the encrypted
			// track 2, PIN block and ICC data. These fill the same AppContext fields as the
			// magnetic path, and field55 additionally holds the ICC data.
			Hashtable<String, String> decodeData = AppContext.qpos.anlysEmvIccData(tlv);
			AppContext.cardType ="IC_CARD";
			mCardType ="IC_CARD";
			String id = decodeData.get("encTrack2");
			AppContext.pinBlock = decodeData.get("pinBlock");
			AppContext.field55 = decodeData.get("iccdata");
			// The PAN is the part of track 2 before the "D" separator. Track 2 keeps everything up
			// to the first "F" pad, with "D" shown as "=". With no "F" pad the whole track is kept.
			// If "D" is missing, indexOf returns -1 and substring throws.
			AppContext.debitCardNoField2 = id.substring(0,id.indexOf("D")) ;
			int padIndex = id.indexOf("F");
			AppContext.track2Data = id.toUpperCase().substring(0,padIndex < 0 ? id.length() : padIndex).replaceAll("D", "=");
			// Keeps the first four characters of the application expiry date, whereas the magnetic
			// path stores expiryDate whole.
			AppContext.validity = decodeData.get("iccCardAppexpiryDate").substring(0, 4);
			AppContext.panSerial = decodeData.get("cardSquNo");
			// For business type 31 the last 4 digits of the card read must match the last 4 of the
			// number shown for the original card. On a mismatch the operation is cancelled and the
			// flow stops here.
			if (currentBusinessType == 31) {
				// Both the card read and debitCardNoForShow need at least four characters for
				// these substrings.
				int iDebitLength = AppContext.debitCardNoField2.length();
				String subCardNo = AppContext.debitCardNoField2.substring(iDebitLength-4,iDebitLength);//原卡卡号截取

				int iLength = AppContext.debitCardNoForShow.length();
				String debitCardNoForShow = AppContext.debitCardNoForShow.substring(iLength-4,iLength);//用户输入的卡号截取

				if (!subCardNo.equals(debitCardNoForShow)){
					Tools.showNotify(QPNewSwipAndPIN.this,getString(R.string.plz_swipe_err));
					cancelOperate();
					return;
				}else{
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				}

			}else{
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
			}
			// With a reader keypad the PIN block came with the card data, so the flow goes
			// straight to PIN_SUCCESS. Without one, INPUT_PIN opens the on-screen dialog. Type 92
			// first checks the card with the server, and the CHECK_SUCCESS case then takes the
			// same keypad test.
			if("true".equals(AppContext.qposisKeyboard)){//有键盘
				if (currentBusinessType == 92){
					checkCreditCard(AppContext.debitCardNoField2);
				} else {
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
			}else{
				if (currentBusinessType == 92){
					checkCreditCard(AppContext.debitCardNoField2);
				} else {
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				}
			}
		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// Always picks the first application offered by the card.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestSetAmount() {
			// Leading zeros are stripped before the amount is sent. For example, "000000001000"
			// becomes "1000", and an all-zero amount such as "000000000000" becomes "" but is
			// still sent as GOODS. Only a null or empty AppContext.amount selects INQUIRY.
			String amount = AppContext.amount;
			if (amount != null && !"".equals(amount)) {
				amount = amount.replaceAll("^(0+)", "");
				AppContext.qpos.setAmount(amount,"","156",QPOSService.TransactionType.GOODS);
			} else {
				AppContext.qpos.setAmount("","","156",QPOSService.TransactionType.INQUIRY);
			}

		}
		@Override
		public void onRequestTime() {
			// Sends the phone's local clock as fourteen digits: year, month, day, hour, minute,
			// second.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String terminalTime = dateFormat.format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);

		}

		@Override
		public void onRequestTransactionLog(String arg0) {

		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
			A.i("transactionResult----"+transactionResult);
			// Only CANCEL is acted on. The handler's PIN_FAILED case compares arg1 with 36369 to
			// choose cancelOperate instead of an error notice.
			if (transactionResult == QPOSService.TransactionResult.CANCEL) {
				UIHelper.sendMsgToHandler(handler, PIN_FAILED,36369);
			}
		}

		@Override
		public void onRequestWaitingUser() {

			A.i("onRequestWaitingUser");
		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {

		}

		@Override
		public void onPinKey_TDES_Result(String pinBlock) {
			// PIN block produced by the reader from the block createPIN sent. Storing it before
			// posting PIN_SUCCESS lets the later trade request use it.
			AppContext.pinBlock = pinBlock;
			UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
			A.e("开始插卡操作");
			A.i("onDoTradeResult: result: "+result);
			// NONE notifies the user and restarts the card request on this callback thread. ICC
			// starts the EMV flow, whose card data arrives later in onRequestOnlineProcess.
			// NOT_ICC only shows a notice and leaves the screen waiting.
			if(result == QPOSService.DoTradeResult.NONE){//不是IC卡也不是磁条卡
				Tools.showNotify(QPNewSwipAndPIN.this,"请尝试重新刷卡");
				ldRequestCard();
			}else if(result == QPOSService.DoTradeResult.ICC){//IC卡
				AppContext.cardType ="IC_CARD";
				mCardType ="IC_CARD";
				AppContext.qpos.doEmvApp(QPOSService.EmvOption.START);
				Tools.dataCount(QPNewSwipAndPIN.this,"success_rate","read_suc","芯片卡");
			} else if (result == QPOSService.DoTradeResult.NOT_ICC) {//不是IC卡
				Tools.showNotify(QPNewSwipAndPIN.this,"当前芯片卡失效或已损坏！");
			}
			else if(result == QPOSService.DoTradeResult.MCR){//磁条卡
				Tools.dataCount(QPNewSwipAndPIN.this,"success_rate","read_suc","磁条卡");
				AppContext.cardType ="MAGNETIC_CARD";
				mCardType ="MAGNETIC_CARD";
				String id = decodeData.get("encTrack2");
				AppContext.pinBlock = decodeData.get("pinBlock");
				if(AppContext.pinBlock == null || "".equals(AppContext.pinBlock)){
					// A missing PIN block becomes sixteen F characters, the same value createPIN
					// stores for an empty PIN.
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
				}
				AppContext.debitCardNoField2 = id.substring(0,id.indexOf("D")) ;
				int padIndex = id.indexOf("F");
				AppContext.track2Data = id.toUpperCase().substring(0,padIndex < 0 ? id.length() : padIndex).replaceAll("D", "=");
				AppContext.validity = decodeData.get("expiryDate");
				if (currentBusinessType == 31){
					int iDebitLength = AppContext.debitCardNoField2.length();
					String subCardNo = AppContext.debitCardNoField2.substring(iDebitLength-4,iDebitLength);//原卡卡号截取

					int iLength = AppContext.debitCardNoForShow.length();
					String debitCardNoForShow = AppContext.debitCardNoForShow.substring(iLength-4,iLength);//用户输入的卡号截取

					if (!subCardNo.equals(debitCardNoForShow)){
						Tools.showNotify(QPNewSwipAndPIN.this,getString(R.string.plz_swipe_err));
						cancelOperate();
						return;
					}else{
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					}

				}else{
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				}
				if("true".equals(AppContext.qposisKeyboard)){//有键盘
					if (currentBusinessType == 92){
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
				}else{
					if (currentBusinessType == 92){
						checkCreditCard(AppContext.debitCardNoField2);
					} else {
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}
			}
			else if(result == QPOSService.DoTradeResult.NFC_ONLINE ||result == QPOSService.DoTradeResult.NFC_OFFLINE || result == QPOSService.DoTradeResult.NFC_DECLINED ){

			}else if(result == QPOSService.DoTradeResult.NO_RESPONSE){
				// Both NO_RESPONSE and BAD_SWIPE end in the failure dialog, whose cancel returns
				// through cancelOperate.
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED,"刷卡失败，请尝试重新刷卡");
			}else if(result == QPOSService.DoTradeResult.BAD_SWIPE){
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED,"刷卡失败，请尝试重新刷卡");
			}
			else if(result == QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY){

			}
		}

		@Override
		public void onRequestSetPin() {
			// Answers every PIN request from the reader with the same fixed six-character value.
			AppContext.qpos.sendPin("000000");
		}


		@Override
		public void onRequestBatchData(String tlvStr) {
			String tlv = tlvStr;
			// When the reader's TLV cannot be turned into bytes, signing starts without building
			// field55ForSign. beginSignProcess then falls back to AppContext.field55.
			byte[] bs = QPOSUtil.HexStringToByteArray(tlv);
			if (bs == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				TCvalue = tlv;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);

			}

		}

		@Override
		public void onReturnReversalData(String tlv) {
			byte[] bs = QPOSUtil.HexStringToByteArray(tlv);

			if (bs == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				// The reversal TLV itself is only checked for conversion. The signature data is
				// built from the field55 stored during the online step.
				TCvalue = AppContext.field55;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
			// Success continues the trade: STRAT_TRADE_BUSINESS runs nextBusiness on the handler's
			// thread. Failure ends with the E65 device message.
			if(arg0){
				new Thread() {
					@Override
					public void run() {
						UIHelper.sendMsgToHandler(handler, STRAT_TRADE_BUSINESS);
					}
				}.start();
			}else{
				Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_a19_id);
				Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_get_card_type_exc_id);
				Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(QPNewSwipAndPIN.this),AppContext.event_get_card_type_exc_id);
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev,":E65"));
			}

		}


		@Override
		public void onError(QPOSService.Error errorState) {
			A.i("失败的处理onError: "+errorState);
			// CMD_TIMEOUT is counted in analytics and shown with the default device-error text.
			// TIMEOUT shows a communication message. Any other error is only logged.
			if(errorState == QPOSService.Error.CMD_TIMEOUT) {
				uMengValue = prefix+"刷卡超时,请重新刷卡 "+uMengValue;
				Tools.dataCount(QPNewSwipAndPIN.this, AppContext.event_get_cart_type_err_id, TAG, uMengValue);
				Tools.dataCount(QPNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
				Tools.dataCount(QPNewSwipAndPIN.this, Tools.getUmengAppVersion(QPNewSwipAndPIN.this), AppContext.event_get_cart_type_err_id, uMengValue);
				Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_swip_card_error_id,AppContext.event_machines_a19_id);
				Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_swip_card_error_id);
				Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(QPNewSwipAndPIN.this),AppContext.event_swip_card_error_id);
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR);
			}else if(errorState==QPOSService.Error.TIMEOUT){
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED_TX,"当前通讯失败,请检查设备是否连接成功！");
			}
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean b) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean b, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			//IM卡卡号：
			AppContext.creditCardNoField48 = cardNo;
			A.e("信用卡号---"+Tools.hideCardNo(cardNo));
			AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
			finish();

		}

		@Override
		public void onReturnNFCApduResult(boolean b, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean b) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean b, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}
	}


	/**
	 * 注册设备回调
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registering on each resume points the shared reader's callbacks at this instance
		// whenever the screen returns to the front.
		AppContext.qpos.initListener(initlistener);
	}
	/**
	 * UI组件初始化
	 *
	 */
	private void setupView() {

		pageTitle = (TextView) this.findViewById(R.id.tv_header_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		mAmount = (TextView) this.findViewById(R.id.tv_trade_amount);
		mAmount.setText(AppContext.amountForShow);
		findViewById(R.id.tv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        Intent intent = getIntent();
        // May be null. nextBusiness only forwards it when present.
        infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
        A.i("infoForUpload------"+infoForUpload);
        currentBusinessType = intent.getIntExtra("businessType",21);
        // Passed to UIPayerActivity in the PIN_SUCCESS case for type 81.
        extra = (UIMoneyBean) intent.getSerializableExtra("bean");
	}

	private void startSwipAnmi() {

		ImageView iv = (ImageView) findViewById(R.id.iv_pos_swip_anim);
		iv.setBackgroundResource(R.drawable.i21b_animation_swipe);
		background = (AnimationDrawable) iv.getBackground();
		background.start();
	}


	/**
	 * 开始读卡
	 */
	private void startBusiness() {
		// The reader calls run on a worker thread. Any exception from the request becomes the E38
		// device-error dialog.
		new Thread() {
			@Override
			public void run() {
				try {

					ldRequestCard();

				} catch (Exception e) {
					e.printStackTrace();
					uMengValue = prefix+"获得卡类型异常"+uMengValue;
					Tools.dataCount(QPNewSwipAndPIN.this, AppContext.event_get_cart_type_exc_id, TAG, uMengValue);
					Tools.dataCount(QPNewSwipAndPIN.this, AppContext.event_swing_err_id, TAG, uMengValue);
					Tools.dataCount(QPNewSwipAndPIN.this, Tools.getUmengAppVersion(QPNewSwipAndPIN.this), AppContext.event_get_cart_type_exc_id, uMengValue);
					Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_step_3_id,AppContext.event_get_card_type_exc_id,AppContext.event_machines_a19_id);
					Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_machines_type_id,AppContext.event_machines_a19_id,AppContext.event_get_card_type_exc_id);
					Tools.figureCount(QPNewSwipAndPIN.this,AppContext.event_version_id,Tools.getUmengAppCode(QPNewSwipAndPIN.this),AppContext.event_get_card_type_exc_id);
					UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR,getString(R.string.error_call_dev,":E38"));
				}
			};
		}.start();
	}

	/**
     * 请求刷卡；未知设备键盘信息时先查询设备号
     */
	private void ldRequestCard() {
		A.e("开始刷卡操作");
		String businessTitle = getString(R.string.consume);
		// The intent flags value 12345 marks card-number-only mode. It is checked again below and
		// in cancelOperate.
		if (12345 == getIntent().getFlags()) {
			AppContext.amount = "000000000000";
			businessTitle = getString(R.string.swip_card_for_cardno);

		} else if(currentBusinessType == 51) {
			businessTitle = getString(R.string.tool_xykhk_title);
		} else if(currentBusinessType == 61) {
			businessTitle = getString(R.string.tool_sjcz_title);
		} else if(currentBusinessType == 31) {
			businessTitle = getString(R.string.repeal_check);
		}else if(currentBusinessType == 41) {
			// Type 41 is first set to twelve zeros. The keypad branch below then empties the
			// amount so that onRequestSetAmount chooses INQUIRY.
			AppContext.amount = "000000000000";
			businessTitle = getString(R.string.yecx_title);
		}
		startTime = System.currentTimeMillis();
		// When the keypad flag is already known, the trade starts at once. When it is not known,
		// getQposId is called first. onQposIdResult then stores the flag and calls this method
		// again, or stops with a device error if the flag is empty, so the request is not repeated
		// endlessly.
		if(AppContext.qposisKeyboard != null && !"".equals(AppContext.qposisKeyboard)){//有键盘
			if (12345 == getIntent().getFlags()) {
				getPanAndTrack2();
			}else if (currentBusinessType == 41) {//余额查询免输密码
				AppContext.amount = "";
				// Each trade begins by resetting the reader, setting the card mode and loading the
				// key from AppContext.getTck, before doTrade is called with 30.
				AppContext.qpos.resetPosStatus();
				AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
				String key = AppContext.getTck();
				qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;
				AppContext.qpos.setDesKey(key);
				AppContext.qpos.doTrade(30);
			} else {
				AppContext.qpos.resetPosStatus();
				AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
				String key = AppContext.getTck();
				qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;
				AppContext.qpos.setDesKey(key);
				AppContext.qpos.doTrade(30);
			}
		}else {//没有键盘信息时先查询设备号
			qpos_step=QPOS_STEP.QPOS_STEP_GET_QPOSID;
			AppContext.qpos.getQposId();
		}
	}
	//////////临时验证信用卡的有效性的回调信息
	private String field55ForSign;
	private String code;
	private String resultCode;
	private String msg;
	private String totalTime;
	private boolean sending;

	/** Asks the reader for the card number only (onGetCardNoResult answers), with the phone's time. */
	private void getPanAndTrack2() {
		AppContext.qpos.getIccCardNo(new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
	}

	/**
	 * Only AppContext.debitCardNoField2 is posted; the cardNo parameter is not read. A "00" code
	 * posts CHECK_SUCCESS, any other code or an exception posts CHECK_FAILED. The fields code,
	 * resultCode and msg are written here on the worker thread and read by the handler.
	 */
	private void checkCreditCard(final String cardNo) {
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cardNo", AppContext.debitCardNoField2);
				A.i("cardNo------------------->"+AppContext.debitCardNoForShow);
				try {
					String json2 = Caller.doPost1(map, "", "Android",
							A.LEFU_CUSTOMERAPP + "validCreditAndBank");
					JSONObject object = new JSONObject(json2);
					code = object.optString("code");
					resultCode = object.optString("resultCode");
					msg = object.optString("msg");
					if ("00".equals(code)) {
						UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
				}

			}
		}.start();

	}

	/**
     * 系统跟踪号加一，并与批次号一起写入设备
     */
    private void readBatchNoSysNo() {
        new Thread() {
            public void run() {
                // Adds one to the tracking number and writes batch + tracking number + "000" to
                // the reader as the hex of its ASCII bytes. For example, batch "000123" and
                // tracking "000456" give "000123000457000". A non-numeric tracking number makes
                // parseInt throw on this thread.
                int sysNo = Integer.parseInt(AppContext.systemTrackingNumber);
                sysNo = sysNo + 1;
                AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(sysNo);
				String merchantID=AppContext.batchNo+AppContext.systemTrackingNumber+"000";
				AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()),5);

			}
        }.start();
    }

    /**
     * Created during construction on the activity's thread, so every case below runs on the UI
     * thread. onDestroy sets the field to null.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				case SWIP_FAILED_TX:
					if(background!=null)
						background.stop();
					showFailedDialog(getString(R.string.swip_result_wrong),msg.obj==null?"通讯失败，请检查设备是否连接！":(String)msg.obj);
					break;
                case CHECK_SUCCESS: // 校验信用卡成功
                    // "00" continues to the PIN step. "01" and "02" show their notices and close
                    // the screen. Any other resultCode leaves the screen unchanged.
                    if ("00".equals(resultCode)) {
                        if("true".equals(AppContext.qposisKeyboard)){
                        	UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}else{
							enterPIN();
							// One Timer is reused. The 200 ms delay gives the dialog time to
							// appear before focus is forced into the password field.
							if (timer == null) {
								timer = new Timer();
							}
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									mPasswordView.forceInputViewGetFocus();
								}
							}, 200);
						}

                    } else if ("01".equals(resultCode)) {
                    	Tools.showNotify(QPNewSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
						Tools.showNotify(QPNewSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
						finish();
                    }
                    break;
                case CHECK_FAILED:
                    showFailedDialog(getString(R.string.swip_result_wrong),"校验信用卡失败");
                    break;
                case DEV_INTERACT_ERR:	//设备交互错误！
					if(background!=null)
						background.stop();
					// With no text in the message, the title string is shown again as the body.
					String errMsg = msg.obj==null?getString(R.string.swip_result_wrong):(String)msg.obj;
                    showFailedDialog(getString(R.string.swip_result_wrong),errMsg);
                    break;
                case SWIP_FAILED:	//刷卡异常
					if(background!=null)
						background.stop();
                    String err = msg.obj==null?"":(String)msg.obj;
					showFailedDialog(getString(R.string.swip_result_wrong), err==null?getString(R.string.swip_time_out):(String)msg.obj);
                    break;
                case STRAT_TRADE_BUSINESS:
                    // Reached after the reader accepts the new merchant ID in onSetParamsResult.
                    nextBusiness();
                    break;
                case INPUT_PIN:


					enterPIN();
					if (timer == null) {
						timer = new Timer();
					}
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							mPasswordView.forceInputViewGetFocus();
						}
					}, 200);
                    break;
                case CREATE_PIN:
					// A missing payload becomes "", which createPIN turns into the all-F PIN
					// block.
					String inputPwd = msg.obj == null?"":(String)msg.obj;
					createPIN(inputPwd);
                    break;
				case PIN_SUCCESS:
					// Type 81 sends no trade from here. It sets the PIN-block flag, hands the bean
					// to the payer screen, resets the reader and closes.
					if (currentBusinessType == 81) {
						AppContext.kkpinbloctype = "1";
						Intent i = new Intent(QPNewSwipAndPIN.this, UIPayerActivity.class);
						i.putExtra("bean", extra);
						startActivity(i);
						Tools.resetDevice(DevizeType.Qpos);
						finish();
					} else {
                		A.i("AppContext.pinBlock 2=======================:"+ (TextUtils.isEmpty(AppContext.pinBlock) ? "" : "******"));
						// Other types bump the tracking number and write it to the reader.
						// onSetParamsResult then continues to nextBusiness.
						qpos_step=QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
						readBatchNoSysNo();
					}
					break;
                case PIN_FAILED:
					String error = msg.obj == null?"":(String)msg.obj;
					// 36369 comes from onRequestTransactionResult on CANCEL. Any other value shows
					// arg1 and the text, then closes.
					if (msg.arg1 == 36369){//交易取消
						cancelOperate();
					}else{
						Tools.showNotify(QPNewSwipAndPIN.this, "input pin error:" + msg.arg1 + error);
						finish();
					}
                    break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
					break;
                case TRADE_FAILED:
                	Tools.figureCount(QPNewSwipAndPIN.this,"load_trade_fail");
                    tradeFailedProcess(msg.obj==null?"":(String)msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus(msg.obj==null?"":(String)msg.obj);
                    break;
                case TRADE_SUCCESS:
					// Counted on every successful trade before the card-type-specific finish.
					AppContext.undoCount++;
                    tradeSuccessProcess();
                    Tools.figureCount(QPNewSwipAndPIN.this,"load_trade_suc");
                    break;
                case START_SIGN:
                    beginSignProcess();
                    break;
                case MAC_ERROR_PHONE:
                	tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                	tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                    break;
                case NEED_INITIALIZE_MACHINE:
                	tradeFailedStatus(getString(R.string.trans_error_tips));
                    break;
                case 96:
                	Tools.figureCount(QPNewSwipAndPIN.this,"load_trade_fail");
                    // The text carried by a code-96 message is translated by Dict.get96Error.
                    // Without it, a fixed field-fetch failure text is shown.
                    if (msg != null && msg.obj != null) {
                        String msg96 = msg.obj.toString();
                        tradeFailedProcess(Dict.get96Error(msg96));
                    } else {
                        tradeFailedProcess(getString(R.string.get_51_field_fail));
                    }
                    break;
				// Sent by the PIN dialog's close button. It finishes the screen without the device
				// reset that cancelOperate performs.
				case DEV_INTERACT_CANCLE:
					finish();
					break;
                default:
                    break;
            }
        }
    };

	/**
	 * The MAC last returned by generateMacWithPos. A new reader MAC counts as fresh only when
	 * oldMac differs from it.
	 */
	private String mac = null;
	private String oldMac = null;

    private void nextBusiness() {
        // Types 21 and 92 send the trade from this screen. Types 41 and 51 open their own screens
        // and leave this one open. Any other type does nothing here.
        if (currentBusinessType == 21 || currentBusinessType == 92) {
            startTradeBusiness();
        } else if (currentBusinessType == 41) {
            Intent intent = new Intent(QPNewSwipAndPIN.this, QPBalanceQuery.class);
            startActivity(intent);
        }else if(currentBusinessType==51){
            Intent intent=new Intent(QPNewSwipAndPIN.this,QPCCPBTrading.class);
            if (infoForUpload != null){
                intent.putExtra("infoForUpload", infoForUpload);
            }
            startActivity(intent);
        }
    }

    private void startTradeBusiness() {
        // The network and the Bluetooth link are both checked first. The 60-second countdown then
        // fails the trade through MyCountDown.onFinish unless beginSignProcess or
        // tradeFailedStatus cancels it. Setting sending makes the back key ignored while the
        // request is under way.
        if(Tools.isNetAvail(this)) {
            boolean bt = Tools.checkBtLink(DevizeType.Qpos);
            if(bt) {
                mc = new MyCountDown(60000L,1000);
                mc.start();//倒计时
                sending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData(QPNewSwipAndPIN.this);
                        } catch (Exception e) {
                            Tools.dataCount(QPNewSwipAndPIN.this, AppContext.event_login_calc_id, AppContext.req_trans_err_calc,
                                    getString(R.string.send_trans_msg_exc) + (e == null?"":e.toString()));
                            Tools.figureCount(QPNewSwipAndPIN.this, AppContext.event_login_count_id, AppContext.req_trans_err_calc,
                                    "req_trans_err_calc");
                            // Any exception from sendTradeData becomes TRADE_FAILED with the E45
                            // text.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
                        }
                    }
                }.start();
            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
			tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    private void beginSignProcess() {
		A.i("BBPOS-TRANS_SUCC-------");
		AppContext.updateOrders = true;
		Intent intent = new Intent(QPNewSwipAndPIN.this, QPSign.class);
		// Chip cards pass field55ForSign. When makeSignIC55 never ran or returned "", the raw
		// AppContext.field55 is passed instead.
		if ("IC_CARD".equals(AppContext.cardType)) {
			if(TextUtils.isEmpty(field55ForSign)){
				intent.putExtra("field55ForSign",AppContext.field55);
			} else {
				intent.putExtra("field55ForSign",field55ForSign);
			}
		}
		intent.putExtra("uniqueSrc",dateSettlement+retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber",retrievalReferenceNumber);
		intent.putExtra("ICFlag",mCardType);
		intent.putExtra("currentBusinessType", currentBusinessType);
		// The countdown is cancelled so that its onFinish cannot open the failure screen after
		// signing has begun.
		if(mc != null)
			mc.cancel();
		if(loadingDialog != null)
			loadingDialog.closeDialog();
		startActivity(intent);
		finish();

    }

    private void tradeSuccessProcess() {
        // Chip cards send the server's result back to the card on a worker thread. START_SIGN is
        // otherwise posted by onRequestBatchData or onReturnReversalData, and it is posted
        // directly if the send throws. Magnetic cards go straight to signing.
        if ("IC_CARD".equals(AppContext.cardType)) {
			Tools.dataCount(this,"success_rate","trade_suc","芯片卡");
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.qpos.sendOnlineProcessResult("8A023030" + ICSystemRelated);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }

                }
            }.start();
        } else {
			Tools.dataCount(this,"success_rate","trade_suc","磁条卡");
			beginSignProcess();
        }
    }

    private void tradeFailedProcess(String result) {
		// For chip cards the reader is reset on a worker thread before the failure screen opens. A
		// reset exception posts TRADE_AFTER_FAILED, which shows the generic transaction error.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread(){
				public void run() {
					try {
						AppContext.qpos.resetPosStatus();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED,getString(R.string.transaction_error));
					}
				};
			}.start();
		}
		sending = false;
        tradeFailedStatus(result);
    }

	/**
	 * TLV source for makeSignIC55. It holds the batch TLV or the stored field55.
	 */
	private String TCvalue;

    /**
     * 组织签名55域
     *
     * @return 签名用的55域，出错时为空串
     */
    private String makeSignIC55() {
        // Builds a fixed sequence of six tags in this order: 9F26, 95, 5F34, 9F36, 82, 9F37. Each
        // present tag is written with a fixed length byte followed by its value as stored, and the
        // value length is not checked. An absent tag is written with length 00 and no value, so a
        // TLV lacking only 9F26 starts "9F2600" followed by "9505" and its value. Any exception
        // returns "", which beginSignProcess treats as absent.
        String send_field55 = "";
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
            // tag 9F26
            TlvModel ntlv = tlvMap.get("9F26");
            if (ntlv != null) {
                sb.append("9F2608");
                sb.append(ntlv.getValue());
            } else {
                sb.append("9F2600");
            }
            // tag 95
            ntlv = tlvMap.get("95");
            if (ntlv != null) {
                sb.append("9505");
                sb.append(ntlv.getValue());
            } else {
                sb.append("9500");
            }
            // tag 5F34
            ntlv = tlvMap.get("5F34");
            String panSeq = ntlv == null ? null : ntlv.getValue();
            if (panSeq != null) {
                sb.append("5F3402");
                // The card sequence number goes through StringFillLeftZero with width 4 before it
                // is appended after "5F3402".
                String panSeqStr = ISO8583Utile.StringFillLeftZero(panSeq, 4);
                sb.append(panSeqStr);
            } else {
                sb.append("5F3400");
            }
            // tag 9F36
            ntlv = tlvMap.get("9F36");
            if (ntlv != null) {
                sb.append("9F3602");
                sb.append(ntlv.getValue());
            } else {
                sb.append("9F3600");
            }
            // tag 82
            ntlv = tlvMap.get("82");
            if (ntlv != null) {
                sb.append("8202");
                sb.append(ntlv.getValue());
            } else {
                sb.append("8200");
            }
            // tag 9F37
            ntlv = tlvMap.get("9F37");
            if (ntlv != null) {
                sb.append("9F3704");
                sb.append(ntlv.getValue());
            } else {
                sb.append("9F3700");
            }
            send_field55 = sb.toString();
        } catch (Exception e) {
        }
        return send_field55;
    }

    private MyCountDown mc;

    /**
     * A 60-second timeout with 1-second ticks, where each tick is ignored. Its finish opens the
     * network-timeout failure screen.
     */
    class MyCountDown extends CountDownTimer {
        /**
         * @param millisInFuture    单位毫秒
         * @param countDownInterval 单位毫秒
         */
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 回调用来处理每一个间隔
         */
        @Override
        public void onTick(long millisUntilFinished) {

        }

        /**
         * 结束
         */
        @Override
        public void onFinish() {
        	tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }
    }

    private long startTime;

	/**
	 * 交易失败
	 */
	private void tradeFailedStatus(String errMsg) {
		// An empty message falls back to the stored transErrCode, or to "server err" when no code
		// was stored.
		if(TextUtils.isEmpty(errMsg))
			errMsg = "交易失败 ："+(TextUtils.isEmpty(transErrCode)?"server err":transErrCode);
		// Before leaving, the order list is marked for refresh, the back key is unblocked, and the
		// countdown and loading dialog are stopped, so neither outlives the screen.
		AppContext.updateOrders = true;
		sending = false;
		Intent intent = new Intent(QPNewSwipAndPIN.this,UITradeFailed.class);
		intent.putExtra("reason",errMsg);
		if(mc != null)
			mc.cancel();
		if(loadingDialog != null)
			loadingDialog.closeDialog();
		startActivity(intent);
		finish();
	}

    private void cancelOperate() {
        // The reader reset runs on the shared pool, so the navigation below is not held up by it.
        // Card-number mode and types other than 21, 92 and 41 only close this screen.
        AppContext.mPool.execute(new Runnable(){
            @Override
            public void run() {
                Tools.resetDevice(DevizeType.Qpos);
            }
        });
        if(12345 == getIntent().getFlags()) {
        } else if (currentBusinessType == 21) {
			startActivity(new Intent(QPNewSwipAndPIN.this, ConsumeScreen.class));
        } else 	if (currentBusinessType == 92) {
			startActivity(new Intent(QPNewSwipAndPIN.this, UIRzSwipCardOne.class));
        } else if (currentBusinessType == 41) {
			AppContext.whichPage = NaviPage.MAIN;
			Intent intent = new Intent(QPNewSwipAndPIN.this,
					UINavi.class);
			startActivity(intent);

        }
        finish();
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

	/**
	 * 关闭设备
	 */
	@SuppressLint("NewApi")
	private void closeDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are swallowed on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The back key is ignored while a trade request is in flight. Otherwise it cancels and
			// resets the reader.
			if (sending) {
				return true;
			} else {
				cancelOperate();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy() {
        // Only the listed codes are dropped from the queue before the handler field is cleared.
        if (handler != null) {
            handler.removeMessages(SWIP_FAILED);
            handler.removeMessages(SWIP_FAILED_TX);
            handler.removeMessages(DEV_INTERACT_ERR);
            handler.removeMessages(INPUT_PIN);
            handler.removeMessages(PIN_SUCCESS);
            handler.removeMessages(PIN_FAILED);
            handler.removeMessages(CREATE_PIN);
            handler.removeMessages(PWDANIMOTION_OPEN);
		}
        handler = null;
        super.onDestroy();
    }

    /**
     * 输入密码
     */
    private void enterPIN() {
        //自定义布局
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The PIN dialog is rebuilt on every call. mPasswordView is replaced each time, and the
        // Timer's focus task uses whichever view is current.
        View pwdInputView = inflater.inflate(R.layout.dialog_input_password, null);
        final Button mBtn = (Button) pwdInputView.findViewById(R.id.btn_enter_complete);
        LinearLayout closeBtn = (LinearLayout) pwdInputView.findViewById(R.id.ll_dialog_close);

        mPasswordView = (GridPasswordView) pwdInputView.findViewById(R.id.psw_input);
        mPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                mPassWord = psw;
                // The confirm button is enabled only at zero or six digits. Zero digits leads to
                // the all-F PIN block in createPIN.
                if (mPassWord.length() == 0 || mPassWord.length() == 6) {
                    mBtn.setEnabled(true);
                }else {
                    mBtn.setEnabled(false);
                }
            }

			@Override
			public void onMaxLength(String psw) {

			}
		});

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Closing the dialog ends the screen through DEV_INTERACT_CANCLE and does not
				// reset the reader.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE,555);
				pwdEnterDialog.dismiss();
            }
        });
        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CREATE_PIN is posted before the loading dialog is shown. The PIN block is then
                // built on the handler's next turn.
                UIHelper.sendMsgToHandler(handler, CREATE_PIN, mPassWord);
                if (pwdEnterDialog.isShowing()){
                    pwdEnterDialog.dismiss();
                }
                if(loadingDialog == null){
                	loadingDialog = new DialogLoading(QPNewSwipAndPIN.this,"ONE");
                }
                loadingDialog.showDialog();
            }
        });
        pwdEnterDialog = new Dialog(QPNewSwipAndPIN.this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(pwdInputView);
        // The dialog can only be closed through its own buttons.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
        if(background!=null)
        	background.stop();
		Tools.figureCount(this,"load_trade_input_password");
    }

	// 定时器
	private Timer timer;

    //发送pin到设备,直接下pinKey_TDES到QPOS中
	private void createPIN(String pwdValue) {
		// An empty PIN skips the reader and goes straight to PIN_SUCCESS with sixteen F
		// characters. Otherwise the clear PIN block is XORed with the PAN block and sent to the
		// reader, whose result arrives in onPinKey_TDES_Result.
		if (TextUtils.isEmpty(pwdValue)) {
			AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
			UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
		}else{
			String clearPinBlock = QPOSUtil.byteArray2Hex(pin2PinBlock(pwdValue));

			String newPinBlock = pinXorPan(clearPinBlock, AppContext.debitCardNoField2);
			AppContext.qpos.pinKey_TDES_ALL(0, newPinBlock, 5);
		}

	}


	/**
	 * A trailing F is dropped and 11- or 12-digit PANs are left-padded to 13 digits. The 12 digits
	 * before the last digit are then placed after "0000" and XORed bytewise with the PIN block.
	 * For example, PAN "6222021234567890123" gives "0000123456789012". XORed with
	 * "06123456FFFFFFFF", this yields "06122662A9876FED".
	 */
	private String pinXorPan(String clearPinBlock, String value) {
		byte[] paramPin = QPOSUtil.HexStringToByteArray(clearPinBlock);
		byte[] rightXORtemp = new byte[8];
		if (value.endsWith("F")) {
			value = value.substring(0, value.length() - 1);
		}

		if (value.length() == 11) {
			value = "00" + value;
		} else if (value.length() == 12) {
			value = "0" + value;
		}

		int index = value.length() - 13;
		String value2 = "0000"
				+ value
						.substring(index, index + 12);
		byte[] panByte = QPOSUtil.HexStringToByteArray(value2);
		for (int k = 0; k < panByte.length; k++) {
			rightXORtemp[k] = (byte) (panByte[k] ^ paramPin[k]);
		}
		String pinBlock = QPOSUtil.byteArray2Hex(rightXORtemp);
		return pinBlock;
	}
    /**
     * pin moji to pinblock
     *
     * @param pin
     * @return
     */
    private byte[] pin2PinBlock(String pin) {
        // Byte 0 holds the PIN length as a binary number. The digits follow two per byte, parsed
        // as hex so that each digit becomes one nibble, and the rest is padded with 0xFF. For
        // example, "123456" gives "06123456FFFFFFFF", and the odd-length "12345" gives
        // "0512345FFFFFFFFF", with F completing the last byte.
        int len = pin.length();
        byte[] pinblock = new byte[8];
        try {
            String L = new Integer(len).toString();
            byte mpinlen = (byte) Integer.parseInt(L, 10);
            pinblock[0] = mpinlen;
            if ((len % 2) == 0) {
                int j = 0;
                for (int i = 0; i < len; i = i + 2) {
                    String s = pin.substring(i, i + 2);
                    pinblock[j + 1] = (byte) Integer.parseInt(s, 16);
                    if (i == len - 2) {
                        if (j + 1 < 7) {
                            for (int k = j + 2; k < 8; k++) {
                                pinblock[k] = (byte) 0xff;
                            }
                        }
                    }
                    j++;
                }
            } else {
                int j = 0;
                for (int i = 0; i < len - 1; i = i + 2) {
                    String s = pin.substring(i, i + 2);
                    pinblock[j + 1] = (byte) Integer.parseInt(s, 16);
                    if (i == len - 3) {
                        String lastStr = pin.substring(len - 1);
                        lastStr = lastStr + "F";
                        pinblock[j + 2] = (byte) Integer.parseInt(lastStr, 16);
                        if (j + 2 < 7) {
                            for (int k = j + 3; k < 8; k++) {
                                pinblock[k] = (byte) 0xff;
                            }
                        }
                    }
                    j++;
                }
            }
        } catch (Exception e) {
            // On an exception, TRADE_FAILED is posted but the partly filled block is still
            // returned to the caller.
            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,"Pin2PinBlockException");
        }
        return pinblock;
    }
	@Override
	public void transSuccess(String responseCode, String ICSystemRelated, String dateSettlement,
			String retrievalReferenceNumber) {
		// Stores the server's fields before posting, so the TRADE_SUCCESS case and
		// beginSignProcess find them filled.
		this.responseCode = responseCode;
		this.ICSystemRelated = ICSystemRelated;
		this.dateSettlement = dateSettlement;
		this.retrievalReferenceNumber = retrievalReferenceNumber;
		UIHelper.sendMsgToHandler(handler,TRADE_SUCCESS);
	}


	@Override
	public void transFail4NeedInit() {
		UIHelper.sendMsgToHandler(handler,NEED_INITIALIZE_MACHINE);
	}


	@Override
	public void transFail4Msg(String msg) {
		UIHelper.sendMsgToHandler(handler,TRADE_FAILED,msg);
	}
	@Override
	public void transFail96(Message message) {
		// The message is posted as given. Its what must be 96 for the handler to translate its
		// text.
		handler.sendMessage(message);

	}
	private String transErrCode;

	@Override
	public void transFail4TransErrCode(String transErrCode, String msg) {
		// Kept so that tradeFailedStatus can show this code when the message text is empty.
		this.transErrCode = transErrCode;
		UIHelper.sendMsgToHandler(handler,TRADE_FAILED,msg);
	}

	@Override
	public String generateMacWithPos(String macSource) {
		// The MAC source is converted from hex and passed through QPOSUtil.ecb, and the reader is
		// asked for a MAC. The method then polls every 200 ms, up to 101 times (about 20.2
		// seconds), for oldMac to change. If nothing changes, the previous mac, possibly null, is
		// returned. Because it sleeps, it must run off the UI thread.
		byte[] macByte = Tools.hexString2ByteArray(macSource);
		//加密通用算法
		byte[] temp = QPOSUtil.ecb(macByte);
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(temp),5);
		// 轮询等待设备回调新的MAC；被中断时不计次数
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
				UIHelper.sendMsgToHandler(handler,TRADE_FAILED,"GenerateMacWithPosException");
			}
		}
		return mac;
	}

	private void showFailedDialog(String title, String text){
		// The hint dialog cannot be dismissed by back or outside touches. Its cancel callback
		// returns through cancelOperate, which resets the reader and navigates by business type.
		RigntsHintDialog hintDialog = new RigntsHintDialog(QPNewSwipAndPIN.this, "EIGHT",
				title, text, new RigntsHintDialog.CancelCallback(){
			public void handleCancel(){
				cancelOperate();
			}
		});
		hintDialog.setCancelable(false);
		hintDialog.show();
	}

	/**
	 * Bean from the intent's "bean" extra, forwarded unchanged to UIPayerActivity.
	 */
	private UIMoneyBean extra;

}
