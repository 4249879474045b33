/*
 * Collects the amount for a card-to-card transfer, shows a live fee, then hands off to the
 * card-reader flow for the current device type. onCreate reads the receiver card number, bank
 * name, bname and jsname from the launching Intent, and initview fills the header, the masked card
 * number and the receiver name field from them. A text watcher recomputes the fee on each edit.
 * The next button validates the amount and name, fills money_bean and AppContext's amount fields,
 * then initDevice picks a search or swipe screen. Both the header back button and the hardware
 * back key return to UIImportCodeActivity and finish this screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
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
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.math.BigDecimal;

/**输入转账金额 并进行刷卡**/
public class UIMoneyActivity extends Activity implements View.OnClickListener{

	private TextView main_head_title;
	private ImageView main_head_back;
	private LinearLayout impart_next;//转账下一步按钮
	private EditText et_impart_name;//被转账人姓名输入栏
	/**
	 * Holds the amount as typed; MeTools.setPricePoint is applied to it in initview, and the fee
	 * watcher reads its text.
	 */
	private EditText et_turn_money;
	
	private TextView tv_code_num,tv_yh_name,tv_poundage;
	
	private String extra;//被转账人卡号
	private String receiverBankName; // 银行名称
	private String bname,jsname;//银行name 和 结算说明name
	private String amount  = "0";
	private String money;//转账金额
	/**
	 * Filled only after the next button passes validation, then passed as the "bean" extra to
	 * every swipe screen, including the N38 one opened from the swipe callback.
	 */
	UIMoneyBean money_bean = new UIMoneyBean();
	 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_money);
		
		extra = getIntent().getStringExtra("code_num");//被转账人银行卡号
		receiverBankName = getIntent().getStringExtra("receiverBankName");//被转账人开户行
		bname = getIntent().getStringExtra("bname");//选择开户行bname字段
		jsname = getIntent().getStringExtra("jsname");//结算说明
		MeA.i("----extra=:"+extra);
		// initview must run after setContentView and after these fields are read, because it looks
		// up the views and copies extra, receiverBankName and jsname into them.
		initview();
		
	}

	/**
	 * Written only by the watcher's handler_money; it holds the clamped fee before rounding to two
	 * places.
	 */
	Double money_num;
	private void initview() {
		main_head_title = (TextView)findViewById(R.id.main_head_title);
		main_head_back = (ImageView)findViewById(R.id.main_head_back);
		impart_next = (LinearLayout)findViewById(R.id.impart_next);//下一步按钮
		et_impart_name = (EditText)findViewById(R.id.et_impart_name);//转账人文本框
		et_turn_money = (EditText)findViewById(R.id.et_turn_money);//转账金额文本框
		tv_poundage = (TextView)findViewById(R.id.tv_poundage);//手续费
		MeTools.setPricePoint(et_turn_money);
		et_turn_money.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The fee is recomputed only for non-empty text, so parseDouble never gets an
				// empty string; clearing the field leaves the last fee on screen.
				if(!TextUtils.isEmpty(et_turn_money.getText().toString())){
					handler_money();//计算手续费
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
			
			//计算手续费：金额的0.2%，最低2元，最高10元
			public void handler_money(){
				double money = Double.parseDouble(et_turn_money.getText().toString());
				// The fee is 0.2% of the amount, clamped to 2..10: 500 gives 1.0, raised to 2.00;
				// 8000 gives 16, capped at 10.00; 3000 gives 6.00 unchanged.
				money_num = money * 0.002 ;
				if(money_num >= 10){
					money_num = 10.00;
				}
				if(money_num <= 2){
					money_num = 2.00;
				}
				// Rounds half up to two decimals for display, e.g. 1234.5 gives 2.469, which
				// passes both clamps and is shown as 2.47元.
				BigDecimal   result1   =   new   BigDecimal(money_num.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP); 
				
				tv_poundage.setText(result1.toString() + "元");
				
			}
		});
				
		tv_code_num = (TextView)findViewById(R.id.tv_code_num);//卡号
		tv_yh_name = (TextView)findViewById(R.id.tv_yh_name);//银行名称
		
		//同步页面被转账人信息
		tv_code_num.setText(MeTools.hideCardNo(extra));
		tv_yh_name.setText(receiverBankName);
		// The name field starts with the jsname extra and stays editable; its current text, not
		// jsname, is what the next button checks and stores.
		et_impart_name.setText(jsname);
		
		main_head_title.setText("卡卡转账");
		// The back image and the next button share this listener; onClick tells them apart by view
		// id.
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		impart_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back://返回上一页面按钮
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.impart_next://转账金额下一页按钮
			// Checks run in this order, and each stops at the first failure with a toast: empty
			// amount, empty name, zero, at most 2, above 20000.
			if(TextUtils.isEmpty(et_turn_money.getText().toString())){
				MeTools.showToast(this, getString(R.string.hqb_text_hintin_tips));//转账金额不能为空
				return;
			}
			if(TextUtils.isEmpty(et_impart_name.getText().toString())){
				MeTools.showToast(this, getString(R.string.hqb_text_hintin_name));//收款人姓名不能为空
				return;
			}
			double amount = Double.parseDouble(et_turn_money.getText().toString());
			if(0.0 == amount){
				MeTools.showToast(this, getString(R.string.hqb_money_text1));// 交易金额不能为0
				return;
			}
			// Bounds: 2 is rejected and 2.01 accepted; 20000 is accepted and 20000.01 rejected, so
			// a passing amount lies in (2, 20000].
			if(amount <= 2){
				MeTools.showToast(this, "转账金额必须大于2元");
				return;
			}
			if(amount > 20000){
				MeTools.showToast(this, "单笔转账金额不能超过20000元");//单笔金额不能超过20000
				return;
			}
			
			// The bean gets the raw text, while AppContext.amount below gets the
			// MeTools.formatAmount form of the same text.
			money_bean.setAmount(et_turn_money.getText().toString());
			money_bean.setReceiverName(et_impart_name.getText().toString());
			money_bean.setReceiverBankCard(extra);
			money_bean.setReceiverBankName(receiverBankName);
			// The commission is copied from the fee label, so it carries the 元 suffix, e.g.
			// "6.00元"; the watcher has already run, because the amount was checked to be non-empty
			// above.
			money_bean.setCommissionCharge(tv_poundage.getText().toString());
			
			// Both AppContext fields are static shared state set before the device flow starts, so
			// they hold this amount whichever device screen opens next.
			AppContext.amountForShow = et_turn_money.getText().toString();
			AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
			
			initDevice();
			
			break;
		default:
			break;
		}
	}

	private void initDevice() {
		
		// Without network nothing else runs: no device check and no navigation.
		if(!MeTools.isNetAvail(this)){
			MeTools.toastNoNetWork(this);
			return;
		}
		
		// N38设备
		if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
			if(!AppContext.posExist){
				MeTools.showToast(this, getString(R.string.connect_device_tips));
				return;
			}else{
				reqSwipe();
			}
		}
		//M35、LD18设备，已连接则跳到 LDSwipAndPIN
		if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){
			// M35 and LD18 both check the link state under MeDevizeType.M35.
			if(!MeTools.checkBtLink(MeDevizeType.M35)){
				Intent intent = new Intent(this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, LDSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}
		
		// C821
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
			if(!MeTools.checkBtLink(MeDevizeType.C821)){
				Intent intent = new Intent(this, BtSearchDralero.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, STSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}
		
		// ME30
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){
			if(!MeTools.checkBtLink(MeDevizeType.ME30)){
				Intent intent = new Intent(this, BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, NLSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}
		
		// M188 到 BTbbposSwipAndPIN
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
			// M188 decides from the AppContext.btBbposConnectState flag rather than
			// MeTools.checkBtLink.
			if(!AppContext.btBbposConnectState){
				Intent intent = new Intent(this, BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
		}
		
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
			if(!MeTools.checkBtLink(MeDevizeType.TY)){
				Intent intent = new Intent(this, BtSearchTy.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, TYSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}
		
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
			if(!MeTools.checkBtLink(MeDevizeType.MF)){
				Intent intent = new Intent(this, BtSearchMF.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, MFSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				Intent intent = new Intent(this, QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			} else {
				Intent intent = new Intent(this, QPSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
		}
		
		//IC
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){
			if(!MeTools.checkBtLink(MeDevizeType.IC)){
				Intent intent = new Intent(this, BtSearchIC.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, ICSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
			if(!MeTools.checkBtLink(MeDevizeType.DL)){
				Intent intent = new Intent(this, BtSearchDL.class);
				intent.putExtra("REQUEST_CODE", 202);
				startActivityForResult(intent, 202);
			}else{
				Intent intent = new Intent(this, DLSwipAndPIN.class);
				intent.putExtra("businessType", 81);
				intent.putExtra("bean", money_bean);
				startActivity(intent);
			}
			
		}
	}
	
	// 扫卡
	public void reqSwipe(){
		// The swipe result arrives later through this listener; only result 0 opens N38SwipAndPIN
		// with the bean.
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3, new EventListener.SwiperCardListener() {
			
			@Override
			public void swipeCard(int result) {
				switch (result) {
				case 0:
					MeA.i("刷卡终于成功了 ，太高兴了 ！！！！");
					Intent intent = new Intent(UIMoneyActivity.this, N38SwipAndPIN.class);
					intent.putExtra("businessType", 81);
					intent.putExtra("bean", money_bean);
					startActivity(intent);
					break;

				// -1 and any code not listed here are ignored with no message.
				case -1:
					break;
				case -2:
					MeTools.showToast(UIMoneyActivity.this, getString(R.string.device_not_active));
					break;
				case -3:
					MeTools.showToast(UIMoneyActivity.this, getString(R.string.error_amount_too_large));
					break;
				case -4:
					MeTools.showToast(UIMoneyActivity.this, getString(R.string.keys_error));
					break;
				}
			}
			
			@Override
			public void isTimeout(boolean timeout) {
				// A false timeout flag is ignored.
				if(timeout){
					MeTools.showToast(UIMoneyActivity.this, getString(R.string.pos_standby));
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//点击返回键跳转到UIImportCodeActivity
		// The back key is handled like the header back button, yet the event is still passed to
		// super.onKeyDown afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Closes any dialog shown through MeTools before the Activity is torn down.
		MeTools.closeDialog();
		super.onDestroy();
	}
}
