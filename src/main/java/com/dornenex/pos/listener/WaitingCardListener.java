/*
 * Reports a waiting-for-card step as the CardType detected, or as an error code with a message.
 */
package com.dornenex.pos.listener;

import com.dornenex.pos.CardType;

/**
 * 用户刷卡的监听类
 */
public interface WaitingCardListener {

	/**
	 * 刷卡成功，cardType 为检测到的卡片类型
	 *
	 */
	public void onWaitingCardSucc(CardType cardType);

	public void onError(int errorCode, String message);
}
