package com.rennemex.kdbib.okhttp.responseBean;

public class RechargehistoryItemBean {
	public String backOrderNo;//Y	系统订单号	DI00000241
	public String completedTime;//Y	完成时间（日期）	2017-05-23
	public String cost;//Y	花费金额（金额单位为分）	100
	/**
	 * createTime is a Long while the other times are strings; a null is printed as "null".
	 */
	public Long createTime;//Y	创建时间（日期）	timestamp
	public String flowType;//F	流量类型（1：省内；2：省外）	1
	public String id;//Y	ID
	public String merchantId;//M	商户ID	operator
	public String orderNo;//Y	商户订单号	123456
	public String parValue;//Y	面值	100
	public String partner;//F	代理商	test
	public String phone;//Y	手机号码
	public String provinceId;//Y	省份ID	420000
	public String provinceName;//Y	省份名称	湖北
	public String respCode;//Y	响应编码（00: 充值中    01：成功     02：失败）	00
	public String respMsg;//Y	返回信息	请求成功
	public String sales;
	public String status;
	public String supplier;

	@Override
	public String toString() {
		return "RechargehistoryItemBean{" +
				"backOrderNo='" + backOrderNo + '\'' +
				", completedTime='" + completedTime + '\'' +
				", cost='" + cost + '\'' +
				", createTime=" + createTime +
				", flowType='" + flowType + '\'' +
				", id='" + id + '\'' +
				", merchantId='" + merchantId + '\'' +
				", orderNo='" + orderNo + '\'' +
				", parValue='" + parValue + '\'' +
				", partner='" + partner + '\'' +
				", phone='" + phone + '\'' +
				", provinceId='" + provinceId + '\'' +
				", provinceName='" + provinceName + '\'' +
				", respCode='" + respCode + '\'' +
				", respMsg='" + respMsg + '\'' +
				", sales='" + sales + '\'' +
				", status='" + status + '\'' +
				", supplier='" + supplier + '\'' +
				'}';
	}
}
