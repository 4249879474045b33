package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * 云票支付端信息返回Bean
 */

public class YunPiaoBean implements Serializable{
    /**
     * Fixed version id; changing it breaks reading of instances stored under the old value.
     */
    private static final long serialVersionUID = 1L;
    /*
    "resultCode": "2000",
    "resultMsg": "交易结果描述",
    "data": null
     */

    //2000成功，2001失败，2005登录信息过期,2003：系统异常
    public String resultCode;
    public String resultMsg;
    public YunPiaoData data;

    @Override
    public String toString() {
        return "YunPiaoBean{" +
                "resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * Package-private inner class; Serializable so that a YunPiaoBean with non-null data can be
     * serialized.
     */
    class YunPiaoData implements Serializable{

        /*
        "createTime": 账号开通时间
        "customerNo": 商户号
        "customerType": 商户类型，1个人，2公司
        "entName": 公司名称
        "optimistic": 密码
        "status": 状态 0.待审核未通过 1审核通过
        "taxNo": 商户号
        "userName": 姓名
         */
        public  String createTime;
        public  String customerNo;
        public  String customerType;
        public  String entName;
        public  String openId;
        public  String optimistic;
        public  String password;
        public  String status;
        public  String taxNo;
        public  String userName;
        @Override
        public String toString() {
            // The output includes the optimistic and password fields, so avoid logging this
            // object.
            return "YunPiaoData{" +
                    "createTime='" + createTime + '\'' +
                    ", customerNo='" + customerNo + '\'' +
                    ", customerType='" + customerType + '\'' +
                    ", entName='" + entName + '\'' +
                    ", openId='" + openId + '\'' +
                    ", optimistic='" + optimistic + '\'' +
                    ", password='" + password + '\'' +
                    ", status='" + status + '\'' +
                    ", taxNo='" + taxNo + '\'' +
                    ", userName='" + userName + '\'' +
                    '}';
        }
    }
}
