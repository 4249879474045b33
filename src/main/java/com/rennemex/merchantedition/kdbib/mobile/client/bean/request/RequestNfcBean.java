/*
 * Builds a card request from card data and a business type, joined with the base class separator
 * as cardInfo|businessType.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 类名：刷卡请求Bean
 *
 */
public class RequestNfcBean extends RequestBean {
    /**
     * Starts empty rather than null, so an unset bean yields |0 instead of null|0.
     */
    private String cardInfo = "";

    public String errRes;
    /**
     * 业务类型: 0  消费
     */
    private int businessType;

    public RequestNfcBean() {
    }

    @Override
    public byte[] generateField4Data() {
        StringBuffer bf = new StringBuffer();
        // Type 0 is appended as 0, so card data X with type 0 gives X|0.
        bf.append(cardInfo).append(split).append(businessType);

        return bf.toString().getBytes();
    }

    public void setData(String cardInfo, int businessType) {

        this.businessType = businessType;
        this.cardInfo = cardInfo;
    }

    @Override
    public String toString() {
        return "RequestNfcBean [cardInfo=" + cardInfo
                + ", businessType=" + businessType + "]";
    }
}
