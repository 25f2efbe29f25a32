/*
 * Holds one CAN-bus device's names, version, raw type and variant bytes and IDs; only upToDate can
 * change.
 */
package com.seldavik.mnble_prod_update.ble

data class CANDevice(
    val deviceType: String,
    val deviceModel: String,
    val name: String,
    val version: String,
    var upToDate: Boolean,
    val deviceTypeByte: UByte,
    val deviceVariantByte: UByte,
    val spec: UByte,
    val canBusID: UByte,
    val uuid: UInt,
    val compose_uuid: Int
)
