/*
 * Calls the message-center endpoints through the API object that AppContext.getMessageAPI returns,
 * using one lazily created shared instance. Each public method fills a parameter map with the
 * current customer number and an app name, usually the fixed "LFT". It adds the group, message id
 * or push id it needs, then passes the map to the inherited doGet, or to doPost for
 * countGroupUnread. The inherited step adds customerNo, phoneMAC and the shared headers. The
 * request then runs off the main thread, and results arrive at the observer on the main thread.
 */
package com.rennemex.kdbib.mobile.model;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterLCXMSBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.Map;

public class MessageModel extends CommonModel {
    private static MessageModel INSTANCE;

    /**
     * serverUrl is ignored, so every request from this model goes to the message API.
     */
    @Override
    public CommonAPI getCommonApi(String... serverUrl) {
        return AppContext.getMessageAPI();
    }

    private MessageModel() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MessageModel getInstance() {
        if (INSTANCE == null)
            INSTANCE = new MessageModel();
        return INSTANCE;
    }


    /**
     * 点击进入群组消息
     * @param msgGroup QBWALLET:钱包，BROAD_CALL:公告，EP_CALL:活动，CLIENT_CALL:小助手
     *                 SERVICE_CALL:服务提醒,HELP_CALL:帮助信息
     * @param responds
     */
    public void readGroup(String msgGroup,SimpleObserver<MsgCenterRegisterJPushBean> responds) {
        // user_no is read from AppContext at call time, so it follows whichever customer is
        // current when the method runs.
        HashMap<String ,String> stringMap = new HashMap<>();
        stringMap.put("user_no", AppContext.getCustomerNo());
        stringMap.put("app","LFT");
        stringMap.put("msg_group",msgGroup);
        // mc/readGroup is also called by readGongGao and readMsgData with the same kind of
        // parameters. They differ in the result type the observer expects and, for readGongGao, a
        // fixed group.
        doGet("mc/readGroup", stringMap, responds);
    }
    /**
     *
     *清空消息
     * @param msgGroup QBWALLET:钱包，BROAD_CALL:公告，EP_CALL:活动，CLIENT_CALL:小助手
     *                 SERVICE_CALL:服务提醒,HELP_CALL:帮助信息
     * @param responds
     */
    public void emptyMsgs(String msgGroup,SimpleObserver<MsgCenterRegisterJPushBean> responds) {

        HashMap<String ,String> stringMap = new HashMap<>();
        stringMap.put("user_no", AppContext.getCustomerNo());
        stringMap.put("app","LFT");
        stringMap.put("msg_group",msgGroup);
        // Same endpoint and parameters as clearGroupData, but the response is parsed as
        // MsgCenterRegisterJPushBean here.
        doGet("mc/emptyMsgs", stringMap, responds);
    }



    /**
     * 进入QBWALLET：钱包.BROAD_CALL:公告，EP_CALL:活动，CLIENT_CALL:小助手
     * SERVICE_CALL:服务提醒,HELP_CALL:帮助信息
     * @param msgGroup
     * @param responds
     */
    public void queryMsgs(String msgGroup,String num,SimpleObserver<MsgCenterLCXMSBean> responds) {
        HashMap<String ,String> stringMap = new HashMap<>();
        stringMap.put("user_no", AppContext.getCustomerNo());
        stringMap.put("app","LFT");
        // num is passed to the server as begin_msg_id unchanged; its format is not checked here.
        stringMap.put("begin_msg_id",num);
        stringMap.put("msg_group",msgGroup);
        doGet("mc/queryMsgs", stringMap, responds);
    }
    /**
     * 解绑消息推送设备
     *
     * @param responds
     */
    public void unBindMsgCenterJpush( SimpleObserver<MsgCenterBaseResponseBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        params.put("push_id", AppContext.getJpushRegistionId());
        // Unlike the overload taking an app name, this one also sends loginKey as a query
        // parameter, beside the loginKey header that getHeaders adds, and fixes app to LFT.
        params.put("loginKey", AppContext.getLoginKey());

        doGet("mc/unregister", params, responds);
    }

    public void readGongGao(SimpleObserver<MsgCenterGroupUnreadBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        // The group is fixed to BROAD_CALL, the announcement group according to readGroup's notes.
        params.put("msg_group", "BROAD_CALL");

        doGet("mc/readGroup", params, responds);
    }




    /**
     * 清除服务通知未读的消息
     * @param msgGroup QBWALLET:钱包，BROAD_CALL:公告，EP_CALL:活动，CLIENT_CALL:小助手
     * SERVICE_CALL:服务提醒,HELP_CALL:帮助信息
     * @param responds
     */
    public void clearGroupData(String msgGroup,SimpleObserver<MsgCenterGroupUnreadBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        params.put("msg_group", msgGroup);
        doGet("mc/emptyMsgs", params, responds);
    }



    /**
     * 公告，活动，帮助信息请求
     * @param msgGroup
     * @param responds
     */
    public void readMsgData(String msgGroup,SimpleObserver<MsgCenterGroupUnreadBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        params.put("msg_group", msgGroup);
        doGet("mc/readGroup", params, responds);
    }

    /**
     * 了解消息中心具体消息内容
     * @param msgId
     * @param responds
     */
    public void readMCCenter(String msgId, SimpleObserver<MsgCenterGroupUnreadBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        params.put("msg_id", msgId);
        // The message is identified by msg_id alone; no group is sent.
        doGet("mc/readMsg", params, responds);
    }
    /**
     * 检查未读的消息总数
     * @param responds
     */
    public void checkCountUnread(SimpleObserver<MsgCenterUnReadNumBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        doGet("mc/countUnread", params, responds);
    }


    /**
     * 解绑消息推送设备
     * @param AppName AppName
     * @param responds
     */
    public void unBindMsgCenterJpush(String AppName, SimpleObserver<MsgCenterBaseResponseBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        // The caller chooses the app name here instead of the fixed LFT, and no loginKey parameter
        // is added.
        params.put("app", AppName);
        params.put("push_id", AppContext.getJpushRegistionId());
        doGet("mc/unregister", params, responds);
    }

    /**
     * 查看各分组消息未读数
     * @param responds
     */
    public void countGroupUnread(SimpleObserver<MsgCenterGroupUnreadBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("app", "LFT");
        params.put("user_no", AppContext.getCustomerNo());

        // This is the only POST in this class. Its parameters still go through the same merging
        // and headers as the GET calls.
        doPost("mc/countGroupUnread", params, responds);
    }
    /**
     * 消息中心注册并绑定用户
     * @param responds
     */
    public void register(String RegisionID, SimpleObserver<MsgCenterRegisterJPushBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("app", "LFT");
        // RegisionID is sent as push_id, and os_type is fixed to android for this registration.
        params.put("push_id", RegisionID);
        params.put("os_type", "android");
        params.put("user_no", AppContext.getCustomerNo());
        doGet("mc/register", params, responds);
    }
    public void queryRiskSatus( SimpleObserver<MsgCenterUnReadNumBean> responds) {
        Map<String, String> params = new HashMap<>();
        params.put("user_no", AppContext.getCustomerNo());
        params.put("app", "LFT");
        // This hits a product endpoint rather than an mc/ one, yet it still goes through the
        // message API returned by getCommonApi.
        doGet("product/getThatSendMessage", params, responds);

    }
}
