/*
 * Describes a read of one characteristic, by UUID, on a BluetoothDevice.
 */
package com.seldavik.mnble_prod_update.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class CharacteristicRead(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID
) : BleOperationType()
