/*
 * Searches bank branches as the user types and returns the chosen branch to the caller. Each text
 * change sends a getBranch query with the search text and the bankCode and areaCode extras.
 * msearchBranchCall replaces the list with the results, or with a single "其他支行" entry when there
 * are none or the first has no name. Tapping a row puts the branch name, cnapsNo and clearNo into
 * the result and finishes with RESULT_OK.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.AdptBankInfo;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.ExpandableEditText;
import com.rennemex.kdbib.okhttp.responseBean.BankName;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;

public class UISearchBranch extends BasicActivity implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener {

	private ExpandableEditText mEtSearch;// 查询框
	private LinearLayout llPartNone;
	private ListView mListView;
	private ArrayList<BankName> list = new ArrayList<BankName>();
	private AdptBankInfo mAdapter;
	private String BankName;
	private String CnapsNo;// 联行号
	private String areaCode;
	private String bankCode;
	/**
	 * Rebuilt on each response, and holds the "其他支行" entry when that entry is needed.
	 */
	private BankName bankName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_branch);
		Tools.figureCount(this, "load_find_branch");
		initViews();
	}

	private void initViews() {
		mEtSearch = (ExpandableEditText) findViewById(R.id.et_search_branch_search);
		findViewById(R.id.tv_search_branch_cancel).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.ll_search_branch_city_list);
		llPartNone=(LinearLayout)findViewById(R.id.ll_search_branch_part);
		mEtSearch.addTextChangedListener(this);
		bankCode = getIntent().getStringExtra("bankCode");
		areaCode = getIntent().getStringExtra("areaCode");
		mAdapter = new AdptBankInfo(UISearchBranch.this, list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_branch_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Sends a request on every change, including when the text becomes empty; whichever
		// response is handled last decides the list.
		CustomerAppModel.getInstance().getBranch(Tools.s(mEtSearch), bankCode, areaCode,
				msearchBranchCall);

	}

	private SimpleObserver<JSONEntity<ArrayList<BankName>>> msearchBranchCall = new SimpleObserver<JSONEntity<ArrayList<BankName>>>() {
		@Override
		public void onCompleted() {
			Tools.closeDialog();
		}

		public void onError(Throwable e) {
			super.onError(e);
		};

		@Override
		public void onParse(JSONEntity<ArrayList<BankName>> expandResponse) {
			ArrayList<BankName> data = expandResponse.getData();
			bankName = new BankName();
			// Only the first result's name is checked: a non-empty name keeps all results and
			// hides llPartNone, while an empty name discards the whole response and shows the
			// single "其他支行" entry.
			if(data!=null&&!data.isEmpty()){
				if(!TextUtils.isEmpty(data.get(0).getBankName())){
				llPartNone.setVisibility(View.GONE);
				}else{
					data = new ArrayList<BankName>();
					bankName.setBankName("其他支行");
					// Tapping the "其他支行" entry returns these fixed cnapsNo and clearNo values.
					bankName.setCnapsNo("123456");
					bankName.setClearNo("123456");
					data.add(0,bankName);
					llPartNone.setVisibility(View.VISIBLE);
				}
				
			}else{
				data = new ArrayList<BankName>();
				bankName.setBankName("其他支行");
				bankName.setCnapsNo("123456");
				bankName.setClearNo("123456");
				data.add(0,bankName);
				llPartNone.setVisibility(View.VISIBLE);
			}
			// list is the adapter's backing list, so it is cleared and refilled in place before
			// the adapter is notified.
			list.clear();
			list.addAll(data);
			mAdapter.notifyDataSetChanged();
		};
	};

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 // Uses this activity's own launch intent as the result, so the caller also gets back the
		 // original extras such as bankCode and areaCode.
		 Intent intent=getIntent();
		 intent.putExtra("branchesBank", list.get(position).getBankName());
		 intent.putExtra("cnapsNo", list.get(position).getCnapsNo());// 联行号
		 intent.putExtra("clearNo",list.get(position).getClearNo());// 清算行代码
		 setResult(RESULT_OK, intent);
		 finish();
	}

}
