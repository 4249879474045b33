package com.zaldalia.p27.lib.lefu;

/**
 * MAGNETIC_IC_CARD waits for either kind of card.
 */
public enum WaitCardType {
	MAGNETIC_CARD,     // 等待磁条卡
	IC_CARD,           // ic卡
	MAGNETIC_IC_CARD   // 等待ic卡和磁条卡
}
