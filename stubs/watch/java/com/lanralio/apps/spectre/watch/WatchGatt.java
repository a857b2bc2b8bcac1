/*
 * Part of the stand-in watch: Robolectric's BluetoothGatt shadow, which also hands each
 * characteristic value the app writes to the watch that serves the characteristic, and answers
 * descriptor writes later on the main looper, as a Bluetooth stack does. Named in
 * robolectric.properties.
 */
package com.lanralio.apps.spectre.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class WatchGatt extends ShadowBluetoothGatt {

    @RealObject
    BluetoothGatt gatt;

    @Override
    @Implementation(minSdk = 26)
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        boolean written = super.writeCharacteristic(characteristic);
        if (written) {
            StandInWatch.written(characteristic, value);
        }
        return written;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        BluetoothGattCallback callback = getGattCallback();
        if (callback == null || descriptor.getCharacteristic() == null || descriptor.getCharacteristic().getService() == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
