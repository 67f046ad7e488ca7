/*
 * A helper that tells whether a GATT characteristic's properties include the read bit.
 */
package com.pelnoza.bletagtools.Blecore;

import android.bluetooth.BluetoothGattCharacteristic;

public class Utils {
    public static boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }
}
