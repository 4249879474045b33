// Stand-in for the reader SDK's base of device abilities.
package com.cylalix.device.ability;

public interface DeviceAbility {
}
