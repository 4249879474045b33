/*
 * Lets the user enter a quick top-up amount, shows the fee and the net amount as they type, and
 * starts a card transaction on the bound card reader. AmountTextWatcher keeps the field to a valid
 * amount and fills in the fee and net-amount texts. The confirm button copies the amount into
 * AppContext and calls processSJCZ. That method either asks an N38 reader for a swipe or checks
 * the binding with initDevice, then connects to or opens the swipe screen for the current device
 * type. Connection and sign-in results come back as EventBus Messages, which reach onMessage only
 * between onStart and onStop.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.AmountUtil;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 快充充值 {@link UIKcAccount}
 *
 */
@Deprecated
public class UIKcAccount extends BasicActivity implements OnClickListener {
	private EditText money;
	private TextView warm;
	private TextView sxfTextview;
	private TextView dzjeTextview;
	/**
	 * Last text that matched the amount pattern; invalid input is replaced by this value, and it
	 * starts empty so an invalid first entry clears the field.
	 */
	private String amount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_account);
		initViews();
	}

	private void initViews() {
		((TextView) this.findViewById(R.id.main_head_title))
				.setText(getString(R.string.kc_account));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.main_head_right_text))
				.setText(R.string.hqb_head_histoty);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);

		this.sxfTextview = (TextView) this.findViewById(R.id.kc_sxf);

		warm = (TextView) findViewById(R.id.kc_account_warm);
		warm.setText(getClickableSpan());
		// LinkMovementMethod is what delivers taps on the clickable span; without it the agreement
		// link does not respond.
		warm.setMovementMethod(LinkMovementMethod.getInstance());

		this.money = (EditText) this.findViewById(R.id.kc_amount);
		AmountTextWatcher textWatcher = new AmountTextWatcher(money);
		this.money.addTextChangedListener(textWatcher);

		this.dzjeTextview = (TextView) this.findViewById(R.id.kc_dzje);

		this.findViewById(R.id.kc_acconut_btn).setOnClickListener(this);
	}

	/**
	 * Returns true only when a device is bound and the user's device type is not "N"; otherwise it
	 * opens the device list and returns false, and processSJCZ does nothing more.
	 */
	private boolean initDevice() {
		// 设置设备
		AppContext.initDevice(this, AppContext.getCurrDevizeType());
		AppConfig2.logError("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
		if(AppContext.isDeviceIsBind() && 
				!"N".equals(AppContext.getUserDevizeType())){
			//判断绑定机具个数，只绑定一个时标记为单机具
			String dS = AppContext.getUserDevizeType();
			// The user device type is a comma-separated list, e.g. "M35,C821" gives 2 entries and
			// leaves isBindOneDevice untouched; a single entry sets it, which makes onMessage show
			// detailed failure reasons.
			String[] arr = dS.split(",");
			if(arr.length == 1){
				AppConfig2.logInfo("only one device:"+arr[0]);
				AppContext.isBindOneDevice = true;
			}
			return true;
		}else{
			AppConfig2.logError("未绑定机具");
			startActivity(new Intent(this, UIDeviceList.class));
			return false;
		}
	}

	/**
	 * 按当前机具发起充值交易
	 */
	private void processSJCZ() {
		// Without a network no device work starts at all.
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}

		// N38 需要检测当前设备是否在位
		if (DevizeType.N38 == AppContext.getCurrDevizeType()) {
			if (!AppContext.posExist) {
				Tools.showToast(this, getString(R.string.connect_device_tips));
				return;
			}
			reqSwipe();
			return;
		}
		if(initDevice()){
			// Every branch below follows one pattern: if the Bluetooth link is down, build that
			// device's tool from its Bluetooth info and connect with second argument 0 before a
			// successful init or 200 after one; if the link is up, open that device's swipe/PIN
			// screen with businessType 71. M35 and LD18 share the M35 link check and the Landi
			// tool and screen.
			if(AppContext.getCurrDevizeType()==DevizeType.M35 || AppContext.getCurrDevizeType()==DevizeType.LD18){
				if (!Tools.checkBtLink(DevizeType.M35)) {
					LandiTools tool = new LandiTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, LDSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}else if(AppContext.getCurrDevizeType()==DevizeType.C821){
				if (!Tools.checkBtLink(DevizeType.C821)) {
					CenterBtTools tool = new CenterBtTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, STSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}else if(AppContext.getCurrDevizeType()==DevizeType.ME30){
				if (!Tools.checkBtLink(DevizeType.ME30)) {
					NewLandTools tool = new NewLandTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, NLSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}else if(AppContext.getCurrDevizeType()==DevizeType.M188){
				// M188 shows a notice instead of starting a transaction; device types with no
				// branch here do nothing.
				Tools.showNotify(this, getString(R.string.kc_warm_zhcz));
			}  else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
				if (!Tools.checkBtLink(DevizeType.Qpos)) {
					QpsTools tool = new QpsTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, QPSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}else if(AppContext.getCurrDevizeType()==DevizeType.TY){
				if (!Tools.checkBtLink(DevizeType.TY)) {
					TyTools tool = new TyTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, TYSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}else if(AppContext.getCurrDevizeType()==DevizeType.IC){
				if (!Tools.checkBtLink(DevizeType.IC)) {
					IcTools tool = new IcTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, ICSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
				if (!Tools.checkBtLink(DevizeType.DL)) {
					DongLianTools tool = new DongLianTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, DLSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			} else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
				if (!Tools.checkBtLink(DevizeType.MF)) {
					MFTools tool = new MFTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tool.connect(true, 0);
					}else{
						tool.connect(true, 200);
					}
				} else {
					Intent it = new Intent(this, MFSwipAndPIN.class);
					it.putExtra("businessType", 71);
					startActivity(it);
				}
			}
		}
	}

	/**
	 * N38 调用刷卡
	 */
	public void reqSwipe() {
		// The result callback opens the N38 swipe screen on 0, shows a specific toast for -2, -3
		// or -4, and ignores any other code.
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3,
				new EventListener.SwiperCardListener() {

					@Override
					public void swipeCard(int result) {
						switch (result) {
						case 0: {
							Intent it = new Intent(UIKcAccount.this,
									N38SwipAndPIN.class);
							it.putExtra("businessType", 71);
							startActivity(it);
							break;
						}
						case -2:
							Tools.showToast(UIKcAccount.this,
									getString(R.string.device_not_active));
							return;
						case -3:
							Tools.showToast(UIKcAccount.this,
									getString(R.string.error_amount_too_large));
							return;
						case -4:
							Tools.showToast(UIKcAccount.this,
									getString(R.string.keys_error));
							return;
						default:
							break;
						}
					}

					@Override
					public void isTimeout(boolean isOutTime) {
						// A timeout shows a standby hint; no retry is made.
						if(isOutTime){
							Tools.showToast(UIKcAccount.this,
									getString(R.string.pos_standby));
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			startActivity(new Intent(this, UIKcAccRecorder.class));
			break;
		case R.id.kc_acconut_btn:
			// An empty field only shows a toast. Otherwise the raw text and the Tools.formatAmount
			// version are stored in shared AppContext fields before the transaction flow starts.
			if (!TextUtils.isEmpty(this.money.getText().toString())) {
				AppContext.amountForShow = money.getText().toString();
				AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
				processSJCZ();
			} else {
				Tools.showToast(this, getString(R.string.kc_toos_01));
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * getClickableSpan makes the last 7 characters, 《快充协议》 plus the final full stop, clickable, so
	 * changing this text means changing that count too.
	 */
	private String mather = "点击确认进行账户充值操作将视为您同意《快充协议》。";

	private SpannableString getClickableSpan() {
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UIKcAccount.this, UIKcXy.class);
				intent.putExtra("flag", "xy_show");
				startActivity(intent);
			}
		};

		SpannableString spStr = new SpannableString(mather);
		// Example: the span covers the range from length-7 to length. With
		// SPAN_EXCLUSIVE_INCLUSIVE, text appended at the end would also join the span.
		int start = spStr.length() - 7;
		int end = spStr.length();
		Clickable clickable = new Clickable(l);
		spStr.setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		return spStr;
	}

	/**
	 * 金额输入校验及手续费计算
	 */
	private class AmountTextWatcher implements TextWatcher {
		/**
		 * Digits, optionally followed by a dot or a dot with 1 or 2 digits: "12", "12.", "12.34"
		 * match; "12.345", ".5" and "1.2" with a second dot fail.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(s)) {
				return;
			}
			// Matching text becomes the new fallback. Otherwise the previous fallback is written
			// back and the cursor is moved to its end. The setText re-enters this watcher, but the
			// restored value matches or is empty, so it stops there.
			Matcher mat = pat.matcher(s.toString());
			if (mat.find()) {
				amount = s.toString();
			} else if ("0.00".equals(s.toString())) {
				et.setText("0.0");
				et.setSelection(3);
			} else {
				et.setText(amount);
				et.setSelection(amount.length());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An emptied field resets both fee and net amount to 0.00 instead of parsing.
			if (TextUtils.isEmpty(s.toString())) {
				UIKcAccount.this.sxfTextview.setText("0.00");
				UIKcAccount.this.dzjeTextview.setText("0.00");
			} else {
				try {
					double margin = Tools.parse("15");
					double amount = Tools.parse(s.toString());

					// Fee is 0.5% of the amount, capped at 15. Example: 1000 gives 5.0 as fee and
					// 995.00 net; 5000 gives 25, which hits the cap, so the fee is 15.00 and the
					// net is 4,985.00.
					double mul = AmountUtil.mul(amount, Tools.parse("0.005"));
					double sxf = AmountUtil.round(mul, 2);
					DecimalFormat df = new DecimalFormat("#,##0.00 ");
					// The cap test uses the unrounded product, so 3000 (exactly 15) already takes
					// the capped branch.
					if (mul >= margin) {
						UIKcAccount.this.sxfTextview.setText("15.00");
						double dzje = AmountUtil.sub(amount, Tools
								.parse("15"));
						String dzStr = df.format(dzje);
						UIKcAccount.this.dzjeTextview.setText(dzStr);
					} else {
						// This branch prints the rounded double directly, so 1000 shows "5.0"
						// rather than the formatted "5.00".
						UIKcAccount.this.sxfTextview.setText(String.valueOf(sxf));
						double dzje = AmountUtil.sub(amount, sxf);
						String dzStr = df.format(dzje);
						UIKcAccount.this.dzjeTextview.setText(dzStr);
					}
				} catch (Exception e) {
					AppConfig2.logError("praseDOU err  "+e);
				}
			}
		}

	}

	// 生命周期管理
	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with unregister in onStop so device events are handled only while
		// the screen is visible; EventBus rejects a second register of the same object.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Runs on the main thread. Code 100 shows success. The other four codes show the String in
	 * msg.obj as the reason when one device is bound, or a generic multi-device failure otherwise.
	 * Codes -2 and -100 also clear the init flag, so the next processSJCZ connects with 0 instead
	 * of 200. Unknown codes are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		String desc = "";
		switch (msg.what) {
		case 100:
			Tools.showSuc(this);
			break;
		case 818:// 蓝牙连接失败
			desc = (String) msg.obj;
			if(AppContext.isBindOneDevice){
				Tools.showFailed(this, "蓝牙连接失败，原因："+desc);
			}else{
				Tools.showFailedMultiple(this);
			}
			break;
		case -2:// 签到失败
			AppContext.setInitSuccess(this, false);
			desc = (String) msg.obj;
			if(AppContext.isBindOneDevice){
				Tools.showFailed(this, "签到失败原因" + desc);
			}else{
				Tools.showFailedMultiple(this);
			}
			break;
		case -100:// 设备初始化失败
			AppContext.setInitSuccess(this, false);
			desc = (String) msg.obj;
			if(AppContext.isBindOneDevice){
				Tools.showFailed(this, "设备初始化失败，原因：" + desc);
			}else{
				Tools.showFailedMultiple(this);
			}
			break;
		case -300:// 设备打开失败
			desc = (String) msg.obj;
			if(AppContext.isBindOneDevice){
				Tools.showFailed(this, "设备打开失败，原因：" + desc);
			}else{
				Tools.showFailedMultiple(this);
			}
			break;
		}
	}
}
