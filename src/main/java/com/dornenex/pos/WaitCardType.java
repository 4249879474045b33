package com.dornenex.pos;

/**
 * 等待刷卡时允许的卡片类型：
 * MAGNETIC_CARD 只能刷磁条卡，
 * IC_CARD 只能使用IC卡，
 * MAGNETIC_IC_CARD 磁条卡和IC卡都可以使用
 */
public enum WaitCardType {

	/**
	 * Allowed card types while waiting; there is no contactless choice here, unlike CardType.
	 */
	MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD,
}
