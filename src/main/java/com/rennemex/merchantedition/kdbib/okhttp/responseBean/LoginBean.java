/*
 * Login response carrying operator, merchant and key values along with a result code and message.
 * toString prints success, then only the non-empty ones among oc, ot, resultCode, ilk, llk, cn and
 * mk, in that order. pk, resultMsg, creditQualificationStatus and the inherited reason and error
 * fields are never printed.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class LoginBean extends BaseResponseBean {

    // 操作员代码
    public String oc;

    // 操作员激活码
    public String ot;

    //返回码
    public String resultCode;

    //返回信息
    public String resultMsg;

    // 商户激活码
    public String mk;

    // 公钥
    public String pk;

    // 客户授信状态
    public String creditQualificationStatus;

    //进件限额密钥
    public String ilk;

    //返回CT密钥
    public String llk;

    //卡号
    public String cn;
    @Override
    public String toString() {
        // Entries are appended with no separator, so success "true" and oc "01" give "success :
        // trueoc : 01".
        StringBuffer buffer = new StringBuffer();
        buffer.append("success : " + success);
        if (!TextUtils.isEmpty(oc)) {
            buffer.append("oc : " + oc);
        }
        if (!TextUtils.isEmpty(ot)) {
            buffer.append("ot : " + ot);
        }
        if (!TextUtils.isEmpty(resultCode)) {
            buffer.append("resultCode : " + resultCode);
        }
        if (!TextUtils.isEmpty(ilk)) {
            buffer.append("ilk :" + ilk);
        }
        if (!TextUtils.isEmpty(llk)) {
            buffer.append("llk : " + llk );
        }
        if (!TextUtils.isEmpty(cn)) {
            buffer.append("cn : " + cn);
        }
        if (!TextUtils.isEmpty(mk)) {
            buffer.append("mk : " + mk);
        }
        return buffer.toString();
    }
}
