/*
 * Runs CAN device discovery and the first steps of a firmware transfer over a BLE link, using
 * extension functions on theBluetoothManager and a few globals. canDiscovery takes each received
 * CanPacket and branches on canState. A bus-ID announcement starts a query chain for one device:
 * UUID, then name 1, name 2 and firmware version. Each step sends a request with
 * sendDiscoveryPacket and rearms the discovery countdown, and the last reply puts the device into
 * candevices through addToList. startFirmwareUpload sends a slot request and moves canState so
 * that later replies reach the slot and header branches, while the timeout flag set by
 * checkDiscoveryTimer is acted on only when the next packet arrives.
 */
package com.seldavik.mnble_prod_update.ble

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.seldavik.mnble_prod_update.activities.MidniteDeviceRegistry
import kotlin.math.ceil

/**
 * Counts bus-ID announcements skipped because their bus ID is 127 or higher; it is only
 * incremented here.
 */
var InitialStateCount = 0

/**
 * Writes the string to the Android log at info level under the BLE tag; this function adds no date
 * or time.
 */
fun printWithDate(string: String) {
    Log.i("BLE", string)
}

/**
 * Records the bus ID of every received packet, adding it to foundBusIDs only if absent so each ID
 * appears once; the discovery steps later pick unvisited buses from this collection.
 */
fun theBluetoothManager.checkBusID(busID: UByte) {
    if (!foundBusIDs.contains(busID)) {
        foundBusIDs.add(busID)
    }
}


/**
 * Countdown set by resetDiscoveryTimer; checkDiscoveryTimer, which raises the timeout flag, does
 * not read it.
 */
var canDiscoveryTimer = 0
/**
 * Raised by checkDiscoveryTimer and cleared by resetDiscoveryTimer; canDiscovery reads it to
 * resend the pending query step.
 */
var didTimeout = false

/**
 * Marks the pending discovery step as timed out without any condition; the resend itself happens
 * in canDiscovery when the next packet arrives.
 */
fun theBluetoothManager.checkDiscoveryTimer() {
    didTimeout = true
}


/**
 * Clears the timeout flag and sets the countdown to ceil(interval × 4) + 1, so 0.25 gives 2, 0.5
 * gives 3 and 1.0 gives 5. Intervals at or below 0.000001, such as the 0.0 used after the firmware
 * version reply, leave it at 0.
 */
fun theBluetoothManager.resetDiscoveryTimer(interval: Double) {
    canDiscoveryTimer = 0
    didTimeout = false

    if (interval > 0.000001) {
        canDiscoveryTimer = ceil((interval * 4)).toInt() + 1
    }
}

/**
 * Sends a discovery query to remoteBusID with a 13-byte zero payload, and callers pass a register
 * with a device byte of 0x6F or 0x70 that the replies are matched on. If cantxCharacteristic or
 * connectedDevice is null nothing is sent and no error is raised, so only the timeout resend
 * recovers.
 */
fun theBluetoothManager.sendDiscoveryPacket(register: UShort, device: UByte) {
    val packet = CanPacket(
        3u,
        register,
        device,
        0u,
        remoteBusID,
        0u,
        UByteArray(13)
    )

    val frame = packet.constructFrame()
    cantxCharacteristic?.let {
        connectedDevice?.let { it1 -> writeCharacteristic(it1, it, frame.toByteArray()) }
    }
}


/**
 * Requests a firmware transfer slot, calling canFirmwareUpdateCreateBusID first because byte 2 of
 * the request is randomBusID. The 5-byte request carries 0x03, 0x00, that bus ID, the selected
 * device type and the variant, overwriting every initializer value. Afterwards canState expects a
 * register 0xF reply, which canDiscovery handles, with the retry timer at 0.5 and the overall
 * timeout at 3.0.
 */
fun theBluetoothManager.startFirmwareUpload() {

    canFirmwareUpdateCreateBusID()
    val sendSlotRequest: UByteArray = UByteArray(5){ it.toUByte()}
    sendSlotRequest[0] = 0x3u
    sendSlotRequest[1] = 0x00u
    sendSlotRequest[2] = randomBusID
    sendSlotRequest[3] = selectedCanDeviceType //0x14
    sendSlotRequest[4] = selectedCanDeviceVariant //0x01

    printWithDate("ask for slot")
    sendFirmwarePacket(0xCu, 0x7u, sendSlotRequest)
    resetFirmwareRetryTimer(0.5)
    resetFirmwareTimeoutTimer(3.0)
    canTimerState = CanTimerState.canTimerFirmwareTransferRequestSlotResponse
    canState = CanState.canFirmwareTransferRequestSlotResponse
    printWithDate("ask for slot")
}

/**
 * Adds the device whose query chain just finished to candevices unless remoteUUID is already
 * listed, and then returns false. For a new device it returns true only if the registry screen
 * name contains MNGP2. Type and variant are matched against MidniteDeviceRegistry with both sides
 * masked to 0..255, and with no match type and model stay empty strings, so the result is false.
 */
fun theBluetoothManager.addToList(): Boolean {

    val theCANDevice = candevices.firstOrNull { it.uuid == remoteUUID }
    if (theCANDevice == null) {

        var myData =
            MidniteDeviceRegistry.devices.firstOrNull {
                (it.deviceType == (discoveryDeviceType.toInt() and 0xFF)) &&
                        (it.deviceVariant == (discoveryDeviceVariant.toInt() and 0xFF))
            }

        var my_type = ""
        var my_model = ""
        if (myData != null) {
            my_type = myData.screenName
            my_model = myData.model
        }

            var versionString: String =
                remoteFirmwareVersion[0].toString().padStart(2, '0') + "." +
                        remoteFirmwareVersion[1].toString().padStart(2, '0') + "." +
                        remoteFirmwareVersion[2].toString().padStart(2, '0') + "." +
                        remoteFirmwareVersion[3].toString().padStart(2, '0')

            // Leading and trailing whitespace of each 8-byte half is dropped before the halves are
            // joined.
            val name = remoteName1.trim() + remoteName2.trim()
            // compose_uuid is the list size plus one at insertion time, so the first device gets
            // 1.
            val device = CANDevice(
                deviceType = my_type,
                deviceModel = my_model,
                name = name,
                version = versionString,
                upToDate = false,
                deviceTypeByte = discoveryDeviceType,
                deviceVariantByte = discoveryDeviceVariant,
                spec = discoveryDeviceSpec,
                canBusID = discoveryDeviceBusId,
                uuid = remoteUUID,
                compose_uuid = candevices.count() + 1
            )
            // upToDate is set after construction because isFirmwareUpToDate takes the built
            // device.
            device.upToDate = isFirmwareUpToDate(device)

            candevices.add(device)
            // Type 20 is 0x14, which deviceTypes names MNGP2; only then, and with a non-zero UUID
            // from the last UUID reply, is the matching BLE list entry updated.
            if (discoveryDeviceType == 20u.toUByte() && remoteNonZeroUUID > 0u) {
                var myIndex: Int? =
                    bluetoothdevices.indexOfFirst { it.peripheralIdentifierString.value == bluetoothConnectedDeviceUUIDString }
                // indexOfFirst returns -1 when nothing matches, and that is turned into null so
                // the block below is skipped.
                if (!(myIndex!! >= 0)) {
                    myIndex = null
                }

                if (myIndex != null) {
                    // The count reads 0 only until it is set to the list size below.
                    numberofbluetoothdevices = 0

                    // An entry is overwritten only if it has no UUID yet or already holds this
                    // one, so this block never binds a BLE entry to a second CAN device. Each
                    // field gets a fresh MutableState instead of a new value in the existing one.
                    if (bluetoothdevices[myIndex].uuid.value == 0u || bluetoothdevices[myIndex].uuid.value == remoteUUID) {
                        bluetoothdevices[myIndex].name = mutableStateOf(device.name)
                        bluetoothdevices[myIndex].deviceType = mutableStateOf(my_type)
                        bluetoothdevices[myIndex].version = mutableStateOf(versionString)
                        bluetoothdevices[myIndex].uuid = mutableStateOf(remoteUUID)
                        bluetoothdevices[myIndex].upToDate = mutableStateOf(device.upToDate)
                        bluetoothdevices[myIndex].rssi = mutableStateOf(connectedDeviceRSSI)
                        bluetoothdevicesUpdated = true
                    }

                    numberofbluetoothdevices = bluetoothdevices.count()
                    // The inner scan does not depend on the outer index, so foundIndex ends as 0
                    // when any entry still has UUID 0 and as -1 otherwise. bleConnectState becomes
                    // 2 in the first case and 3 once every entry has a UUID.
                    var foundIndex = -1
                    for ((index, _bluetoothdevice) in bluetoothdevices.withIndex()) {
                        var OK = false
                        for (_foundbluetoothdevice in bluetoothdevices) {
                            if (_foundbluetoothdevice.uuid.value == 0u) {
                                OK = true
                                break
                            }
                        }
                        if (OK) {
                            foundIndex = index
                            break
                        }
                    }
                    if (foundIndex >= 0) {
                        bleConnectState = 2
                    } else {
                        bleConnectState = 3
                    }
                }
            }

            //MNGP2 Discovery
            return device.deviceType.contains("MNGP2")
    }
    return false
}

/**
 * Variant labels keyed by device-type byte and then by variant byte; variant 0 maps to RESERVED in
 * every entry.
 */
val variant_names = mapOf(
    0x2b.toByte() to mapOf(0x0.toByte() to "RESERVED", 0x1.toByte() to "90", 0x2.toByte() to "120"),
    0x14.toByte() to mapOf(0x0.toByte() to "RESERVED", 0x1.toByte() to "std"),
    0x2c.toByte() to mapOf(0x0.toByte() to "RESERVED", 0x1.toByte() to "200"),
    0x30.toByte() to mapOf(
        0x0.toByte() to "RESERVED",
        0x1.toByte() to "re",
        0x2.toByte() to "rv"
    ),
    0x31.toByte() to mapOf(
        0x0.toByte() to "RESERVED",
        0x1.toByte() to "re",
        0x2.toByte() to "rv"
    ),
    0x2a.toByte() to mapOf(0x0.toByte() to "RESERVED", 0x1.toByte() to "TBD"),
    0x3c.toByte() to mapOf(0x0.toByte() to "RESERVED", 0x1.toByte() to "TBD")
)

/**
 * Maps a device-type byte to a display name; 0x14 here is the same value as the 20 compared in the
 * discovery code.
 */
val deviceTypes = mapOf(
    0x30.toByte() to "Rosie",
    0x31.toByte() to "Little Rosie",
    0x2b.toByte() to "Hawke's Bay",
    0x1b.toByte() to "Hawke's Bay Old",
    0x2c.toByte() to "Barcelona",
    0x14.toByte() to "MNGP2",
    0x0b.toByte() to "Combox",
    0x2e.toByte() to "Classic",
    0x2a.toByte() to "B17mppt",
    0x3c.toByte() to "B17inv"
)


/**
 * Advances the state machine by one received packet, recording the packet's bus ID first whatever
 * the state.
 */
@OptIn(ExperimentalStdlibApi::class)
fun theBluetoothManager.canDiscovery(localPacket: CanPacket) {

    checkBusID(localPacket.busId)
    when (canState) {
        CanState.canDiscoveryGetBusID -> {
            // Only announcements on register 0x3F0 start a query chain; in this state other
            // packets only add their bus ID.
            if (localPacket.register == 0x3F0u.toUShort()) {
                if (localPacket.busId < 127u) {}
                else {
                    InitialStateCount++
                    return
                }

                // One device is queried at a time: the flag stays set from here until the firmware
                // version reply, so other announcements are dropped meanwhile.
                if (discoveryCollectingDeviceInfo) { //CollectingDeviceInfo
                    return
                }
                if (localPacket.dlc > 6u) {}

                //constrain based on UUID contents and DeviceType
                var myUUID =
                    ((localPacket.raw[5 + 2].toUInt() shl 24) + (localPacket.raw[5 + 3].toUInt() shl 16) + (localPacket.raw[5 + 4].toUInt() shl 8) + (localPacket.raw[5 + 5].toUInt()))
                // The UUID is read big-endian from raw[7] through raw[10] without checking dlc, so
                // bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678. A zero UUID ends processing.
                if (myUUID == 0u) {
                    return
                }

                // Until the firmware version step sets connectedDeviceDiscovered, only type 20
                // announcements pass.
                if (connectedDeviceDiscovered ||
                    localPacket.deviceType == 20u.toUByte()
                ) {
                } else return

                // In MNGP2 mode a device counts as new by UUID, otherwise by bus ID, so in the
                // latter case a known device on a new bus ID counts as new.
                val foundIt = if (bDisvcoveringMNGP2s) {
                    discoveredeviceUUIDs.contains(myUUID) == false
                } else {
                    discoveredevices.contains(localPacket.busId) == false
                }

                var myData =
                    MidniteDeviceRegistry.devices.indexOfFirst { it.deviceType == (localPacket.deviceType.toInt() and 0xFF) }
                // The type must also exist in MidniteDeviceRegistry, and either failure logs the
                // same message.
                if (myData != -1 && foundIt) {
                } else {
                    printWithDate("Already discovered $myUUID")
                    return
                }

                printWithDate("remoteUUID Discovery")
                // remoteBusID must be set before sendDiscoveryPacket below, which addresses the
                // query to it.
                remoteBusID = localPacket.busId
                canState = CanState.canDiscoveryGetUUID
                discoveryCollectingDeviceInfo = true


                discoveryDeviceBusId = localPacket.busId
                discoveryDeviceType = localPacket.deviceType
                // Data is read from raw[5] onward here: spec is the first byte, and the variant is
                // the seventh when dlc exceeds 6, otherwise 0.
                discoveryDeviceSpec = localPacket.raw[5]
                if (localPacket.dlc.toUInt() > 6u) {
                    discoveryDeviceVariant = localPacket.raw[11]
                    Log.i("BLE", "Variant: ${discoveryDeviceVariant}")
                } else discoveryDeviceVariant = 0u


                // Kept as the fallback used when the UUID query itself returns zero.
                broadcastUUID = myUUID

                sendDiscoveryPacket(register = 0x3F7u, device = 0x6Fu)
                resetDiscoveryTimer(0.5)
                canTimerState = CanTimerState.canTimerDiscoveryGetUUID

            }
        }

        // The chain runs UUID (0x3F7/0x6F), name 1 (0x3F7/0x70), name 2 (0x3F8/0x70) and firmware
        // version (0x3F9/0x70); the MAC step (0x3F5/0x6F) only leads into the UUID step. Replies
        // are matched by register and device byte, not by the current step.
        CanState.canDiscoveryGetMAC,
        CanState.canDiscoveryGetUUID,
        CanState.canDiscoveryGetName1,
        CanState.canDiscoveryGetName2,
        CanState.canDiscoveryGetFirmwareVersion -> {

            // A timeout takes effect only when some packet arrives, and then the current query is
            // resent and rearmed before the packet itself is examined; the version step waits 1.0,
            // the others 0.5.
            if (didTimeout) {
                if (canState == CanState.canDiscoveryGetMAC) {
                    sendDiscoveryPacket(register = 0x3F5u, device = 0x6Fu)
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetUUID) {
                    sendDiscoveryPacket(register = 0x3F7u, device = 0x6Fu)
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetName1) {
                    sendDiscoveryPacket(register = 0x3F7u, device = 0x70u)
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetName2) {
                    sendDiscoveryPacket(register = 0x3F8u, device = 0x70u)
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetFirmwareVersion) {
                    sendDiscoveryPacket(register = 0x3F9u, device = 0x70u)
                    resetDiscoveryTimer(1.0)
                }
            }


            if (localPacket.register == 0x3F5u.toUShort() &&
                localPacket.deviceType == 0x6Fu.toUByte()
            ) {

                // Both branches are identical, so any MAC reply moves on to the UUID query.
                if (localPacket.dlc > 0u) {
                    canState = CanState.canDiscoveryGetUUID
                    sendDiscoveryPacket(register = 0x3F7u, device = 0x6Fu)
                    resetDiscoveryTimer(0.5)
                    canTimerState = CanTimerState.canTimerDiscoveryGetUUID
                } else {
                    canState = CanState.canDiscoveryGetUUID
                    sendDiscoveryPacket(register = 0x3F7u, device = 0x6Fu)
                    resetDiscoveryTimer(0.5)
                    canTimerState = CanTimerState.canTimerDiscoveryGetUUID
                }
            }

            if (localPacket.register == 0x3F7u.toUShort()) {

                if (localPacket.deviceType == 0x6Fu.toUByte()) {
                    //Set remoteUUID
                    remoteUUID =
                        ((localPacket.raw[5].toUInt() shl 24) + (localPacket.raw[6].toUInt() shl 16) + (localPacket.raw[7].toUInt() shl 8) + (localPacket.raw[8].toUInt()))
                    // remoteUUID is read big-endian from raw[5] through raw[8]; remoteNonZeroUUID
                    // copies it before any check, so it can hold 0.
                    remoteNonZeroUUID = remoteUUID
                    Log.i(
                        "BLE",
                        "busid: ${localPacket.busId.toHexString()} , type: ${localPacket.deviceType.toHexString()} ,  remoteUUID: ${remoteUUID.toHexString()} ,  broadcastUUID: ${broadcastUUID.toHexString()} "
                    )

                    // Outside MNGP2 mode a zero reply falls back to the announced UUID, and the
                    // chain always moves on to name 1.
                    if (bDisvcoveringMNGP2s == false) {
                        if (remoteUUID == 0u && broadcastUUID != 0u)
                            remoteUUID = broadcastUUID

                        if (discoveredeviceUUIDs.contains(remoteUUID) == false) {
                            discoveredeviceUUIDs.add(remoteUUID)
                        }

                        var myDevice =
                            candevices.filter { candevice -> candevice.uuid == remoteUUID }
                                .firstOrNull()
                        // For a UUID already in candevices, remoteBusID jumps to the first seen
                        // bus not in discoveredevices, so the next queries go there; otherwise the
                        // current bus is marked discovered.
                        if (myDevice != null) {
                            val remainders = foundBusIDs.subtract(discoveredevices)
                            if (remainders.isNotEmpty()) {
                                remoteBusID = remainders.first()
                            }
                        } else if (discoveredevices.contains(discoveryDeviceBusId) == false) {
                            discoveredevices.add(discoveryDeviceBusId)
                        }

                        canState = CanState.canDiscoveryGetName1
                        sendDiscoveryPacket(register = 0x3F7u, device = 0x70u)
                        printWithDate("Get Name 1")
                        resetDiscoveryTimer(1.0)
                    } else if (remoteUUID <= 0u && bDisvcoveringMNGP2s) {

                        // In MNGP2 mode a zero UUID skips this bus. Before any device is
                        // discovered the bus is marked tried and the next untried seen bus is
                        // chosen, later the next undiscovered one; with none left the same bus is
                        // asked again. The UUID query then repeats after 0.25, a countdown of 2.
                        if (discoveredevices.count() < 1) {
                            discoverytriedevices.add(remoteBusID)
                            val remainders = foundBusIDs.subtract(discoverytriedevices)
                            if (remainders.isNotEmpty()) {
                                remoteBusID = remainders.first()
                            }
                        } else {
                            val remainders = foundBusIDs.subtract(discoveredevices)
                            if (remainders.isNotEmpty()) {
                                remoteBusID = remainders.first()
                            }
                        }

                        canState = CanState.canDiscoveryGetUUID
                        sendDiscoveryPacket(register = 0x3F7u, device = 0x6Fu)
                        resetDiscoveryTimer(0.25)
                        canTimerState = CanTimerState.canTimerDiscoveryGetUUID
                    } else {
                        // MNGP2 mode with a non-zero UUID marks the bus discovered and moves on to
                        // name 1.
                        if (discoveredevices.contains(discoveryDeviceBusId) == false) {
                            discoveredevices.add(discoveryDeviceBusId)
                        }

                        canState = CanState.canDiscoveryGetName1
                        sendDiscoveryPacket(register = 0x3F7u, device = 0x70u)
                        printWithDate("Get Name 1")
                        resetDiscoveryTimer(1.0)
                    }
                }

                if (localPacket.deviceType == 0x70u.toUByte()) {

                    // Each name half is 8 bytes from raw[5] decoded as UTF-8; dlc is not checked,
                    // so unused bytes are included as they are.
                    remoteName1 = String(
                        localPacket.raw.copyOfRange(5, 5 + 8).toByteArray()
                    )

                    canState = CanState.canDiscoveryGetName2
                    sendDiscoveryPacket(register = 0x3F8u, device = 0x70u)
                    printWithDate("Get Name 2")
                    resetDiscoveryTimer(1.0)
                }
            }

            if (localPacket.register == 0x3F8u.toUShort() &&
                localPacket.deviceType == 0x70u.toUByte()
            ) {

                remoteName2 = String(
                    localPacket.raw.copyOfRange(5, 5 + 8).toByteArray()
                )
                canState = CanState.canDiscoveryGetFirmwareVersion
                sendDiscoveryPacket(register = 0x3F9u, device = 0x70u)
                printWithDate("Get Firmware Version")
                resetDiscoveryTimer(1.0)
            }

            // The version reply must carry exactly 4 bytes; other lengths are ignored, so the step
            // waits for its timeout resend.
            if (localPacket.register == 0x3F9u.toUShort() &&
                localPacket.deviceType == 0x70u.toUByte() &&
                localPacket.dlc == 4u.toUByte()
            ) {

                for (i in 0 until 4) {
                    remoteFirmwareVersion[i] = localPacket.raw[5 + i]
                }

                printWithDate("Got Firmware Version ${remoteFirmwareVersion[0]}.${remoteFirmwareVersion[1]}.${remoteFirmwareVersion[2]}.${remoteFirmwareVersion[3]}")

                // Interval 0.0 leaves the countdown at 0 and clears the timeout flag, since no
                // further query follows.
                resetDiscoveryTimer(0.0)
                // A device whose UUID stayed 0 is not listed, but the chain still resets below.
                if (remoteUUID != 0u) {
                    val isMNGP2 = addToList()

                    numberofcandevices = candevices.count()

                    if (isMNGP2) {
                        printWithDate("Found New MNGP2")

                        printWithDate("Disconnecting!")

                        // Setting this opens the announcement filter to devices other than type 20
                        // in later rounds.
                        connectedDeviceDiscovered = true

                        bluetoothState = BluetoothState.bluetoothFoundDevice
                    }
                }
                // Clearing the flag and going back to the bus ID state lets the next announcement
                // start a new chain.
                discoveryCollectingDeviceInfo = false
                canState = CanState.canDiscoveryGetBusID
            }
        }

        // Only a register 0xF reply whose first two data bytes are 0xFF, 0x01 moves on; any other
        // packet leaves the state unchanged.
        CanState.canFirmwareTransferRequestSlotResponse -> {
            if (localPacket.register == 0xFu.toUShort() &&
                localPacket.dlc >= 2u
            ) {
                if (localPacket.raw[5] == 0xFFu.toUByte() &&
                    localPacket.raw[6] == 0x01u.toUByte()
                ) {

                    printWithDate("Slot request accepted packet")
                    // After acceptance the file header is sent and replies are expected on
                    // register 0xD, with the retry timer rearmed at 3.0.
                    sendFirmwareFileHeader()
                    resetFirmwareRetryTimer(3.0)
                    canState = CanState.canFirmwareTransferHeaderResponse
                    canTimerState = CanTimerState.canTimerFirmwareTransferRequestSlotResponse
                    return
                }
            }
        }

        CanState.canFirmwareTransferHeaderResponse -> {
            // Every register 0xD reply returns inside this block. A third data byte of 0xFE or
            // 0xFF is checked before the 0xFFFF00, 0xFFFF02 and 0xFFFF01 cases, so 0xFFFFFF
            // reaches only the first check.
            if (localPacket.register == 0xDu.toUShort()) {

                if ((localPacket.dlc >= 3u) &&
                    ((localPacket.raw[7] == 0xFEu.toUByte()) || (localPacket.raw[7] == 0xFFu.toUByte()))
                ) {
                    printWithDate("error fe failed, ff cancelled")
                    printWithDate("Got 00d")
                    return
                }
                if (localPacket.dlc >= 3u &&
                    localPacket.raw[5] == 0xFFu.toUByte() &&
                    localPacket.raw[6] == 0xFFu.toUByte() &&
                    localPacket.raw[7] == 0x00u.toUByte()
                ) {
                    printWithDate("retransmit from 0xXXXX block")
                    printWithDate("Got 00d")
                    return
                }
                // A 2-byte reply gives the next block big-endian, so 0x01, 0x2C gives 300. The
                // acknowledgement 0xBE, 0x10, randomBusID goes out on txCharacteristic, not the
                // CAN characteristic, and the state stays the same.
                if (localPacket.dlc == 2u.toUByte()) {

                    val tmp: UByteArray = ubyteArrayOf(0xBEu, 0x10u, 0x00u)
                    tmp[2] = randomBusID
                    val data = tmp.copyOf(3)
                    txCharacteristic?.let {
                        connectedDevice?.let { it1 -> writeCharacteristic(it1, it, data.toByteArray()) }
                    }

                    expectedBlock =
                        (localPacket.raw[5].toInt() * 256) + localPacket.raw[6].toInt()
                    printWithDate("ExpectedBlock: $expectedBlock")

                    if (expectedBlock > 0) {
                        printWithDate("ExpectedBlock: $expectedBlock")
                    }

                    canTimerState = CanTimerState.canTimerFirmwareTransferHeaderResponse
                    canState = CanState.canFirmwareTransferHeaderResponse
                    printWithDate("Got 00d")
                    return
                }
                if (localPacket.dlc >= 3u &&
                    localPacket.raw[5] == 0xFFu.toUByte() &&
                    localPacket.raw[6] == 0xFFu.toUByte() &&
                    localPacket.raw[7] == 0x02u.toUByte()
                ) {
                    printWithDate("Post process extended 0xFFFF02")
                    printWithDate("Got 00d")
                    return
                }
                if (localPacket.dlc >= 3u &&
                    localPacket.raw[5] == 0xFFu.toUByte() &&
                    localPacket.raw[6] == 0xFFu.toUByte() &&
                    localPacket.raw[7] == 0x01u.toUByte()
                ) {
                    printWithDate("FILE TRANSFER COMPLETE")

                    printWithDate("Got 00d")
                    return
                }
                // The dlc check guards only the 0xFF test; 0xFE in raw[5] matches whatever dlc is.
                if ((localPacket.dlc >= 1u && localPacket.raw[5] == 0xFFu.toUByte()) ||
                    localPacket.raw[5] == 0xFEu.toUByte()
                ) {
                    printWithDate("FILE TRANSFER FAILED")
                }
                printWithDate("Got 00d")
                return
            }

            if (localPacket.register == 0xFu.toUShort()) {

                if (localPacket.dlc >= 2u) {
                    if (localPacket.raw[6] == 0xFEu.toUByte() ||
                        localPacket.raw[6] == 0xFDu.toUByte() || localPacket.raw[6] == 0xFBu.toUByte()
                    ) {
                        return
                    }

                    if (localPacket.raw[6] == 0xFCu.toUByte()) {
                        return
                    }

                }

            }
        }

        else -> {

        }
    }
}
