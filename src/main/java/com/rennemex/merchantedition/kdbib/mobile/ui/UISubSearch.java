/*
 * Drives a transaction screen: on creation it wires four tab icons to a ViewPager of fragments,
 * fetches the merchant summary on a worker thread and renders names, balances and an optional fee
 * row. Summary replies and update-check results all return through one Handler, which clears
 * isSending and the loading dialog before it switches on the message code. The update path sends
 * the app and page versions with a fresh random key to the extra-server model. It opens the Update
 * screen only when the reply's key matches a value derived from that stored key.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.Update;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.TransFMAdapter;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.MainScreenResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.PackageResult;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the four tab icons share one onClick; the refresh and profit views
 * get their own anonymous listeners.
 */
public class UISubSearch extends FragmentActivity implements OnClickListener {

    private static final int CHECK_UPDATE_3000 = 0x5100;
    /**
     * Handler codes for the update check: SUCC carries an AppUpdate in msg.obj, FAIL carries
     * nothing.
     */
    private static final int CHECK_UPDATE_SUCC = 0x5001;
    private static final int CHECK_UPDATE_FAIL = 0x5002;
    private static final int CHECK_UPDATE_LOG = 0x0;
    private HorizontalScrollView hv;
    private LinearLayout linearLayout;
    private ViewPager viewPager = null;
    /**
     * Tag object stored on each tab icon so onClick can read the page index that icon selects.
     */
    class Position {
        int position;
    }

    /**
     * Set while a summary request is in flight; loadData returns early while it is true, and the
     * handler clears it on any message.
     */
    private boolean isSending = false;
    /**
     * Horizontal geometry in pixels, seeded by GetLinesAsyncTask and updated by transImage; offset
     * is the screen x of the jylb icon and serves as the left inset when scrolling.
     */
    private int startMid, endMid;
    private int offset;
    private TextView customerShortName;
    private TextView merchantNo;
    private TextView accountBalance, hqbBalance, lingshouxu,lingshouxu_title;
    private TransFMAdapter adapter;

    private int screenWidth;

    private LinearLayout lingshouxu_layout;
    private ImageView jyhz,jylb,fklb,xyk;
    private MobileExtraserverModel mMesModel;
    /**
     * Key of the latest update check; handleUpdateResult compares the reply's key with a value
     * derived from it, so checkUpdate must set it before the reply is handled.
     */
    private String uuKey;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_sub_trans);
        // initViews must run first, because it assigns viewPager and the strip layout that
        // intiFragments uses.
        initViews();
        intiFragments();
        // Assigned here so checkUpdate, which calls the model, works once creation has finished.
        mMesModel = MobileExtraserverModel.getInstance();
        loadData();
    }

    private void initViews() {

        customerShortName = findViewById(R.id.sub_trans_main_customerShortName);
        merchantNo = findViewById(R.id.sub_trans_main_merchantNo);
        accountBalance = findViewById(R.id.sub_trans_main_accountBalance);
        hqbBalance = findViewById(R.id.sub_trans_main_hqbBalance);

        lingshouxu = (TextView) findViewById(R.id.sub_trans_lingshouxu);
        lingshouxu_layout = (LinearLayout) findViewById(R.id.sub_trans_lingshouxu_layout);
        lingshouxu_title = (TextView) findViewById(R.id.sub_trans_lingshouxu_title);

        findViewById(R.id.sub_trans_refresh).setOnClickListener(this);

        // Display width in pixels, used by transImage to detect a tab that reaches past the right
        // edge.
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

        findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_title)).setText("交易");
        jyhz = (ImageView) findViewById(R.id.sub_trans_item_jjhz);
        jylb = (ImageView) findViewById(R.id.sub_trans_item_jjlb);
        xyk = (ImageView) findViewById(R.id.sub_trans_item_xyk);
        fklb = (ImageView) findViewById(R.id.sub_trans_item_fklb);
        jyhz.setOnClickListener(this);
        jylb.setOnClickListener(this);
        xyk.setOnClickListener(this);
        fklb.setOnClickListener(this);
        // Replaces the activity listener set on the same view above, since a view keeps only its
        // last click listener; a refresh tap calls loadData, which does nothing while offline or
        // while a request is pending.
        findViewById(R.id.sub_trans_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        findViewById(R.id.sub_trans_golxb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Plug users switch the shared navigation host to tab 2 and click the matching
                // radio button so both stay in step; other users open UIHQBProfit with the from
                // flag set.
                if (AppContext.getIsPlugUser()) {
                    MeUINavi.mTabHost.setCurrentTab(2);
                    MeUINavi.mRadioGroup.getChildAt(2).performClick();
                } else {
                    Intent intent = new Intent(UISubSearch.this, UIHQBProfit.class);
                    intent.putExtra("from", true);
                    startActivity(intent);
                }
            }
        });


        // The tags map each icon to its page index: jyhz 0, jylb 1, fklb 2 and xyk 3; onClick
        // passes that index to setCurrentItem.
        Position position0 = new Position();
        position0.position = 0;

        jyhz.setTag(position0);

        Position position1 = new Position();
        position1.position = 1;

        jylb.setTag(position1);

        Position position2 = new Position();
        position2.position = 2;

        fklb.setTag(position2);


        Position position3 = new Position();
        position3.position = 3;


        xyk.setTag(position3);

        // Runs a task with an empty background step; its onPostExecute runs later on the main
        // thread, measures jylb and seeds startMid, endMid and offset.
        new GetLinesAsyncTask(jylb).execute();

        linearLayout = (LinearLayout) findViewById(R.id.hori_ll);
        viewPager = (ViewPager) findViewById(R.id.sub_trans_vp);
    }


    private void intiFragments() {
        adapter = new TransFMAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so pages 0 to 3 stay
        // built while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MeA.e("arg-----------" + position);
                // A swipe clicks the strip child at the same index, if that child exists, so the
                // strip follows the pager.
                if (linearLayout != null && linearLayout.getChildAt(position) != null) {
                    linearLayout.getChildAt(position).performClick();
                }
            }
        });

    }

    /**
     * 查询主页信息
     */
    private void loadData() {
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.no_net_conn));
            return;
        }

        // The guard comes after the network test, so a tap while offline never sets the flag.
        if (isSending) return;

        // The dialog opens before the thread starts, and the handler closes it on any reply.
        MeTools.showDialog(this);
        isSending = true;

        // The network call runs off the main thread; results come back through the handler as 773
        // on success and HANDLE_ERR with a WSError on failure.
        new Thread() {
            public void run() {
                try {
                    Map<String, Object> req = new HashMap<String, Object>();
                    MeA.i(AppContext.getCustomerNo() + "=customerNo_search");
                    MeA.e("AppContext.getJpushRegistionId()---------->" + AppContext.getJpushRegistionId());
                    req.put("customerNo", AppContext.getCustomerNo());
                    req.put("osType", "ANDROID");
                    // pushId is added only when a push registration id exists.
                    if (!TextUtils.isEmpty(AppContext.getJpushRegistionId())) {
                        req.put("pushId", AppContext.getJpushRegistionId());
                    }
                    // Calls Caller.doPost1 with the map, the login key and the getindexinfo URL;
                    // the string it returns is parsed on this worker thread before anything
                    // reaches the handler.
                    String result = Caller.doPost1(req, AppContext.getLtLoginKey(), MeA.LEFU_CUSTOMERAPP + "user/getindexinfo");

                    MeA.i("查询加载==" + result);
                    MainScreenResult retVo = LefuTMsgParser.parseMainScreenData(result);
                    UIHelper.sendMsgToHandler(handler, 773, retVo);
                } catch (WSError err) {
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
                } catch (Exception e) {
                    MeA.e("final err,", e);
                    // Any non-WSError failure, such as a parse error, is reported as FINAL_ERR so
                    // the handler always receives a WSError for HANDLE_ERR.
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                }
            }
        }.start();
    }

    /**
     * Created on the main thread with the no-argument constructor, so its messages are handled
     * there, and renderScreen and the toasts run on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message, update-check results included, clears isSending and closes the
            // loading dialog first.
            isSending = false;
            MeTools.closeDialog();
            switch (msg.what) {
                case 773: //查询主页信息
                    MainScreenResult result = (MainScreenResult) msg.obj;

                    renderScreen(result);
                    break;

                case MeA.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;

                    MeA.i(err.getErrCode() + "----errcode");
                    // Error code 786 goes to UIHelper.commErrProcess; other codes first try
                    // MeTools' common messages and fall back to a toast of the error text.
                    if (err.getErrCode() == 786) {
                        UIHelper.commErrProcess(UISubSearch.this, err);
                    } else if (!MeTools.showCommonErr(UISubSearch.this, err)) {
                        MeTools.showToast(UISubSearch.this, err.getMessage());
                    }

                    break;

                case CHECK_UPDATE_SUCC:
                    A.e("更新检测成功 ！！");
                    final AppUpdate appUpdate = (AppUpdate) msg.obj;
                    A.e("appUpdate======" + appUpdate);
                    handleUpdateResult(appUpdate);
                    break;
                case CHECK_UPDATE_FAIL:
                    // A failed check resets the stored update time to 0 before the notice is
                    // shown.
                    AppContext.setAppUpdateTime(UISubSearch.this, 0);
                    Tools.showNotify(UISubSearch.this, "检查更新出错");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 渲染主页
     */
    private void renderScreen(MainScreenResult result) {

        // totalAmount and unsettledAmount are both formatted through the R.string.yuan template.
        hqbBalance.setText(this.getString(R.string.yuan, result.totalAmount));

        // A non-empty name from the server is saved to AppContext; an empty one is replaced by the
        // saved name, so the last known name stays on screen.
        if (!TextUtils.isEmpty(result.customerShortName)) {
            AppContext.setMerchantName(this, result.customerShortName);
            customerShortName.setText(result.customerShortName);
        } else {
            result.customerShortName = (AppContext.getMerchantName());
            customerShortName.setText(AppContext.getMerchantName());
        }
        merchantNo.setText(result.customerNo);


        accountBalance.setText(this.getString(R.string.yuan, result.unsettledAmount));


        //领收益
        if ("N001".equals(result.lsyFeeAmount)) {
            // When lsyFeeAmount is exactly "N001" the row is hidden; any other value, such as
            // "12.50", shows the row with that value in the yuan template.
            lingshouxu_layout.setVisibility(View.GONE);
        } else {
            lingshouxu_layout.setVisibility(View.VISIBLE);
            lingshouxu.setText(this.getString(R.string.yuan, result.lsyFeeAmount));
        }
    }

    @Override
    public void onClick(View v) {
        // Only ImageView clicks are handled, and each must carry a Position tag; the refresh and
        // profit views have their own listeners.
        if (v instanceof ImageView) {
            MeA.i(((Position) v.getTag()).position+"----");
            // Each branch logs a MeA.getCheck event with its own label and sets the images of all
            // four icons for the chosen index.
            if (((Position) v.getTag()).position == 0) {
                MeA.getCheck(AppContext.getCustomerNo(), "JY_开店宝", AppContext.versionName);
                jyhz.setImageResource(R.drawable.jiaoyihuizong_action);
                jylb.setImageResource(R.drawable.jiaoyiliebiao);
                fklb.setImageResource(R.drawable.jiesuanliebiao_action);
                xyk.setImageResource(R.drawable.xinyongka);
            } else if (((Position) v.getTag()).position == 1) {
                MeA.getCheck(AppContext.getCustomerNo(), "JY_交易列表", AppContext.versionName);
                jyhz.setImageResource(R.drawable.jiaoyihuizong);
                jylb.setImageResource(R.drawable.jiaoyiliebiao_action);
                fklb.setImageResource(R.drawable.jiesuanliebiao_action);
                xyk.setImageResource(R.drawable.xinyongka);
            } else if (((Position) v.getTag()).position == 2) {
                MeA.getCheck(AppContext.getCustomerNo(), "JY_结算列表", AppContext.versionName);
                jyhz.setImageResource(R.drawable.jiaoyihuizong);
                jylb.setImageResource(R.drawable.jiaoyiliebiao);
                fklb.setImageResource(R.drawable.jiesuanliebiao);
                xyk.setImageResource(R.drawable.xinyongka);
            } else if(((Position) v.getTag()).position == 3){
                MeA.getCheck(AppContext.getCustomerNo(), "JY_信用卡还款记录", AppContext.versionName);
                jyhz.setImageResource(R.drawable.jiaoyihuizong);
                jylb.setImageResource(R.drawable.jiaoyiliebiao);
                fklb.setImageResource(R.drawable.jiesuanliebiao_action);
                xyk.setImageResource(R.drawable.xinyongka_action);
            }

            // ViewPager fires onPageSelected only when the index changes; that callback then
            // clicks the strip child at the same index.
            viewPager.setCurrentItem(((Position) v.getTag()).position);
        }
    }

    /**
     * Holds the jylb icon only so its geometry can be read after the queued work on the main
     * thread has run.
     */
    class GetLinesAsyncTask extends AsyncTask<Void, Void, Void> {

        ImageView tv_content;

        public GetLinesAsyncTask(ImageView tv) {
            super();
            this.tv_content = tv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Example: a width of 120 and a left of 200 give startMid 60 and endMid 260; offset
            // becomes the icon's screen x.
            int width = tv_content.getWidth();
            startMid = width / 2;
            endMid = tv_content.getLeft() + tv_content.getWidth() / 2;

            int[] arrayOfInt = new int[2];

            tv_content.getLocationOnScreen(arrayOfInt);
            offset = arrayOfInt[0];

        }

    }

    private void transImage(ImageView view) {

        // Recomputes the item centre, then scrolls hv only as far as needed to bring the view
        // fully into sight.
        endMid = view.getLeft() + view.getWidth() / 2;//得到该项的中间位置
        int[] position = new int[2];

        view.getLocationOnScreen(position);
        // Example: offset 20, screenWidth 1080, view at screen x 1000 and width 120; 1000 minus 20
        // is not negative and 1120 exceeds 1080, so hv scrolls right by 1000 + 120 + 20 - 1080 =
        // 60.
        if (position[0] - offset < 0) {
            //如果超过左边，向左移动
            hv.smoothScrollTo(view.getLeft() - offset, 0);
        } else if (position[0] + view.getWidth() > screenWidth) {
            //如果超过右边，向右移动
            hv.smoothScrollBy(position[0] + view.getWidth() + offset - screenWidth, 0);
        } else {
            // Scrolling to the current x leaves hv where it is.
            hv.smoothScrollTo(hv.getScrollX(), 0);
        }


        // The new centre becomes the start point for the next move.
        startMid = endMid;
    }

    public void checkUpdate() {
        // Sends the installed version name, or "NULL" if it cannot be read, with the stored page
        // version and a fresh random key.
        String oldVer = loadAppVersion();
        String PageVersin = AppContext.getPageVersion();
        uuKey = UUID.randomUUID().toString();
        mMesModel.checkUpdate(oldVer, PageVersin, uuKey, new SimpleObserver<AppUpdate>() {

            @Override
            public void onParse(AppUpdate mAppUpdate) {
                // A null reply is dropped without a handler message, so no update screen follows.
                if (mAppUpdate == null)
                    return;
                A.e("检测更新response======" + mAppUpdate.toString());
                // A reply with any error code or message shows a toast directly, preferring errMsg
                // over the default text, and sends nothing to the handler.
                if(!TextUtils.isEmpty(mAppUpdate.errCode)
                        || !TextUtils.isEmpty(mAppUpdate.errMsg)){
                    String errorMsg = "系统异常!";
                    if(!TextUtils.isEmpty(mAppUpdate.errMsg)){
                        errorMsg = mAppUpdate.errMsg;
                    }
                    Toast.makeText(UISubSearch.this,errorMsg,Toast.LENGTH_LONG).show();
                }else{
                    // Only a success value of "true", ignoring surrounding spaces, leads to
                    // CHECK_UPDATE_SUCC; any other value is treated as a failure.
                    if(!TextUtils.isEmpty(mAppUpdate.success) && mAppUpdate.success.trim().equals("true")){
                        com.rennemex.kdbib.mobile.utils.UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_SUCC, mAppUpdate);
                    }else{
                        com.rennemex.kdbib.mobile.utils.UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                A.e("检测更新异常=======" + e.getMessage());

                // Transport errors take the same path as an unsuccessful reply.
                com.rennemex.kdbib.mobile.utils.UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
            }
        });
    }

    private String loadAppVersion() {
        // Returned unchanged when the package lookup throws.
        String version = "NULL";
        try {
            PackageInfo lbsP = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = lbsP.versionName;
            A.e("version--------->" + version);
        } catch (Exception e) {
            A.e("AppServiceUpdate-5", e);
        }
        return version;
    }

    /**
     * Reads the whole file, parses it as a JSON array and maps each entry's packageType to a
     * PackageResult.
     */
    private Map<String, PackageResult> parseConfig(File file) {
        Map<String, PackageResult> map = new HashMap<>();
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            //获取文件大小
            int length = fileInputStream.available();
            //创建缓冲区
            byte[] bytes = new byte[length];
            //将文件读到缓冲区
            fileInputStream.read(bytes);

            fileInputStream.close();

            String json = new String(bytes);

            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                PackageResult packageResult = new PackageResult();
                packageResult.pageType = jsonObject.getString("packageType");
                packageResult.url = jsonObject.getString("url");
                packageResult.pageVer = jsonObject.getString("pageVer");


                // A repeated packageType replaces the earlier entry.
                map.put(packageResult.pageType, packageResult);

            }

        } catch (Exception e) {
            // On any failure, such as a missing key or bad JSON, the method returns the map
            // holding only the entries added before it.
            MeA.e("parseConfig err", e);

        }
        return map;
    }

    private void handleUpdateResult(AppUpdate result) {
        // The dialog is closed before any check, so it also closes when the result is dropped.
        Tools.closeDialog();
        if(result == null || TextUtils.isEmpty(uuKey)){
            return;
        }
        // ISO8583Utile derives the expected key from uuKey; a missing or different result.key
        // opens nothing.
        String resultKey = ISO8583Utile.getXorString(ISO8583Utile.hexStringToByte(uuKey));
        if(!TextUtils.isEmpty(result.key) && TextUtils.equals(resultKey,result.key)){
            // "F" opens Update as forced and resets the stored update time to 0; "O" opens it as
            // optional; any other type does nothing. Both intents set NEW_TASK.
            if ("F".equals(result.appUpdateType)) {
                AppContext.setAppUpdateTime(this, 0);
                Intent intent = new Intent();
                intent.putExtra("result", result);
                intent.putExtra("isForce", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(this, Update.class);
                startActivity(intent);
            } else if ("O".equals(result.appUpdateType)) {
                Intent intent = new Intent();
                intent.putExtra("result", result);
                intent.putExtra("isForce", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(this, Update.class);
                startActivity(intent);
            }
        }

    }

}
