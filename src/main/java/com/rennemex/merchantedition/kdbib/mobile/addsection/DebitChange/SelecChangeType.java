/*
 * Lets the user pick one of up to two bound debit cards to change, then opens AddCard for it.
 * onCreate registers the activity with AppManager, inflates the layout, and then runs initView,
 * initData and addEvents in that order, because data binding and listeners both need the views
 * that initView looks up. Card data comes from the shared AppContext.mTraceMyDebitCardRes rather
 * than from the Intent, so that field must be filled before this screen starts. Each card row
 * shows the account type, the bank name and a masked number that keeps the last four digits.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;

public class SelecChangeType extends ParentActivity implements View.OnClickListener {

    private TextView mCusTp;
    private TextView mCardNm;
    private TextView mCarNo;

    private TextView mCusTpT;
    private TextView mCardNmT;
    private TextView mCarNoT;
    private RelativeLayout mTwo;

    private ImageView backTag;
    private MyDebitCardRes mTraceMyDebitCardRes;
    private TextView mEditone;
    /**
     * Set to 1 for the first card row and 2 for the second. AddCard receives this value minus one,
     * which gives a zero-based index.
     */
    private int mSlectWhich;
    private TextView mEdittwo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);

        setContentView(R.layout.me_sle_chatype);
        initView();
        initData();
        addEvents();

    }


    private void addEvents() {
        mEditone.setOnClickListener(this);
        mEdittwo.setOnClickListener(this);
        backTag.setOnClickListener(this);
    }

    /**
     * Fills the rows according to the size of the shared list. One entry fills only the first row.
     * Two entries also reveal the second row that initView hid. Any other count, zero included,
     * leaves both rows unfilled.
     */
    private void initData() {
        mTraceMyDebitCardRes = AppContext.mTraceMyDebitCardRes;
        switch (mTraceMyDebitCardRes.data.size()) {
            case 1:
                // An accountType of "OPEN" selects the corporate-account label; any other value
                // selects the personal-account label.
                if (mTraceMyDebitCardRes.data.get(0).accountType.equals("OPEN")) {
                    mCusTp.setText("对公账户3");
                } else {
                    mCusTp.setText("对私账户");
                }
                mCardNm.setText(mTraceMyDebitCardRes.data.get(0).bankName);
                // Keeps only the last four characters after a fixed masked prefix. A card number
                // ending in 1234 shows as the prefix followed by 1234.
                mCarNo.setText("**** ***"+         mTraceMyDebitCardRes.data.get(0).cardNo.substring(mTraceMyDebitCardRes.data.get(0).cardNo.length()-4));
                break;
            case 2:
                if (mTraceMyDebitCardRes.data.get(0).accountType.equals("OPEN")) {
                    mCusTp.setText("对公账户3");
                } else {
                    mCusTp.setText("对私账户");
                }
                mCardNm.setText(mTraceMyDebitCardRes.data.get(0).bankName);
                mCarNo.setText("**** ***"+         mTraceMyDebitCardRes.data.get(0).cardNo.substring(mTraceMyDebitCardRes.data.get(0).cardNo.length()-4));

                mTwo.setVisibility(View.VISIBLE);
                if (mTraceMyDebitCardRes.data.get(1).accountType.equals("OPEN")) {
                    mCusTpT.setText("对公账户");
                } else {
                    mCusTpT.setText("对私账户");
                }
                mCardNmT.setText(mTraceMyDebitCardRes.data.get(1).bankName);
                mCarNoT.setText("**** ***"+         mTraceMyDebitCardRes.data.get(1).cardNo.substring(mTraceMyDebitCardRes.data.get(1).cardNo.length()-4));

                break;
            default:
                break;
        }
    }

    private void initView() {

        ((TextView) findViewById(R.id.main_head_title)).setText("选择变更类型");
        backTag = (ImageView) findViewById(R.id.main_head_back);
        backTag.setVisibility(View.VISIBLE);
        mTwo = (RelativeLayout) findViewById(R.id.id_bse2);
        // Hidden by default so that a single card shows one row. initData makes it visible only
        // when there are two cards.
        mTwo.setVisibility(View.GONE);
        mCusTp = (TextView) findViewById(R.id.me_cus_pu);
        mCardNm = (TextView) findViewById(R.id.chag_bk);
        mCarNo = (TextView) findViewById(R.id.me_changk_no);
        mCusTpT = (TextView) findViewById(R.id.me_pri_cus_pu);
        mCardNmT = (TextView) findViewById(R.id.chag_pri_bk);
        mCarNoT = (TextView) findViewById(R.id.me_pri_changk_no);
        mEditone = (TextView) findViewById(R.id.id_de_txt);
        mEdittwo = (TextView) findViewById(R.id.id_pri_de_txt);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_de_txt:
                mSlectWhich = 1;
                Intent intent = new Intent(this, AddCard.class);
                // Sent as a string under the "wich" key: "0" for the first row and "1" for the
                // second. This screen is not finished, so pressing back in AddCard returns here.
                intent.putExtra("wich", "" + (mSlectWhich - 1));
                startActivity(intent);
                break;
            case R.id.id_pri_de_txt:
                mSlectWhich = 2;
                Intent intent2 = new Intent(this, AddCard.class);
                intent2.putExtra("wich", "" + (mSlectWhich - 1));
                startActivity(intent2);
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }
}
