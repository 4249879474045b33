package com.dornenex.pos;

/**
 * 卡片类型：磁条卡 MAGNETIC_CARD，IC卡 IC_CARD，非接卡 NFC。
 *
 */
public enum CardType {

	/**
	 * The detected card type reported to a waiting-card callback, unlike WaitCardType which lists
	 * what may be accepted.
	 */
	MAGNETIC_CARD, IC_CARD, NFC	

}
