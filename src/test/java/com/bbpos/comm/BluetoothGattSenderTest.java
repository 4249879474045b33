package com.bbpos.comm;

import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/** A write on the response characteristic waits for the reader's answer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGattSenderTest {

    @Test
    public void anAnswerThatComesAtOnceEndsTheWait() throws Exception {
        final Object responseLock = new Object();
        final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        final BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(
                GattProfile.responseCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .addCharacteristic(response);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // the reader answers on its own thread before the write call has returned
                Thread answer = new Thread(() -> {
                    synchronized (responseLock) {
                        responseLock.notifyAll();
                    }
                });
                answer.start();
                try {
                    answer.join(500);
                } catch (InterruptedException e) {
                }
            }
        });
        Thread sender = new Thread(() -> new BluetoothGattSender(gatt, response, responseLock).send(new byte[] {1, 2, 3}));
        sender.setDaemon(true);
        sender.start();
        sender.join(5000);
        assertFalse("the sender still waits for an answer that came", sender.isAlive());
    }
}
