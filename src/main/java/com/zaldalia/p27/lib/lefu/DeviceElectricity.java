package com.zaldalia.p27.lib.lefu;

/**
 * Battery levels, listed from worst to best.
 */
public enum DeviceElectricity {
	BAD_BATTERY,     // 电池损坏
	NEED_CHARGE,     // 需要充电
	LOW_BATTERY,     // 低电量
	NORMAL_BATTERY,  // 正常电量
	HIGH_BATTERY,    // 高电量
	FULL_BATTERY     // 满电量
}
