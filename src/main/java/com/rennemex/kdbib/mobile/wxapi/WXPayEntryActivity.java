/*
 * Collects a delivery contact, phone, province and city, and detailed address, validates them
 * through VerifyFrame, and sends them with fixed discount and price values through posSale. It
 * also creates a WeChat API handle, passes new intents to it, and logs its responses. The area
 * popup holds two scrollers. Picking a province stores its code and asks the model for that
 * province's cities, and the async result refills the sub picker and cityByCode. Picking a city
 * records cityCode, and the finish button accepts the pair only when the city code starts with the
 * province code. isSending, set before the request and cleared by the save observer, stops a
 * second tap from sending again.
 */
package com.rennemex.kdbib.mobile.wxapi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdb.annotation.Verify;
import com.rennemex.kdb.frame.VerifyFrame;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.bean.extra.AreaBean;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.widget.DoubleSpinner;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;
import com.rennemex.kdbib.okhttp.responseBean.City;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.responseBean.LeFuPayReq;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: WXPayEntryActivity
 * @Description: 邀请有奖页面
 */
public class WXPayEntryActivity extends BaseActivity implements DialogInterface.OnDismissListener,
		VerifyFrame.OnAllowSubmitListener,
		VerifyFrame.OnVerifyListener
		,IWXAPIEventHandler {
	/**
	 * Created in initViews; onNewIntent hands each new intent to it with this activity as handler,
	 * so WeChat callbacks arrive in onReq and onResp.
	 */
	private IWXAPI api;
	/**
	 * The two fields marked customerVerify = true, address and phone, are exactly the ids that
	 * verify(id, value) below has cases for.
	 */
	@Verify(customerVerify = true)
	@BindView(R.id.et_tv_detailed_address)
	EditText mEtDetailedAddress;
	@Verify
	@BindView(R.id.tv_area)
	TextView mTvArea;
	@Verify(customerVerify = true)
	@BindView(R.id.et_phone)
	TextView mEtPhone;
	@Verify
	@BindView(R.id.et_person)
	TextView mEtPerson;
	@BindView(R.id.btn_get)
	Button mBtnGet;
	private Dialog mDialog;
	private PopupWindow mDoubleWindow;
	private DoubleSpinner mDoubleChooser;
	private ScrollerObjectPicker mSubPicker;
	private ScrollerObjectPicker mParentPicker;
	/**
	 * The current picker choices; endSelect callbacks overwrite them and the finish button joins
	 * their texts.
	 */
	private AreaBean mProvince;
	private City.DataBean mCity;
	/**
	 * Mirrors the sub picker's data so the index the picker reports maps back to a City.DataBean.
	 */
	private List<City.DataBean> cityByCode = new ArrayList<>();
	private String cityCode;
	private ArrayList<AreaBean> provinceList = new ArrayList<>();
	private VerifyFrame mVerifyFrame;
	/**
	 * True from the tap that starts posSale until mSaveObserver gets onError or onParse.
	 */
	private boolean isSending;
	/**
	 * Both models come from getInstance(); this one serves city lookups and mMesModel serves
	 * posSale.
	 */
	private MobileExtraserverModel mMexModel = MobileExtraserverModel.getInstance();
	/**
	 * Paired with provinceList.get(0) for the first city query in initPopWindow; the parent
	 * picker's endSelect replaces it.
	 */
	private String provinceCode = "11";
	private MobileExtraserverModel mMesModel = MobileExtraserverModel.getInstance();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		api.handleIntent(intent, this);
	}


	@Override
	public int layoutResId() {
		return R.layout.layout_goods_address;
	}

	@Override
	public void initViews() {
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp("YOUR_WX_APP_ID");
		setTitle(R.string.invite_goods_address_title);
		mVerifyFrame = new VerifyFrame();
		mVLine.setVisibility(View.VISIBLE);
		mBtnGet.setText(R.string.invite_free_get);
		// Builds the picker and starts the first city query before VerifyFrame registers the
		// fields.
		initPopWindow();
		// register runs after the frame exists; the next two calls route submit permission to
		// onAllowSubmit and custom checks to verify.
		mVerifyFrame.register(this);
		mVerifyFrame.setOnAllowSubmitListener(this);
		mVerifyFrame.setOnVerifyListener(this);
	}

	private void initDialog() {
		mDialog = new Dialog(this, R.style.Dialog);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setOnDismissListener(this);
		View view = View.inflate(getApplicationContext(), R.layout.dialog_bind_suc_activity, null);
		mDialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		TextView text = (TextView) view.findViewById(R.id.tv_bind_suc_content);
		TextView btn = (TextView) view.findViewById(R.id.botton_ok);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		text.setText(R.string.invite_get_success_label);
		title.setText(R.string.invite_get_success);
		btn.setOnClickListener(this);
	}

	public void initPopWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_double_choose, null);
		// The last argument makes the popup non-focusable, so the back key still reaches
		// onKeyDown, which dismisses it.
		mDoubleWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		mDoubleWindow.setOutsideTouchable(true);
		view.findViewById(R.id.tv_double_choose_finish).setOnClickListener(this);
		view.findViewById(R.id.tv_double_choose_cancel).setOnClickListener(this);
		((TextView) view.findViewById(R.id.tv_double_choose_title)).setText(R.string.invite_area_hint);
		mDoubleChooser = (DoubleSpinner) view.findViewById(R.id.dp_date_picker);
		mParentPicker = mDoubleChooser.getParentPicker();
		mSubPicker = mDoubleChooser.getSubPicker();
		String[] stringArray = getResources().getStringArray(R.array.province_array);
		String[] provinceCodes = getResources().getStringArray(R.array.province_code);
		// Name and code arrays are paired by index, so province_code must hold at least as many
		// entries as province_array.
		for (int i = 0; i < stringArray.length; i++) {
			AreaBean bean = new AreaBean(stringArray[i], provinceCodes[i]);
			provinceList.add(bean);
		}
		mParentPicker.setData(provinceList);
		mParentPicker.setDefault(0);
		mParentPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
			@Override
			public void endSelect(int id, String value, String text) {
				// cityCode still holds the previous province's city until one is picked in the sub
				// picker; the prefix check on finish catches that mismatch.
				provinceCode = value;
				mProvince = provinceList.get(id);
				mMexModel.findCitysByCode(value, mFindCityObserver);
			}
			
			@Override
			public void selecting(int id, String value, String text) {
			
			}
		});
		mSubPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
			@Override
			public void endSelect(int id, String value, String text) {
				// id indexes cityByCode, which onParse keeps equal to the sub picker's data.
				mCity = cityByCode.get(id);
				cityCode = value;
			}
			
			@Override
			public void selecting(int id, String value, String text) {
			
			}
		});
		mProvince = provinceList.get(0);
		mMexModel.findCitysByCode(provinceCode, mFindCityObserver);
	}

	@OnClick({R.id.tv_area, R.id.btn_get, R.id.tv_header_left_btn})
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.botton_ok:
				mDialog.dismiss();
				break;
			case R.id.tv_header_left_btn:
				// Coming from the browser but not from an invite opens UINavi; any other case sets
				// isNeedClear to "YES" before finishing.
				if("YES".equals(AppContext.isFromBrowser)&&!"YES".equals(AppContext.isFromInvite)) {
					startActivity(new Intent(this, UINavi.class));
					finish();
				}else {
					AppContext.isNeedClear="YES";
					finish();
				}
				break;
			case R.id.btn_get:
				// Both conditions must hold, so a tap while a request is pending or with a failing
				// field does nothing.
				if (!isSending && mVerifyFrame.verify()) {
					isSending = true;
					Tools.showDialog(this);
					Map<String, String> params = new HashMap<>();
					params.put("linkMan", Tools.s(mEtPerson));
					params.put("sPhone", Tools.s(mEtPhone));
					params.put("location", Tools.s(mTvArea));
					params.put("address", Tools.s(mEtDetailedAddress));
					// Fixed values sent with every request; only the four form fields vary.
					params.put("discountType", "1");
					params.put("posPrice", "0.0");
					mMesModel.posSale(params, mSaveObserver);
				}
				break;
			
			case R.id.tv_area:
				mDoubleWindow.showAtLocation(mVLine, Gravity.CENTER, 0, 0);
				break;
			
			case R.id.tv_double_choose_cancel:
				if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
					mDoubleWindow.dismiss();
				}
				break;
			
			case R.id.tv_double_choose_finish:
				UIHelper.hideInputMethod(this);
				// Example: provinceCode "12" with cityCode "1203" passes, while "1105" shows the
				// error and returns, leaving the popup open.
				if (!cityCode.startsWith(provinceCode)) {
					Tools.showNotify(this, getString(R.string.error_code_hint));
					return;
				}
				// Province and city texts are joined with no separator, and this text is what
				// btn_get later sends as location.
				mTvArea.setText(mProvince.getText() + mCity.getText());
				mDoubleWindow.dismiss();
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open popup takes the back press and returns true, so the activity stays.
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
				return true;
			} else {
				// Same navigation as the header back button, after which the key still goes on to
				// super.onKeyDown.
				if("YES".equals(AppContext.isFromBrowser)&&!"YES".equals(AppContext.isFromInvite)) {
					startActivity(new Intent(this, UINavi.class));
					finish();
				}else {
					AppContext.isNeedClear="YES";
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode,  event);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the success dialog, whichever way it happens, ends the activity.
		finish();
	}
	
	@Override
	public void destroy() {
		// Nulling after destroy drops the reference the frame was registered with.
		mVerifyFrame.destroy();
		mVerifyFrame = null;
	}
	
	/**
	 * 查询城市
	 */
	private SimpleObserver<City> mFindCityObserver = new SimpleObserver<City>() {
		@Override
		public void onCompleted() {
		
		}
		
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			Tools.showNotify(getApplicationContext(), getResources().getString(R.string.error_final_server));
		}
		
		@Override
		public void onParse(City data) {
			// A null or empty list leaves the previous cities and picker selection in place.
			if (data.data != null && !data.data.isEmpty()) {
				cityByCode.clear();
				cityByCode.addAll(data.data);
				mSubPicker.setData(data.data);
				mSubPicker.setDefault(0);
			}
		}
	};
	
	private SimpleObserver<JSONEntity<LeFuPayReq>> mSaveObserver = new SimpleObserver<JSONEntity<LeFuPayReq>>() {
		@Override
		public void onCompleted() {
			// Only closes the loading dialog; isSending is reset in onError and onParse.
			Tools.closeDialog();
		}
		
		@Override
		public void onError(Throwable e) {
			Tools.closeDialog();
			isSending = false;
			Tools.showNotify(getApplicationContext(), getResources().getString(R.string.error_final_server));
		}
		
		@Override
		public void onParse(JSONEntity<LeFuPayReq> data) {
			Tools.closeDialog();
			isSending = false;
			// Success is a string compared without case, so "TRUE" and "true" both finish the
			// screen.
			if ("true".equalsIgnoreCase(data.getSuccess())) {
				Tools.showNotify("上送收货信息成功");
				AppContext.isNeedClear="YES";
				finish();
			} else {
				Tools.showNotify(getApplicationContext(), data.getReason());
			}
		}
	};

	@Override
	public void onAllowSubmit(boolean allowSubmit) {
		// The get button's enabled state follows VerifyFrame's overall result.
		mBtnGet.setEnabled(allowSubmit);
	}
	
	@Override
	public boolean verify(int id, String value) {
		switch (id) {
			case R.id.et_phone:
				// Phone needs at least 11 characters, all digits: 10 characters fail here, and 11
				// with one letter fail the pattern below.
				if (TextUtils.isEmpty(value) || value.length() < 11) {
					Tools.showNotify(getApplicationContext(), getString(R.string.invite_phone_error));
					return false;
				} else {//判断是否为数字
					// matches() tests the whole string, so "[0-9]*" accepts digits only.
					Pattern pattern = Pattern.compile("[0-9]*");
					Matcher isNum = pattern.matcher(value);
					if (!isNum.matches()) {
						Tools.showNotify(getApplicationContext(), getString(R.string.invite_phone_error));
						return false;
					}
				}
				break;
			case R.id.et_tv_detailed_address:
				// The detailed address must be at least 5 characters.
				if (TextUtils.isEmpty(value) || value.length() < 5) {
					Tools.showNotify(getApplicationContext(), getString(R.string.invite_detailed_address_error));
					return false;
				}
				break;
			
		}
		// Ids without a case, and checks that pass, return true.
		return true;
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Responses are only logged; no UI reacts to them.
		A.e(baseResp.toString());
	}
}
