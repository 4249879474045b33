package com.zaldalia.p27.lib.lefu;

/**
 * Tells which kind of card was actually detected.
 */
public enum CardType {
	MAGNETIC_CARD, // 磁条卡
	IC_CARD        // IC卡
}
