/*
 * Collects the cardholder name, an optional six-digit ID suffix and a repayment amount for a
 * credit card handed over in the launching intent, checks them, and then opens the swipe-and-PIN
 * screen that matches the current card-reader type. The card data from the intent, or a bank
 * picked later in onActivityResult, sets the amount limits, the fee and the arrival-date text.
 * Text watchers keep the button background and the total (amount plus fee) up to date while the
 * user types. A click runs the field checks, the amount checks and the device checks in order
 * before startSwipe. N38 readers are first configured and asked to swipe on a pool thread. Results
 * pass through AppContext static fields and EventBus messages.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardInfo;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UIInputCreditInfo extends BaseActivity implements  TextWatcher{

	private String mCardNo;
	private BankInfoBean mBankInfo;
	private CreditCardInfo.CardInfoBean cardInfo;
	/**
	 * Last amount text that matched AmountTextWatcher's pattern; the field is reset to it when an
	 * edit breaks the pattern.
	 */
	private String amount = "";
	/**
	 * Only used by AmountTextWatcher to post and cancel mTask on the main looper.
	 */
	private Handler handler = new Handler(){};

	@BindView(R.id.et_user_name)
	EditText mEnterName;
	@BindView(R.id.et_id_num)
	EditText mIdNum;
	@BindView(R.id.et_repay_money)
	EditText mRepayMoney;
	@BindView(R.id.tv_card_bank)
	TextView mChooseBank;
	@BindView(R.id.tv_card_idcard)
	TextView mIdNo;
	@BindView(R.id.v_line)
	View mLine;
	@BindView(R.id.v_line_0)
	View mLine0;
	@BindView(R.id.rl_enter_idno)
	RelativeLayout mIvQuestion;
	@BindView(R.id.tv_total_amount)
	TextView mTotalAmount;
	@BindView(R.id.bt_goto_swip)
	LinearLayout mGoTOSwip;
	@BindView(R.id.tv_repay_date)
	TextView mRepayDate;
	@BindView(R.id.tv_repay_fee)
	TextView mRepayFee;

	private int height;
	/**
	 * Stored as the bank's upper limit minus the fee, so that amount plus fee stays within the
	 * limit; for example an upper limit of 5000 and a fee of 2 give 4998.
	 */
	private double moneyUpperLimit;
	private double moneyLowerLimit;
	private MobileExtraserverModel mMesModel;

	@Override
	public int	layoutResId() {
		return R.layout.activity_input_credit_info;
	}

	@Override
	public void	initViews() {
		setTitle(getResources().getString(R.string.creditcard_pay_memnt));
		Tools.figureCount(UIInputCreditInfo.this,"load_add_credit_card_info");
		mGoTOSwip.setBackgroundResource(R.drawable.credit_bt_gray);
		// All three inputs share this activity's onTextChanged, so any edit re-evaluates the
		// button background through checkisEmpty.
		mEnterName.addTextChangedListener(this);
		mIdNum.addTextChangedListener(this);
		mRepayMoney.addTextChangedListener(this);
        // The amount field has a second watcher that filters its format and recalculates the
        // total.
        mRepayMoney.addTextChangedListener(new AmountTextWatcher(mRepayMoney));
		mEnterName.setFocusable(true);
        mEnterName.setFocusableInTouchMode(true);
        mEnterName.requestFocus();

		mCardNo = getIntent().getStringExtra("cardNo");
		cardInfo = (CreditCardInfo.CardInfoBean) getIntent().getSerializableExtra("cardInfo");
		// Runs once, just before the first draw, and then removes itself. At that point the views
		// are measured, so showIdNo can copy mEnterName's height. If the intent carried no
		// cardInfo, nothing is filled in.
		mEnterName.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						height = mEnterName.getMeasuredHeight();//这个是获取控件高度
						AppConfig2.logInfo("height---"+height);
						if(cardInfo!=null){
							AppConfig2.logInfo("cardinfo--"+cardInfo.toString());
							mChooseBank.setText(cardInfo.bankName);
							// The fee is taken off the upper limit so that processData compares
							// the entered amount against what can be charged before the fee.
							moneyUpperLimit = Tools.parse(cardInfo.upperLimit)-Tools.parse(cardInfo.fee);;
							moneyLowerLimit = Tools.parse(cardInfo.lowerLimit);
							mRepayMoney.setHint(getResources().getString(R.string.credit_single_limit)+String.format("%.2f",moneyUpperLimit)+getResources().getString(R.string.credit_card_input_yuan));

							double fee = Tools.parse(cardInfo.fee);
							mRepayFee.setText(String.format("%.2f",fee)+getResources().getString(R.string.credit_card_input_yuan));
							Calendar cal = Calendar.getInstance();
							int year = cal.get(Calendar.YEAR);
							int month = cal.get(Calendar.MONTH);
							int date = cal.get(Calendar.DATE);
							AppConfig2.logError("年--"+year+"--月--"+month+"--日--"+date);
							String arrivalDate = cardInfo.arrivalDate;
							// Calendar.MONTH is zero-based, hence month+1. When the year, month
							// and day slices of arrivalDate all match today, a fixed "arrives
							// today" text is shown; otherwise the string from index 5 on is shown.
							if (String.valueOf(year).equals(arrivalDate.substring(0,4))&& String.valueOf(month+1).equals(arrivalDate.substring(6,7))&&String.valueOf(date).equals(arrivalDate.substring(9,arrivalDate.length()))) {
								mRepayDate.setText("今天到账(最晚24:00)");
							}else{
								mRepayDate.setText(arrivalDate.substring(5,arrivalDate.length()));
							}
							// The bank's flag decides whether the ID-suffix row is shown and
							// required. AppContext.isBigBankCCPB carries that choice to checkData,
							// checkisEmpty and startSwipe.
							if("Y".equals(cardInfo.hasIdentityCard)){
								AppContext.isBigBankCCPB = true;
								showIdNo();
							}else{
								AppContext.isBigBankCCPB = false;
							}
						}
						mEnterName.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});

		mMesModel = MobileExtraserverModel.getInstance();

		// Runs on a Timer thread after 800 ms so that the window can take the focus before the
		// soft keyboard is requested for the name field.
		new Timer().schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (
						InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEnterName, 0);
			}
		}, 800);
	}

	@Override
	public void	destroy() {

	}

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

	@OnClick({R.id.tv_header_left_btn, R.id.bt_goto_swip,
			R.id.rl_enter_idno})
	@Override
	public void	onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			finish();
			break;
		case  R.id.bt_goto_swip:
			Tools.dataCount(UIInputCreditInfo.this,event_id,"input_info_start_swip","填写信息去刷卡");

			if(checkData()){
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
				// The && chain short-circuits. The amount limits are checked before initSuccess,
				// which may open the device list or the N38 initialisation screen. The Tools
				// device checks only run when everything before them passed.
				if(processData()&&initSuccess()&&Tools.IsInitialize(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))&&Tools.IsCheck(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))){
					startSwipe();
				}
			}
			break;
		case R.id.rl_enter_idno:
			Tools.dataCount(UIInputCreditInfo.this,event_id,"info_remind","身份证信息提示");
			RigntsHintDialog dialog = new RigntsHintDialog(UIInputCreditInfo.this, "TWO");
			dialog.show();
			break;
		}
	}
	/**
	 * Returns false and shakes the field on each rejected case. A zero amount is rejected, and so
	 * is any text starting with "0", for example "0.50". An amount above moneyUpperLimit or below
	 * moneyLowerLimit also shows a notice with that limit.
	 */
	private boolean processData() {
		double money = Tools.parse(Tools.s(mRepayMoney));
		final Animation logshake = AnimationUtils.loadAnimation(this,
                R.anim.shake);
		if (0 == money) {
			mRepayMoney.startAnimation(logshake);
			return false;
		}else if (Tools.s(mRepayMoney).startsWith("0") || Tools.s(mRepayMoney).startsWith("0.")) {
			mRepayMoney.startAnimation(logshake);
			return false;
		}else if(money> moneyUpperLimit){
			Tools.showNotify(UIInputCreditInfo.this,getResources().getString(R.string.credit_single_limit)+String.format("%.2f",moneyUpperLimit)+getResources().getString(R.string.credit_card_input_yuan));
			mRepayMoney.startAnimation(logshake);
			return false;
		}else if(money< moneyLowerLimit){
			Tools.showNotify(UIInputCreditInfo.this,getResources().getString(R.string.credit_lower_limit)+String.format("%.2f",moneyLowerLimit)+getResources().getString(R.string.credit_card_input_yuan));
			mRepayMoney.startAnimation(logshake);
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Changes only the button's background, not whether it works. The button looks active when the
	 * bank, name and amount fields are filled and either the ID suffix is filled or the bank does
	 * not require it.
	 */
	private void checkisEmpty() {
		if (!"".equals(Tools.s(mIdNo))&&!"".equals(Tools.s(mEnterName))&&!"".equals(Tools.s(mRepayMoney))){

			if(!"".equals(Tools.s(mIdNum))||!AppContext.isBigBankCCPB){
				mGoTOSwip.setBackgroundResource(R.drawable.selector_button_manage_bg);
			}else{
				mGoTOSwip.setBackgroundResource(R.drawable.credit_bt_gray);
			}
		}else{
			mGoTOSwip.setBackgroundResource(R.drawable.credit_bt_gray);
		}

	}
	/**
	 * Checks run in order and stop at the first failure: bank text, name, ID suffix when required,
	 * six-digit ID format when required, then amount. The amount range is left to processData.
	 */
	private boolean checkData() {
		//判断信用卡所属银行卡
		if ("".equals(Tools.s(mIdNo))) {
			final Animation logshake = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			mIdNo.startAnimation(logshake);
			Tools.showNotify(UIInputCreditInfo.this,getString(R.string.creditcard_choose_bank));
			return false;
		}else if ("".equals(Tools.s(mEnterName))) {
			final Animation logshake = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			mEnterName.startAnimation(logshake);
			Tools.showNotify(UIInputCreditInfo.this,getString(R.string.creditcard_enter_name));
			return false;
		}else if ("".equals(Tools.s(mIdNum)) &&AppContext.isBigBankCCPB){
			final Animation logshake = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			mIdNum.startAnimation(logshake);
			Tools.showNotify(UIInputCreditInfo.this,getString(R.string.creditcard_id_num_notify));
			return false;
		}

		AppConfig2.logInfo("AppContext.isBigBankCCPB--"+AppContext.isBigBankCCPB);
		if(!checkIdNoInput()&&AppContext.isBigBankCCPB){
			Tools.showNotify(UIInputCreditInfo.this,getString(R.string.creditcard_wrong_idnum));
			return false;
		}
		if ("".equals(Tools.s(mRepayMoney))) {
			final Animation logshake = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			mRepayMoney.startAnimation(logshake);
			Tools.showNotify(UIInputCreditInfo.this,getString(R.string.creditcard_enter_amount));
			return false;
		}
		return true;
	}
	/**
	 * Makes the ID row visible and gives mIdNo the same height as the name field, which is why it
	 * is called once layout has measured mEnterName.
	 */
	private void showIdNo() {
		mLine.setVisibility(View.VISIBLE);
		mLine0.setVisibility(View.VISIBLE);
		mIdNum.setVisibility(View.VISIBLE);
		mIvQuestion.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) mIdNo.getLayoutParams();
		params.height= mEnterName.getHeight();
		AppConfig2.logError("params.height---"+params.height);
		mIdNo.setLayoutParams(params);
	}
	/**
	 * Clears the ID suffix as well as hiding it, so a value typed for an earlier bank is not
	 * uploaded by startSwipe.
	 */
	private void hideIdNo() {
		mLine.setVisibility(View.GONE);
		mLine0.setVisibility(View.GONE);
		mIdNum.setText("");
		mIdNum.setVisibility(View.GONE);
		mIvQuestion.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) mIdNo.getLayoutParams();
		params.height= 0;
		AppConfig2.logError("params.height---"+params.height);
		mIdNo.setLayoutParams(params);
	}
	/***
	 * 检查是否需要连接设备
	 *
	 * @return GO NEXT 流程
	 */
	private boolean initSuccess() {
		AppConfig2.logError("AppContext.isDeviceIsBind()====="+AppContext.isDeviceIsBind());
		AppConfig2.logError("isHasDevice====="+AppContext.getDeviceAmount());
		// N38 readers depend on AppContext.posExist and the init flag, and open InitializationN38
		// when the reader is not initialised. Other reader types go through initDevice and the
		// bound-device count.
		if(AppContext.getCurrDevizeType()== DevizeType.N38){//n38
			if(!AppContext.posExist){//n38 device didn't connect
				Tools.showNotify(this, getString(R.string.connect_device_tips));
				return false;
			}else{
				if(AppContext.isInitSuccess()) {
					return true;
				}else {
					startActivity(new Intent(this,InitializationN38.class));
					return false;
				}
			}

		}else{
			if (!initDevice()){
				return false;
			}
			// Continues only when exactly one device is bound. A count of -1 opens the device list
			// with isShow true. A count of 0 also clears the bind flag and passes isShow false.
			// Any other count opens the list without the extra.
			if (initDevice() && AppContext.getDeviceAmount() != 1) {// go to
				// setting
				// page
				Intent intent2 = new Intent();
				intent2.setClass(UIInputCreditInfo.this,UIDeviceList.class);
				if (AppContext.getDeviceAmount() == -1) {
					intent2.putExtra("isShow", true);
				} else if (AppContext.getDeviceAmount() == 0) {
					AppContext.setDeviceIsBind(this,false);

					intent2.putExtra("isShow", false);
				}
				startActivity(intent2);
				return false;
			}
			return true;
		}

	}
	/**
	 * check device need config
	 * @return true:go on       false：device config
	 */
	private boolean initDevice() {
		// An empty user device type or "N" means nothing is set up, so the device list is opened
		// instead of continuing.
		if (TextUtils.isEmpty(AppContext.getUserDevizeType()) ||  "N".equals(AppContext.getUserDevizeType())) {
			Intent intent = new Intent(UIInputCreditInfo.this,UIDeviceList.class);
			startActivity(intent);
			return false;
		}else{
			String [] devizeTypes = AppContext.getUserDevizeType().split(",");
			if(devizeTypes.length==1){
				AppConfig2.logInfo("only one device:"+devizeTypes[0]);
				// Set when the comma-separated list has one entry; it is not cleared here.
				// onMessage uses it to choose between the single-device and multiple-device
				// failure messages.
				AppContext.isBindOneDevice=true;
			}
			return true;
		}
	}
	private boolean checkIdNoInput() {
		String idNo = Tools.s(mIdNum);
		String expression = "\\d{6}";
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(idNo);
		// find() looks for six digits anywhere in the text, so "1234567" passes and "12345X"
		// fails.
		if(matcher.find()){
			return true;
		}else{
			return false;
		}


	}
	/**
	 * start swipe
	 */
	public void startSwipe() {
		String totlaMoney = Tools.s(mTotalAmount);
		AppConfig2.logInfo("totlaMoney--"+totlaMoney);
		String ccpbAmount = Tools.s(mRepayMoney);

		// Drops the last character of the total label, which is the currency suffix; for example
		// "100.00元" becomes "100.00".
		totlaMoney = totlaMoney.substring(0,totlaMoney.length()-1);
		AppConfig2.logInfo("totlaMoney--"+totlaMoney);

		AppContext.ccpbAmountForShow = String.format("%.2f",Float.parseFloat(ccpbAmount));
		AppContext.amountForShow = String.format("%.2f",Float.parseFloat(totlaMoney));
		AppContext.amount = Tools.formatAmount(new String(AppContext.amountForShow));
		if(AppContext.isBigBankCCPB){
			AppContext.idNoForCCPB = Tools.s(mIdNum);
		}

		// When the card has a fee, the amount sent to the reader is recomputed as amount plus fee;
		// for example 100 and 2.5 give "102.50".
		if(!TextUtils.isEmpty(cardInfo.fee)){
			AppContext.amountForShow = String.format("%.2f",Float.parseFloat(ccpbAmount)+Float.parseFloat(cardInfo.fee));
			AppContext.amount = Tools.formatAmount(new String(AppContext.amountForShow));

			AppConfig2.logInfo("ccpb big bank amount:"+AppContext.amount);
		}

		// N38 readers are driven from this screen through reqSwipe. Every other supported type
		// gets its own swipe activity with the upload data in the intent.
		if(AppContext.getCurrDevizeType()== DevizeType.N38){
			reqSwipe();
		}
		else{
			Intent intent =null;
			if(AppContext.getCurrDevizeType()== DevizeType.M35||AppContext.getCurrDevizeType()== DevizeType.LD18){
				intent = new Intent(this,LDSwipAndPIN.class);
			}
			else if(AppContext.getCurrDevizeType()== DevizeType.C821){
				intent = new Intent(this,STSwipAndPIN.class);
			}
			else if(AppContext.getCurrDevizeType()== DevizeType.ME30){
				intent = new Intent(this,NLSwipAndPIN.class);
			}
			else if(AppContext.getCurrDevizeType()== DevizeType.TY){
				intent = new Intent(this,TYSwipAndPIN.class);
			}
			else if(AppContext.getCurrDevizeType()== DevizeType.MF){
				intent = new Intent(this,MFSwipAndPIN.class);
			}
			else if(AppContext.getCurrDevizeType()== DevizeType.Qpos){
				intent = new Intent(this,QPSwipAndPIN.class);
			}
			else if(AppContext.getCurrDevizeType()== DevizeType.IC){
				intent = new Intent(this,ICSwipAndPIN.class);
			}else if(AppContext.getCurrDevizeType()== DevizeType.DL){
				intent = new Intent(this,DLSwipAndPIN.class);
			}
			// Holds the card number, bank, name and ID suffix for the next screen. businessType 51
			// is passed alongside it, and the same values are built again in communicateWithPOS
			// for N38.
			CreditInfoForUpLoad infoForUpload = new CreditInfoForUpLoad();
			infoForUpload.bankCardNo = mCardNo;
			infoForUpload.bankCode = cardInfo.bankCode;
			infoForUpload.idNoSuffixSix = Tools.s(mIdNum);
			infoForUpload.holderName = Tools.s(mEnterName);
			infoForUpload.bankName = cardInfo.bankName;
			if(AppContext.isBigBankCCPB){
				infoForUpload.hasIdentityCard = "Y";
			}else {
				infoForUpload.hasIdentityCard = "N";
			}
			intent.putExtra("businessType", 51);
			intent.putExtra("infoForUpload", infoForUpload);
			AppConfig2.logInfo("infoForUpload---"+infoForUpload.toString());
			startActivity(intent);
		}

	}

	/**
	 * Shows the progress dialog first, then hands reader configuration to AppContext.mPool. The
	 * dialog is closed later by the swipe result or a timeout.
	 */
	public void reqSwipe(){
		Tools.showDialog(UIInputCreditInfo.this);
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {

				configDevice();
			}
		});
	}

	private void configDevice() {
		AppConfig2.logInfo("isDeviceIsConfiged:"+AppContext.isDeviceIsConfiged());
		// The reader configuration is written only while the configured flag is false. A
		// successful write sets the flag, so later swipes go straight to communicateWithPOS.
		if(!AppContext.isDeviceIsConfiged()){
			AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {
				@Override
				public void setOperationTimeout(boolean isTimeOut) {

				}

				@Override
				public void isTimeout(boolean isTimeout) {
					if(isTimeout){
						posStandBy();
					}
				}
			});
			AppContext.deviceDao.writeConfigs(0x00, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
				@Override
				public void writeConfigs(int i) {
					AppContext.setDeviceIsConfiged(UIInputCreditInfo.this,true);
					communicateWithPOS();
				}

				@Override
				public void isTimeout(boolean isTimeout) {
					if(isTimeout){
						posStandBy();
					}
				}
			});
		}else{
			communicateWithPOS();
		}

	}

	/**
	 * 设备已经初始化并且配置成功，刷卡流程；仅针对n38类型
	 */
	private void communicateWithPOS() {
		// Sends AppContext.amountForShow, so startSwipe must have set it before this is reached. A
		// timeout is handled by posStandBy like the other reader calls.
		AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 0x02, 3, new EventListener.SwiperCardListener() {

			@Override
			public void swipeCard(int result) {

				// Only result 0 moves on to N38SwipAndPIN. Codes -2, -3 and -4 show a message, and
				// any other code does nothing. The progress dialog is closed on 0, -2, -3, -4 or
				// on a timeout.
				switch (result) {
					case 0:
						Tools.closeDialog();
						Intent nextStep = new Intent(UIInputCreditInfo.this, N38SwipAndPIN.class);

						CreditInfoForUpLoad infoForUpload = new CreditInfoForUpLoad();
						infoForUpload.bankCardNo = mCardNo;
						infoForUpload.bankCode = cardInfo.bankCode;
						infoForUpload.idNoSuffixSix = Tools.s(mIdNum);
						infoForUpload.holderName = Tools.s(mEnterName);
						infoForUpload.bankName = cardInfo.bankName;
						if(AppContext.isBigBankCCPB){
							infoForUpload.hasIdentityCard = "Y";
						}else {
							infoForUpload.hasIdentityCard = "N";
						}
						nextStep.putExtra("businessType", 51);
						nextStep.putExtra("infoForUpload", infoForUpload);
						AppConfig2.logInfo("infoForUpload---"+infoForUpload.toString());
						startActivity(nextStep);
						break;
					case -2:
						/*
						 *设备不允许刷卡
						 */
						Tools.closeDialog();
						Tools.showNotify(getApplicationContext(), getString(R.string.device_not_active));
						break;
					case -3:
						/*
						 * 交易金额超过大额
						 */
						Tools.closeDialog();
						Tools.showNotify(getApplicationContext(), getString(R.string.error_amount_too_large));
						break;
					case -4:
						/*
						 * 密钥错误
						 */

						Tools.closeDialog();
						Tools.showNotify(getApplicationContext(), getString(R.string.keys_error));
						break;
				}
			}

			@Override
			public void isTimeout(boolean isTimeout) {
				if(isTimeout){
					posStandBy();
				}
			}

		});
	}

	/**
	 * Shared by every reader timeout callback: closes the progress dialog and shows the standby
	 * notice.
	 */
	private void posStandBy() {
		Tools.closeDialog();
		Tools.showNotify(getApplicationContext(),getString(R.string.pos_standby));
	}

	/**
	 * Delivered on the main thread only while the activity is between onStart and onStop. 100
	 * shows success. -100 also clears the init flag. For -100, -300 and 818, msg.obj is appended
	 * as the reason when a single device is bound.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 100:
				Tools.showSuc(this);
				break;

			case -100:
				AppContext.setInitSuccess(this, false);
				if(AppContext.isBindOneDevice){
					Tools.showFailed(this, getResources().getString(R.string.ui_trademanage_initfailed)+(String) msg.obj);
				}else {
					Tools.showFailedMultiple(this);
				}
				break;
			case -300:
				if(AppContext.isBindOneDevice){
					Tools.showFailed(this, getResources().getString(R.string.ui_trademanage_openfailed)+(String) msg.obj);
				}else {
					Tools.showFailedMultiple(this);
				}
				break;
			case 818:
				if(AppContext.isBindOneDevice){
					Tools.showFailed(this, getResources().getString(R.string.ui_trademanage_connectfailed)+(String) msg.obj);
				}else {
					Tools.showFailedMultiple(this);
				}
				break;

			default:
				break;
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Handles the result of a bank picker launched with request code 1. Only a non-null
		// bankInfo extra changes state.
		if (requestCode == 1&& resultCode == Activity.RESULT_OK
				&& data.getExtras() != null) {
			mBankInfo = (BankInfoBean) data.getExtras().getSerializable("bankInfo");
			if(mBankInfo!=null){
				AppConfig2.logInfo("mBankInfo--"+mBankInfo.toString());
				mChooseBank.setText(mBankInfo.getBankName());
				if("Y".equals(mBankInfo.getHasIdentityCard())){
					AppContext.isBigBankCCPB = true;
					showIdNo();
				}else {
					AppContext.isBigBankCCPB = false;
					hideIdNo();
				}
				moneyUpperLimit = Tools.parse(mBankInfo.getUpperLimit())-Tools.parse(mBankInfo.getFee());
				moneyLowerLimit = Tools.parse(mBankInfo.getLowerLimit());
				// The amount is cleared because the old value may break the new limits. That
				// clearing also resets the total label through AmountTextWatcher.
				mRepayMoney.setText("");
				mRepayMoney.setHint(getResources().getString(R.string.credit_single_limit)+String.format("%.2f",moneyUpperLimit)+getResources().getString(R.string.credit_card_input_yuan));

				double fee = Tools.parse(mBankInfo.getFee());
				mRepayFee.setText(String.format("%.2f",fee)+getResources().getString(R.string.credit_card_input_yuan));

				// Copies the picked bank into cardInfo so that startSwipe, mTask and the upload
				// data use the new bank code, name and fee.
				cardInfo.bankCode = mBankInfo.getBankCode();
				cardInfo.bankName = mBankInfo.getBankName();
				cardInfo.fee = mBankInfo.getFee();

				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int date = cal.get(Calendar.DATE);
				AppConfig2.logError("年--"+year+"--月--"+month+"--日--"+date);
				String arrivalDate = mBankInfo.getArrivalDate();
				if (String.valueOf(year).equals(arrivalDate.substring(0,4))&& String.valueOf(month+1).equals(arrivalDate.substring(6,7))&&String.valueOf(date).equals(arrivalDate.substring(9,arrivalDate.length()))) {
					mRepayDate.setText("今天到账(最晚24:00)");
				}else{
					mRepayDate.setText(arrivalDate.substring(5,arrivalDate.length()));
				}
			}
		}
	}
	@Override
	public void	beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

	}
	@Override
	public void	afterTextChanged(Editable s) {

	}
	@Override
	public void	onTextChanged(CharSequence s, int start, int before, int count) {
		checkisEmpty();
	}

	private class AmountTextWatcher implements TextWatcher {

		/**
		 * Accepts digits optionally followed by a dot and up to two decimals: "12", "12." and
		 * "12.34" pass, while "12.345" and ".5" fail.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";

		private Pattern pat = Pattern.compile(regEx);

		private EditText et;

		public AmountTextWatcher(EditText et) {

			this.et = et;
		}

		@Override
		public void	onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text resets the total label and cancels any pending total calculation before
			// returning.
			if (TextUtils.isEmpty(s.toString())) {
				mTotalAmount.setText("0.00元");
			}
			if (mTask != null) {
				handler.removeCallbacks(mTask);
			}

			if (TextUtils.isEmpty(s)) {
				return;
			}
			Matcher m = pat.matcher(s.toString());
			if (m.find()) {
				amount = s.toString();
			} else {
				// Text that fails the pattern is replaced: "0.00" is kept as is, and anything else
				// reverts to the last valid amount with the cursor placed at its end.
				if ("0.00".equals(s.toString())) {
					et.setText("0.00");
					et.setSelection(3);
				} else {
					et.setText(amount);
					et.setSelection(amount.length());
				}

			}
		}

		@Override
		public void	beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void	afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(s.toString())) {
				// Posts mTask with no delay once the edit has finished, so the total is computed
				// from the final text.
				handler.postDelayed(mTask, 0);
			}
		}
	}

	/**
	 * Event id passed to Tools.dataCount for the button analytics in onClick.
	 */
	private String	event_id = "input_credit_info";
	private Runnable mTask = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					AppConfig2.logInfo(Tools.s(mRepayMoney));
					if (!TextUtils.isEmpty(Tools.s(mRepayMoney))) {

						// Total is the typed amount plus the card fee, formatted to two places;
						// for example 100 and 2.5 show "102.50" followed by the unit string.
						double totalAmount = Tools.parse(Tools.s(mRepayMoney))+Tools.parse(cardInfo.fee);
						AppConfig2.logInfo(String.valueOf(totalAmount));
						mTotalAmount.setText(String.format("%.2f", totalAmount)+getResources().getString(R.string.credit_card_input_yuan));
					}
				}
			});
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with unregistration in onStop, so onMessage only receives events
		// while the activity is started.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page session opened in onResume.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
