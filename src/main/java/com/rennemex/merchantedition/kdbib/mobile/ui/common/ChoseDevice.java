/*
 * Lets the user pick a card reader type from a list passed in the launching Intent. On confirm, on
 * the header back button or on the Back key, it shuts down whatever reader the app has connected,
 * switches the app-wide device type in AppContext and may open that type's setup screen. The
 * adapter draws one row per entry of the deviceTypes extra, with an icon and a check mark. The
 * item click listener records the pick in chooseDev and stores some sub-type flags at once. The
 * three exit paths all go through packageReturnValue, which returns chooseDev to the caller and
 * finishes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.InitializationBBPOS_BT;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPInitializationQpos;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.InitializationDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.InitializationDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.InitializationIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.InitializationLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.InitializationNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.InitializationTy;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.CloseDeviceListener;

/**
 * 选择设备
 * 
 */
public class ChoseDevice extends Activity implements android.view.View.OnClickListener {

    private ListView devListView; // 设备列表

    /**
     * The literal string "NULL" means nothing has been picked yet; packageReturnValue checks for
     * it to skip closing and initialising, and just returns it to the caller.
     */
    private CharSequence chooseDev = "NULL"; // 临时保存选择的设备


    /**
     * Read from the needInitDev extra, defaulting to true; when false, packageReturnValue still
     * switches the device type but skips resetting stored terminal data and opening a setup
     * screen.
     */
    private boolean needInitDev = true; // 是否需要实例化设备

    /**
     * Passed to setResult on every return, whatever was chosen, so callers tell outcomes apart by
     * the chooseDev extra rather than by this code.
     */
    public static final int RESULT_CODE = 807631;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_chose_device_layout);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this); // 处理返回事件
        findViewById(R.id.choose_this_device).setOnClickListener(this); // 处理选择设备事件
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.chose_divice_title);

        final Intent intent = getIntent();
        // The caller must supply this extra: with it absent the array is null and the logging loop
        // below throws a NullPointerException.
        final CharSequence[] deviceTypes = intent.getCharSequenceArrayExtra("deviceTypes");

        for (int i = 0, k = deviceTypes.length; i < k; i++) {
            Log.d("ChoseDevice", "deviceTypes = " + deviceTypes[i]);
        }
        this.needInitDev = intent.getBooleanExtra("needInitDev", true);

        this.devListView = (ListView) this.findViewById(R.id.choose_device_lv);

        TextView tipTv = new TextView(this);
        tipTv.setTextColor(getResources().getColor(R.color.light_gray));
        tipTv.setTextSize(18);
        tipTv.setText(R.string.chose_divice_tips);
        tipTv.setGravity(Gravity.CENTER);
        // The tip is added as a footer, so it sits after all device rows and takes the position
        // just past the last one.
        devListView.addFooterView(tipTv);

        MyAdapter adapter = new MyAdapter(this, deviceTypes);
        devListView.setAdapter(adapter);
        this.devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips clicks on the footer tip, which is a TextView, leaving the current choice
                // as it was.
                if (!(view instanceof TextView)) {
                    // Hides the check mark on each row currently on screen; getChildAt counts from
                    // the first visible row, so rows off screen are not touched here.
                    for (int i = 0; i < deviceTypes.length; i++) {
                        View devRoot = devListView.getChildAt(i);
                        if (devRoot != null) {
                            ImageView meDevImg = (ImageView) devRoot.findViewById(R.id.device_choose_img);
                            if (null != meDevImg) meDevImg.setVisibility(View.INVISIBLE);
                        }
                    }
                    final ImageView meDevImgn = (ImageView) view.findViewById(R.id.device_choose_img);
                    meDevImgn.setVisibility(View.VISIBLE);
                    // position indexes deviceTypes directly because the footer comes after every
                    // device row, so device rows keep positions 0 to length minus one.
                    chooseDev = deviceTypes[position];
                    MeA.i("chooseDev----="+chooseDev);
                    // A14 and A19 store their model name at once; LD18 resets the stored LD18 tag
                    // to "0", the same value packageReturnValue sets for it, while the M35 path
                    // there sets "1".
                    if("A14".equals(chooseDev)){
                    	AppContext.setQposType(ChoseDevice.this, "A14");
                    }else if("A19".equals(chooseDev)){
                    	AppContext.setQposType(ChoseDevice.this, "A19");
                    }else if("LD18".equals(chooseDev)){
                        AppContext.setLd18tag(ChoseDevice.this,"0");
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_this_device:
                // 选择设备
                if (TextUtils.isEmpty(chooseDev)) {
                    MeTools.showToast(this, getString(R.string.chose_divice_title));
                } else {
                    packageReturnValue();
                    finish();
                }
                break;
            case R.id.main_head_back:
                // The header back button applies the current selection just like the confirm
                // button, so leaving after a pick still switches devices.
                packageReturnValue();
                finish();
                break;
        }
    }

    /**
     * Closes the current reader, selects the chosen type in AppContext, optionally resets terminal
     * data and opens the setup screen, then hands chooseDev back and finishes. The close step runs
     * before initMeDevice switches the type, because each close branch tests the current type
     * through getMeCurrDevizeType.
     */
    private void packageReturnValue() {
        // With nothing picked, the connected reader is left as it is and the caller just gets
        // "NULL".
        if ("NULL".equals(chooseDev)) {
            Intent retIntent = getIntent();
            retIntent.putExtra("chooseDev", chooseDev);
            setResult(RESULT_CODE, retIntent);
            finish();
            return ;
        }

        // The landi reader is closed when the current type is M35 or LD18 with an M35 link, or
        // whenever an LD18 link exists, whatever the current type.
        if ((AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) && MeTools.checkBtLink(MeDevizeType.M35) || MeTools.checkBtLink(MeDevizeType.LD18)) {
            // These close calls take listeners whose callbacks only log or are empty, and the
            // method goes on to initialise the new type without waiting for them.
            AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    MeA.i("close the M35 bluetooth .");
                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821 && MeTools.checkBtLink(MeDevizeType.C821)) {
            AppContext.controller.stop();
            MeA.i("close the C821 bluetooth .");
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30 && AppContext.posExist) {
            AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                @Override
                public void result(int result) {
                    if (result == 0) {
                        MeA.i("close the ME30 bluetooth .");
                    } else {
                        // Turns the numeric result into a message through the NL code table, for
                        // the log only.
                        MeA.i("close the ME30 bluetooth failed eventId:" + AppContext.mEMsgCodeMap.getByCode(result, CodeType.NL));
                    }
                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188 && AppContext.btBbposConnectState) {
            // The connect flag alone is not enough, so the caller object is also checked for null
            // before disconnecting.
            if (AppContext.mEBTbbposCaller != null) AppContext.mEBTbbposCaller.disconnectBTv2();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY && AppContext.lfMposApi != null) {
            AppContext.lfMposApi.TYMposCloseDevice(new com.cylalix.lfmposlib.listener.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF && AppContext.mfapi != null) {
            AppContext.mfapi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }

                @Override
                public void onError(int I, String errorMsg) {

                }
            });
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos && AppContext.qpos != null) {
            AppContext.qpos.disconnectBT();
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC && AppContext.AcApi != null) {
            AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }
            });
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL && AppContext.dlController != null) {
            AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }
            });
        }

        MeA.i("AppContext.getCurrDevizeType()" + AppContext.getMeCurrDevizeType());
        MeA.i("chooseDev" + chooseDev);
        // Maps the picked name to a device type, with several names sharing one type: "M35p" goes
        // to M35, "M18" to LD18, "C821E" to C821, and "A14" and "A19" both to Qpos. A name not
        // listed shows an unsupported toast but is still returned to the caller.
        if ("M35".equals(chooseDev) || "M35p".equals(chooseDev)) {
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.M35);
        } else if ("M18".equals(chooseDev)||"LD18".equals(chooseDev)) {
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.LD18);
        } else if ("N38".equals(chooseDev)) {
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.N38);
        }else if ("C821".equals(chooseDev) || "C821E".equals(chooseDev)) {

            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.C821);
        }else if("ME30".equals(chooseDev)){
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.ME30);
        }else if("M188".equals(chooseDev)){
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.M188);
        }else if("TY633".equals(chooseDev)){
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.TY);
        }else if("A14".equals(chooseDev)||"A19".equals(chooseDev)){
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.Qpos);
        }else if("IC".equals(chooseDev)){
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.IC);
        }else if("DL".equals(chooseDev)){
            AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.DL);
        }else if ("NULL".equals(chooseDev)) {
        } else {
            MeTools.showToast(ChoseDevice.this, "不支持此机具");
        }

        // Clears the stored init and parameter-update flags, the posExist flag, and the stored
        // terminal, store and serial codes, so the setup screen starts from a blank terminal.
        if(needInitDev) {
            AppContext.setUpdateArgsSucc(ChoseDevice.this, false);
            AppContext.setInitSuccess(ChoseDevice.this, false);
            AppContext.posExist = false;
            AppContext.setTerminalCode(this, "");
            AppContext.setStoreCode(this, "");
            AppContext.setSn(this, "");
            MeA.i("AppContext.getCurrDevizeType()" + AppContext.getMeCurrDevizeType());
            // Setup screens are started before the finish at the end of this method, so they open
            // over the caller that receives the result.
            if ("M35".equals(chooseDev)||"M35p".equals(chooseDev)) {
                Intent intent = new Intent(this,
                        InitializationLandi.class);
                startActivity(intent);
                // M35 and LD18 share one setup screen and differ only in the LD18 tag stored with
                // it, "1" here and "0" below.
                AppContext.setLd18tag(this,"1");
            }  else if ("M18".equals(chooseDev)||"LD18".equals(chooseDev)) {
                AppContext.setLd18tag(this,"0");
                Intent intent = new Intent(this,
                        InitializationLandi.class);
                startActivity(intent);
            } else if ("N38".equals(chooseDev)) {
                Intent intent = new Intent(this,
                        InitializationN38.class);
                startActivity(intent);
            } else if ("C821".equals(chooseDev)||"C821E".equals(chooseDev)) {
                Intent intent = new Intent(this,
                        InitializationDralero.class);
                startActivity(intent);
            }else if("ME30".equals(chooseDev)){
                Intent intent = new Intent(this,InitializationNewLand.class);
                startActivity(intent);
            }else if("M188".equals(chooseDev)){
                Intent intent = new Intent(this,InitializationBBPOS_BT.class);
                startActivity(intent);
            }else if("TY633".equals(chooseDev)){
                Intent intent = new Intent(this,InitializationTy.class);
                startActivity(intent);
            }else if("A14".equals(chooseDev)||"A19".equals(chooseDev)){
                // Also kept in this static field, alongside the qpos type already stored when the
                // row was clicked.
                AppContext.QPOS_TYPE = chooseDev.toString();
                Intent intent = new Intent(this,QPInitializationQpos.class);
                startActivity(intent);
            }else if("IC".equals(chooseDev)){
                Intent intent = new Intent(this,InitializationIC.class);
                startActivity(intent);
            }else if("DL".equals(chooseDev)){
                Intent intent = new Intent(this,InitializationDL.class);
                startActivity(intent);
            }
        }

        // Returns the intent that started this activity with chooseDev added, so the caller also
        // gets its own extras back.
        Intent retIntent = getIntent();
        retIntent.putExtra("chooseDev", chooseDev);
        setResult(RESULT_CODE, retIntent);
        finish();
    }

    @Override
    protected void onPause() {
        // When the current type is N38, calls isMeEnableCheckDialog with false before the base
        // pause runs.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(false, this);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Takes the same path as the header back button, including applying any picked
                // device, and consumes the key so the default handling does not also run.
                packageReturnValue();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shared by all rows: getView overwrites these with the views of the row it is drawing, so
     * after a layout pass they refer to the last row drawn.
     */
    ImageView dev;//设备图标
    ImageView device_choose_img;
    /**
     * Row position drawn with its check mark showing when created; with 10, only an eleventh
     * device row starts checked.
     */
    int qur = 10;

    class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private CharSequence[] deviceTypes;

        public MyAdapter(Context context, CharSequence[] deviceTypes) {
            this.deviceTypes = deviceTypes;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return deviceTypes.length;
        }

        @Override
        public Object getItem(int position) {

            // Positions past the end fall back to the last entry instead of throwing; an empty
            // array has no last entry and throws here.
            if (position < deviceTypes.length) {
                return deviceTypes[position];
            } else {
                return deviceTypes[deviceTypes.length - 1];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so a check mark
            // set by the click listener is gone when a row scrolls away and back.
            convertView = mInflater.inflate(R.layout.me_device_list_item, null);
            dev = (ImageView) convertView.findViewById(R.id.device_img);
            device_choose_img = (ImageView) convertView.findViewById(R.id.device_choose_img);
            if (position == qur) {
                device_choose_img.setVisibility(View.VISIBLE);
            } else {
                device_choose_img.setVisibility(View.INVISIBLE);
            }
            if(deviceTypes!=null) {

                if (position < deviceTypes.length) {
                    MeA.i("deviceTypes  个数------------" + deviceTypes[position]);
                    // Names with no branch here keep whatever image the row layout defines.
                    if ("M35".equals(deviceTypes[position]) || "M35p".equals(deviceTypes[position])) {

                        dev.setImageResource(R.drawable.dev_m35);
                    }else if("LD18".equals(deviceTypes[position]) || "M18".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_m18);
                    } else if ("N38".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_n38);
                    } else if ("C821".equals(deviceTypes[position]) || "C821E".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_c821);
                    } else if ("ME30".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_me30);
                    }else if("M188".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.m188);
                    }else if("TY633".equals(deviceTypes[position])){
                        dev.setImageResource(R.drawable.dev_ty);
                    }else if("A19".equals(deviceTypes[position])){
                        dev.setImageResource(R.drawable.dev_qpos);
                    }else if("A14".equals(deviceTypes[position])){
                        dev.setImageResource(R.drawable.dev_qpos);
                    }else if("IC".equals(deviceTypes[position])){
                        dev.setImageResource(R.drawable.dev_i21b);
                    }else if("DL".equals(deviceTypes[position])){
                        dev.setImageResource(R.drawable.p27);
                    }
                }
            }
            return convertView;
        }

    }

}
