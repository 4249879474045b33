/*
 * Turns JPush broadcasts into app actions. It saves a changed registration id, shows a system
 * notification for custom messages, sets or clears the launcher badge, and opens the screen that a
 * tapped notification's payload points to. On a tap, onReceive parses the extras JSON into the
 * instance fields. processRisk may then open a web page, and after that either processOldStep
 * routes by msgGroup/modelGroup or MeTools.stepProcess takes redirectParams. The fields carry
 * parsed values from onReceive into processOldStep, so parsing has to finish before routing
 * starts. The mcc value chooses between screens in the merchantedition package and screens in the
 * kdbib.mobile.ui package.
 */
package com.rennemex.merchantedition.kdbib.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIMsgCenterCreditCard;
import com.rennemex.kdbib.mobile.ui.UIMsgCenterSettlementAndQuota;
import com.rennemex.kdbib.mobile.ui.UIMsgCenterUserFission;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.ui.UIWebShow;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.ui.uimine.UITradeManageActivity;
import com.rennemex.merchantedition.kdb.mobile.shortcutbadger.ShortcutBadger;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIHQBProfit;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMsgCenterLiCai;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIMsgCenterShangHu;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushRecver extends BroadcastReceiver {
    /**
     * msgGroup through userNo are filled from the extras JSON in onReceive and read by
     * processOldStep. They are assigned only when the extras parse to a non-empty object.
     * Otherwise they keep whatever this instance held before, which is null on a fresh instance.
     */
    private String msgGroup;
    private String url;
    private String messageId;
    private String modelGroup;
    private String contentTxt;
    private String product;
    /**
     * Refreshed from AppContext on every notification tap before routing. processOldStep treats an
     * empty value, or one starting with "999", as the kdbib.mobile.ui case.
     */
    private String mcc;
    /**
     * Written twice per tap: first by the cast in onReceive, then overwritten by processRisk via
     * optString. optString yields "" for a missing key and the text "null" for a JSON null, which
     * is why the routing test checks both.
     */
    private String redirectParams;
    private String urlLast;
    private String userNo;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // printBundle dereferences the bundle, so an intent without extras throws here, before
            // any action is handled.
            MeA.e("[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                MeA.i("jpush id" + regId);
                MeA.i("[MyReceiver] 接收Registration Id : " + regId);
                // Stores the id only when it is non-empty and differs from the stored one, so
                // repeated registration broadcasts do not rewrite it.
                if (!TextUtils.isEmpty(regId) && !regId.equals(AppContext.getJpushRegistionId())) {
                    AppContext.setJpushRegistionId(context, regId);
                }
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                MeA.i("[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);         //获取消息
                String title = bundle.getString(JPushInterface.EXTRA_TITLE);             //获取消息标题

                String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);                //获取额外参数
                String contentType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);   //内容类型
                // Custom messages carry no shown notification of their own, so one is built from
                // the message body and title.
                receivingNotification(context, bundle);
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                // The badge is set to a fixed count of 1 on each received notification, not
                // incremented. Several pending notifications still show 1.
                ShortcutBadger.applyCount(context, Integer.parseInt("1"));

                String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                A.i("[MyReceiver] 用户点击打开了通知");
                // Reports the open by message id, then clears all shown notifications and the
                // badge, because the user has acted on them.
                JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
                JPushInterface.clearAllNotifications(context);
                ShortcutBadger.removeCount(context);// 取消角标
                // Read here so processOldStep sees the current mcc for this tap.
                mcc = AppContext.getMCC();
                // A logged-out user gets the login screen with the full push bundle attached.
                // Handling stops here, so the extras are never parsed and no routing happens.
                if (!AppContext.isLoginStatus()) {
                    A.i("MeUINavi.isForeground5:" + MeUINavi.isForeground);
                    Intent intentPush = new Intent(context, UILogin.class);
                    intentPush.putExtras(bundle);
                    // NEW_TASK is required because a receiver context is not an Activity.
                    // CLEAR_TOP reuses an existing instance of the target and finishes the
                    // activities above it.
                    intentPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentPush);
                    return;
                }

                // 打开自定义的Activity
                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

                A.e("title==========================" + bundle.getString(JPushInterface.EXTRA_TITLE));

                A.e("extras" + extras);
                if (!TextUtils.isEmpty(extras)) {
                    try {
                        JSONObject extraJson = new JSONObject(extras);
                        if (null != extraJson && extraJson.length() > 0) {
                            // Each value is cast to String, and a missing key gives null. A number
                            // or object value throws ClassCastException, which only the outer
                            // catch handles, so routing is skipped for that tap.
                            msgGroup = (String) extraJson.opt("msgGroup");
                            url = (String) extraJson.opt("url");
                            messageId = (String) extraJson.opt("messageId");
                            modelGroup = (String) extraJson.opt("modelGroup");
                            contentTxt = (String) extraJson.opt("contentTxt");
                            product = (String) extraJson.opt("product");
                            redirectParams = (String) extraJson.opt("redirectParams");
                            userNo = (String) extraJson.opt("userNo");
                            MeA.e("modelGroup" + modelGroup);
                        }
                    } catch (JSONException e) {
                        MeA.e("推送消息json解析出错");
                    }
                }
               // processRisk parses the same extras again and may start a web page for a "risk"
               // redirect. It returns nothing, so the routing below still runs afterwards and can
               // start a second screen. It also replaces redirectParams.
               processRisk(bundle,context);
                // Example: extras {"msgGroup":"IS_XYK"} leave redirectParams as "" after
                // processRisk, so processOldStep opens the credit-card message center. A JSON null
                // arrives as "null" and takes the same path.
                if (TextUtils.equals(redirectParams, "null") || TextUtils.isEmpty(redirectParams)) {
                    processOldStep(bundle, context);
                } else {
                    // When MeTools.processNodata returns true for the parameters, the msgGroup
                    // routing is used. Otherwise stepProcess receives the parameters together with
                    // msgGroup.
                    if (MeTools.processNodata(redirectParams)) {
                        processOldStep(bundle, context);
                    } else {
                        MeTools.stepProcess(redirectParams, msgGroup, context);
                    }
                }
            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                MeA.i("[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                MeA.i("[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                MeA.i("[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Parses the extras on its own, apart from onReceive. If redirectParams is itself a JSON
     * object whose type is "risk", it opens the kdbib.mobile.ui UIWebShow with type
     * "applyunfreezz" and the redirect value as url. A parse failure is printed and leaves that
     * object null, so nothing further happens for it.
     */
    private void processRisk(Bundle bundle,Context context) {
        JSONObject extraJson = null;
        //这里解析的jpush中的extras
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // 打开自定义的Activity
        try {
            extraJson = new JSONObject(extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (extraJson != null && extraJson.length() > 0) {
            //这里解析的是extras中的redirctParams
            redirectParams = extraJson.optString("redirectParams");
            if (!TextUtils.isEmpty(redirectParams)) {
                JSONObject redirctJson = null;
                try {
                    redirctJson = new JSONObject(redirectParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: redirectParams {"type":"risk","redirect":"/r"} opens UIWebShow with url
                // "/r". Any other type, or text that is not a JSON object, opens nothing here.
                if (redirctJson != null && TextUtils.equals("risk", redirctJson.optString("type"))) {
                    String redirect = redirctJson.optString("redirect");
                    Intent intentPush = new Intent(context, UIWebShow.class);
                    intentPush.putExtra("type", "applyunfreezz");
                    intentPush.putExtra("url", redirect);
                    intentPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);;
                    context.startActivity(intentPush);
                }
            }
        }
    }

    /**
     * Chooses a screen from msgGroup, and for MODEL_CALL also from modelGroup, using the fields
     * set in onReceive. An unknown or null group starts nothing. Every started screen except the
     * HOME ones receives isNotification=true. Where two variants exist, a non-empty mcc not
     * starting with "999" picks the merchantedition class, otherwise the kdbib.mobile.ui one. For
     * example, TRADE_CALL with mcc "9990001" opens the kdbib.mobile.ui UIMsgCenterShangHu.
     */
    public void processOldStep(Bundle bundle, Context context) {
        // The first four groups open one screen regardless of mcc. CUS_ACT and IS_YHLB both lead
        // to UIMsgCenterUserFission.
        if ("IS_JSTE".equals(msgGroup)) {

            Intent intent_settlement = new Intent(context, UIMsgCenterSettlementAndQuota.class);
            intent_settlement.putExtra("isNotification", true);
            intent_settlement.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent_settlement);
        } else if ("CUS_ACT".equals(msgGroup)) {

            A.e("商户裂变通知点击跳转---UIMsgCenterUserFission");
            Intent intent_fission = new Intent(context, UIMsgCenterUserFission.class);
            intent_fission.putExtra("isNotification", true);
            intent_fission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent_fission);
        } else if ("IS_XYK".equals(msgGroup)) {

            Intent intent_creditCard = new Intent(context, UIMsgCenterCreditCard.class);
            intent_creditCard.putExtra("isNotification", true);
            intent_creditCard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent_creditCard);

        } else if ("IS_YHLB".equals(msgGroup)) {

            Intent intent_creditCard = new Intent(context, UIMsgCenterUserFission.class);
            intent_creditCard.putExtra("isNotification", true);
            intent_creditCard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent_creditCard);

        } else if ("LS_XMS".equals(msgGroup)) {
            // Records a TCAgent event and opens no screen.
            TCAgent.onEvent(context, "消息中心", "乐收小秘书");
        } else if ("LC_XMS".equals(msgGroup)) {
            // Like the groups after it, LC_XMS records a TCAgent event before choosing a screen by
            // mcc.
            TCAgent.onEvent(context, "消息中心", "理财小秘书");

            // Example: mcc "5411" opens the merchantedition UIMsgCenterLiCai; mcc "" or "999123"
            // opens the kdbib.mobile.ui one.
            if (!TextUtils.isEmpty(mcc) && !mcc.startsWith("999")) {
                Intent intent_fission = new Intent(context, UIMsgCenterLiCai.class);
                intent_fission.putExtra("isNotification", true);
                intent_fission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent_fission);
            } else {
                Intent intent_fission = new Intent(context, com.rennemex.kdbib.mobile.ui.UIMsgCenterLiCai.class);
                intent_fission.putExtra("isNotification", true);
                intent_fission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent_fission);
            }
        } else if ("TRADE_CALL".equals(msgGroup)) {
            TCAgent.onEvent(context, "消息中心", "商户交易提醒");
            if (!TextUtils.isEmpty(mcc) && !mcc.startsWith("999")) {
                Intent intentSHH = new Intent(context, UIMsgCenterShangHu.class);
                intentSHH.putExtra("isNotification", true);
                intentSHH.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentSHH);
            } else {
                Intent intentSHH = new Intent(context, com.rennemex.kdbib.mobile.ui.UIMsgCenterShangHu.class);
                intentSHH.putExtra("isNotification", true);
                intentSHH.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentSHH);
            }
        } else if ("BROAD_CALL".equals(msgGroup)) {
            TCAgent.onEvent(context, "消息中心", "公告通知");
            if (!TextUtils.isEmpty(mcc) && !mcc.startsWith("999")) {
                // Written fully qualified because the imported UIWebShow is the kdbib.mobile.ui
                // class. The pushed url is shown under a fixed title.
                Intent broadIntent = new Intent(context, com.rennemex.merchantedition.kdbib.mobile.ui.UIWebShow.class);
                broadIntent.putExtra("title", "公告详情");
                broadIntent.putExtra("url", url);
                broadIntent.putExtra("isNotification", true);
                broadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(broadIntent);
            } else {
                Intent broadIntent = new Intent(context, UIWebShow.class);
                broadIntent.putExtra("title", "公告详情");
                broadIntent.putExtra("url", url);
                broadIntent.putExtra("isNotification", true);
                broadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(broadIntent);
            }
        } else if ("MODEL_CALL".equals(msgGroup)) {
            TCAgent.onEvent(context, "消息中心", "模块通知");
            if (!TextUtils.isEmpty(mcc) && !mcc.startsWith("999")) {
                // HOME forwards the whole push bundle to the navigation screen in place of the
                // isNotification flag.
                if ("HOME".equals(modelGroup)) {
                    Intent intent = new Intent(context, MeUINavi.class);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if ("LIXIBAO".equals(modelGroup)) {
                    MeA.e("进入利息宝");
                    Intent intent = new Intent(context, UIHQBProfit.class);
                    intent.putExtra("isNotification", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if ("LESHOU".equals(modelGroup)) {
                    Intent intent = new Intent(context, UILeShouYin.class);
                    // Both paths carry the same lsy_Device, customerNo and login key from
                    // AppContext. lsy_Isopen equal to "1" picks pageToLsyBuyComplite; any other
                    // value picks pageToLsyIntroduce. Either path is appended to
                    // MeA.LEFU_CUSTOMERAPP.
                    String url1 = "/lsycustomerorder/pageToLsyBuyComplite?postType=" + AppContext.lsy_Device + "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                    String url2 = "/lsycustomerorder/pageToLsyIntroduce?postType=" + AppContext.lsy_Device + "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                    if (AppContext.lsy_Isopen.equals("1")) {
                        intent.putExtra("url", MeA.LEFU_CUSTOMERAPP + url1);
                    } else {
                        intent.putExtra("url", MeA.LEFU_CUSTOMERAPP + url2);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("isNotification", true);
                    // Shared AppContext state is changed on this route only, before the screen
                    // starts.
                    AppContext.isFromMain = true;
                    context.startActivity(intent);
                } else if ("LICAI".equals(modelGroup)) {
                   // When MeUINavi is already in front, the tab is switched in place rather than
                   // starting it again: index 2 for LICAI, index 1 for JIAOYI. This touches
                   // MeUINavi's static mTabHost and mRadioGroup directly. It relies on onReceive
                   // running on the main thread and on those fields being set while isForeground
                   // is true. Both the tab host and the matching radio child are updated so the
                   // tab bar and the content agree.
                   if(!MeUINavi.isForeground){
                       Intent intent = new Intent(context, MeUINavi.class);
                       intent.putExtra("isNotification", true);
                       intent.putExtra("isLicai", true);
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       context.startActivity(intent);
                   }else{
                       MeUINavi.mTabHost.setCurrentTab(2);
                       MeUINavi.mRadioGroup.getChildAt(2).performClick();
                   }

                } else if ("JIAOYI".equals(modelGroup)) {
                    if(!MeUINavi.isForeground){
                        Intent intent = new Intent(context, MeUINavi.class);
                        intent.putExtra("isNotification", true);
                        intent.putExtra("isJiaoyi", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }else {
                        MeUINavi.mTabHost.setCurrentTab(1);
                        MeUINavi.mRadioGroup.getChildAt(1).performClick();
                    }

                }
            } else {
                // In the kdbib.mobile.ui case there is no foreground check. LICAI opens
                // UIHQBProfit with the isLicai and from flags, and JIAOYI opens
                // UITradeManageActivity.
                if ("HOME".equals(modelGroup)) {
                    Intent intent = new Intent(context, UINavi.class);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if ("LIXIBAO".equals(modelGroup)) {
                    MeA.e("进入利息宝");
                    Intent intent = new Intent(context, com.rennemex.kdbib.mobile.ui.UIHQBProfit.class);
                    intent.putExtra("isNotification", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if ("LICAI".equals(modelGroup)) {
                    Intent intent = new Intent(context, com.rennemex.kdbib.mobile.ui.UIHQBProfit.class);
                    intent.putExtra("isNotification", true);
                    intent.putExtra("from", true);
                    intent.putExtra("isLicai", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if ("JIAOYI".equals(modelGroup)) {
                    Intent intent = new Intent(context, UITradeManageActivity.class);
                    intent.putExtra("isNotification", true);
                    intent.putExtra("isJiaoyi", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        } else if ("ACTIVITY_CALL".equals(msgGroup)) {
            TCAgent.onEvent(context, "消息中心", "活动通知");

            if (!TextUtils.isEmpty(mcc) && !mcc.startsWith("999")) {
                Intent broadIntent = new Intent(context, com.rennemex.merchantedition.kdbib.mobile.ui.UIWebShow.class);
                broadIntent.putExtra("title", "活动通知");
                broadIntent.putExtra("url", url);
                broadIntent.putExtra("isNotification", true);
                broadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(broadIntent);
            } else {
                Intent broadIntent = new Intent(context, UIWebShow.class);
                broadIntent.putExtra("title", "活动通知");
                broadIntent.putExtra("url", url);
                broadIntent.putExtra("isNotification", true);
                broadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(broadIntent);
            }

        }
    }

    //收到通知提示
    private void receivingNotification(Context context, Bundle bundle) {
        // The custom message body serves as both the short and the expanded text, and the message
        // title as the title. DEFAULT_ALL turns on the default sound, vibration and lights. The
        // fixed id 1 makes each new custom message replace the previous one rather than stack.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        mBuilder.setSmallIcon(R.drawable.app_icon_small)
                .setContentTitle(bundle.getString(JPushInterface.EXTRA_TITLE))
                .setContentText(title);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mNotificationManager.notify(1, mBuilder.build());
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Notification id and connection-change extras are read with their own types; every other
        // key is read as a string. Bundle returns null for a value of another type, so such values
        // log as null.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Delivers a custom message in one of three ways. While MeUINavi is in front, it broadcasts
     * the message, plus the raw extras when they parse as a non-empty JSON object, for the open
     * screen. Otherwise a logged-out user goes to UILogin with the bundle. A logged-in user goes
     * to UINavi or MeUINavi by the same mcc rule as processOldStep, with the message-received
     * action set on the intent.
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        if (MeUINavi.isForeground) {
            MeA.i("MeUINavi.isForeground3:" + MeUINavi.isForeground);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Intent msgIntent = new Intent("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
            msgIntent.putExtra("message", message);
            if (!TextUtils.isEmpty(extras)) {
                try {
                    JSONObject extraJson = new JSONObject(extras);
                    if (null != extraJson && extraJson.length() > 0) {
                        msgIntent.putExtra("extras", extras);
                    }
                } catch (JSONException e) {

                }
            }
            context.sendBroadcast(msgIntent);
        } else {
            if (!AppContext.isLoginStatus()) {
                Intent intentPush = new Intent(context, UILogin.class);
                intentPush.putExtras(bundle);
                intentPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentPush);
            } else {
                MeA.i("MeUINavi.isForeground4:" + MeUINavi.isForeground);
                // This local mcc shadows the field, so this method does not depend on onReceive
                // having set it.
                String mcc = AppContext.getMCC();
                if (TextUtils.isEmpty(mcc) || mcc.startsWith("999")) {
                    Intent intentPush = new Intent(context, UINavi.class);
                    intentPush.setAction("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
                    intentPush.putExtras(bundle);
                    intentPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentPush);
                } else {
                    Intent intentPush = new Intent(context, MeUINavi.class);
                    intentPush.setAction("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
                    intentPush.putExtras(bundle);
                    intentPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentPush);
                }
            }
        }
    }
}
