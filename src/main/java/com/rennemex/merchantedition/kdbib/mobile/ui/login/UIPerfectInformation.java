/*
 * Collects a merchant's name, ID number, bank card, three photos, bank, province and city, and
 * branch, then submits them in one request. initViews restores a saved draft from AppContext,
 * builds the two picker popups, asks the server for the bank list and wires the field listeners;
 * onPause writes the draft back, so input survives leaving the screen. Each finished section sets
 * an isFinish flag, and checkisEmpty turns on the finish button only when all flags are set and
 * the three text fields are filled. Server checks of the ID, card and area set isCheck flags
 * through their callbacks, and submission goes out only on a finish tap when all three are already
 * set.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;
import com.rennemex.merchantedition.kdb.mobile.Entity.BankInfoEntity;
import com.rennemex.kdbib.okhttp.responseBean.BankName;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.client.bean.extra.AreaBean;
import com.rennemex.merchantedition.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.model.MobilelrModel;
import com.rennemex.merchantedition.kdbib.mobile.service.BindCustomerService;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISearchBranch;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.widget.DoubleSpinner;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;
import com.rennemex.merchantedition.kdbib.mobile.widget.SingleSpinner;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.City;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MePerfectInfoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UIPerfectInformation extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener, TextWatcher {
	/**
	 * Used only as a case label in mHandler, where it does nothing.
	 */
	private final int NET_CONN_FAILED = 1;
	private CustomerAppModel mModel;
	MobilelrModel mMobilelrModel;
	private ExpandableEditText mEtName;
	private ExpandableEditText mEtIdCard;
	private ExpandableEditText mEtBankCard;
	private DoubleSpinner mDoubleChooser;
	private SingleSpinner mSinglechooser;
	private ScrollerObjectPicker mSinglePicker;
	private ScrollerObjectPicker mParentPicker;
	private ScrollerObjectPicker mSubPicker;
	private PopupWindow mDoubleWindow;
	private PopupWindow mSingleWindow;
	private TextView mTvBranch;
	private TextView mTvOpenBank;
	private TextView mTvPhoto;
	private TextView mTvOpenProvince;
	private TextView mBtFinish;
	/**
	 * These four flags mark the photo, bank, branch and province sections as done; checkisEmpty
	 * needs all four plus the three non-empty text fields.
	 */
	private boolean isFinishPic;
	private boolean isFinishOpenBank;
	private boolean isFinishBranch;
	private boolean isFinishProvince;
	/**
	 * bankCode comes from the chosen bank list entry or from the card lookup, and areaCode from
	 * the chosen city; both go to UISearchBranch and to the submission.
	 */
	private String bankCode;
	private String areaCode;
	private String branchesBank;
	/**
	 * Paths returned by UITakePhotos under request 1001; on submit each is wrapped in a File.
	 */
	private String compressPath1;
	private String compressPath2;
	private String compressPath3;
	private String mProvince;
	private String mCity;
	private String mBankName; // 开户行名称
	private String cnapsNo;// 代理银行行号
	private MePerfectInfoBean info;
	private MobileExtraserverModel model;
	private boolean init;
	/**
	 * provinceCode, cityCode and bankId are picker positions used as list indices, not server
	 * codes; onPause saves them so the pickers reopen at the same rows.
	 */
	private int provinceCode;
	private int cityCode;
	private int bankId;
	/**
	 * Set to true only by the matching callbacks below; the ID and card flags are cleared again
	 * whenever their field text changes.
	 */
	private boolean isCheckIdCardSuc;
	private boolean isCheckBankCardSuc;
	private boolean isCheckAreaSuc;

	/**
	 * A null response does nothing, so the screen stays open; a non-null one starts
	 * BindCustomerService, sets AppContext.isAuditing, shows a notice and closes the activity.
	 */
	private GenericsCallback2<JSONEntity<Object>> mPerfectInfoCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				Intent bind_intent = new Intent(UIPerfectInformation.this,
						BindCustomerService.class);
				startService(bind_intent);
				AppContext.isAuditing = true;
				MeTools.showNotify(UIPerfectInformation.this, "完善用户信息成功");
				UIPerfectInformation.this.finish();
			}
		}
	};

	/**
	 * Runs after checkIdCard, which is sent on blur of the ID field or on a finish tap; a non-null
	 * response counts as passed.
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckIdCardCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				isCheckIdCardSuc = true;
			}
		}
	};

	/**
	 * Runs after checkBankCard, sent on blur of the card field or on a finish tap.
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckBankCardCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				isCheckBankCardSuc = true;
			}
		}
	};

	/**
	 * Runs after checkArea, sent when a city is confirmed or on a finish tap.
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckAreaCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				isCheckAreaSuc = true;
			}
		}
	};

	/**
	 * 获取列表的数据
	 */
	private ArrayList<AreaBean> provinceList = new ArrayList<>();

	private ArrayList<BankName> banklist = new ArrayList<>();

	/**
	 * Null until the first getCity lookup that returns cities is applied; afterwards it holds the
	 * list currently shown by mSubPicker.
	 */
	private List<City.DataBean> cityByCode;
	private int cityRequest; // city lookups started by getCity
	private int cityLoaded; // the lookup whose cities cityByCode holds
	/**
	 * Requested once from initViews; it replaces banklist, fills the bank picker and moves it to
	 * the position saved in info, which initViews has already set.
	 */
	private GenericsCallback2<JSONEntity<ArrayList<BankName>>> mgetBankListCall = new GenericsCallback2<JSONEntity<ArrayList<BankName>>>() {
		@Override
		public void onResponse(JSONEntity<ArrayList<BankName>> response, int id) {
			if (response != null) {
				banklist = response.getObject();
				mSinglePicker.setData(banklist);
				mSinglePicker.setDefault(info.getBankCurrentLocation());
			}
		}
	};
	/**
	 * Requested from the card field's watcher; only a non-empty agency name fills the bank label,
	 * marks the bank as chosen and derives bankCode from the provider code. The button state is
	 * checked again at the next checkisEmpty call.
	 */
	private GenericsCallback2<BankInfoEntity<BankInfoBean>> getBankCardInfoCall = new GenericsCallback2<BankInfoEntity<BankInfoBean>>() {
		@Override
		public void onResponse(BankInfoEntity<BankInfoBean> response, int id) {
			if (response != null) {
				BankInfoBean infoBean = response.getBusData();
				if (infoBean.getAgencyName() != null
						&& !infoBean.getAgencyName().isEmpty()) {
					mTvOpenBank.setText(infoBean.getAgencyName());
					isFinishOpenBank = true;
					mBankName = infoBean.getAgencyName();
					bankCode = MeTools.getCodeByBankName(infoBean
							.getProviderCode());
					MeA.i("bankCode====" + bankCode);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and mModel created before initViews, which looks up views and may
		// later call getCity, which uses mModel.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_perfect_information);
		mModel = new CustomerAppModel(this);
		initViews();
	}

	/**
	 * Order matters here: info must be loaded before initPopWindow, which reads the saved province
	 * position from it, and the flags must be set before checkisEmpty can enable the button.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.tv_header_title))
				.setText(getString(R.string.perfect_infomation_title));
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		mEtName = (ExpandableEditText) findViewById(R.id.et_prefect_information_name);
		mEtIdCard = (ExpandableEditText) findViewById(R.id.et_prefect_information_idcard);
		mEtBankCard = (ExpandableEditText) findViewById(R.id.et_prefect_information_bank_card_no);
		mEtBankCard.setOnClickListener(this);
		mEtIdCard.setOnClickListener(this);
		mTvBranch = (TextView) findViewById(R.id.tv_prefect_information_choose_branch);
		mTvOpenBank = (TextView) findViewById(R.id.tv_prefect_information_choose_open_bank);
		mTvPhoto = (TextView) findViewById(R.id.tv_prefect_information_choose_photo);
		mTvOpenProvince = (TextView) findViewById(R.id.tv_prefect_information_choose_province);

		mTvBranch.setOnClickListener(this);
		mTvOpenBank.setOnClickListener(this);
		mTvPhoto.setOnClickListener(this);
		mTvOpenProvince.setOnClickListener(this);
		mEtIdCard.addTextChangedListener(this);
		mEtBankCard.addTextChangedListener(this);
		mEtName.addTextChangedListener(this);
		mBtFinish = (TextView) findViewById(R.id.bt_prefect_information_finish);
		mBtFinish.setOnClickListener(this);
		// The finish button starts gray and unclickable until checkisEmpty finds everything
		// filled.
		mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
		mBtFinish.setClickable(false);
		info = AppContext.getMePerfectInfo();
		if (info == null) {
			info = new MePerfectInfoBean();
		}
		initPopWindow();

		// These setText calls fire the activity's own watcher, so checkisEmpty runs while every
		// flag is still false and the button stays off. The ID and card watchers are added later,
		// so restoring text here does not clear check flags or start a card lookup.
		mEtName.setText(info.getSaveName());
		mEtIdCard.setText(info.getSaveIdCard());
		mEtBankCard.setText(info.getSaveBankCard());
		mTvBranch.setText(info.getSaveBranch());
		mTvOpenBank.setText(info.getSaveOpenBank());
		if (!TextUtils.isEmpty(info.getSaveProvince())
				&& !TextUtils.isEmpty(info.getSaveCity())) {
			mTvOpenProvince.setText(info.getSaveProvince()
					+ info.getSaveCity());
		}
		// The three labels get the title color whether or not a saved value was restored.
		mTvBranch.setTextColor(getResources().getColor(R.color.title_text));
		mTvOpenBank.setTextColor(getResources().getColor(R.color.title_text));
		mTvOpenProvince
				.setTextColor(getResources().getColor(R.color.title_text));

		bankCode = info.getBankCode();
		areaCode = info.getAreaCode();
		branchesBank = info.getSaveBranch();
		compressPath1 = info.getSavePhotopath1();
		compressPath2 = info.getSavePhotopath2();
		compressPath3 = info.getSavePhotopath3();
		mProvince = info.getSaveProvince();
		mCity = info.getSaveCity();
		cnapsNo = info.getSaveCnapsNo();
		// Photos count as done only when all three saved paths are non-empty; one or two restored
		// paths leave the section open.
		if (!TextUtils.isEmpty(info.getSavePhotopath1())
				&& !TextUtils.isEmpty(info.getSavePhotopath2())
				&& !TextUtils.isEmpty(info.getSavePhotopath3())) {
			mTvPhoto.setText(getString(R.string.take_photos_finish));
			mTvPhoto.setTextColor(getResources().getColor(R.color.title_text));
			isFinishPic = true;
		}
		// An empty string or a null value means not chosen.
		if (!TextUtils.isEmpty(bankCode)) {
			isFinishOpenBank = true;
		}
		if (!TextUtils.isEmpty(areaCode)) {
			isFinishProvince = true;
		}
		if (!TextUtils.isEmpty(branchesBank)) {
			isFinishBranch = true;
			// Only the branch case re-checks the button, and it runs after the bank and province
			// flags above are set.
			checkisEmpty();
		}
		// The models are created after the draft is restored, so mgetBankListCall can read info's
		// saved bank position.
		model = new MobileExtraserverModel(this);
		mMobilelrModel = new MobilelrModel(this);
		model.getBankList(mgetBankListCall);
		// The ID check runs when the field loses focus, if the text passes the local format rule.
		// isCheckIdCardSuc is cleared whenever the number is edited, so a changed number is
		// checked again.
		mEtIdCard.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isCheckIdCardSuc = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEtIdCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on blur only; an empty field or one failing MeTools.isIDCard sends no
				// request.
				if (!hasFocus) {
					if (!"".equals(MeTools.s(mEtIdCard))
							&& MeTools.isIDCard(MeTools.s(mEtIdCard))) {
						model.checkIdCard(MeTools.s(mEtIdCard), mcheckIdCardCall);
					}
				}
			}
		});
		// Same as the ID card: the server check runs on blur only for a locally valid number, and
		// its success flag is cleared whenever the number changes.
		mEtBankCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!"".equals(MeTools.s(mEtBankCard))
							&& MeTools.checkBankCard(MeTools.s(mEtBankCard))) {
						model.checkBankCard(MeTools.s(mEtBankCard),
								mcheckBankCardCall);
					}
				}
			}
		});

		// Every edit that leaves a number passing MeTools.checkBankCard sends a card info lookup,
		// so a valid number typed further can start several lookups, and each answer with an
		// agency name overwrites the bank label.
		mEtBankCard.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isCheckBankCardSuc = false;
				if (!"".equals(MeTools.s(mEtBankCard))
						&& MeTools.checkBankCard(MeTools.s(mEtBankCard))) {
					model.getBankCardInfo("1", MeTools.s(mEtBankCard),
							getBankCardInfoCall);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only case 1122 acts, showing msg.obj's text as a notice; the other cases do nothing.
			switch (msg.what) {
			case NET_CONN_FAILED:
				break;
			case 1120:
				break;
			case 1122:
				MeTools.showNotify(UIPerfectInformation.this, msg.obj
						.toString());
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			this.finish();
			break;
		case R.id.tv_prefect_information_choose_photo:
			intent = new Intent(this, UITakePhotos.class);
			startActivityForResult(intent, 1001);
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			break;
		case R.id.tv_prefect_information_choose_open_bank:
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			// Tapping the bank label toggles the bank popup.
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
			} else {
				mSingleWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			}

			break;
		case R.id.tv_prefect_information_choose_branch:
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			// Branch search needs both a bank and a province, since it is given bankCode and
			// areaCode; otherwise a hint is shown.
			if (isFinishOpenBank && isFinishProvince) {
				intent = new Intent(this, UISearchBranch.class);
				intent.putExtra("bankCode", bankCode);
				intent.putExtra("areaCode", areaCode);
				startActivityForResult(intent, 2002);
			} else {
				MeTools.showNotify(UIPerfectInformation.this,
						getString(R.string.branch_open_hint));
			}
			break;
		case R.id.tv_prefect_information_choose_province:
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
			} else {
				mDoubleWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.tv_single_choose_cancel:
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
			}
			break;
		case R.id.tv_single_choose_finish:
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
				// The popup closes first; with no bank list loaded, nothing is chosen and the bank
				// stays unset.
				if (banklist == null || banklist.isEmpty()) {
					break;
				}
				mTvOpenBank.setTextColor(getResources().getColor(
						R.color.title_text));
				isFinishOpenBank = true;
				// getSelected is used as an index into banklist, so this relies on the picker
				// holding the same list that mgetBankListCall stored; if the bank list request has
				// not answered yet, banklist is still empty and nothing is chosen.
				bankId = mSinglePicker.getSelected();
				info.setBankCurrentLocation(bankId);
				// The label is set again below from mBankName (the entry's getText), so that value
				// is what stays shown; bankCode is the entry's getId.
				mTvOpenBank.setText(banklist.get(bankId).getBankName());
				mBankName = banklist.get(bankId).getText();
				bankCode = banklist.get(bankId).getId();
				MeA.i("bankCodebankCode======" + bankCode);
				mTvOpenBank.setText(mBankName);
				checkisEmpty();
			}
			break;
		case R.id.tv_double_choose_cancel:
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
			}
			break;
		case R.id.tv_double_choose_finish:
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
				// Refuses when no city list exists, when a newer lookup is still pending, or when
				// the city index is out of range. Example: after the first province loads,
				// cityRequest and cityLoaded are both 1; scrolling to another province makes
				// cityRequest 2, and until that lookup returns cities, cityLoaded stays 1 and
				// confirming is refused.
				if (cityByCode == null || cityLoaded != cityRequest || mSubPicker.getSelected() < 0
						|| mSubPicker.getSelected() >= cityByCode.size()) {
					MeTools.showNotify(UIPerfectInformation.this, getString(R.string.request_city_code_err));
					break;
				}
				mTvOpenProvince.setTextColor(getResources().getColor(
						R.color.title_text));
				isFinishProvince = true;
				// Both positions index the lists behind the pickers: provinceList for the province
				// and cityByCode for the city.
				provinceCode = mParentPicker.getSelected();
				cityCode = mSubPicker.getSelected();
				info.setProvinceCurrentLocation(provinceCode);
				info.setCityCurrentLocation(cityCode);
				mTvOpenProvince.setText(provinceList.get(provinceCode).getText()
						+ cityByCode.get(cityCode).getText());
				// cityByCode is set on the UI thread only when the latest getCity lookup returns
				// cities, so the check above refuses a confirm until it matches the selection.
				areaCode = cityByCode.get(cityCode).getId();
				mProvince = provinceList.get(provinceCode).getText();
				mCity = cityByCode.get(cityCode).getText();
				info.setSaveProvince(mProvince);
				info.setSaveCity(mCity);
				checkisEmpty();
				// The area check is sent at once, so its flag may already be set when the user
				// taps finish.
				model.checkArea(areaCode, mcheckAreaCall);
			}
			break;
		case R.id.bt_prefect_information_finish:
			// checkData validates locally first. Submission happens only if all three check flags
			// are already true at tap time; otherwise the unpassed checks are sent again and
			// nothing is submitted, since their callbacks answer later, so the user has to tap
			// again after they return.
			if (checkData()) {
				if (!isCheckIdCardSuc) {
					model.checkIdCard(MeTools.s(mEtIdCard), mcheckIdCardCall);
				}
				if (!isCheckBankCardSuc) {
					model.checkBankCard(MeTools.s(mEtBankCard),
							mcheckBankCardCall);
				}
				if (!isCheckAreaSuc) {
					model.checkArea(areaCode, mcheckAreaCall);
				}

				if (!isCheckIdCardSuc) {
					model.checkIdCard(MeTools.s(mEtIdCard), mcheckIdCardCall);
				} else if (!isCheckBankCardSuc) {
					model.checkBankCard(MeTools.s(mEtBankCard),
							mcheckBankCardCall);
				} else if (!isCheckAreaSuc) {
					model.checkArea(areaCode, mcheckAreaCall);
				} else {
					// The name text is passed in two argument positions, and the three photo paths
					// become File objects; the progress dialog opens after the request is sent,
					// and mPerfectInfoCall closes the screen on success.
					model.perfectInformation(MeTools.s(mEtName), MeTools.s(mEtIdCard),
							MeTools.s(mEtName), "", mProvince, mCity, areaCode,
							branchesBank, cnapsNo, MeTools.s(mEtBankCard),
							"_singleFixed", bankCode, "pic1", new File(
									compressPath1), "pic1", new File(
									compressPath2), "pic1", new File(
									compressPath3), mPerfectInfoCall);
					MeTools.showDialog(this);
				}
			}

			break;
		case R.id.et_prefect_information_idcard:
			// Tapping the field makes it focusable again, focuses it and opens the soft keyboard.
			mEtIdCard.setFocusable(true);
			mEtIdCard.setFocusableInTouchMode(true);
			mEtIdCard.requestFocus();
			InputMethodManager imm = (InputMethodManager) mEtIdCard
					.getContext().getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEtIdCard, 0);
			break;

		case R.id.et_prefect_information_bank_card_no:
			mEtBankCard.setFocusable(true);
			mEtBankCard.setFocusableInTouchMode(true);
			mEtBankCard.requestFocus();
			InputMethodManager imm1 = (InputMethodManager) mEtBankCard
					.getContext().getSystemService(INPUT_METHOD_SERVICE);
			imm1.showSoftInput(mEtBankCard, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are used, and data is read without a null check. Request 1001
		// returns the three photo paths; request 2002 returns the branch name and its number,
		// which is saved into info at once.
		if (resultCode == RESULT_OK) {
			if (1001 == requestCode) {
				compressPath1 = data.getStringExtra("compressPath1");
				compressPath2 = data.getStringExtra("compressPath2");
				compressPath3 = data.getStringExtra("compressPath3");
				mTvPhoto.setText(getString(R.string.take_photos_finish));
				mTvPhoto.setTextColor(getResources().getColor(
						R.color.title_text));
				isFinishPic = true;
				checkisEmpty();
			} else if (2002 == requestCode) {
				branchesBank = data.getStringExtra("branchesBank");
				cnapsNo = data.getStringExtra("cnapsNo");
				info.setSaveCnapsNo(cnapsNo);
				mTvBranch.setText(branchesBank);
				mTvBranch
						.setTextColor(getResources().getColor(R.color.title_text));
				isFinishBranch = true;
				checkisEmpty();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so the first city list applied after any resume moves to the saved
		// city position instead of the first row.
		init = true;
	}

	private boolean checkData() {
		// Checks run in a fixed order, emptiness in screen order first and then name, ID and card
		// formats; the first failure shows its notice and returns false. The labels are read with
		// MeTools.s, the same as the edit fields.
		if ("".equals(MeTools.s(mEtName))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_name_hint));
			return false;
		} else if ("".equals(MeTools.s(mEtIdCard))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_idcard_hint));
			return false;
		} else if ("".equals(MeTools.s(mEtBankCard))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_bankcard_hint));
			return false;
		} else if ("".equals(MeTools.s(mTvPhoto))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_photo_hint));
			return false;
		} else if ("".equals(MeTools.s(mTvOpenBank))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_open_bank_hint));
			return false;
		} else if ("".equals(MeTools.s(mTvOpenProvince))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_province_hint));
			return false;
		} else if ("".equals(MeTools.s(mTvBranch))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_branch_hint));
			return false;
		} else if (!MeTools.checkNameChese(MeTools.s(mEtName))) {
			MeTools.showNotify(UIPerfectInformation.this,
					getString(R.string.error_name_hint1));
			return false;
		} else if (!MeTools.isIDCard(MeTools.s(mEtIdCard))) {
			MeTools.showNotify(UIPerfectInformation.this,
					UIPerfectInformation.this.getString(R.string.regist_id_card_rules));
			return false;
		} else if (!MeTools.checkBankCard(MeTools.s(mEtBankCard))) {
			MeTools.showNotify(UIPerfectInformation.this,
					UIPerfectInformation.this.getString(R.string.regist_bank_card_rules));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断是否全部是否填写完成，完成设置按钮以及背景色
	 */
	private void checkisEmpty() {
		// The same test runs after each text change and after each section is completed, switching
		// both the background and clickability together.
		if (!"".equals(MeTools.s(mEtName))
				&& !"".equals(MeTools.s(mEtIdCard))
				&& !"".equals(MeTools.s(mEtBankCard))
				&& isFinishPic
				&& isFinishOpenBank && isFinishProvince && isFinishBranch) {
			mBtFinish
					.setBackgroundResource(R.drawable.selector_button_manage_bg);
			mBtFinish.setClickable(true);
		} else {
			mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
			mBtFinish.setClickable(false);
		}
	}

	@Override
	protected void onPause() {
		// Copies every current value, including picker positions, into info and stores it through
		// AppContext.setMePerfectInfo, which initViews reads back on the next creation.
		super.onPause();
		// 退出当前页面保存数据
		info.setSaveName(MeTools.s(mEtName));
		info.setSaveIdCard(MeTools.s(mEtIdCard));
		info.setSavePhotopath1(compressPath1);
		info.setSavePhotopath2(compressPath2);
		info.setSavePhotopath3(compressPath3);
		info.setSaveBankCard(MeTools.s(mEtBankCard));
		info.setSaveOpenBank(MeTools.s(mTvOpenBank));
		info.setSaveProvince(mProvince);
		info.setSaveCity(mCity);
		info.setSaveBranch(MeTools.s(mTvBranch));
		info.setSaveCnapsNo(cnapsNo);
		info.setBankCode(bankCode);
		info.setAreaCode(areaCode);
		info.setBankCurrentLocation(bankId);
		info.setProvinceCurrentLocation(provinceCode);
		info.setCityCurrentLocation(cityCode);
		AppContext.setMePerfectInfo(this, info);
	}

	/**
	 * Builds two full-screen popups that are not focusable and close on outside touches; the
	 * activity handles their finish and cancel buttons in onClick.
	 */
	public void initPopWindow() {
		View singleChoose = LayoutInflater.from(this).inflate(
				R.layout.me_dialog_single_choose, null);

		mSingleWindow = new PopupWindow(singleChoose, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT,false);
		mSingleWindow.setOutsideTouchable(true);
		singleChoose.findViewById(R.id.tv_single_choose_finish)
				.setOnClickListener(this);
		singleChoose.findViewById(R.id.tv_single_choose_cancel)
				.setOnClickListener(this);
		((TextView) singleChoose.findViewById(R.id.tv_single_choose_title))
				.setText("请选择开户行");
		mSinglechooser = (SingleSpinner) singleChoose
				.findViewById(R.id.dp_date_picker);
		mSinglePicker = mSinglechooser.getChooser();

		View doubleChoose = LayoutInflater.from(this).inflate(
				R.layout.me_dialog_double_choose, null);

		mDoubleWindow = new PopupWindow(doubleChoose,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,false);
		mDoubleWindow.setOutsideTouchable(true);
		doubleChoose.findViewById(R.id.tv_double_choose_finish)
				.setOnClickListener(this);
		doubleChoose.findViewById(R.id.tv_double_choose_cancel)
				.setOnClickListener(this);
		((TextView) doubleChoose.findViewById(R.id.tv_double_choose_title))
				.setText("请选择开户省市");
		mDoubleChooser = (DoubleSpinner) doubleChoose
				.findViewById(R.id.dp_date_picker);
		mParentPicker = mDoubleChooser.getParentPicker();
		mSubPicker = mDoubleChooser.getSubPicker();

		/**
		 * 获取数据并且将数据填入集合
		 */
		String[] stringArray = getResources().getStringArray(
				R.array.province_array);

		String[] stringArray1 = getResources().getStringArray(
				R.array.province_code);
		// The two resource arrays are paired by index, name with code, so province_code must hold
		// at least as many entries as province_array.
		for (int i = 0; i < stringArray.length; i++) {
			provinceList.add(new AreaBean(stringArray[i], stringArray1[i]));
		}
		mParentPicker.setData(provinceList);

		mParentPicker
				.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
					@Override
					public void endSelect(int id, String text, String code) {
						// The selected row's text is what getCity receives as its argument.
						getCity(text);
					}

					@Override
					public void selecting(int id, String text, String code) {

					}
				});

		mSubPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
			@Override
			public void endSelect(int id, String text, String code) {

			}

			@Override
			public void selecting(int id, String text, String code) {
			}
		});

		mSinglePicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
			@Override
			public void endSelect(int id, String text, String code) {
			}

			@Override
			public void selecting(int id, String text, String code) {

			}
		});
		// Moves the province picker to the position saved in info.
		mParentPicker.setDefault(info.getProvinceCurrentLocation());
	}

	private void getCity(final String provinceCode) {
		// The counter is raised on the UI thread before the lookup starts, so every lookup gets a
		// unique number and only the newest may apply its result.
		final int request = ++cityRequest;
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on AppContext.mPool so the lookup stays off the UI thread; the result is
				// used without a null check.
				final List<City.DataBean> cities = mModel.getCityByCode(provinceCode);
				// An empty result leaves the city picker showing the previous province's cities,
				// and cityByCode stays unmatched, so confirming is refused.
				if (!cities.isEmpty()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Drops a stale answer. Example: lookups 3 and 4 are in flight and 3
							// returns after 4; cityRequest is 4, so 3's cities are discarded.
							if (request != cityRequest) {
								return;
							}
							cityByCode = cities;
							cityLoaded = request;
							mSubPicker.setData(cityByCode);

							// init is used up by the first list applied, so later province changes
							// move the city picker to row 0.
							if (init) {
								init = false;
								mSubPicker
										.setDefault(info.getCityCurrentLocation());
							} else {
								mSubPicker.setDefault(0);
							}
						}
					});
				}

			}
		});
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shared watcher of the name, ID and card fields; each edit re-evaluates the finish
		// button.
		checkisEmpty();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
