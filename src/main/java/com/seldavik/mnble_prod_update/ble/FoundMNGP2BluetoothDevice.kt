package com.seldavik.mnble_prod_update.ble

import androidx.compose.runtime.MutableState

/**
 * One bridge card of the Bluetooth list. Each field is Compose state, and addToList and
 * MainActivity swap in new states as the bridge's own CAN record arrives.
 */
class FoundMNGP2BluetoothDevice(
    var name: MutableState<String>,
    var deviceType: MutableState<String>,
    var version: MutableState<String>,
    var upToDate: MutableState<Boolean>,
    var uuid: MutableState<UInt>,
    var peripheralIdentifierString: MutableState<String>,
    val compose_uuid: Int,
    var rssi: MutableState<Int>
)
