/*
 * A queued GATT operation asking a device to change its MTU to mtu.
 */
package com.seldavik.mnble_prod_update.ble

import android.bluetooth.BluetoothDevice

data class MtuRequest(
    override val device: BluetoothDevice,
    val mtu: Int
) : BleOperationType()
