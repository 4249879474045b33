/*
 * Response bean for binding a device, carrying isActivitySn and start and end times as strings.
 */
package com.rennemex.kdbib.okhttp.responseBean;

/**
 * @desc  绑定设备返回的Bean
 */
public class DeviceBindBean extends BaseResponseBean {

    private static final long serialVersionUID = 1L;
    
    public String isActivitySn;
    public String  effectTime;//开始时间
    public String  expireTime;//结束时间

	/**
	 * Only isActivitySn has accessors; effectTime and expireTime are read and written directly as
	 * public fields.
	 */
	public String getIsActivitySn() {
		return isActivitySn;
	}

	public void setIsActivitySn(String isActivitySn) {
		this.isActivitySn = isActivitySn;
	}

	@Override
	public String toString() {
		return "DeviceBindBean{" +
				"isActivitySn='" + isActivitySn + '\'' +
				", effectTime='" + effectTime + '\'' +
				", expireTime='" + expireTime + '\'' +
				'}';
	}
}
