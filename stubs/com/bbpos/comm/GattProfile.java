// Stand-in for the reader SDK's GATT profile of the Bluetooth LE reader (com.bbpos.comm.GattProfile):
// the characteristic the reader answers a request on. The simulated reader uses the module UUID
// FFF2 on the Bluetooth base UUID.
package com.bbpos.comm;

import java.util.UUID;

final class GattProfile {

	static final UUID responseCharacteristicUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

	private GattProfile() {
	}
}
