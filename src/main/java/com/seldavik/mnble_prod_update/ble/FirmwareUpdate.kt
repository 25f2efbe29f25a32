/*
 * Runs a firmware update over CAN through the BLE link. It picks the highest-named matching
 * firmware file in the app's files directory, loads it and pads it to whole 256-byte blocks, sends
 * a header carrying the block count and CRC16, then sends whichever block the target asks for
 * until a final status reply arrives. All progress lives on theBluetoothManager (fileArray,
 * expectedBlock, canState, the tick timers), so these extension functions share it.
 * canFirmwareUpdateLoadFile must run before the header or any block is sent, because both read
 * fileArray. canFirmwareUpdate takes each incoming packet and moves through the states.
 */
package com.seldavik.mnble_prod_update.ble

import android.os.SystemClock
import android.util.Log
import com.seldavik.mnble_prod_update.activities.MidniteDeviceRegistry
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.random.Random

/**
 * Set as expectedBlock divided by fileBlockCount with no clamp, so unlike firmwareUpdateProgress
 * it can reach 1.0 when the last block index is requested.
 */
var firmwareProgress: Double = 0.0

/**
 * Maps device type numbers to short names. Keys 43 and 27 both map to the same name.
 */
val fileAlias: Map<UByte, String> = mapOf(
    48.toUByte() to "rosie",
    49.toUByte() to "lilrosie",
    43.toUByte() to "hbay",
    27.toUByte() to "hbay",
    44.toUByte() to "blna",
    20.toUByte() to "mngp2",
    11.toUByte() to "combox",
    46.toUByte() to "classic",
    42.toUByte() to "b17mppt",
    60.toUByte() to "b17inv"
)

/**
 * Holds the same pairs as fileAlias keyed by Byte; every key is below 0x80, so the signed and
 * unsigned values match.
 */
val file_alias: Map<Byte, String> = mapOf(
    0x30.toByte() to "rosie",                           //48
    0x31.toByte() to "lilrosie",                        //49
    0x2B.toByte() to "hbay",                            //43
    0x1B.toByte() to "hbay",                            //27
    0x2c.toByte() to "blna",                            //44
    0x14.toByte() to "mngp2",                           //20
    0x0b.toByte() to "combox",                          //11
    0x2e.toByte() to "classic",                         //46
    0x2a.toByte() to "b17mppt",                         //42
    0x3c.toByte() to "b17inv"                           //60
)

//MARK: - Firmware Update
fun theBluetoothManager.resetFirmwareRetryTimer(interval: Double){
    //each tick is a quarter second
    this.canFirmwareUpdateRetryTimer = 0
    didTimeoutRetry = false
    // A zero or near-zero interval leaves the counter at 0, which turns the retry timer off.
    // Otherwise ticks = ceil(4 * seconds) + 1, so 0.5 s gives 3 ticks and 3.0 s gives 13.
    if (interval > 0.000001){
        this.canFirmwareUpdateRetryTimer = ceil(4 * interval).toInt() + 1
    }
}

fun theBluetoothManager.resetFirmwareTimeoutTimer(interval: Double){
    //each tick is a quarter second
    canFirmwareUpdateTimeoutTimer = 0
    didFirmwareTimeout = false
    // Follows the same tick rule as the retry timer: 5.0 s gives ceil(20) + 1 = 21 ticks and 0.0
    // turns it off. didFirmwareTimeout is cleared either way.
    if (interval > 0.000001){
        canFirmwareUpdateTimeoutTimer = ceil(4 * interval).toInt() + 1
    }
}

fun theBluetoothManager.canFirmwareUpdateCreateBusID(){
    // Draws only while the current ID is already taken, so a free randomBusID is kept unchanged.
    // nextInt's upper bound is exclusive, so new IDs fall in 0x10..0x7E.
    while (foundBusIDs.contains(randomBusID)){
        randomBusID = Random.nextInt(0x10, 0x7F).toUByte()
    }
}

fun convertFileArrayToStringArray(fileArray: Array<File>): Array<String> {
    return fileArray.map { it.absolutePath }.toTypedArray()
}

/**
 * Lists the app's internal files directory and logs each name. Returns null when there is no
 * context or listFiles gives null, and returns absolute paths otherwise.
 */
fun theBluetoothManager.listFilesFromDocumentsFolder(): Array<String>? {
    val documentsDir = this.theContext?.filesDir
    val files = documentsDir?.listFiles()
    files?.forEach {
        Log.i("BLE", "File: ${it.name}")
    }
    return if (files != null) {
        convertFileArrayToStringArray(files)
    } else {
        null
    }
}

//grab the latest file relating to this device
fun theBluetoothManager.getLatestFirmwareFilename(canDevice: CANDevice): String {
    // Returns an empty string when there is no context or no file name starts with the registry
    // prefix for the device's type and variant. Callers treat an empty string as "no firmware".
    var filename = ""
    val context = this.theContext
    if (context == null){
        return filename
    }

    val documentsDir = context.filesDir
    //get list
    val docfiles: Array<String> = listFilesFromDocumentsFolder() ?: arrayOf()
    //create array
    val fileListMatching = mutableListOf<String>()
    // loop through list, look for pkg_prefix in name
    // grab matches into a new list
    var pkgPrefix: String = ""
    val idx = MidniteDeviceRegistry.devices.indexOfFirst {
        it.deviceType == canDevice.deviceTypeByte.toInt()
                && it.deviceVariant == canDevice.deviceVariantByte.toInt()
    }
    if (idx != -1) pkgPrefix = MidniteDeviceRegistry.devices[idx].pkgPrefix
    //remove path prefix
    docfiles.forEach {
        // Paths from listFilesFromDocumentsFolder are absolute, so the directory and separator are
        // stripped to compare bare names against the prefix.
        val file = it.removePrefix(documentsDir.absolutePath + File.separator)
        //file is now just the filename
        if (file.startsWith(pkgPrefix)) {
            fileListMatching.add(file)
        }
    }
    if (fileListMatching.size > 1) {
        // Sorts names in descending string order so firstOrNull takes the greatest. This is the
        // newest version only while the fields before the version match and the version digits
        // have a fixed width.
        fileListMatching.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })
    }
    filename = fileListMatching.firstOrNull() ?: ""

    return filename
}

fun theBluetoothManager.isFirmwareUpToDate(canDevice: CANDevice): Boolean {
    val fileName = getLatestFirmwareFilename(canDevice)

    if (fileName.isEmpty()){
        return false
    }

    //return true if file version is not newer than current
    val fileparts: List<String> = fileName.split("_")
    val deviceversion: String = canDevice.version.replace(".", "")

    return if (fileparts.size > 3) {
        val fileversion: String = fileparts[3]

        deviceversion >= fileversion
    } else {
        false
    }
}

fun theBluetoothManager.getFirmwareToInstallVersion(canDevice: CANDevice): String {
    val fileName = getLatestFirmwareFilename(canDevice)

    if (fileName.isEmpty()){
        return ""
    }

    //return new version as string with decimals
    val fileParts: List<String> = fileName.split("_")
    var theVersion = ""
    if (fileParts.size > 3) {
        theVersion = fileParts[3]
    }
    // A version field too short for four pairs of digits has no version to show.
    if (theVersion.length < 8) {
        return ""
    }
    //split into pairs of digits joined with '.'
    val major = theVersion.substring(0, 2)
    val minor = theVersion.substring(2, 4)
    val patch = theVersion.substring(4, 6)
    val bugfix = theVersion.substring(6, 8)
    val printableVersion = "$major.$minor.$patch.$bugfix"
    return printableVersion
}

fun theBluetoothManager.canFirmwareUpdateLoadFile() {
    //find the highest version for this device and load it into fileArray

    var selectedDevice: CANDevice? = null
    // Without a device whose uuid matches selectedCanDeviceUuid, it returns before touching
    // fileArray or the selected bus ID, type and variant.
    for (device in candevices) {
        if (device.uuid == selectedCanDeviceUuid) {
            selectedDevice = device
            break
        }
    }
    if (selectedDevice != null) {
        remoteBusIDFirmwareUpdate = selectedDevice.canBusID
        selectedCanDeviceType = selectedDevice.deviceTypeByte
        selectedCanDeviceVariant = selectedDevice.deviceVariantByte
    } else {
        return
    }

    //get binarys and versions from the Files folder and operate on the latest one
    val latestFilename = getLatestFirmwareFilename(selectedDevice)

    // A missing file or a failed read yields an empty list instead of an exception.
    val bytes: MutableList<Byte> = if (latestFilename.isNotEmpty()) {
        try {
            val filePath: File? = this.theContext?.filesDir?.resolve(latestFilename)
            if (filePath != null && filePath.exists()) {
                filePath.readBytes().toMutableList()
            } else {
                mutableListOf()
            }
        } catch (e: Exception) {
            mutableListOf()
        }
    } else {
        mutableListOf()
    }
    // fileArray is replaced even when empty, so an earlier image does not stay loaded.
    fileArray = bytes
    if (bytes.size == 0) {
        return
    }//nothing to flash
    printWithDate("File Array Size: " + fileArray.size)
    // Pads with zeros to a multiple of 256 so blocks divide evenly. For example, 1000 bytes become
    // 1024, which is 4 blocks.
    while ((fileArray.size % 256) != 0) {
        fileArray.add(0x00.toByte())
    }
    printWithDate("File Array Padded Size: " + fileArray.size)
    //calculate crc16 checksum
    val crccalc = CRC16Checksum.crc16(fileArray)
    // Prints the low 16 bits of the CRC as four uppercase hex digits.
    printWithDate("File crc " + String.format("%1\$04X", crccalc.toInt().and(0xFFFF)))
    firmwareTimeoutTimes = 0//for signalling retries
}

//MARK: - Firmware Update
fun theBluetoothManager.canFirmwareUpdateSetFilter(){
    txCharacteristic?.let { characteristic ->
        val setFilterCommand = ubyteArrayOf(0xBEu, 0x10u, 0x00u)
        // The third byte carries randomBusID. The filter goes on txCharacteristic, not on the CAN
        // characteristic used by sendFirmwarePacket. Without a characteristic or a connected
        // device nothing is sent.
        setFilterCommand[2] = randomBusID
        val txPacket = setFilterCommand.copyOf(3)
        connectedDevice?.let { device ->
            val returnPacket = txPacket.toByteArray()
            writeCharacteristic(device, characteristic, returnPacket)
            printWithDate("Set filter")
        }
    }

}

fun theBluetoothManager.canFirmwareUpdateClearFilter(){
    if (txCharacteristic != null) {
        val clearFilterCommand = ubyteArrayOf(0xBEu, 0x10u, 0x00u)
        // Uses the same command as the set filter, with 0 in the bus ID byte.
        clearFilterCommand[2] = 0x00u
        val txPacket = clearFilterCommand.copyOf(3)
        txCharacteristic?.let { characteristic ->
            connectedDevice?.let { device ->
                val returnPacket = txPacket.toByteArray()
                writeCharacteristic(device, characteristic, returnPacket)
            }
        }

        print("Clear filter")
    }
}
//MARK: - firmware

fun theBluetoothManager.sendFirmwarePacket(register: UShort, device: UByte, data: UByteArray) {
    // Wraps the payload in a CanPacket addressed to remoteBusIDFirmwareUpdate, using the payload
    // length as its length byte. Every payload in this file is at most 8 bytes. Without
    // cantxCharacteristic or a connected device the packet is dropped silently.
    val canOutPacketFirmware = CanPacket(2u, register,
        device, 0u, remoteBusIDFirmwareUpdate,
        data.size.toUByte(), data)

    val sendPacket: UByteArray = canOutPacketFirmware.constructFrame()
    //grab cantxCharacteristic
    cantxCharacteristic?.let { characteristic ->
        connectedDevice?.let { btDevice ->
            val returnPacket = sendPacket.toByteArray()
            writeCharacteristic(btDevice, characteristic, returnPacket)
        }
    }
}

fun theBluetoothManager.sendFirmwareFileHeader() {
    // The padding in canFirmwareUpdateLoadFile makes this division exact. The count is also stored
    // for the progress math in canFirmwareUpdate.
    val blockCount = fileArray.size / 256
    fileBlockCount = blockCount.toUInt()
    //calculate crc16 checksum
    val crccalc = CRC16Checksum.crc16(fileArray)
    val fileHeaderCommand = ubyteArrayOf(0xFEu,   // file header command
        20u,
        1u,
        5u,
        0xF2u,
        0x7Fu,
        0xB8u
    )
    //bytes 3 to 6 carry the block count and the crc
    fileHeaderCommand[3] = ((blockCount / 256) and 0xFF).toUByte()
    // Bytes 3 and 4 hold the block count and bytes 5 and 6 the CRC, each high byte first,
    // overwriting the initial values. For example, 1024 bytes give 0x00 0x04, and a CRC of 0xABCD
    // gives 0xAB 0xCD.
    fileHeaderCommand[4] = (blockCount and 0xFF).toUByte()
    fileHeaderCommand[5] = (((crccalc.toInt().and(0xFFFF)) / 256) and 0xFF).toUByte()
    fileHeaderCommand[6] = ((crccalc and 0xFFu).toUByte())
    //send data
    canState = CanState.canFirmwareTransferHeaderResponse
    // canState is set before sending so that the target's reply is handled by the header-response
    // branch of canFirmwareUpdate.
    sendFirmwarePacket(0xF.toUShort(), 7.toUByte(), fileHeaderCommand)

}
fun theBluetoothManager.sendFirmwareBlock() {
    val subStartIndex = (expectedBlock * 256)
    // Block n covers bytes n*256 to n*256+255. Block 3 needs at least 1024 bytes. Out-of-range or
    // negative requests are only logged, and no timer is changed.
    if (expectedBlock < 0 || subStartIndex + 256 > fileArray.size) {
        printWithDate("Requested block out of range: " + expectedBlock)
        return
    }
    fileBlock.clear()
    printWithDate("subStartIndex: " + subStartIndex)
    // toMutableList copies the slice, so fileBlock does not share storage with fileArray.
    fileBlock = fileArray.subList(subStartIndex, subStartIndex + 256).toMutableList()
    //calculate crc16 checksum
    val crccalc = CRC16Checksum.crc16(fileBlock)
    printWithDate("File Block crc " + String.format(
        "%04X",
            crccalc.toInt().and(0xFFFF)
        )
    )
    val fileBlockCmd = ubyteArrayOf(0xFDu, // file block command
        0u,        // block number high byte
        0u,        // block number low byte
        0u,        // high crc bits
        0u,        // low crc bits
    )

    // Writes the block number high byte first, so block 300 becomes 0x01 0x2C.
    fileBlockCmd[1] = ((expectedBlock / 256) and 0xFF).toUByte()
    fileBlockCmd[2] = (expectedBlock and 0xFF).toUByte()
    fileBlockCmd[3] = (((crccalc.toInt().and(0xFFFF)) / 256) and 0xFF).toUByte()
    fileBlockCmd[4] = ((crccalc and 0xFFu).toUByte())
    //send data
    resetFirmwareTimeoutTimer(5.0)
    canTimerState = CanTimerState.canTimerFirmwareTransferSendBlock
    sendFirmwarePacket(0xF.toUShort(), 7.toUByte(), fileBlockCmd)

    //send the block as 36 packets of 7 bytes followed by one packet of 4 bytes
    if (!fileBlock.isEmpty()) {
        // Sequence numbers 0 to 35 carry 7 bytes each, which covers bytes 0 to 251. The packet
        // with sequence 36 carries bytes 252 to 255, giving 256 in all.
        for (i in 0 until 36) {
            val fileBlockCommand = byteArrayOf(
                0,    // message sequence number
                0,    // 1st byte of payload
                0,    // 2nd byte of payload
                0,    // 3rd byte of payload
                0,    // 4th byte of payload
                0,    // 5th byte of payload
                0,    // 6th byte of payload
                0     // 7th byte of payload
            )
            fileBlockCommand[0] = i.toByte()
            fileBlockCommand[1] = fileBlock[(i * 7) + 0]
            fileBlockCommand[2] = fileBlock[(i * 7) + 1]
            fileBlockCommand[3] = fileBlock[(i * 7) + 2]
            fileBlockCommand[4] = fileBlock[(i * 7) + 3]
            fileBlockCommand[5] = fileBlock[(i * 7) + 4]
            fileBlockCommand[6] = fileBlock[(i * 7) + 5]
            fileBlockCommand[7] = fileBlock[(i * 7) + 6]

            sendFirmwarePacket(
                0xF.toUShort(),
                7.toUByte(),
                fileBlockCommand.copyOf(8).asUByteArray()
            )
        }
        //last data bytes
        val fileLastBlockCommand = byteArrayOf(36.toByte(), // message sequence number: 36
            fileBlock[252],          // 1st byte of payload
            fileBlock[253],          // 2nd byte of payload
            fileBlock[254],          // 3rd byte of payload
            fileBlock[255],          // 4th byte of payload
            )

        sendFirmwarePacket(
            0xF.toUShort(),
            7.toUByte(),
            fileLastBlockCommand.copyOf(5).asUByteArray()
        )
    }
    resetFirmwareTimeoutTimer(5.0)
}
fun theBluetoothManager.sendFirmwareReset() {
    val resetCommand = ubyteArrayOf(0xFFu)
    // Keeps the header-response state so that the status replies after a reset are still parsed.
    canState = CanState.canFirmwareTransferHeaderResponse
    sendFirmwarePacket(0xF.toUShort(), 7.toUByte(), resetCommand)
}
fun theBluetoothManager.cancelFirmwareUpdate() {
    // Reset commands go out only while the transfer has not reached 1.0, three in a row. After
    // that the filter, timeout and states are cleared either way.
    if (firmwareUpdateProgress < 1.0) {
        sendFirmwareReset()
        sendFirmwareReset()
        sendFirmwareReset()
    }
    canFirmwareUpdateClearFilter()
    resetFirmwareTimeoutTimer(0.0)
    canState = CanState.canIdle
    canTimerState = CanTimerState.canTimerIdle
    fileCurrentBlock = -1
    expectedBlock = -1
    // The two block markers get different negative values, so a later request cannot look like a
    // repeat of the last block.
    lastExpectedBlock = -2
}

fun theBluetoothManager.canFirmwareUpdate(localPacket: CanPacket){
    // When the retry flag is set, the current canState picks what to resend before this packet is
    // handled. One state resends the slot request, another resends the header, and the other two
    // do nothing. resetFirmwareRetryTimer clears the flag, so each expiry causes at most one
    // resend.
    if (didTimeoutRetry) {
        if (canState == CanState.canDiscoveryGetUUID) {
            // restart firmware update
            canState = CanState.canFirmwareTransferRequestSlotResponse
            val requestFirmwareSlotMessage = ubyteArrayOf(0x03u,
                0x00u,
                0x1Eu,
                0x14u,
                0x01u
            )
            // Sends the slot request on register 0x0C, while every other firmware command in this
            // file uses 0x0F.
            sendFirmwarePacket(
                0x0C.toUShort(),
                7.toUByte(),
                requestFirmwareSlotMessage
            )
            resetFirmwareRetryTimer(0.5)
        } else if (canState == CanState.canDiscoveryGetName1) {
            sendFirmwareFileHeader()
            resetFirmwareRetryTimer(0.5)
        } else if (canState == CanState.canDiscoveryGetName2) {
        } else if (canState == CanState.canDiscoveryGetFirmwareVersion) { }
    }
    // Only the two firmware transfer states act on packets. Packets in every other state are
    // ignored.
    when (canState) {
           CanState.canFirmwareTransferRequestSlotResponse -> {
                if (localPacket.register == 0x0F.toUShort()) {
                    // The slot is accepted when a 0x0F reply of at least 2 bytes has 0xFF then
                    // 0x01 at raw[5] and raw[6]. The header is then sent, a 13-tick retry is
                    // armed, and the method returns.
                    if ((localPacket.dlc >= 2u) && (localPacket.raw[5] == 0xFFu.toUByte()) && (localPacket.raw[6] == 0x01u.toUByte())) {        //Slot request accepted
                        resetFirmwareRetryTimer(0.0)
                        canTimerState = CanTimerState.canTimerFirmwareTransferRequestSlotResponse
                        printWithDate("Slot request accepted")
                        //Send header
                        sendFirmwareFileHeader()
                        //reset retry timer for 3 seconds
                        resetFirmwareRetryTimer(3.0)
                        return
                    }
                }
           }
            CanState.canFirmwareTransferHeaderResponse -> {
                if (localPacket.register == 0x000Du.toUShort()) {
                    // 0xFE at raw[7] needs at least 3 bytes, but 0xFF at raw[7] is accepted at any
                    // length. Both set progress to -1.
                    if (((localPacket.dlc >= 3u) && (localPacket.raw[7] == 0xFEu.toUByte())) || localPacket.raw[7] == 0xFFu.toUByte()) {        //got a failed
                        resetFirmwareTimeoutTimer(0.0)
                        printWithDate("error fe failed, ff cancelled")
                        firmwareUpdateProgress = -1.0f
                        canFirmwareUpdateClearFilter()
                    } else if (((localPacket.dlc >= 3u) && (localPacket.raw[5] == 0xFFu.toUByte()) && (localPacket.raw[6] == 0xFFu.toUByte()) && (localPacket.raw[7] == 0x00u.toUByte())) || ((localPacket.dlc == 2u.toUByte()))) {        //Retransmit from 0xXXXX
                        if (((localPacket.dlc >= 3u) && (localPacket.raw[5] == 0xFFu.toUByte()) && (localPacket.raw[6] == 0xFFu.toUByte()) && (localPacket.raw[7] == 0x00u.toUByte()))) {
                            printWithDate("retransmit from 0xXXXX block")
                        } else {
                            resetFirmwareRetryTimer(0.0)
                            // raw holds unsigned bytes, so each toInt is in 0..255. raw[5] = 0x01
                            // and raw[6] = 0x2C give block 300.
                            expectedBlock = ((localPacket.raw[5].toInt()) * 256) + localPacket.raw[6].toInt()  //block number: raw[5] is the high byte, raw[6] the low byte

                            printWithDate("ExpectedBlock: " + expectedBlock + " of " + fileBlockCount)
                            printWithDate("Percent " + ((expectedBlock.toDouble() / fileBlockCount.toDouble()) * 100.0) + "%")
                            var progress = expectedBlock.toDouble() / fileBlockCount.toDouble()
                            // Progress is capped below 1.0 so that only the success reply can
                            // report completion. cancelFirmwareUpdate uses that boundary to decide
                            // whether to send resets.
                            if (progress >= 1.0){
                                progress = 0.9999
                            }
                            // The ETA is only computed from 2% on. Elapsed time uses whole
                            // seconds. At 40 s and block 20 of 200 that is 2 s per block, and 180
                            // blocks remain, so the estimate is 360 s.
                            if (progress >= 0.02){
                                val secondsSoFar = (SystemClock.elapsedRealtimeNanos() - firmwareUpdateStartTime) / 1000000000
                                val secondsPerBlock: Double = secondsSoFar.toDouble() / expectedBlock
                                val secondsToPreload = ((fileBlockCount.toDouble() - expectedBlock) * secondsPerBlock)
                                // A new estimate within 10 s of the shown one replaces it only if
                                // lower, so small upward changes are hidden. A jump of 10 s or
                                // more always replaces it.
                                if (abs(secondsToPreload - firmwareLastUpdateETA) < 10.0){
                                    if (secondsToPreload < firmwareLastUpdateETA) {
                                        firmwareLastUpdateETA = secondsToPreload
                                    }
                                } else {
                                    firmwareLastUpdateETA = secondsToPreload
                                }
                                // Formats minutes and zero-padded seconds, so 125 s becomes
                                // "2:05".
                                updateETAString = String.format("%d:%02d", firmwareLastUpdateETA.toInt() / 60, firmwareLastUpdateETA.toInt() % 60)
                                printWithDate("ETA: " + updateETAString)
                            }
                            firmwareUpdateProgress = progress.toFloat()
                            firmwareProgress = expectedBlock.toDouble() / fileBlockCount.toDouble()
                            // A request for block 0 marks the start of the transfer. It restarts
                            // the clock used for the ETA, clears the ETA text and turns on the bus
                            // filter.
                            if (expectedBlock == 0) {
                                updateETAString = ""
                                firmwareUpdateStartTime = SystemClock.elapsedRealtimeNanos()
                                //Turn on filter
                                canFirmwareUpdateSetFilter()
                                resendBlockCount = 0
                            }
                            if (expectedBlock >= 0) {
                                // For deviceType 20, a repeat of the last requested block is only
                                // logged when resendBlockCount is 1. Every other request resets
                                // the count and sends the block.
                                if (localPacket.deviceType == 20.toUByte() && (expectedBlock == lastExpectedBlock) && (resendBlockCount == 1)) {
                                    printWithDate("ExpectedBlock re-requested: " + expectedBlock)
                                    resendBlockCount += 1
                                } else {
                                    resendBlockCount = 0
                                    canTimerState = CanTimerState.canTimerFirmwareTransferHeaderResponse
                                    sendFirmwareBlock()
                                    if (progress > 0.99) {
                                        // Past 99% the calling thread pauses 50 ms after each
                                        // block is sent.
                                        Thread.sleep(50L)
                                    }
                                }
                                // Updated after every non-negative request, whether the block was
                                // sent or not.
                                lastExpectedBlock = expectedBlock
                            }
                        }

                    } else if (localPacket.dlc >= 3u && localPacket.raw[5] == 0xFFu.toUByte() && localPacket.raw[6] == 0xFFu.toUByte() && localPacket.raw[7] == 0x02u.toUByte()) {    //Post processing
                        // FF FF 02 means post processing. The timeout is extended by 5 s and the
                        // state stays the same, so the final FF FF 01 or failure reply is still
                        // handled.
                        resetFirmwareTimeoutTimer(5.0)
                        printWithDate("Post process extended 0xFFFF02")
                        canFirmwareUpdateClearFilter()
                    } else if (localPacket.dlc >= 3u && localPacket.raw[5] == 0xFFu.toUByte() && localPacket.raw[6] == 0xFFu.toUByte() && localPacket.raw[7] == 0x01u.toUByte()) {        //File trasnfer successful
                        // Only this reply sets progress to 1.0, and it copies that value into
                        // firmwareUpdateProgressSoFar.
                        firmwareUpdateProgress = 1.0f
                        firmwareUpdateProgressSoFar = firmwareUpdateProgress
                        resetFirmwareTimeoutTimer(0.0)
                        printWithDate("FILE TRANSFER COMPLETE")
                        canFirmwareUpdateClearFilter()
                    } else if (((localPacket.dlc >= 1u) && (localPacket.raw[5] == 0xFFu.toUByte())) || localPacket.raw[5] == 0xFEu.toUByte()) {    //File transfer failed
                        resetFirmwareTimeoutTimer(0.0)
                        printWithDate("FILE TRANSFER FAILED")
                        canFirmwareUpdateClearFilter()
                        firmwareUpdateProgress = -2.0f
                    }
                    // Every reply on register 0x0D ends here, whichever branch matched, so the
                    // 0x0F error checks below never see it.
                    printWithDate("Got 00d")
                    return
                } else if (localPacket.register == 0xF.toUShort() && (localPacket.dlc >= 2u)) {
                    // Errors on register 0x0F are read from raw[6] and map to progress codes -3 to
                    // -6. Only the 0xFC case also sends a reset back.
                    if (localPacket.raw[6] == 0xFE.toUByte()) {    //Error processing file
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -3.0f
                        return
                    } else if (localPacket.raw[6] == 0xFDu.toUByte()) {
                        canFirmwareUpdateClearFilter()    //Invalid file header
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -4.0f
                        return
                    } else if (localPacket.raw[6] == 0xFBu.toUByte()) {    //Error receiving block header data
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -5.0f
                        return
                    } else if (localPacket.raw[6] == 0xFCu.toUByte()) {    //Received file reset command
                        sendFirmwareReset()
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -6.0f
                        return
                    }
                }
            }

        else -> { }
       }
}
