package com.bbpos.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;


/**
 * Sends over a GATT characteristic, either as one write that waits for a response or as paced
 * 18-byte chunks.
 */
final class BluetoothGattSender extends DataSender {

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object responseLock;

	protected BluetoothGattSender(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, Object responseLock) {
		super();
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.responseLock = responseLock;
	}

	@SuppressLint("NewApi")
	@Override
	protected final synchronized void send(byte[] data) {
		// The response characteristic takes the full payload in one write, then blocks until
		// another thread notifies responseLock; the lock is taken before the write, so that an
		// answer that comes at once is not notified before the wait.
		if(this.characteristic.getUuid().equals(GattProfile.responseCharacteristicUuid)) {
			synchronized (responseLock) {
				characteristic.setValue(data);
				gatt.writeCharacteristic(characteristic);
				try {
					responseLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Other characteristics get 18-byte chunks; 40 bytes go out as 18, 18 and 4.
			int chunk = 18;
			for(int i = 0; i < data.length; i+=chunk) {
				int chunkSize = Math.min(chunk, data.length - i);
				byte[] chunkData = new byte[chunkSize];
				System.arraycopy(data, i, chunkData, 0, chunkData.length);
				this.characteristic.setValue(chunkData);
				this.gatt.writeCharacteristic(this.characteristic);
				try {
					// 50 ms between chunks paces successive writes to the characteristic.
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
