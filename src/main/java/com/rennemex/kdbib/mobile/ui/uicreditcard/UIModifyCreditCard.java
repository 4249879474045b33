/*
 * Activity that edits a saved credit card. initViews reads the card from the "bankItem" extra,
 * fills the form and hides the ID-suffix row when the card has no suffix. A full-screen popup with
 * a picker of days 1 to 28 serves both the bill-date field and the repayment-date field. mTvTarget
 * records which of the two fields opened the popup, and the finish button writes the chosen day
 * into that field. VerifyFrame switches the next button on or off through onAllowSubmit. On next,
 * the form values are copied into the card bean and sent as an UPDATE request, and mBindObserver
 * returns the updated bean to the caller when the request succeeds.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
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
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.ScrollerObjectPicker;
import com.rennemex.merchantedition.kdbib.mobile.widget.SingleSpinner;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIModifyCreditCard extends BaseActivity implements VerifyFrame.OnAllowSubmitListener, VerifyFrame.OnErrorListener {


    @Verify
    @BindView(R.id.tv_card_no)
    TextView mTvCardNo;
    @BindView(R.id.v_line)
    View mVLine1;
    @Verify
    @BindView(R.id.et_person_name)
    EditText mEtPersonName;
    @BindView(R.id.tv_person_name_label)
    TextView mTvNameLabel;
    @Verify
    @BindView(R.id.et_card_idcard)
    EditText mEtIdCard;
    @Verify
    @BindView(R.id.tv_card_bill)
    TextView mTvBill;
    @Verify
    @BindView(R.id.tv_card_bank)
    TextView mTvBank;
    @Verify
    @BindView(R.id.tv_card_repayment)
    TextView mTvRepayment;
    @BindView(R.id.btn_next)
    Button mBtnNext;


    @BindView(R.id.tv_card_idcard)
    TextView mTvIdCardLabel;
    private VerifyFrame mVerifyFrame;
    /**
     * The date field the popup is editing at the moment; onClick sets it before showing the popup
     * and reads it when finish is pressed.
     */
    private TextView mTvTarget;
    private PopupWindow mSingleWindow;
    private ScrollerObjectPicker mSinglePicker;
    private MobileExtraserverModel mMes;
    private CreditCardListInfo.CardInfoBean mCardBean;
    private TextView mTvPopTitle;
    /**
     * Filled once in initPopWindow in picker order, so the picker's selected index is also an
     * index into this list.
     */
    List<DialogListViewEntity> mDateArray = new ArrayList<>();
    /**
     * Handles the reply to creditCardBind sent from the next button.
     */
    private SimpleObserver<JSONEntity> mBindObserver = new SimpleObserver<JSONEntity>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(),
                    getString(R.string.network_request_error));
        }

        @Override
        public void onParse(JSONEntity json) {
            // The dialog is closed before the branch on the code, so every outcome ends with it
            // closed.
            Tools.closeDialog();
            String code = json.getCode();
            // On success the updated bean goes back under the same "bankItem" key it arrived with,
            // so the caller can read it with the same key.
            if ("0000".equals(code)) {
                Tools.showNotify(getApplicationContext(),
                        getString(R.string.credit_card_update_success));
                Intent intent = new Intent();
                intent.putExtra("bankItem", mCardBean);
                setResult(RESULT_OK,intent);
                finish();
            } else if ("E0".equals(code) || "23".equals(code)) {
                AppContext.logout(getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), UILogin.class);
                startActivity(intent);
                AppManager.getInstance().exit();
            } else {
                // Any other code shows the server's own message and keeps the screen open for
                // another try.
                Tools.showNotify(getApplicationContext(), json.getMsg());
            }
        }
    };

    @Override
    public void initViews() {
        // The popup is built before anything else, because the click and destroy paths use
        // mSingleWindow without checking it.
        initPopWindow();
        setTitle(R.string.credit_card_modify_title);
        Tools.figureCount(this, "load_my_credit_card_edit");
        // mVLine is declared in the base class and is not mVLine1; it is the anchor the popup
        // drops down from.
        mVLine.setVisibility(View.VISIBLE);
        mMes = MobileExtraserverModel.getInstance();
        mCardBean = (CreditCardListInfo.CardInfoBean) getIntent().getSerializableExtra("bankItem");
        if (mCardBean != null) {
            // The suffix counts as absent when it is null, empty or the literal text "null".
            if (mCardBean.idNoSuffixSix != null&&!"null".equals(mCardBean.idNoSuffixSix)&&!"".equals(mCardBean.idNoSuffixSix)) {
                mEtIdCard.setText(mCardBean.idNoSuffixSix);
            } else {
                // Without a suffix the row is disabled and hidden, and its label keeps its place
                // in the layout but is given a height of 0.
                mEtIdCard.setEnabled(false);
                mVLine1.setVisibility(View.GONE);
                mEtIdCard.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = mTvIdCardLabel.getLayoutParams();
                layoutParams.height = 0;
                mTvIdCardLabel.setLayoutParams(layoutParams);
            }
            mTvBank.setText(mCardBean.bankName);
            mTvBill.setText(mCardBean.billDate);
            mTvCardNo.setText(mCardBean.bankCardNo);
            // A holder name from the card is shown read-only; when there is none, the field
            // becomes editable and is recolored.
            if (mCardBean.holderName != null) {
                mEtPersonName.setText(mCardBean.holderName);
                mEtPersonName.setEnabled(false);
            } else {
                mEtPersonName.setEnabled(true);
                mTvNameLabel.setTextColor(getResources().getColor(R.color._333333));
                mEtPersonName.setTextColor(getResources().getColor(R.color._333333));
            }
            mTvRepayment.setText(mCardBean.paymentDueDate);
        }
        // VerifyFrame is set up after the fields are filled, so its first check sees the prefilled
        // values.
        mVerifyFrame = new VerifyFrame();
        mVerifyFrame.register(this);
        mVerifyFrame.setOnAllowSubmitListener(this);
        mVerifyFrame.setOnErrorListener(this);
    }

    @Override
    @OnClick({R.id.tv_card_bill_label, R.id.tv_card_repayment_label, R.id.tv_card_bill, R.id.tv_card_repayment, R.id.btn_next})
    public void onClick(View view) {
        // The base class handles the click first; the switch below then handles only this screen's
        // ids.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_card_bill_label:
            case R.id.tv_card_bill:
                // The label and the value both open the same popup for the same target field.
                mTvTarget = mTvBill;
                mSingleWindow.showAsDropDown(mVLine);
                mTvPopTitle.setText(R.string.credit_card_choice_bill);
                break;
            case R.id.tv_card_repayment_label:
            case R.id.tv_card_repayment:
                mTvTarget = mTvRepayment;
                mSingleWindow.showAsDropDown(mVLine);
                mTvPopTitle.setText(R.string.credit_card_choice_repayment);
                break;
            case R.id.tv_single_choose_finish:
                // The picker index selects the entry; for index 4, the field shows "05" and stores
                // "5" as its tag.
                int selectedDate = mSinglePicker.getSelected();
                DialogListViewEntity date = mDateArray.get(selectedDate);
                mTvTarget.setText(date.getText());
                mTvTarget.setTag(date.getId());
                // falls through to close the popup
            case R.id.tv_single_choose_cancel:
                mSingleWindow.dismiss();
                break;
            case R.id.btn_next:
                // The request is sent only when the verify check passes.
                if (mVerifyFrame.verify()) {
                    Map<String, String> map = new HashMap<>();
                    // The bean is updated in place, so the object returned on success holds the
                    // edited values.
                    mCardBean.holderName = Tools.s(mEtPersonName);
                    // The displayed text is sent, so a bill day of 5 goes out as "05" and not as
                    // the tag "5".
                    mCardBean.billDate = Tools.s(mTvBill);
                    mCardBean.paymentDueDate = Tools.s(mTvRepayment);
                    mCardBean.idNoSuffixSix = Tools.s(mEtIdCard);
                    map.put("bankCode", mCardBean.bankCode);
                    map.put("bankName", mCardBean.bankName);
                    map.put("bankCardNo", mCardBean.bankCardNo);
                    map.put("holderName", mCardBean.holderName);
                    map.put("billDate", mCardBean.billDate);
                    map.put("operateType", "UPDATE");
                    map.put("paymentDueDate", mCardBean.paymentDueDate);
                    // The ID suffix is sent only when the card's hasIdentityCard flag is exactly
                    // "Y".
                    if ("Y".equals(mCardBean.hasIdentityCard)) {
                        map.put("idNoSuffixSix", mCardBean.idNoSuffixSix);
                    }
                    mMes.creditCardBind(map, mBindObserver);
                }
                break;
        }
    }

    /**
     * Builds the shared date popup once; it needs no per-field state because mTvTarget is set on
     * each open.
     */
    private void initPopWindow() {
        View viewDate = LayoutInflater.from(this).inflate(R.layout.dialog_single_choose, null);
        SingleSpinner datePicker = (SingleSpinner) viewDate.findViewById(R.id.dp_date_picker);
        // The popup covers the whole screen and is not focusable; a tap outside its content can
        // close it.
        mSingleWindow = new PopupWindow(viewDate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        mSingleWindow.setOutsideTouchable(true);
        // The popup's buttons are not in the activity layout, so they are wired here to the same
        // onClick switch.
        viewDate.findViewById(R.id.tv_single_choose_finish).setOnClickListener(this);
        viewDate.findViewById(R.id.tv_single_choose_cancel).setOnClickListener(this);
        mTvPopTitle = (TextView) viewDate.findViewById(R.id.tv_single_choose_title);
        mSinglePicker = datePicker.getChooser();
        // Numbers below 10 are padded for display while the id stays unpadded: 7 gives "07" and
        // "7", and 15 gives "15" and "15".
        for (int i = 1; i <= 28; i++) {
            if (i < 10) {
                mDateArray.add(new DateEntity("0" + i, "" + i));
            } else {
                mDateArray.add(new DateEntity("" + i, "" + i));
            }
        }
        mSinglePicker.setData(mDateArray);
        // The picker starts on index 0, which is "01".
        mSinglePicker.setDefault(0);

    }

    @Override
    public void destroy() {
        // An open popup is closed on destroy so it does not outlive the activity's window.
        if (mSingleWindow.isShowing()) {
            mSingleWindow.dismiss();
        }
    }

    @Override
    public void onError(View view, int rightId) {

    }

    @Override
    public void onAllowSubmit(boolean allow) {
        // The next button is enabled only while VerifyFrame reports that the form may be
        // submitted.
        mBtnNext.setEnabled(allow);

    }

    /**
     * A picker entry: text is what the field shows, and id is what is stored as the field's tag.
     */
    class DateEntity extends DialogListViewEntity {
        private String text;
        private String id;

        DateEntity(String text, String id) {
            this.text = text;
            this.id = id;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_modify_credit_card;
    }
}
