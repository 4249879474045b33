// Stand-in for the reader SDK's command table: command label to device command string.
// setCommandFormat takes a map of labels to command strings and adds them.
package com.cylalix.device.command;

import java.util.HashMap;
import java.util.Map;

public class AbilityCommandImpl implements IAbilityCommand {
	private final Map<String, String> commands = new HashMap<String, String>();

	@Override
	public String getCommand(String label) {
		return commands.get(label);
	}

	@Override
	public void putCommand(String label, String commandFormat) {
		commands.put(label, commandFormat);
	}

	@Override
	public boolean setCommandFormat(Object args) {
		if (!(args instanceof Map)) {
			return false;
		}
		for (Map.Entry<?, ?> e : ((Map<?, ?>) args).entrySet()) {
			commands.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		return true;
	}
}
