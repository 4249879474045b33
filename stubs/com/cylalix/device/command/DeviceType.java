// Stand-in for the reader SDK's device types that have a command table.
package com.cylalix.device.command;

public enum DeviceType {
	Empty, TY_71142, TY_71143
}
