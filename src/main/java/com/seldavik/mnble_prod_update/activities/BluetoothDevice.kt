/*
 * Immutable record of one Bluetooth peripheral, as passed to connectToDevice.
 */
package com.seldavik.mnble_prod_update.activities

data class BluetoothDevice(
    val deviceType: String,
    val name: String,
    val version: String,
    val uuid: Long,
    val peripheralIdentifierString: String
)
