/*
 * Sealed root for BLE operation kinds; every subclass supplies a nullable target device.
 */
package com.seldavik.mnble_prod_update.ble

import android.bluetooth.BluetoothDevice

sealed class BleOperationType {
    abstract val device: BluetoothDevice?
}
