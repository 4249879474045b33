/*
 * Holds four balance and limit figures as strings, so callers must parse them before doing
 * arithmetic.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class CashBalanceBean extends BaseResponseBean {
    //账户可用余额
    public String accountAvailableBalance;
    //业务线可用金额
    public String merchantProductLimits;
    //代理商可用金额
    public String serviceProviderProductLimits;
    //商户结算额度
    public String merchantCardSettlementLimit;

    @Override
    public String toString() {
        // Shows only the four figures, not the inherited status fields.
        return "CashBalanceBean{" +
                "accountAvailableBalance='" + accountAvailableBalance + '\'' +
                ", merchantProductLimits='" + merchantProductLimits + '\'' +
                ", serviceProviderProductLimits='" + serviceProviderProductLimits + '\'' +
                ", merchantCardSettlementLimit='" + merchantCardSettlementLimit + '\'' +
                '}';
    }
}
