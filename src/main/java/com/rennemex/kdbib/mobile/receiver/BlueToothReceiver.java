/*
 * Turns Bluetooth broadcasts about a remote device into pairing-state and connection-state strings
 * stored through AppContext. A broadcast without a BluetoothDevice extra is ignored. Discovering
 * an unbonded device records BT_NOT_PAIRED. Bond-state changes record cancel, pairing or paired,
 * and the first two also show a manual-pairing hint. ACL connect and disconnect record
 * BT_CONNECTED or BT_DISCONNECTED in a separate connection-state slot, and other actions change
 * nothing.
 */
package com.rennemex.kdbib.mobile.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.utils.Tools;

/**
 * 处理POS的连接和配对情况
 */
public class BlueToothReceiver extends BroadcastReceiver {

	// 0：未配对，1：正在配对，2：已配对，3：取消配对，4：连接上，5：断开连接
	public static final String BT_NOT_PAIRED = "0";
	public static final String BT_PAIRING = "1";
	public static final String BT_PAIRED = "2";
	public static final String BT_CANCEL_PAIRED = "3";
	public static final String BT_CONNECTED = "4";
	public static final String BT_DISCONNECTED = "5";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDevice device = null;
		// The instanceof check is false both for a missing extra and for a Parcelable of another
		// type, so in either case device stays null and the method returns below.
		if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) instanceof BluetoothDevice) {
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		}
		if (device == null) {
			return;
		}

		// 获取其它配对，扫描到设备的匹配状态
		if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 发现设备
			int bondState = device.getBondState();
			if (bondState == BluetoothDevice.BOND_NONE) {
				AppContext.setPosPairState(context, BT_NOT_PAIRED);
			}
		}// 配对状态改变
		else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			// After a state change, BOND_NONE is stored as BT_CANCEL_PAIRED rather than
			// BT_NOT_PAIRED, because it follows a bond that was removed or a bonding attempt that
			// did not complete.
			int bondState = device.getBondState();
			switch (bondState) {
			case BluetoothDevice.BOND_NONE:// 10
				AppContext.setPosPairState(context, BT_CANCEL_PAIRED);
				Tools.showNotify("如果没有配对，请手动配对");
				break;
			case BluetoothDevice.BOND_BONDING: // 11
				AppContext.setPosPairState(context, BT_PAIRING);
				Tools.showNotify("如果没有配对，请手动配对");
				break;
			case BluetoothDevice.BOND_BONDED: // 12
				AppContext.setPosPairState(context, BT_PAIRED);
				break;
			}
		}
		else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		} // 蓝牙连接
		else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			AppContext.setPosConnState(context, BT_CONNECTED);
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

		} // 蓝牙断开
		else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			AppContext.setPosConnState(context, BT_DISCONNECTED);
		} else {
			if (action.equals(BluetoothAdapter.STATE_OFF)) {

			} else if (action.equals(BluetoothAdapter.STATE_ON)) {

			}
		}

	}

}
