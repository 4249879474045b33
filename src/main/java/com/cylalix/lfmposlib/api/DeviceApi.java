/*
 * Keeps one process-wide DeviceApi tied to a command object that AbilityCommandFactory creates for
 * DeviceType.TY_71142. Both static fields are created on the first getInstance call, and
 * applyCommandFormat forwards a format object to that same command object.
 */
package com.cylalix.lfmposlib.api;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;

public class DeviceApi extends DeviceTotalAbility
{
	private static DeviceApi instance;
	private static IAbilityCommand abilityCommand;

	public DeviceApi(IAbilityCommand cmd, Context con)
	{
		super(cmd, con);
	}

	/**
	 * Only the context from the first call reaches the constructor; later calls return the
	 * existing instance and ignore their context.
	 */
	public static DeviceApi getInstance(Context context)
	{
		if (abilityCommand == null)
		{
			abilityCommand = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		}
		if (instance == null)
		{
			instance = new DeviceApi(abilityCommand, context);
		}
		return instance;
	}

	/**
	 * Returns the command object's result for the given format; getInstance must have run first,
	 * since abilityCommand stays null until then.
	 */
	public boolean applyCommandFormat(Object obj)
	{
		return abilityCommand.setCommandFormat(obj);
	}
}
