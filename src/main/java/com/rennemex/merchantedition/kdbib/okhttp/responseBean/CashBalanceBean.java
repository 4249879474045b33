/*
 * Response bean for limits and available balance. The field notes give all four amounts in fen,
 * kept as strings, so "10000" stands for 100 yuan.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class CashBalanceBean extends BaseResponseBean {
    /**
     * 服务商产品限额（产品服务商限额，分）
     */
    public String serviceProviderProductLimits;

    /**
     * 商户产品限额（产品商户限额，分）
     */
    public String merchantProductLimits;

    /**
     * 账户可用余额（用户系统可用余额，分）
     */
    public String accountAvailableBalance;

    /**
     * 商户本产品当前累计可提现额度（分）
     * </p>
     * 表示 在当前服务商、产品总限额（serviceProviderCode，productCode总限额）、用户系统可用余额、用户下该产品是否定义限额条件下。用户下本产品（productCode）当前可用额度信息。
     */
    public String merchantCardSettlementLimit;
}
