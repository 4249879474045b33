// Stand-in for the reader SDK's device facade: answers the queries whose command the device
// type's table holds (IAbilityCommand) from the simulated reader; a query with no command in the
// table gets no answer (null).
package com.cylalix.device.facade;

import android.content.Context;

import com.cylalix.device.ability.DeviceInfoAbility;
import com.cylalix.device.ability.DeviceSnAbility;
import com.cylalix.device.command.IAbilityCommand;
import com.landicorp.robert.comm.api.SimReader;

import java.util.HashMap;

public class DeviceTotalAbility implements DeviceSnAbility, DeviceInfoAbility {
	private final IAbilityCommand command;

	public DeviceTotalAbility(IAbilityCommand command, Context context) {
		this.command = command;
	}

	@Override
	public String getDeviceSN() {
		return command.getCommand(IAbilityCommand.QUERY_DEVICESN) == null ? null : SimReader.serial();
	}

	@Override
	public HashMap getDeviceInfo() {
		if (command.getCommand(IAbilityCommand.GET_DEVICE_INFO) == null) {
			return null;
		}
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("SN", SimReader.serial());
		info.put("NAME", SimReader.name("TY71142-SIM"));
		info.put("TOOL_VERSION", ToolVersion.TOOL_VERSION);
		return info;
	}
}
