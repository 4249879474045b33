/*
 * Serializable snapshot of a user's limit status: name, current limit, basic-info status and
 * message, the added card's tail number, and three authentication statuses, all as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class MyLimitBean implements Serializable{
    /**
     * All values are plain text, so status checks compare strings and currentLimit must be parsed
     * before any arithmetic.
     */
    public String userName;                 // 姓名
    public String currentLimit;             // 当前额度
    public String customerInfoCheckStatus;  // 基本信息填写  提交状态
    public String customerInfoCheckMsg;     // 基本信息填写  信息说明
    public String creditCardTailNo;         // 已添加信用卡尾号
    public String creditCardCTAuthStatus;   // 读取信用卡认证  认证状态
    public String creditCardICAuthStatus;   // 录入信用卡认证  认证状态
    public String faceRecAuthStatus;        // 人脸识别认证  认证状态

    @Override
    public String toString() {
        // Quotes every value, so missing statuses show as 'null', e.g. faceRecAuthStatus='null'.
        return "MyLimitBean{" +
                "userName='" + userName + '\'' +
                ", currentLimit='" + currentLimit + '\'' +
                ", customerInfoCheckStatus='" + customerInfoCheckStatus + '\'' +
                ", customerInfoCheckMsg='" + customerInfoCheckMsg + '\'' +
                ", creditCardTailNo='" + creditCardTailNo + '\'' +
                ", creditCardCTAuthStatus='" + creditCardCTAuthStatus + '\'' +
                ", creditCardICAuthStatus='" + creditCardICAuthStatus + '\'' +
                ", faceRecAuthStatus='" + faceRecAuthStatus + '\'' +
                '}';
    }
}
