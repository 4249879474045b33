/*
 * Holds the version string of the shared device ability layer as a constant.
 */
package com.cylalix.device.facade;

/**
 * DESCRIPTION: 该类用于描述设备公共能力的版本号的定义
 */
public class ToolVersion {
	public final static String TOOL_VERSION = "V1.00.00.R5667";
}
