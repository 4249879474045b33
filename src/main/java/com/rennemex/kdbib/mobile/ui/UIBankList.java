/*
 * Lists the banks available for credit cards and returns the picked bank to the caller. Each
 * onResume shows a progress dialog and requests the list through MobileExtraserverModel.
 * mBankObserver fills mDataList, which the adapter shares. onItemClick then sends the chosen
 * BankInfoBean back in the result extra "bankInfo" and finishes the screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.adptr.AdptBankList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;

//信用卡银行列表
public class UIBankList extends BaseActivity implements AdapterView.OnItemClickListener {

    @BindView(R.id.lv_bank_list)
    ListView mLvBankList;

    private MobileExtraserverModel mMesModel;

    /**
     * The adapter is built on this same list object, so the list has to be changed in place (clear
     * and addAll) and the adapter notified, never replaced with a new list.
     */
    private ArrayList<BankInfoBean> mDataList = new ArrayList<>();
    private AdptBankList mAdapter;

    @Override
    public int layoutResId() {
        return R.layout.activity_bank_list;
    }

    @Override
    public void initViews() {
        setTitle(R.string.credit_card_bank_choice);
        mVLine.setVisibility(View.VISIBLE);

        mMesModel = MobileExtraserverModel.getInstance();

        mAdapter = new AdptBankList(getApplicationContext(), mDataList);
        mLvBankList.setAdapter(mAdapter);
        mLvBankList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.showDialog(this);
        // Runs on every resume, so the list is reloaded each time the screen returns to the front.
        mMesModel.getCreditBankList(mBankObserver);
    }

    private SimpleObserver<JSONEntity<ArrayList<BankInfoBean>>> mBankObserver = new SimpleObserver<JSONEntity<ArrayList<BankInfoBean>>>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // A failed request shows the server error notice and leaves the current list
            // unchanged.
            Tools.showNotify(getApplicationContext(), getResources().getString(R.string.error_final_server));
        }

        @Override
        public void onParse(JSONEntity<ArrayList<BankInfoBean>> entity) {

            Tools.closeDialog();

            // Only code "0000" replaces the list; any other code just closes the dialog and keeps
            // the old entries.
            if ("0000".equals(entity.getCode())) {

                for (int i = 0; i < entity.getObject().size(); i++) {
                    A.e("entity.getObject()--" + entity.getObject().get(i).toString());
                }
                mDataList.clear();
                mDataList.addAll(entity.getObject());
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        BankInfoBean model = mDataList.get(position);
        if (model != null) {
            Intent intent = new Intent();
            // The caller reads the picked bank from the "bankInfo" extra along with RESULT_OK.
            intent.putExtra("bankInfo", model);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void destroy() {
        mMesModel = null;
    }
}
