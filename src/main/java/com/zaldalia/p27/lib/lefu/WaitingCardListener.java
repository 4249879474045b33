/*
 * Reports which CardType was detected, or an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface WaitingCardListener {

	public  void onWaitingCardSucc(CardType cardType);
	public  void onError(int errorCode, String message);
}
