/*
 * Pairs a BluetoothDevice with an Android Context as a BleOperationType.
 */
package com.seldavik.mnble_prod_update.ble

import android.bluetooth.BluetoothDevice
import android.content.Context

data class Connect(
    override val device: BluetoothDevice,
    val context: Context
) : BleOperationType()
