/*
 * Lets the user enter a credit card number for repayment, by typing it or reading it from a card
 * reader, and asks a server whether the card's bank is supported before moving on to the amount
 * screen. The swipe button picks a flow from AppContext.getMeCurrDevizeType(). N38 drives
 * AppContext.deviceDao directly on a background thread. Other types open their swipe-and-PIN
 * screen, or first a Bluetooth search screen whose RESULT_OK answer brings control back through
 * onActivityResult to startSwip. The card number and bank name live in shared AppContext fields:
 * onCreate clears them, a supported card fills bankName, each failing server outcome clears both,
 * and onResume copies the number back into the input field.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseCardInfoBean;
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
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.CardInfo;

import okhttp3.Call;

/**
 * 信用卡还款添加卡片
 * <pr>
 * 输完卡号后，发送“支持银行卡”接口，如果不支持此卡，界面提示，如果支持进入输入金额界面
 * </pr>
 */
public class CCPBAddOneCard extends Activity {
    /**
     * Card number input; onResume refills it from AppContext.creditCardNoField48 each time the
     * screen comes to the front.
     */
    private EditText ccnoInputEt;
    private ImageButton ccreqswipBt;
    private Button nextBt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_consume_layout1);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_xykhk_title);
        ccnoInputEt = (EditText) findViewById(R.id.ccno_input_et);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // cancelOperate runs on AppContext.mPool while finish() is called right away here;
                // cancelOperate also opens CCPBMain and calls finish itself.
                AppContext.mPool.execute(new Runnable() {
                    public void run() {
                        cancelOperate();
                    }
                });
                finish();
            }
        });

        ccreqswipBt = (ImageButton) findViewById(R.id.ccreqswip_bt);
        ccreqswipBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the N38 path checks posExist and isInitSuccess. The progress dialog shown
                // here stays up until communicateWithPOS closes it on codes 0, -2 or -4, or
                // posStandBy closes it on a timeout.
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                    if (AppContext.posExist) {
                        if (AppContext.isInitSuccess()) {
                            // 此处让进度动画开启，知道发送刷卡命令为止
                            MeTools.showDialog(CCPBAddOneCard.this);
                            // 发送刷卡命令
                            startSwip();
                        } else {
                            MeTools.toastDeviceNotInit(CCPBAddOneCard.this);
                        }
                    } else {
                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.connect_device_tips));
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                    if (MeTools.checkBtLink(MeDevizeType.M35)) {
                        startSwip();
                    } else {
                        // With no Bluetooth link, the search screen opens with 200 as both the
                        // REQUEST_CODE extra and the request code; onActivityResult calls
                        // startSwip only when that screen returns RESULT_OK.
                        Intent it = new Intent(CCPBAddOneCard.this, BtSearchLandi.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                    if (MeTools.checkBtLink(MeDevizeType.C821)) {
                        startSwip();
                    } else {
                        Intent it = new Intent(CCPBAddOneCard.this, BtSearchDralero.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                    if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                        startSwip();
                    } else {
                        Intent it = new Intent(CCPBAddOneCard.this, BtSearchNewLand.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                    if (MeTools.checkBtLink(MeDevizeType.TY)) {
                        startSwip();
                    } else {
                        Intent it = new Intent(CCPBAddOneCard.this, BtSearchTy.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                    if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                        startSwip();
                    } else {
                        Intent it = new Intent(CCPBAddOneCard.this, QPBtSearchQpos.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                    if (MeTools.checkBtLink(MeDevizeType.IC)) {
                        startSwip();
                    } else {
                        Intent it = new Intent(CCPBAddOneCard.this, BtSearchIC.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                    if (MeTools.checkBtLink(MeDevizeType.DL)) {
                        startSwip();
                    } else {
                        Intent it = new Intent(CCPBAddOneCard.this, BtSearchDL.class);
                        it.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(it, 200);
                    }
                }
            }
        });

        nextBt = (Button) findViewById(R.id.next_bt);
        nextBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Empty input shows req_inputf_cardno, input failing checkCreditCard shows
                // ccpb_error_code_14, and only a valid number is stored raw in creditCardNoField48
                // and masked in creditCardNoForShow before the bank check.
                String cardNo = ccnoInputEt.getText().toString();
                if (!TextUtils.isEmpty(cardNo)) {
                    if (MeTools.checkCreditCard(cardNo)) {
                        AppContext.creditCardNoField48 = cardNo;
                        AppContext.creditCardNoForShow = MeTools.hideCardNo(cardNo);
                        sendSupportCard(AppContext.creditCardNoField48);
                    } else {
                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.ccpb_error_code_14));
                    }
                } else {
                    MeTools.showToast(CCPBAddOneCard.this, getString(R.string.req_inputf_cardno));
                }

            }
        });
        // Runs on every creation, so a number or bank name left over from an earlier card is
        // cleared; because onResume runs after onCreate, the input field starts empty.
        AppContext.creditCardNoField48 = "";
        AppContext.bankName = "";
        AppContext.needUpdatePayBackBindCardList = true;
    }

    /**
     * Without a network only a toast is shown and nothing is sent; otherwise the dialog opened
     * here is closed by the request callbacks, and the business type sent is always "0".
     */
    protected void sendSupportCard(String creditCardNo) {
        if (MeTools.isNetAvail(CCPBAddOneCard.this)) {
            MeTools.showDialog(CCPBAddOneCard.this);
            completeInfoOfBank(creditCardNo, "0");
        } else {
            MeTools.showToast(CCPBAddOneCard.this, getString(R.string.network_not_connected));
        }
    }

    /**
     * 根据银行卡号获得银行信息及银行类型
     */
    public void completeInfoOfBank(String bankCardNo, String tansferType) {
        // Both arguments must be non-empty or no request is sent; via sendSupportCard the type is
        // "0" and the number has passed validation, so this else branch only matters for other
        // callers.
        if (!TextUtils.isEmpty(bankCardNo) && !TextUtils.isEmpty(tansferType)) {
            String url = MeA.LEFU_MES_NEW + "bankcard/bankCardInfo";
            OkHttpUtils.post().url(url)
                    .addParams("businessType", tansferType)
                    .addParams("bankCardNo", bankCardNo)
                    .build()
                    .execute(new GenericsCallback<CardInfo>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // The dialog is closed first on every error; a TimeOutException gets
                            // the timeout toast, any other exception gets get_card_error followed
                            // by "E1", and both clear the stored number and bank name.
                            MeTools.closeDialog();
                            if (e instanceof TimeOutException) {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                MeTools.toastNetTimeOut(CCPBAddOneCard.this);
                            } else {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                MeTools.showToast(CCPBAddOneCard.this, getString(R.string.get_card_error) + "E1");
                            }
                        }

                        @Override
                        public void onResponse(CardInfo response, int id) {
                            MeTools.closeDialog();

                            // The reply is checked in layers: a non-empty errCode or errMsg means
                            // a server error; otherwise success must be exactly "true"; only then
                            // does the result code in busData decide the next step.
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                                    ResponseCardInfoBean info = new ResponseCardInfoBean();
                                    // busData is split on '|' and fields 0..2 are read as result,
                                    // bank number and bank name; missing data or missing fields
                                    // are read as empty.
                                    String[] split = (response.busData == null ? "" : response.busData).split("\\|");
                                    info.result = split[0];
                                    // String.split drops trailing empty fields, so "Y||" gives
                                    // just ["Y"] and both bankNo and bankName become ""; a null
                                    // busData becomes "", which splits to [""], so split[0] always
                                    // exists.
                                    info.bankNo = split.length > 1 ? split[1] : "";
                                    info.bankName = split.length > 2 ? split[2] : "";
                                    // "Y" and "YB" both store the bank name and open
                                    // CCPBInputAmount, differing only in isBigBankCCPB (false or
                                    // true). For example, busData "YB|01|Bank A" sets
                                    // isBigBankCCPB true and bankName "Bank A". "D" asks for a
                                    // swipe, and any other result, including an empty one, is
                                    // reported as an unsupported bank.
                                    if ("Y".equals(info.result)) {
                                        AppContext.isBigBankCCPB = false;
                                        AppContext.bankName = info.bankName;
                                        startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
                                    } else if ("YB".equals(info.result)) {
                                        AppContext.isBigBankCCPB = true;
                                        AppContext.bankName = info.bankName;
                                        startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
                                    } else if ("D".equals(info.result)) {
                                        AppContext.creditCardNoField48 = "";
                                        AppContext.bankName = "";
                                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.please_swip_creditcard));
                                    } else {
                                        AppContext.creditCardNoField48 = "";
                                        AppContext.bankName = "";
                                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.not_support_bank));
                                    }
                                } else {
                                    // Any success value other than "true", including empty, clears
                                    // the stored card and shows the server's reason, or an empty
                                    // toast when no reason is given.
                                    AppContext.creditCardNoField48 = "";
                                    AppContext.bankName = "";
                                    String content = "";
                                    if (!TextUtils.isEmpty(response.reason)) {
                                        content = response.reason;
                                    }
                                    MeTools.showToast(CCPBAddOneCard.this, content);
                                }
                            } else {
                                // This branch shows errMsg, or the default text when errMsg is
                                // empty, and leaves the stored number and bank name as they are.
                                String content = "系统异常!";
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    content = response.errMsg;
                                }
                                Toast.makeText(CCPBAddOneCard.this, content, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            MeTools.closeDialog();
            MeTools.showToast(this, "获取数据失败");
        }
    }

    @Override
    protected void onResume() {
        // A failed check has cleared the number, so the field comes back empty; after a supported
        // card it keeps the number when the user returns from the amount screen.
        ccnoInputEt.setText(AppContext.creditCardNoField48);
        super.onResume();
    }

    /**
     * 点击返回按钮时调用
     */
    protected void cancelOperate() {
        // Resets whichever reader type is current, then goes back to CCPBMain and closes this
        // screen.
        MeTools.closeDialog();
        MeTools.resetDevice(AppContext.getMeCurrDevizeType());
        startActivity(new Intent(this, CCPBMain.class));
        finish();
    }

    /**
     * 点击刷卡按钮后调用此方法
     */
    private void startSwip() {
        // N38 swipes in-process through reqSwip; every other type maps to its own swipe-and-PIN
        // screen and passes the same businessType and flag extras.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            reqSwip();
        } else {
            Intent it = null;
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                it = new Intent(this, LDSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                it = new Intent(this, STSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                it = new Intent(this, NLSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                it = new Intent(this, TYSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                it = new Intent(this, QPSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                it = new Intent(this, ICSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                it = new Intent(this, DLSwipAndPIN.class);
            }
            it.putExtra("businessType", 51);
            it.putExtra("flag", "12345");
            startActivity(it);
        }
    }

    protected void reqSwip() {
        // configDevice may wait on reader callbacks, so it runs on a new thread; the order id and
        // order info are fixed strings passed on unchanged.
        new Thread() {
            public void run() {
                configDevice(/*orderId*/"123456", "123" /*orderInfo*/);
            }
        }.start();
    }

    /**
     * 配置设备
     *
     * @param orderId
     * @param orderInfo
     */
    protected void configDevice(final String orderId, final String orderInfo) {
        // 如果没有配置过，配置一次
        if (!AppContext.isDeviceIsConfiged()) {
            //设置配置超时
            AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {

                @Override
                public void setOperationTimeout(boolean arg0) {

                }

                @Override
                public void isTimeout(boolean arg0) {
                    // Only a true timeout matters; it closes the dialog and reports standby
                    // through posStandBy.
                    if (arg0) {
                        posStandBy();
                    }
                }
            });
            // Device configuration runs only while AppContext reports the device as unconfigured.
            // The callback marks it configured whatever code comes back, so later swipes skip this
            // step, and then it starts the swipe with the same order data.
            AppContext.deviceDao.writeConfigs(0, new short[]{1}, new EventListener.PosWriteConfigs() {

                @Override
                public void writeConfigs(int code) {
                    AppContext.setDeviceIsConfiged(CCPBAddOneCard.this, true);
                    communicateWithPOS(orderId, orderInfo);
                }

                @Override
                public void isTimeout(boolean isTimeout) {
                    if (isTimeout) {
                        posStandBy();
                    }
                }
            });
        } else {
            // Already configured: go straight to the swipe request.
            communicateWithPOS(orderId, orderInfo);
        }
    }

    /**
     * 设备待机
     */
    protected void posStandBy() {
        // Shared by all timeout callbacks in the N38 path; it closes the dialog left open by the
        // swipe button and shows pos_standby.
        MeTools.closeDialog();
        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.pos_standby));
    }

    private void communicateWithPOS(String orderId, String orderInfo) {
        // 启动刷卡
        AppContext.deviceDao.reqSwipeCardListener(orderId, "", orderInfo, 2, /*crdType*/3, new EventListener.SwiperCardListener() {
            @Override
            public void swipeCard(int code) {
                // Code 0 opens N38SwipAndPIN, -2 reports device_not_active and -4 reports
                // keys_error; any other code is ignored here.
                switch (code) {
                    case 0:
                        // 刷卡成功
                        // 关闭操作动画
                        MeTools.closeDialog();
                        // 应该打开密码输入界面
                        Intent it = new Intent(CCPBAddOneCard.this, N38SwipAndPIN.class);
                        it.putExtra("businessType", 51);
                        // setFlags sets the Intent's flags value rather than an extra, unlike the
                        // "flag" string extra that startSwip passes to the other readers.
                        it.setFlags(12345);
                        startActivity(it);
                        break;
                    case -2:
                        // 设备不在线
                        MeTools.closeDialog();
                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.device_not_active));
                        break;
                    case -4:
                        // 操作密钥错误
                        MeTools.closeDialog();
                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.keys_error));
                        break;
                }
            }

            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {
                    posStandBy();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys return true, so they are consumed and never reach the default handling.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }

        // Back opens CCPBMain and finishes this screen, and the key event is then still passed on
        // to super.onKeyDown.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            startActivity(new Intent(this, CCPBMain.class));
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog whenever another screen, such as a search, swipe or amount
        // screen, comes to the front.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A search screen that is cancelled or returns any other result code leaves the user here
        // without starting a swipe.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200)
                startSwip();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
