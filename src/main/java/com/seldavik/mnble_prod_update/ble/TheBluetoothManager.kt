package com.seldavik.mnble_prod_update.ble

import java.nio.file.attribute.FileTime

var bluetoothActivityTickCount: UInt = 0u
var firmwareActivityTickCount: UInt = 0u
var firmwareActivityLastTickCount: UInt = 0u

val canRingBuffer = ByteArray(64 * 1024) { 0 }
var canRingBufferTail = 0
var canRingBufferHead = 0

var canTimerState = CanTimerState.canTimerIdle
var canState = CanState.canDiscoveryGetBusID

var bluetoothState = BluetoothState.bluetoothNotStared

var firmwareFetchState = FirmwareFetchState.firmwareFetchNotStared
var bDisvcoveringMNGP2s = true

var bluetoothConnectedDeviceUUIDString = ""
var remoteName1: String = ""
var remoteName2: String = ""

@ExperimentalUnsignedTypes
var remoteFirmwareVersion = ubyteArrayOf(0u, 0u, 0u, 0u)
var remoteUUID: UInt = 0u
var remoteNonZeroUUID: UInt = 0u
var remoteBusID: UByte = 0x00u
var remoteBusIDFirmwareUpdate: UByte = 0x00u

var firmwareFileList: MutableList<String> = mutableListOf<String>()

var firmwareFileDateList: MutableList<FileTime> = mutableListOf<FileTime>()

var bSaturday1 = false
var discoveryDeviceType: UByte = 0x00u
var discoveryDeviceVariant: UByte = 0x00u

var discoveryDeviceSpec: UByte = 0x00u
var discoveryDeviceBusId: UByte = 0x00u
var discoveryCollectingDeviceInfo = false
var broadcastUUID: UInt = 0u

private const val GATT_MAX_MTU_SIZE = 517
private const val GATT_MIN_MTU_SIZE = 23
