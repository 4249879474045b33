/*
 * Takes a recharge amount, checks its format while it is typed, and shows the fee and the net
 * amount worked out from it. On confirm, the amount is stored in shared AppContext fields. If no
 * current reader type is set, initDevice binds a reader; otherwise processSJCZ sends the user
 * either to the reader's Bluetooth search screen or to its swipe-and-PIN screen with business type
 * 71. AmountTextWatcher keeps the last valid text in the amount field so invalid edits can be
 * rolled back, and a tappable span in the notice text opens UIKcXy.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.Clickable;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ChoseDevice;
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
import com.rennemex.kdbib.mobile.utils.AmountUtil;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * 快充账户 Activity
 */

public class UIKcAccount extends Activity implements View.OnClickListener {

	/**
	 * Amount input; its raw text is copied into AppContext when the confirm button is pressed.
	 */
	private EditText money;

	private TextView sxfTextview;
	private TextView dzjeTextview;
	private TextView warm;

	/**
	 * Last text that matched the amount pattern. It starts empty, so an invalid first keystroke
	 * clears the field.
	 */
	private String amount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_account);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.kc_account));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// 交易记录
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text))
				.setText(R.string.hqb_head_histoty);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);

		sxfTextview = (TextView) findViewById(R.id.kc_sxf);
		warm = (TextView) findViewById(R.id.kc_account_warm);
		// The notice ends in a clickable span, and LinkMovementMethod is needed for taps on that
		// span to reach its listener.
		warm.setText(getClickableSpan());
		warm.setMovementMethod(LinkMovementMethod.getInstance());
		money = (EditText) findViewById(R.id.kc_amount);
		// The watcher is given this same EditText so it can write back the last valid value.
		money.addTextChangedListener(new AmountTextWatcher(money));
		dzjeTextview = (TextView) findViewById(R.id.kc_dzje);
		findViewById(R.id.kc_acconut_btn).setOnClickListener(this);
	}

	/**
	 * 绑定设备处理
	 * 
	 * @return 多个设备时进入选择设备页面返回false，否则返回true
	 */
	private boolean initDevice() {
		// An empty type string or "N" means no reader is bound; both show the same toast and
		// return true. Otherwise the value is a comma-separated list of reader codes.
		if (TextUtils.isEmpty(AppContext.getUserDevizeType())) {
			MeTools.showToast(this, getString(R.string.bind_no_device));
			return true;
		} else {
			if ("N".equals(AppContext.getUserDevizeType())) {
				MeTools.showToast(this, getString(R.string.bind_no_device));
				return true;
			}
			// For example "M35" gives one entry and goes to the single-device branch, while
			// "M35,ME30" gives two and opens ChoseDevice, returning false. The caller ignores the
			// return value.
			String[] s = AppContext.getUserDevizeType().split(",");

			if (s.length == 1) {// 如果只有一个设备
				MeA.i("only one device:" + s[0]);
				if ("M35".equals(s[0])) {// landi
					AppContext.initMeDevice(this, MeDevizeType.M35);
					Intent intent = new Intent(this, BtSearchLandi.class);
					startActivity(intent);
				} else if ("C821".equals(s[0])) {// dralero
					AppContext.initMeDevice(this, MeDevizeType.C821);
					Intent intent = new Intent(this, BtSearchDralero.class);
					startActivity(intent);

				} else if ("ME30".equals(s[0])) {
					AppContext.initMeDevice(this, MeDevizeType.ME30);
					Intent intent = new Intent(this, BtSearchNewLand.class);
					startActivity(intent);
				} else if ("N38".equals(s[0])) {
					// N38 is only initialized here; no search screen is started for it.
					AppContext.initMeDevice(this, MeDevizeType.N38);

				} else if ("M188".equals(s[0])) {
					AppContext.initMeDevice(this, MeDevizeType.M188);
					Intent intent = new Intent(this, BtSearchBTbbpos.class);
					startActivity(intent);
				} else if ("TY".equals(s[0])) {
					AppContext.initMeDevice(this, MeDevizeType.TY);
					Intent intent = new Intent(this, BtSearchTy.class);
					startActivity(intent);
				} else if ("MF".equals(s[0])) {
					AppContext.initMeDevice(this, MeDevizeType.MF);
					Intent intent = new Intent(this, BtSearchMF.class);
					startActivity(intent);
				} else if ("A19".equals(s[0])) {
					// Code "A19" maps to the Qpos type and "P27" further down maps to DL, so the
					// code string and the enum name do not always match.
					AppContext.initMeDevice(this, MeDevizeType.Qpos);
					Intent intent = new Intent(this, QPBtSearchQpos.class);
					startActivity(intent);

				} else if ("IC".equals(s[0])) {
					AppContext.initMeDevice(this, MeDevizeType.IC);
					Intent intent = new Intent(this, BtSearchIC.class);
					startActivity(intent);

				} else if ("P27".equals(s[0])) {
					AppContext.initMeDevice(this, MeDevizeType.DL);
					Intent intent = new Intent(this, BtSearchDL.class);
					startActivity(intent);
				} else {
					// An unknown single code only shows a toast, and the method still returns
					// true.
					MeTools.showToast(this, "不支持此机具");
				}

				return true;

			} else {
				Intent intent = new Intent(this, ChoseDevice.class);
				// The cast makes putExtra store a CharSequence array rather than a String array,
				// so the receiver has to read it as a CharSequence array extra.
				intent.putExtra("deviceTypes", (CharSequence[]) s);
				startActivity(intent);
				return false;
			}

		}
	}

	/**
	 * 刷卡并连接pinpad
	 * 
	 */
	private void processSJCZ() {

		// The network check comes first, then device initialization; only when both pass is the
		// current reader type dispatched.
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else if (!AppContext.isInitSuccess()) {
			MeTools.toastDeviceNotInit(this);
		} else {

			// N38 does not return after reqSwipe, but it matches none of the branches below, so
			// nothing else runs for it.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {

				if (!AppContext.posExist) {// 判断n38设备是否不存在
					MeTools.showToast(this,
							getString(R.string.connect_device_tips));
					return;
				}
				reqSwipe();
			}

			// LD18 shares the landi screens with M35, and its link is checked as M35.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
					|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
				if (!MeTools.checkBtLink(MeDevizeType.M35)) {// 如果设备没连上,
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 206);
					// The same request code 206 is also passed in the "REQUEST_CODE" extra; the
					// swipe screens get businessType 71 instead.
					startActivityForResult(intent, 206);

				} else {
					Intent intent = new Intent(this, LDSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				if (!MeTools.checkBtLink(MeDevizeType.C821)) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, STSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
				if (!MeTools.checkBtLink(MeDevizeType.ME30)) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, NLSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
				// M188 is judged by the AppContext.btBbposConnectState flag instead of
				// MeTools.checkBtLink.
				if (!AppContext.btBbposConnectState) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
				if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {// 如果设备没连上,

					Intent intent = new Intent(this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, QPSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
				if (!MeTools.checkBtLink(MeDevizeType.TY)) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, TYSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
				if (!MeTools.checkBtLink(MeDevizeType.MF)) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, MFSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				if (!MeTools.checkBtLink(MeDevizeType.IC)) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, ICSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
				if (!MeTools.checkBtLink(MeDevizeType.DL)) {// 如果设备没连上,

					Intent intent = new Intent(this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 206);
					startActivityForResult(intent, 206);

				} else {
					// 如果设备已经连上
					Intent intent = new Intent(this, DLSwipAndPIN.class);
					intent.putExtra("businessType", 71);
					startActivity(intent);

				}
			}

		}

	}

	/**
	 * Asks the reader through AppContext.deviceDao for a card swipe with fixed literal arguments.
	 * The listener maps status codes: 0 opens N38SwipAndPIN with business type 71; -2, -3 and -4
	 * each show their own toast; any other status is ignored.
	 */
	public void reqSwipe() {
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3,
				new EventListener.SwiperCardListener() {

					@Override
					public void swipeCard(int status) {
						switch (status) {
						case 0:
							Intent intent = new Intent(UIKcAccount.this,
									N38SwipAndPIN.class);
							intent.putExtra("businessType", 71);
							startActivity(intent);
							break;
						case -2:
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.device_not_active));
							break;
						case -3:// 金额超过限制
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.error_amount_too_large));
							break;
						case -4:// 密钥错误
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.keys_error));
							break;
						default:
							break;
						}
					}

					@Override
					public void isTimeout(boolean result) {
						// Only a true timeout shows the standby toast; false does nothing.
						if (result) {// 超时后提示机具待机
							MeTools.showToast(UIKcAccount.this,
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
			// Only emptiness is checked here, so inputs such as "0" or "12." still go on to the
			// device flow.
			if (TextUtils.isEmpty(money.getText().toString())) {
				MeTools.showToast(this, getString(R.string.kc_toos_01));
			} else {
				// The raw text is kept for display, and the formatted value is derived from it, so
				// this assignment has to come first.
				AppContext.amountForShow = money.getText().toString();
				AppContext.amount = MeTools
						.formatAmount(AppContext.amountForShow);

				// With no current reader type the bind flow runs instead of the swipe flow; the
				// user has to press confirm again after binding.
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
					initDevice();
				} else {
					if (!MeTools.checkBtLink(AppContext.getMeCurrDevizeType())) { // 判断设备是否已连接
						// The reader is re-initialized when checkBtLink reports no link, before
						// processSJCZ checks AppContext.isInitSuccess.
						AppContext.initMeDevice(this, AppContext.getMeCurrDevizeType()); // 初始化设备
					}
					processSJCZ();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	// 快充协议
	private SpannableString getClickableSpan() {
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(UIKcAccount.this, UIKcXy.class);
				intent.putExtra("flag", "xy_show");
				startActivity(intent);
			}
		};

		String hytext = "点击确认进行账户充值操作将视为您同意《快充协议》。";
		SpannableString sp = new SpannableString(hytext);
		// The span covers the last 7 characters, "《快充协议》。", so the closing full stop is tappable
		// too. Changing the text means changing this offset.
		int start = sp.length() - 7;
		int end = sp.length();
		sp.setSpan(new Clickable(l), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		return sp;
	}

	/**
	 * 
	 * 金额输入的格式校验及手续费计算
	 * 
	 */
	private class AmountTextWatcher implements TextWatcher {
		// 只允许数字，最多两位小数
		String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		/**
		 * Because of the anchors, find() must match the whole text. "12", "12." and "12.34" pass;
		 * "12.345" and ".5" fail.
		 */
		Pattern pat = Pattern.compile(regEx);

		private EditText et;

		public AmountTextWatcher(EditText editText) {
			this.et = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An empty field does not reset amount. If the user clears "5" and then types ".", the
			// field is restored to "5".
			if (TextUtils.isEmpty(s)) {
				return;
			}

			// 格式合法则记录，否则恢复为上一次的合法值
			if (pat.matcher(s.toString()).find()) {
				amount = s.toString();
				return;
			} else {

				if ("0.00".equals(s.toString())) {
					et.setText("0.0");
					// 移动光标到最后去
					et.setSelection(3);
				} else {
					// setText calls this watcher again with the restored value, which matches or
					// is empty, so it returns at once and does not loop. The cursor is then moved
					// to the end.
					et.setText(amount);

					// 移动光标到最后去
					et.setSelection(amount.length());

				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field resets both labels to "0.00".
			if (TextUtils.isEmpty(s.toString())) {
				sxfTextview.setText("0.00");
				dzjeTextview.setText("0.00");
			} else {
				try {
					// The fee is 0.5% of the amount, capped at 15. Double.parseDouble accepts a
					// trailing dot, so "12." parses as 12.0.
					double sxf_max = Double.parseDouble("15");
					double money_data = Double.parseDouble(s.toString());
					double sxf = AmountUtil.mul(money_data, Double.parseDouble("0.005"));

					// 保留两位小数点
					double sxf_temp = AmountUtil.round(sxf, 2);
					// The cap is compared with the unrounded fee. For example, 1000 gives a fee of
					// 5 (shown through String.valueOf, so "5.0") and a net of "995.00 ". 5000
					// gives 25, which is at least 15, so the fee shows "15.00" and the net
					// "4,985.00 ". The cap takes over from 3000 upward.
					if (sxf >= sxf_max) {
						sxfTextview.setText("15.00");
						double dzje = AmountUtil.sub(money_data, Double.parseDouble("15"));
						// The pattern groups thousands, keeps two decimals and adds a trailing
						// space.
						DecimalFormat df = new DecimalFormat("#,##0.00 ");
						String txt = df.format(dzje);
						dzjeTextview.setText(txt);
					} else {
						sxfTextview.setText(String.valueOf(sxf_temp));
						double dzje = AmountUtil.sub(money_data, sxf_temp);
						DecimalFormat df = new DecimalFormat("#,##0.00 ");
						String txt = df.format(dzje);
						dzjeTextview.setText(txt);
					}

				} catch (Exception e) {
					// On a parse or arithmetic failure the error is only logged, and both labels
					// keep their previous text.
					MeA.e("praseDOU err  " + e);
				}
			}
		}

	}

}
