/*
 * Shows the unfreeze progress of one process as a list. onCreate reads processInstanceId, code,
 * needMinImage, needMaxImage and a REJECT marker from the launching intent. Each onResume then
 * requests the schedule, showing a spinner until myDebit gets the reply or an error. The resubmit
 * button stays visible only when the marker equals "REJECT", and it forwards code and both image
 * extras to ThawUploadImg.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.addsection.CustomerThaw.ThawUploadImg;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawScheduleAdapeter;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.ThawScheduleData;
import com.rennemex.merchantedition.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.merchantedition.kdbib.mobile.utils.ProgressBarForNet;

public class ThawSchedule extends Activity implements View.OnClickListener {
    /*
     * 显示解冻进度
     */
    private ImageView main_head_back;
    private ListView thaw_schedule;
    private ProgressBarForNet bar;
    private MobileExtraserverModel mMesModel;
    /**
     * These are copied from the launching intent; an extra that is absent stays null and is
     * forwarded as null.
     */
    private String processInstanceId,code,needMinImage,needMaxImage;
    Button thw_reco_cmit;
    /**
     * Holds the REJECT extra; only the exact string "REJECT" keeps the resubmit button shown.
     */
    String sqjd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_thaw_schedule);
        mMesModel=new MobileExtraserverModel(this);
        bar=new ProgressBarForNet(this);

        processInstanceId=getIntent().getStringExtra("processInstanceId");
        code = getIntent().getStringExtra("code");
        needMinImage = getIntent().getStringExtra("needMinImage");
        needMaxImage = getIntent().getStringExtra("needMaxImage");
        sqjd =getIntent().getStringExtra("REJECT");

        AppConfig2.logInfo("processInstanceId0-------"+processInstanceId+"--code--"+code+"--needMinImage--"+needMinImage+"--needMaxImage--"+needMaxImage);
        initView();
    }

    private void initView() {
        thaw_schedule=(ListView)findViewById(R.id.thaw_schedule);
        thw_reco_cmit = (Button) findViewById(R.id.thw_reco_cmit);
        thw_reco_cmit.setOnClickListener(this);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText("解冻进度");
        main_head_back.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);
        // Calling equals on the literal means a null sqjd hides the button without throwing.
        if (!"REJECT".equals(sqjd)){
            thw_reco_cmit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate refreshes the list whenever the screen returns to
        // the front, for example after ThawUploadImg closes.
        initData();
        super.onResume();
    }

    private void initData() {
        bar.showCircleBar();
        mMesModel.getThawScheduleData(myDebit,processInstanceId);
    }

    /**
     * This single callback receives every schedule request, and both of its paths dismiss the
     * spinner.
     */
    private SimpleObserver<ThawScheduleData> myDebit=new SimpleObserver<ThawScheduleData>() {
        @Override
        public void onError(Throwable e) {
            bar.disShowCircleBar();
            AppConfig2.logInfo("Throwable-----"+e);
            super.onError(e);
        }

        @Override
        public void onParse(ThawScheduleData schedulData) {
            AppConfig2.logInfo("schedulData---"+schedulData.toString());
            AppConfig2.logInfo("schedulData---"+schedulData.data.toString());
            bar.disShowCircleBar();
            // Any code other than "00" leaves the list as it was and shows no message.
            if (schedulData.code.equals("00")){
                thaw_schedule.setAdapter(new ThawScheduleAdapeter(schedulData.data,ThawSchedule.this));
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_head_back:
                finish();
                break;
            case R.id.thw_reco_cmit:
                // The same three values this screen received are passed on under the same keys.
                Intent intent=new Intent(ThawSchedule.this,ThawUploadImg.class);
                intent.putExtra("code",code);
                intent.putExtra("needMinImage",needMinImage);
                intent.putExtra("needMaxImage",needMaxImage);
                startActivity(intent);
                break;
        }
    }
}
