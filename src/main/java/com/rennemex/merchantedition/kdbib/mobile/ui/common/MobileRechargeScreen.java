/*
 * Lets a merchant top up a mobile phone. The user types a number or picks one from a contact and
 * chooses an amount from a spinner. The screen then checks that the card reader for the current
 * device type is ready, posts the number and amount to the recharge check endpoint, and on a
 * positive reply opens the device-specific swipe-and-PIN screen with business type 61. Network
 * results arrive on an OkHttp callback and are forwarded as Message codes to the handler, which
 * closes the progress dialog and either continues or shows a toast. The phone number, display
 * amounts, amount and recharge id are written into static AppContext fields along the way.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargeInfo;

import okhttp3.Call;

/**
 * Activity for the recharge form. It is its own click listener for the back arrow, contact picker
 * button, next button and history link.
 */
public class MobileRechargeScreen extends Activity implements
        View.OnClickListener {
    /**
     * Number field, filled by typing, by a single contact number, or by a choice in the contact
     * dialog; execCharge reads it.
     */
    private EditText phonenoInputEt;
    /**
     * Amount picker backed by the recharge_amount string array; its selected text is parsed in
     * execCharge.
     */
    private Spinner spinner;
    /**
     * Message codes for the handler. Success and failure are posted from rechargeQuery, TIME_OUT
     * from its onError; each code has its own case in handleMessage.
     */
    private static final int GET_REAL_AMOUNT_SUCCESS = 98;
    private static final int GET_REAL_AMOUNT_FAILED = -98;
    private static final int MAC_ERROR_PHONE = -600; // 手机号码MAC码错误
    private static final int MAC_ERROR_MSG8583 = -700; // 8583 PIN MAC码错误
    private static final int TIME_OUT = -200;

    /**
     * 刷卡类型
     */
    public void reqSwipe() {
        // These fixed values and the literal passed below go to the device DAO as they stand; only
        // the amount varies between calls.
        int accountType = 2;
        int captType = 3;
        String currCode = "123";
        // Set by rechargeQuery's success branch from the server's realCharge, not from the
        // spinner. For example, realCharge "49.8" arrives here as "49.80".
        String amountForShow=AppContext.amountForShow;

        AppContext.deviceDao.reqSwipeCardListener("123456", amountForShow, currCode, accountType, captType, new EventListener.SwiperCardListener() {
            @Override
            public void swipeCard(int i) {
                // Result codes from the reader. 0 opens the swipe-and-PIN screen, and -2, -3 and
                // -4 each show their own toast. Any other code does nothing, so the user stays on
                // this form.
                switch (i){
                    case 0:
                        Intent intent = new Intent(MobileRechargeScreen.this, N38SwipAndPIN.class);
                        intent.putExtra("businessType", 61);
                        startActivity(intent);
                        break;
                    case -2:
                        MeTools.showToast(MobileRechargeScreen.this,
                                getString(R.string.device_not_active));
                        break;
                    case -3:
                        MeTools.showToast(MobileRechargeScreen.this,
                                getString(R.string.error_amount_too_large));
                        break;
                    case -4:
                        MeTools.showToast(MobileRechargeScreen.this,
                                getString(R.string.keys_error));
                        break;
                }
            }

            @Override
            public void isTimeout(boolean b) {
                // Only a reported timeout (true) shows the standby toast; false is ignored.
                if (b) {
                    MeTools.showToast(MobileRechargeScreen.this,
                            getString(R.string.pos_standby));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupView, since every findViewById there looks up
        // views from it.
        setContentView(R.layout.me_sjcz_main_layout);
        setupView();
    }

    private void setupView() {
        phonenoInputEt = (EditText) findViewById(R.id.phoneno_input_et);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_sjcz_title);

        spinner = (Spinner) findViewById(R.id.cz_amount);
        // Each item text is expected to hold a number followed by the character 元, because
        // execCharge cuts the text at that character.
        ArrayAdapter adapter = ArrayAdapter.createFromResource( this, R.array.recharge_amount, R.layout.me_spinner_cz_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Preselects the first amount, so getSelectedItem has a value even if the user never
        // touches the spinner, provided the array is not empty.
        spinner.setSelection(0);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.contact_ib).setOnClickListener(this);
        findViewById(R.id.next_bt).setOnClickListener(this);

        // The link's text is set twice below; the resource string set last is the one shown.
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        TextView history = (TextView) findViewById(R.id.main_head_right_text);
        history.setText("充值记录");
        history.setVisibility(View.VISIBLE);
        history.setText(getString(R.string.recharge_history));
        // Taps reach onClick under main_head_right_text, which opens MRHistory.
        history.setOnClickListener(this);
    }

    /**
     * Handles the contact picker's result. It reads the picked contact's row and passes its
     * display name and _ID to setPhoneNum. A null Uri returns silently, and an empty cursor also
     * ends without a toast.
     */
    private void getResultData(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null)
            return;
        // 获取联系人信息
        Cursor cursor = managedQuery(uri, null, null, null, null);
        MeA.i("cursor------" + cursor);
        if (cursor.moveToFirst()) {
            String hasPhone = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            System.out.println("hasPhone----" + hasPhone);
            // HAS_PHONE_NUMBER is read as a string, and only "1" counts as having a number;
            // anything else shows the failure toast.
            if ("1".equals(hasPhone)) {
                String name = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                System.out.println("NAME-----" + name + "---id--" + id);
                setPhoneNum(name, id);
            } else {
                MeTools.showToast(this, getString(R.string.get_phonenum_failed));
            }
        }
    }

    /**
     * Runs after the server confirms the recharge. It picks the swipe screen from the current
     * device type. N38 goes through reqSwipe, which waits for the reader before launching, while
     * the others launch a screen at once. M35 and LD18 share LDSwipAndPIN, and a device type not
     * listed here does nothing.
     */
    private void getRealAmountSuccess() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            reqSwipe();
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            Intent intent = new Intent(MobileRechargeScreen.this, LDSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
            Intent intent = new Intent(MobileRechargeScreen.this, STSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            Intent intent = new Intent(MobileRechargeScreen.this, NLSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            Intent intent = new Intent(MobileRechargeScreen.this, TYSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            Intent intent = new Intent(MobileRechargeScreen.this, MFSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            Intent intent = new Intent(MobileRechargeScreen.this, QPSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            Intent intent = new Intent(MobileRechargeScreen.this, ICSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            Intent intent = new Intent(MobileRechargeScreen.this, DLSwipAndPIN.class);
            intent.putExtra("businessType", 61);
            startActivity(intent);
        }else if(AppContext.getMeCurrDevizeType()==MeDevizeType.M188){
            Intent intent=new Intent(MobileRechargeScreen.this, BTbbposSwipAndPIN.class);
            intent.putExtra("businessType",61);
            startActivity(intent);
        }
    }

    /**
     * Reads every phone row whose CONTACT_ID equals the picked id. With exactly one row, a valid
     * mobile number fills the field and anything else shows a toast. Any other count, including
     * zero, goes to the selection dialog.
     */
    private void setPhoneNum(String name, String id) {
        Cursor phone = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                null, null);
        // moveToNext from the initial position -1 lands on the only row.
        if (phone.getCount() == 1) {
            phone.moveToNext();
            String num = phone.getString(phone
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // 将取得的电话号码替换到键盘输入号码栏
            if (MeTools.isMobileNo(num)) {
                phonenoInputEt.setText(num);
            } else {
                MeTools.showToast(this, getString(R.string.wrong_number));
            }
        } else {
            // The array is sized to the row count. A contact with three numbers gives three slots,
            // filled at cursor positions 0, 1 and 2.
            String[] numberList = new String[phone.getCount()];
            while (phone.moveToNext()) {
                String num = phone
                        .getString(phone
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The cursor position doubles as the array index, so rows map one to one onto
                // slots.
                numberList[phone.getPosition()] = num;
                MeA.i("phone number list:"
                        + numberList[phone.getPosition()]);
            }
            // 多个电话号码弹框选择
            showContactDialog(name, numberList);
        }
        // Closed after both branches. The dialog keeps only the copied strings, not the cursor.
        phone.close();
    }

    /**
     * Shows the contact's numbers as a single-choice list with nothing preselected (-1). A tap
     * checks the chosen number, then fills the field or shows a toast, and the dialog is dismissed
     * either way.
     */
    private void showContactDialog(String name, final String[] numberList) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(name);
        dialog.setSingleChoiceItems(numberList, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MeTools.isMobileNo(numberList[which])) {
                            phonenoInputEt.setText(numberList[which]);
                            dialog.dismiss();
                        } else {
                            MeTools.showToast(MobileRechargeScreen.this,
                                    getString(R.string.wrong_number));
                            dialog.dismiss();
                        }
                    }
                });
        // Back or an outside tap closes the dialog and leaves the field empty, because
        // onActivityResult cleared it before this dialog appeared.
        dialog.setCancelable(true);
        dialog.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.next_bt:
                execChargeCheck();
                break;
            case R.id.contact_ib:
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                // Request code 980 is the one onActivityResult treats as the contact picker's
                // result.
                startActivityForResult(intent, 980);
                break;
            case R.id.main_head_right_text:
                startActivity(new Intent(this, MRHistory.class));
                break;
        }
    }

    /**
     * Makes sure a reader is reachable before charging. N38 relies on AppContext.posExist and only
     * shows a toast when it is false. Most other types ask MeTools.checkBtLink, while M188 reads
     * AppContext.btBbposConnectState. When the link is down, the matching search screen starts
     * with request code 200, and a RESULT_OK from it calls execCharge. A device type not listed
     * does nothing.
     */
    private void execChargeCheck() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            if (AppContext.posExist) {
                execCharge();
            } else {
                MeTools.showToast(this, getString(R.string.connect_device_tips));
            }
        } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            // LD18 is checked with the M35 type as well, since both share the same search and
            // swipe screens.
            if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchLandi.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }

        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
            if (!MeTools.checkBtLink(MeDevizeType.C821)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchDralero.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }

        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchNewLand.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }

        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            if (!MeTools.checkBtLink(MeDevizeType.TY)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchTy.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }

        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            if (!MeTools.checkBtLink(MeDevizeType.MF)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchMF.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }

        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
                Intent intent = new Intent(MobileRechargeScreen.this, QPBtSearchQpos.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchIC.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            if (!MeTools.checkBtLink(MeDevizeType.DL)) {
                Intent intent = new Intent(MobileRechargeScreen.this, BtSearchDL.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            } else {
                execCharge();
            }
        }else if(AppContext.getMeCurrDevizeType()==MeDevizeType.M188){
            // M188 uses its own connection flag in AppContext instead of checkBtLink.
            if(!AppContext.btBbposConnectState){
                Intent intent=new Intent(MobileRechargeScreen.this, BtSearchBTbbpos.class);
                intent.putExtra("REQUEST_CODE",200);
                startActivityForResult(intent,200);
            }else{
                execCharge();
            }
        }
    }

    /**
     * Checks run in a fixed order: device initialised, network available, number not empty, number
     * in mobile format. The first failure shows a toast and stops, so no request is sent.
     */
    private void execCharge() {
        if (!AppContext.isInitSuccess()) {
            MeTools.toastDeviceNotInit(this);
            return;
        }
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            return;
        }
        String phoneNo = phonenoInputEt.getText().toString();
        if (TextUtils.isEmpty(phoneNo)) {
            MeTools.showToast(this, getString(R.string.please_input_number));
            return;
        }
        if (!MeTools.isMobileNo(phoneNo)) {
            MeTools.showToast(this, getString(R.string.wrong_number));
            return;
        }
        // Drops a leading +86, so "+86" followed by 11 digits is stored as just the 11 digits.
        // Other numbers are stored unchanged.
        AppContext.phonenumber = (phoneNo.startsWith("+86")) ? phoneNo
                .substring(3) : phoneNo;
        String amount = spinner.getSelectedItem().toString();
        // Keeps the text before 元, so "50元" becomes "50". This relies on the character being
        // present in the selected item.
        amount = amount.substring(0, amount.indexOf("元"));
        // For display only: "50" becomes "50.00". The unformatted "50" is what gets sent.
        AppContext.rcgAmountForShow = String.format("%.2f", Float.parseFloat(amount));
        getRecAmount(amount);
    }

    /**
     * Builds the request value as number, then "|", then amount, for example the digits followed
     * by "|50". The progress dialog opened here is closed in the handler or in the error branch of
     * onResponse.
     */
    private void getRecAmount(String amount) {
        String value = AppContext.phonenumber + "|" + amount;
        MeTools.showDialog(this);
        rechargeQuery(value);
    }


    /**
     * Posts the value as form parameter msg to MeA.LEFU_MES_NEW + "recharge/check". Every outcome
     * except a reply carrying errCode or errMsg goes back through the handler.
     */
    public void rechargeQuery(String value) {
        if (TextUtils.isEmpty(value)) {
            MeTools.showToast(this, "获取数据失败");
            return;
        }
        String finalUrl = MeA.LEFU_MES_NEW + "recharge/check";
        MeA.i("银行卡号相关业务----"+value+"----URL----"+finalUrl);

        OkHttpUtils
                .post()
                .url(finalUrl)
                .addParams("msg", value)
                .build()
                .execute(new GenericsCallback<RechargeInfo>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        // TimeOutException maps to TIME_OUT. Every other failure maps to
                        // GET_REAL_AMOUNT_FAILED with the generic server error text.
                        if (e instanceof TimeOutException) {
                            sendMsgToHandler(TIME_OUT);
                        } else {
                            sendMsgToHandler(GET_REAL_AMOUNT_FAILED, getString(R.string.error_final_server));
                        }
                    }

                    @Override
                    public void onResponse(RechargeInfo response, int i) {

                        // The body is treated as a business result only when errCode and errMsg
                        // are both empty; otherwise the else branch below handles it.
                        if(TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {

                            // On "true" the server's externalId becomes the recharge id.
                            // realCharge (for example "30" becomes "30.00") becomes the display
                            // amount, and MeTools.formatAmount derives AppContext.amount from it
                            // before the success code is posted.
                            if(!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                                AppContext.rechargeId = response.externalId;
                                AppContext.amountForShow=String.format("%.2f", Float.parseFloat(response.realCharge));
                                AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
                                sendMsgToHandler(GET_REAL_AMOUNT_SUCCESS);
                            } else {
                                // F4 and CS have their own messages. Any other code shows the
                                // server's reason, or an empty toast when no reason is given.
                                if(!TextUtils.isEmpty(response.success) && response.success.equals("F4")) {
                                    sendMsgToHandler(GET_REAL_AMOUNT_FAILED, getString(R.string.rcg_err_F4));
                                } else if(!TextUtils.isEmpty(response.success) && response.success.equals("CS")) {
                                    sendMsgToHandler(GET_REAL_AMOUNT_FAILED, getString(R.string.rcg_err_CS));
                                } else {
                                    String desc = "";
                                    if(!TextUtils.isEmpty(response.reason)) {
                                        desc = response.reason;
                                    }
                                    sendMsgToHandler(GET_REAL_AMOUNT_FAILED, desc);
                                }
                            }

                        } else {
                            // Not routed through the handler: the dialog is closed and a long
                            // toast shown here. The default text is used unless errMsg is present.
                            String ret = "系统异常!";
                            if(!TextUtils.isEmpty(response.errMsg)) {
                                ret = response.errMsg;
                            }
                            MeTools.closeDialog();
                            Toast.makeText(MobileRechargeScreen.this, ret, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Back finishes the screen, then still passes the event on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only for N38, the check dialog is enabled on resume and disabled again in onPause, so the
     * two calls stay paired.
     */
    @Override
    protected void onResume() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(true, this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(false, this);
        }
        super.onPause();
    }

    /**
     * Handles two request codes. 980 is the contact picker and 200 is a device search screen. A
     * result with any other code only reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeA.i("通讯录信息--------" + requestCode + "-----结果码----" + resultCode + "--------data所有数据---------" + data);
        // The number field is cleared on every picker return, even a cancelled one, before any new
        // number is filled in.
        if (requestCode == 980) {
            phonenoInputEt.setText("");
        }
        if (requestCode == 980) {
            if (resultCode == RESULT_OK) {// -1
                if (data == null) {
                    return;
                }
                getResultData(data);// 获取电话号码
            } else {
                MeTools.showToast(this, getString(R.string.get_phonenum_failed));
            }
        }
        // After a successful connection, execCharge runs all its checks again instead of assuming
        // the form is still valid.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            execCharge();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps a code and a text in a Message; the handler casts obj back to String.
     */
    private void sendMsgToHandler(int what, String obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Sends a Message with a null obj. For GET_REAL_AMOUNT_FAILED the handler turns that into an
     * empty toast text.
     */
    private void sendMsgToHandler(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Created without a Looper argument while the activity is constructed, so it runs on the main
     * thread. That lets callback results show toasts and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closed first for every code, so the progress dialog from getRecAmount ends however
            // the request finished.
            MeTools.closeDialog();
            switch (msg.what) {
                case GET_REAL_AMOUNT_SUCCESS:
                    getRealAmountSuccess();
                    break;
                case GET_REAL_AMOUNT_FAILED:
                    String value = msg.obj == null ? "" : (String) msg.obj;
                    MeTools.showToast(MobileRechargeScreen.this, value);
                    break;
                case TIME_OUT:
                    // The network error text is inserted into the operator-timeout format string.
                    MeTools.showToast(MobileRechargeScreen.this, getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                // Both MAC cases insert their specific error text into the generic trade error
                // format.
                case MAC_ERROR_PHONE: {
                    MeTools.showToast(MobileRechargeScreen.this, getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                }
                break;
                case MAC_ERROR_MSG8583: {
                    MeA.i("8583 ----mac --");
                    MeTools.showToast(MobileRechargeScreen.this, getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                }
                break;
            }
        }
    };

}
