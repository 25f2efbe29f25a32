/*
 * Carries one characteristic write: the target device, the characteristic UUID, the write type and
 * the payload bytes. Equality and hashing both go by payload content, so two writes with the same
 * bytes count as equal.
 */
package com.seldavik.mnble_prod_update.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class CharacteristicWrite(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID,
    val writeType: Int,
    val payload: ByteArray
) : BleOperationType() {
    // Compares the payload by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CharacteristicWrite

        if (device != other.device) return false
        if (characteristicUuid != other.characteristicUuid) return false
        if (writeType != other.writeType) return false
        if (!payload.contentEquals(other.payload)) return false

        return true
    }

    /**
     * Combines the fields with factor 31 and hashes the payload by content, so instances that are
     * equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicUuid.hashCode()
        result = 31 * result + writeType
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
