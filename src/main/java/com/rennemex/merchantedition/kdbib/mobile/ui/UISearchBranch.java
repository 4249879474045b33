/*
 * Searches branches of one bank within one area, both taken from the launching intent, and returns
 * the chosen branch to the caller through setResult. Every text change sends the full search text
 * through MobileExtraserverModel.ReqSubbranch. SubbranchResObserver then either fills the shared
 * list behind AdptBankInfo or switches to a panel with a single suggested branch. The result
 * intent always carries "branchesBank", "cnapsNo" and "clearingBankCode". Their values come from a
 * tapped row, from the single suggestion, or from the typed text paired with fixed values.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.kdbib.okhttp.responseBean.BankName;
import com.rennemex.merchantedition.kdb.mobile.Entity.ReturnEntity;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.Subbranch;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.SubbranchRes;
import com.rennemex.merchantedition.kdbib.mobile.adptr.AdptBankInfo;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback2;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * select branch.
 *
 */
public class UISearchBranch extends Activity implements OnClickListener,
        TextWatcher, OnItemClickListener {

    private ExpandableEditText mEtSearch;
    private TextView mTvCancel;
    private LinearLayout llPartNone;
    private ListView mListView;
    private String bankCode;
    private String areaCode;
    private MobileExtraserverModel mModel;
    private MobileExtraserverModel mMesModel;
    /**
     * Backing list shared with mAdapter. The observer replaces its contents in place and then
     * notifies, so the adapter keeps the same reference and onItemClick positions index straight
     * into it.
     */
    private ArrayList<Subbranch> list = new ArrayList<Subbranch>();
    private AdptBankInfo mAdapter;
    private TextView mTvHint;
    private Button mBtSure;
    private Button mBtHint;
    private BankName mBankname;
    private BankName banklist;
    /**
     * Event id passed to TCAgent.onEvent when either confirm button is used.
     */
    private String talkingDataHomeEvenTId = "搜索支行";
    /**
     * BankName, CnapsNo and clen_code hold the single suggested branch. They are set only when a
     * search returns exactly one entry with a non-null name, and they stay null until then, which
     * is what the hint button returns.
     */
    private String BankName;
    private String CnapsNo;
    private String clen_code;

    /**
     * Each call hands the shared SubbranchResObserver to the model, so every search reply goes
     * through the same onParse.
     */
    private void ReqSubbranch(String bankCode, String keyword, String areaCode) {
        mMesModel.ReqSubbranch(SubbranchResObserver, bankCode, keyword, areaCode);
    }

    SimpleObserver<SubbranchRes> SubbranchResObserver = new SimpleObserver<SubbranchRes>() {
        @Override
        public void onError(Throwable e) {
            // Errors are only passed to SimpleObserver's own handling; the list and panels stay as
            // they were.
            super.onError(e);
        }

        @Override
        public void onParse(SubbranchRes data) {
            // An empty or null result clears the previous list and shows the no-results panel.
            List<Subbranch> array = data.data;
            if (array == null || array.isEmpty()) {
                list.clear();
                mAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.GONE);
                llPartNone.setVisibility(View.VISIBLE);
                return;
            }
            // Exactly one named match switches to the suggestion panel and labels the hint button
            // with that name through search_on_result_hint. This branch does not touch the list,
            // so any earlier rows stay in it while it is hidden.
            if (array.size() == 1) {
                if (array.get(0).name != null) {
                    BankName = array.get(0).name;
                    CnapsNo = array.get(0).code;
                    clen_code = array.get(0).clearingBankCode;
                    mListView.setVisibility(View.GONE);
                    llPartNone.setVisibility(View.VISIBLE);
                    mBtHint.setText(getString(R.string.search_on_result_hint,
                            BankName));
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    llPartNone.setVisibility(View.GONE);
                    list.clear();
                    list.addAll(array);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Two or more matches replace the list contents and show the list in place of the
                // panel.
                mListView.setVisibility(View.VISIBLE);
                llPartNone.setVisibility(View.GONE);
                list.clear();
                list.addAll(array);
                mAdapter.notifyDataSetChanged();
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_search_branch);
        // Created before initViews, so the text listener registered there always finds a model to
        // send requests through.
        mMesModel = new MobileExtraserverModel(this);
        initViews();
    }

    private void initViews() {
        mEtSearch = (ExpandableEditText) findViewById(R.id.et_search_branch_search);
        findViewById(R.id.tv_search_branch_cancel).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.ll_search_branch_city_list);
        llPartNone = (LinearLayout) findViewById(R.id.ll_search_branch_part);
        mTvHint = (TextView) findViewById(R.id.tv_search_branch_none_hint);
        mBtSure = (Button) findViewById(R.id.bt_search_branch_sure);
        mBtHint = (Button) findViewById(R.id.bt_search_branch_hint);
        mEtSearch.addTextChangedListener(this);
        // Both extras are passed unchanged to every search and are null if the caller did not
        // supply them.
        bankCode = getIntent().getStringExtra("bankCode");
        areaCode = getIntent().getStringExtra("areaCode");
        mAdapter = new AdptBankInfo(this, list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mModel = new MobileExtraserverModel(this);
        mBtSure.setOnClickListener(this);
        mBtHint.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_search_branch_hint:

                TCAgent.onEvent(this, talkingDataHomeEvenTId, "使用系统推荐分行地址");
                // The incoming intent is reused as the result, so the caller also gets back any
                // extras it sent, alongside the three new ones.
                Intent intent = getIntent();
                intent.putExtra("branchesBank", BankName);
                intent.putExtra("cnapsNo", CnapsNo);
                intent.putExtra("clearingBankCode", clen_code);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.bt_search_branch_sure:
                TCAgent.onEvent(this, talkingDataHomeEvenTId, "使用自选分行地址");
                intent = getIntent();
                // The typed text becomes the branch name, paired with the fixed cnapsNo "123456"
                // and a fixed literal for clearingBankCode instead of values from a search result.
                intent.putExtra("branchesBank", MeTools.s(mEtSearch));
                intent.putExtra("cnapsNo", "123456");
                intent.putExtra("clearingBankCode", "自定义");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_search_branch_cancel:
                finish();
                break;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each character change sends a new request carrying the whole current text, not only the
        // changed part.
        ReqSubbranch(bankCode, MeTools.s(mEtSearch), areaCode);
        // The no-results hint is formatted with the current text and rendered as HTML.
        mTvHint.setText(Html.fromHtml(getString(R.string.no_count_hint, MeTools.s(mEtSearch))));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = getIntent();
        // The position matches list because mAdapter was built over that same list object.
        intent.putExtra("branchesBank", list.get(position).name);
        intent.putExtra("cnapsNo", list.get(position).code);
        intent.putExtra("clearingBankCode", list.get(position).clearingBankCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * This callback handles BankName results. For a single named match it sets BankName and
     * CnapsNo but not clen_code. In every branch it only re-notifies mAdapter, without changing
     * list.
     */
    private GenericsCallback2<ReturnEntity<ArrayList<BankName>>> msearchBranchCall = new GenericsCallback2<ReturnEntity<ArrayList<BankName>>>() {
        @Override
        public void onResponse(ReturnEntity<ArrayList<BankName>> bankname, int id) {
            ArrayList<BankName> array = bankname.getData();
            // A null or empty reply returns early and leaves the screen as it was.
            if (array == null || array.isEmpty()) {
                return;
            }
            if (array.size() == 1) {
                if (array.get(0).getRecBankName() != null) {
                    BankName = array.get(0).getRecBankName();
                    CnapsNo = array.get(0).getRecCnapsNo();
                    mListView.setVisibility(View.GONE);
                    llPartNone.setVisibility(View.VISIBLE);
                    mBtHint.setText(getString(R.string.search_on_result_hint,
                            BankName));
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    llPartNone.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mListView.setVisibility(View.VISIBLE);
                llPartNone.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
