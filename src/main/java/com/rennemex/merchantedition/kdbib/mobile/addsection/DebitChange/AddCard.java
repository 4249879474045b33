/*
 * Builds the replacement for one settlement card and submits the whole card list with it. onCreate
 * takes the list from AppContext.mTraceMyDebitCardRes and the index from the "wich" extra. The
 * bank comes from a fixed list, province and city from two chained reqProvinceOrCitys requests,
 * and the branch from UISearchBranch. An earlier choice clears the later ones, so a chosen branch
 * matches the current bank and city. commit checks each choice, copies the old card's other fields
 * into a new DebCars and sends a copied list; the answer opens MyDebitCardsRusult and ends this
 * screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.merchantedition.kdbib.mobile.addsection.MeModel.MeBankModel;
import com.rennemex.kdbib.mobile.client.bean.extra.DialogListViewEntity;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.ui.UISearchBranch;
import com.rennemex.merchantedition.kdbib.mobile.utils.ProgressBarForNet;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算卡变更: the new card for the settlement card at index "wich" of AppContext.mTraceMyDebitCardRes
 * (card number, bank, province and city, branch), sent as the card change request; the answer opens
 * MyDebitCardsRusult.
 */
public class AddCard extends ParentActivity implements View.OnClickListener {
    private static final int SEARCH_BRANCH = 1;

    private MobileExtraserverModel mMesModel;
    private ProgressBarForNet bar;
    /**
     * Shared list from AppContext; it must be loaded before this screen opens, and this class only
     * reads it and never replaces an entry.
     */
    private ArrayList<DebCars> cards;
    /**
     * Index of the card being replaced: it picks the holder shown, the old values copied and the
     * slot in the sent list.
     */
    private int which;
    private EditText mCardNo;
    private TextView mBank, mArea, mBranch;
    private BankBean bank;
    private Province province, city;
    private String branchName, branchCode, clearingBankCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_add_card);
        mMesModel = new MobileExtraserverModel(this);
        bar = new ProgressBarForNet(this);
        cards = AppContext.mTraceMyDebitCardRes.data;
        // parseInt throws when "wich" is missing or not a number, and an index outside the list
        // makes cards.get throw, so the caller must pass a valid index as a string.
        which = Integer.parseInt(getIntent().getStringExtra("wich"));

        ((TextView) findViewById(R.id.main_head_title)).setText("变更结算卡");
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.add_card_holder)).setText(cards.get(which).cardholder);
        mCardNo = (EditText) findViewById(R.id.add_card_no);
        mBank = (TextView) findViewById(R.id.add_card_bank);
        mArea = (TextView) findViewById(R.id.add_card_area);
        mBranch = (TextView) findViewById(R.id.add_card_branch);
        mBank.setOnClickListener(this);
        mArea.setOnClickListener(this);
        mBranch.setOnClickListener(this);
        findViewById(R.id.add_card_cmit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.add_card_bank:
                // Rebuilt from MeBankModel on every tap, one entry per constant.
                List<BankBean> banks = new ArrayList<BankBean>();
                for (MeBankModel model : MeBankModel.values()) {
                    banks.add(bankOf(model));
                }
                choose("开户银行", banks, new Chosen<BankBean>() {
                    @Override
                    public void on(BankBean item) {
                        bank = item;
                        mBank.setText(item.getText());
                        // A branch found for the earlier bank no longer fits, so it is dropped.
                        clearBranch();
                    }
                });
                break;
            case R.id.add_card_area:
                bar.showCircleBar();
                // An empty code asks for the provinces; the chosen province's code later asks for
                // its cities through the same request.
                mMesModel.reqProvinceOrCitys(provinceObserver, "");
                break;
            case R.id.add_card_branch:
                // UISearchBranch needs the bank code and the city's code, so both must be chosen
                // first.
                if (bank == null || city == null) {
                    Tools.showToast(this, "请先选择开户银行和地区");
                    return;
                }
                Intent intent = new Intent(this, UISearchBranch.class);
                intent.putExtra("bankCode", bank.getBkCode());
                intent.putExtra("areaCode", city.code);
                startActivityForResult(intent, SEARCH_BRANCH);
                break;
            case R.id.add_card_cmit:
                commit();
                break;
        }
    }

    private static BankBean bankOf(MeBankModel model) {
        // ZS and GS have their own entries, and every other constant falls to the default one, so
        // a new constant shows as that bank unless a case is added for it.
        switch (model) {
            case ZS:
                return new BankBean("招商银行", "308");
            case GS:
                return new BankBean("工商银行", "102");
            default:
                return new BankBean("建设银行", "105");
        }
    }

    private void clearBranch() {
        branchName = branchCode = clearingBankCode = null;
        mBranch.setText("");
    }

    /**
     * Checks run in the order card number, bank, city, branch, and only the first missing one is
     * reported. A city implies a province, because city is only set after a province is chosen.
     */
    private void commit() {
        String cardNo = mCardNo.getText().toString().trim();
        if (TextUtils.isEmpty(cardNo)) {
            Tools.showToast(this, "请输入新的结算卡号");
        } else if (bank == null) {
            Tools.showToast(this, "请选择开户银行");
        } else if (city == null) {
            Tools.showToast(this, "请选择开户地区");
        } else if (TextUtils.isEmpty(branchName)) {
            Tools.showToast(this, "请选择开户支行");
        } else {
            // Identity, holder and grouping fields come from the old card unchanged; only the
            // number, bank, area and branch come from this screen.
            DebCars old = cards.get(which);
            DebCars card = new DebCars();
            card.id = old.id;
            card.cardholder = old.cardholder;
            card.idCardNo = old.idCardNo;
            card.accountType = old.accountType;
            card.cardType = old.cardType;
            card.group = old.group;
            card.phone = old.phone;
            card.priority = old.priority;
            card.cardNo = cardNo;
            card.bankName = bank.getbName();
            card.bankNo = bank.getBkCode();
            card.province = province.name;
            card.city = city.name;
            card.areaCode = city.code;
            card.subbranch = branchName;
            card.subbranchCode = branchCode;
            card.clearingBankCode = clearingBankCode;
            // Copying keeps the AppContext list unchanged; the request carries the full list with
            // the new card in slot which, plus that index.
            ArrayList<DebCars> changed = new ArrayList<DebCars>(cards);
            changed.set(which, card);
            bar.showCircleBar();
            mMesModel.reqCommiteCard(commitObserver, changed, which);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search leaves the earlier branch in place.
        if (requestCode == SEARCH_BRANCH && resultCode == RESULT_OK && data != null) {
            branchName = data.getStringExtra("branchesBank");
            branchCode = data.getStringExtra("cnapsNo");
            clearingBankCode = data.getStringExtra("clearingBankCode");
            mBranch.setText(branchName);
        }
    }

    private interface Chosen<T> {
        void on(T item);
    }

    /**
     * Shows each item's getText in a list dialog, and the tapped position indexes the same list,
     * so texts and items stay in step. Dismissing the dialog calls nothing and changes no choice.
     */
    private <T extends DialogListViewEntity> void choose(String title, final List<T> items, final Chosen<T> chosen) {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).getText();
        }
        new AlertDialog.Builder(this).setTitle(title).setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                chosen.on(items.get(position));
            }
        }).show();
    }

    private final SimpleObserver<ProviceRes> provinceObserver = new SimpleObserver<ProviceRes>() {
        @Override
        public void onError(Throwable e) {
            bar.disShowCircleBar();
            super.onError(e);
        }

        @Override
        public void onParse(ProviceRes res) {
            bar.disShowCircleBar();
            choose("开户省份", res.data, new Chosen<Province>() {
                @Override
                public void on(Province item) {
                    province = item;
                    // Picking a province clears the city and the branch first, so a branch from
                    // another area cannot be sent; the bar opens again for the city request.
                    city = null;
                    mArea.setText(item.name);
                    clearBranch();
                    bar.showCircleBar();
                    mMesModel.reqProvinceOrCitys(cityObserver, item.code);
                }
            });
        }
    };

    private final SimpleObserver<ProviceRes> cityObserver = new SimpleObserver<ProviceRes>() {
        @Override
        public void onError(Throwable e) {
            bar.disShowCircleBar();
            super.onError(e);
        }

        @Override
        public void onParse(ProviceRes res) {
            bar.disShowCircleBar();
            choose("开户城市", res.data, new Chosen<Province>() {
                @Override
                public void on(Province item) {
                    city = item;
                    // province cannot be null here, since the city request is only made after a
                    // province is picked.
                    mArea.setText(province.name + " " + item.name);
                }
            });
        }
    };

    private final SimpleObserver<CommiteCarsRes> commitObserver = new SimpleObserver<CommiteCarsRes>() {
        @Override
        public void onError(Throwable e) {
            bar.disShowCircleBar();
            Tools.showToast(AddCard.this, "提交失败，请稍后重试");
            super.onError(e);
        }

        @Override
        public void onParse(CommiteCarsRes res) {
            bar.disShowCircleBar();
            Intent intent = new Intent(AddCard.this, MyDebitCardsRusult.class);
            // Only code "00" is success; otherwise res.data goes to the result screen as the
            // reason. This screen finishes either way, while a network error keeps it open with
            // the fields still filled in.
            if ("00".equals(res.code)) {
                intent.putExtra("ResForcrs", "ok");
            } else {
                intent.putExtra("ResForcrs", "err");
                intent.putExtra("errMsg", "变更失败");
                intent.putExtra("errReson", res.data);
            }
            startActivity(intent);
            finish();
        }
    };
}
