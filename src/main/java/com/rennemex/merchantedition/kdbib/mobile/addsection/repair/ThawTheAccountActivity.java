/*
 * Lists the merchant's risk cases page by page in a list that supports pull refresh and load more.
 * onResume resets the page number to 1 and reloads. onRefresh clears the rows and reloads the
 * current page number, and onLoadMore increments the number and requests that page. Every reply
 * lands in myDebit, which on code "00" replaces or appends rows and on "04" with no data reports
 * the last page, then switches between the list and the empty-state views. IS_REFRESH and
 * IS_LOARMORE mark which kind of request is pending and are both cleared after each reply or
 * error.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawAdapeter;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawBean;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawData;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.ProgressBarForNet;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商户解冻的界面！！！！
 */
public class ThawTheAccountActivity extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView id_risk_list;
    /**
     * These are the backing rows shared with thawAdapeter; they are cleared on refresh and on any
     * "00" reply that is not a load-more.
     */
    private List<ThawBean> list = new ArrayList<ThawBean>();
    ImageView main_head_back;
    /**
     * Static, so it is shared by every instance. It is true while a pull refresh is loading and is
     * reset when the response or error arrives; a refresh error skips the empty-state view and the toast.
     */
    private static boolean IS_REFRESH = false;
    private MobileExtraserverModel mMesModel;
    /**
     * True only between onLoadMore and the next reply, and it decides whether a "00" page is
     * appended or replaces the rows.
     */
    private boolean IS_LOARMORE = false;
    /**
     * Page number sent to getThawData. It starts at 1 and is set back to 1 in onResume and on an
     * empty "04" reply.
     */
    private int flash_nm=1;
    private ProgressBarForNet bar;
    private Boolean isSending = false;
    /**
     * Value handed to id_risk_list.setResultSize in initView.
     */
    private int DEFALUT_ROWS=2;
    private LinearLayout ll_nonull;
    private RelativeLayout ll_null;
    private TextView thw_notice;
    private TextView thw_notice_txt;

    ImageView mdefautImg;

    ThawAdapeter thawAdapeter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_risk_thaw);
        initView();
        AppConfig2.logInfo("这是风险案例界面-----");

    }
    /**
     * 异步加载后台数据
     */
    private void initData() {
        // The list is hidden and the default image shown until the reply arrives; onParse reverses
        // this when there are rows.
        bar.showCircleBar();
        id_risk_list.setVisibility(View.GONE);
        mdefautImg.setVisibility(View.VISIBLE);
        // The request uses AppContext.customerNo and the current page number; onLoadMore calls
        // getThawData directly, so that path shows no spinner and does not hide the list.
        mMesModel.getThawData(myDebit,AppContext.customerNo,flash_nm);
    }
    private void initView() {
        mMesModel = new MobileExtraserverModel(this);
        bar = new ProgressBarForNet(this);
        id_risk_list = (AutoRefreshListView)findViewById(R.id.id_risk_list);
        main_head_back=(ImageView)findViewById(R.id.main_head_back);
        mdefautImg = (ImageView)findViewById(R.id.defautImg);
        TextView title=(TextView)findViewById(R.id.main_head_title);
        thw_notice = (TextView) findViewById(R.id.thw_notice);
        thw_notice_txt = (TextView) findViewById(R.id.thw_notice_txt);
        ll_nonull = (LinearLayout) findViewById(R.id.ll_nonull);
        ll_null = (RelativeLayout) findViewById(R.id.ll_null);

        title.setText("风险案例");

        id_risk_list.setResultSize(DEFALUT_ROWS);
        id_risk_list.setVisibility(View.VISIBLE);
        //代表支持下拉刷新和加载更多
        id_risk_list.enablePullRefresh(true);
        id_risk_list.enablePullLoad(true);
        id_risk_list.setAutoListListener(ThawTheAccountActivity.this);
        thawAdapeter = new ThawAdapeter(list, this);
        id_risk_list.setAdapter(thawAdapeter);
        thawAdapeter.setAdapterList(list);
        main_head_back.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);

        id_risk_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppConfig2.logInfo("listview--点击--"+parent+"---view---"+view+"--position--"+position+"--id--"+id);
            }
        });
    }
    /**
     * initData and onLoadMore both pass this callback, so every reply and error for this screen
     * ends here.
     */
    private SimpleObserver<ThawData> myDebit =new SimpleObserver<ThawData>() {
        @Override
        public void onError(Throwable e) {
            bar.disShowCircleBar();
            id_risk_list.stopRefresh();
            id_risk_list.stopLoadMore();
            AppConfig2.logInfo("Throwable-----"+e);
            if (!IS_REFRESH) {
                id_risk_list.stopRefresh();
                ll_nonull.setVisibility(View.GONE);
                ll_null.setVisibility(View.VISIBLE);
                Tools.showToast(ThawTheAccountActivity.this,"列表加载出错!");
            }
            // Both flags are cleared so the next request is treated as a plain load.
            IS_REFRESH = false;
            IS_LOARMORE = false;
            super.onError(e);
        }
        @Override
        public void onParse(ThawData listDate) {
            bar.disShowCircleBar();
            id_risk_list.stopRefresh();
            id_risk_list.stopLoadMore();
            if ("00".equals(listDate.code)) {
                // On "00" the list is replaced by the returned page, except on a load-more,
                // where the new page is appended to the rows already shown.
                if (!IS_LOARMORE) {
                    list.clear();
                }
                if (listDate!= null){
                    if (listDate.data!= null){
                        list.addAll(listDate.data);
                    }
                }
            }else if("04".equals(listDate.code)){
                if (listDate.data.size()==0&&listDate.code!=null){
                    Tools.showToast(ThawTheAccountActivity.this,"已经是最后一页了！");
                    flash_nm=1;
                }
            }
            // The adapter is refreshed on every reply, including codes other than "00" and "04",
            // where the rows are unchanged.
            thawAdapeter.setAdapterList(list);
            thawAdapeter.notifyDataSetChanged();
            // The empty-state views follow the row count after the reply; for example, a "00"
            // reply with no rows on a refresh hides the list and shows ll_null.
            if(list != null && list.size() == 0) {
                id_risk_list.setVisibility(View.GONE);
                mdefautImg.setVisibility(View.VISIBLE);
                ll_nonull.setVisibility(View.GONE);
                ll_null.setVisibility(View.VISIBLE);
            } else {
                id_risk_list.setVisibility(View.VISIBLE);
                mdefautImg.setVisibility(View.GONE);
                ll_nonull.setVisibility(View.VISIBLE);
                ll_null.setVisibility(View.GONE);
            }
            IS_REFRESH = false;
            IS_LOARMORE = false;
        }
    };
    @Override
    protected void onResume() {
        // Every return to the screen restarts from page 1, and because IS_LOARMORE is false then,
        // the "00" reply replaces the rows.
        flash_nm=1;
        initData();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_head_back:
                finish();
                break;
        }
    }


    @Override
    public void onRefresh() {
        // Rows are cleared before the request, but the page number is not reset; after onResume
        // and two load-mores, a refresh asks for page 3.
        IS_REFRESH = true;
        list.clear();
        initData();
    }

    @Override
    public void onLoadMore() {
        IS_LOARMORE = true;
        // The pre-increment sends the next page number, so the first load-more after onResume asks
        // for page 2.
        mMesModel.getThawData(myDebit,AppContext.customerNo, ++flash_nm);
        AppConfig2.logInfo("mesmodel----"+flash_nm);
    }
}
