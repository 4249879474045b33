/*
 * Lists a customer's settlement cards in a ListView through CarsAdapter and reloads them every
 * time the screen resumes. Each request shows a circular progress bar that both observer callbacks
 * hide. A response with no cards shows a notice instead of the list; otherwise a new CarsAdapter
 * is built over the returned list.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.ProgressBarForNet;

import java.util.ArrayList;

public class MyDebitCardsNew extends ParentActivity implements View.OnClickListener {
	private MobileExtraserverModel mMesModel;
	private ProgressBarForNet bar;
	private ArrayList<DebCars> mDebits;
	private ListView carsListView;
	private CarsAdapter adpter;
	private ImageView mBck;
	private TextView m_nocar_notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_cardnew);
		mMesModel = new MobileExtraserverModel(this);
		bar = new ProgressBarForNet(this);
		initView();
		initEvent();

	}

	private void initEvent() {
		mBck.setOnClickListener(this);
	}

	private void initView() {
		carsListView = (ListView) findViewById(R.id.cars_banlance);
		mBck = (ImageView) findViewById(R.id.main_head_back);
		m_nocar_notice = (TextView) findViewById(R.id.nocar_notice);
		TextView mTitle = (TextView) findViewById(R.id.main_head_title);
		mTitle.setText("我的结算卡");
		mBck.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requesting here rather than in onCreate refreshes the list when the user returns, for
		// example from AddCard.
		requestMydebit();
	}

	private void requestMydebit() {
		bar.showCircleBar();
		mMesModel.getMyDebits(myDebit, AppContext.getCustomerNo());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}


	private SimpleObserver<MyDebitCardRes> myDebit = new SimpleObserver<MyDebitCardRes>() {
		@Override
		public void onError(Throwable e) {
			bar.disShowCircleBar();
			super.onError(e);
		}

		@Override
		public void onParse(MyDebitCardRes mTraceMyDebitCardRes) {
				bar.disShowCircleBar();
				// Shared with MyDebitCard, whose change button checks this field before opening
				// SelecChangeType.
				AppContext.mTraceMyDebitCardRes = mTraceMyDebitCardRes;
				mDebits = mTraceMyDebitCardRes.data;
				// Both views are toggled each time, since a later reload may go from cards to none
				// or back.
				if (mDebits.size() < 1) {
					carsListView.setVisibility(View.GONE);
					m_nocar_notice.setVisibility(View.VISIBLE);
				}else{
					m_nocar_notice.setVisibility(View.GONE);
					carsListView.setVisibility(View.VISIBLE);
					// A fresh adapter per response replaces the previous one rather than updating
					// it.
					adpter = new CarsAdapter(MyDebitCardsNew.this, mDebits);
					carsListView.setAdapter(adpter);
				}
		}
	};
}
