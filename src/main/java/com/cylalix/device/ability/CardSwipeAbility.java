package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * Card swipe for devices that support it; the result comes back as string key/value pairs.
 */
public interface CardSwipeAbility extends DeviceAbility {

	/**
	 * @param message  UI提示
	 * @param workKey 工作密钥
	 * @param minute 刷卡有效时间
	 * @param transNo 交易号
	 * @param params 其他参数
	 * @return 刷卡结果
	 */
	public HashMap<String, String> swipeCard(String message, String workKey,byte minute,byte transNo, Object... params);
}
