/*
 * Adapts the vendor's Bluetooth search callbacks to the listeners held on an AcDeviceControl,
 * rebuilding each found device as this package's own DeviceInfo from its name and identifier. The
 * listener fields are read again on every callback, so they can be set or cleared between calls.
 */
package com.dornenex.pos;

import com.elvotro.android.bluetooth.DeviceSearchListener;

final class ElvotroDeviceSearchListener implements DeviceSearchListener {

	private final AcDeviceControl control;

	ElvotroDeviceSearchListener(AcDeviceControl control) {
		this.control = control;
	}

	@Override
	public final void discoverOneDevice(com.elvotro.android.bluetooth.DeviceInfo comDeviceInfo) {
		// A null search listener only produces a debug log, so results found with no listener set
		// are dropped.
		if(control.mDeviceSearchListener!=null){
			AcDeviceControl.logger.debug("discoverOneDevice");
			control.mDeviceSearchListener.discoverOneDevice(new DeviceInfo(comDeviceInfo.getName(),comDeviceInfo.getIdentifier()));
		}else{
			AcDeviceControl.logger.debug("discoverOneDevice mDeviceSearchListener null");
		}
	}

	@Override
	public final void discoverComplete() {
		if(control.mDeviceSearchListener!=null){
			AcDeviceControl.logger.debug("discoverComplete");
			control.mDeviceSearchListener.discoverComplete();
		}else{
			AcDeviceControl.logger.debug("discoverComplete mDeviceSearchListener null");
		}
	}

	@Override
	public final void disConnected() {		
		// A disconnect is reported as a successful close, with no log when the close listener is
		// null.
		if(control.mCloseDeviceListener!=null){
			control.mCloseDeviceListener.closeSucc();
		}
		
	}
}
