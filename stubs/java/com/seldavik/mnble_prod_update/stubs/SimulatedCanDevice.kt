/*
 * STAND-IN: one device on the CAN bus behind a bridge (a device, not rebuilt). It repeats its
 * 0x3F0 broadcast, answers the discovery requests addressed to its bus id from its own data, and
 * takes a firmware image the way the app's transfer sends it: slot request, file header, blocks of
 * 37 frames each checked with CRC-16 (Modbus), completion or failure reply, reset.
 */
package com.seldavik.mnble_prod_update.stubs

/** One CAN frame as the bridge carries it: 0x1B, four ID bytes, DLC, DLC data bytes. */
class CanFrame(val topThree: Int, val register: Int, val deviceByte: Int, val busId: Int, val data: ByteArray) {
    fun toBytes(): ByteArray {
        val id = (topThree shl 29) or (register shl 18) or (deviceByte shl 11) or busId
        return byteArrayOf(0x1B, (id ushr 24).toByte(), (id ushr 16).toByte(), (id ushr 8).toByte(), id.toByte(),
            data.size.toByte()) + data
    }

    companion object {
        /** Cuts a write into frames; bytes that do not start a whole frame are dropped. */
        fun parseAll(bytes: ByteArray): List<CanFrame> {
            val frames = mutableListOf<CanFrame>()
            var i = 0
            while (i + 6 <= bytes.size) {
                val dlc = bytes[i + 5].toInt() and 0x7F
                if (bytes[i] != 0x1B.toByte() || i + 6 + dlc > bytes.size) { i++; continue }
                val id = ((bytes[i + 1].toInt() and 0xFF) shl 24) or ((bytes[i + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[i + 3].toInt() and 0xFF) shl 8) or (bytes[i + 4].toInt() and 0xFF)
                frames += CanFrame(id ushr 29, (id ushr 18) and 0x7FF, (id ushr 11) and 0x7F, id and 0x7F,
                    bytes.copyOfRange(i + 6, i + 6 + dlc))
                i += 6 + dlc
            }
            return frames
        }

        /** CRC-16 (Modbus): start 0xFFFF, reflected polynomial 0xA001, no final XOR. */
        fun crc16(bytes: ByteArray): Int {
            var crc = 0xFFFF
            for (b in bytes) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }
    }
}

class SimulatedCanDevice(
    val busId: Int,
    val type: Int,
    val variant: Int,
    val uuid: Long,
    val name: String,
    val version: IntArray,
    /** How many 256-byte blocks its flash holds; a larger image is refused at the header. */
    val flashBlocks: Int = 64,
    val spec: Int = 1
) {
    /** The image of the last transfer, block by block as accepted. */
    var receivedImage = ByteArray(0)
    var completedUpdates = 0
    var resetsReceived = 0
    var blockRequests = mutableListOf<Int>()
    /** The bus id that the last slot request carried for the transfer. */
    var slotRequestBusId = -1
    /** A test sets this to leave that many discovery requests unanswered, as if lost. */
    var requestsToIgnore = 0
    /** A test sets this to lose frame 5 of that block once, so the block fails its CRC. */
    var loseFrameOfBlock = -1

    private var blockCount = 0
    private var imageCrc = 0
    private var currentBlock = -1
    private var blockCrc = 0
    private val blockBuffer = ByteArray(256)
    private var transferring = false

    fun broadcast(): CanFrame {
        val payload = byteArrayOf(spec.toByte(), 0, (uuid ushr 24).toByte(), (uuid ushr 16).toByte(),
            (uuid ushr 8).toByte(), uuid.toByte(), variant.toByte())
        return CanFrame(3, 0x3F0, type, busId, payload)
    }

    /** Everything this device answers to one frame on the bus. */
    fun receive(frame: CanFrame): List<CanFrame> {
        if (frame.busId != busId) return emptyList()
        val d = frame.data
        fun reply(register: Int, deviceByte: Int, vararg bytes: Int) =
            listOf(CanFrame(3, register, deviceByte, busId, ByteArray(bytes.size) { bytes[it].toByte() }))
        val padded = name.padEnd(16).toByteArray(Charsets.US_ASCII)
        if (frame.register in 0x3F5..0x3F9 && requestsToIgnore > 0) {
            requestsToIgnore--
            return emptyList()
        }
        return when {
            frame.register == 0x3F7 && frame.deviceByte == 0x6F ->
                reply(0x3F7, 0x6F, (uuid ushr 24).toInt() and 0xFF, (uuid ushr 16).toInt() and 0xFF,
                    (uuid ushr 8).toInt() and 0xFF, uuid.toInt() and 0xFF)
            frame.register == 0x3F7 && frame.deviceByte == 0x70 ->
                listOf(CanFrame(3, 0x3F7, 0x70, busId, padded.copyOfRange(0, 8)))
            frame.register == 0x3F8 && frame.deviceByte == 0x70 ->
                listOf(CanFrame(3, 0x3F8, 0x70, busId, padded.copyOfRange(8, 16)))
            frame.register == 0x3F9 && frame.deviceByte == 0x70 ->
                reply(0x3F9, 0x70, *version)
            frame.register == 0xC && d.size >= 5 && d[3].toInt() == type && d[4].toInt() == variant -> {
                transferring = false
                slotRequestBusId = u8(d[2])
                firmwareReply(0xF, 0xFF, 0x01)
            }
            frame.register == 0xF && d.isNotEmpty() -> firmwareFrame(d)
            else -> emptyList()
        }
    }

    private fun firmwareReply(register: Int, vararg bytes: Int) =
        listOf(CanFrame(2, register, type, busId, ByteArray(bytes.size) { bytes[it].toByte() }))

    private fun u8(b: Byte) = b.toInt() and 0xFF

    private fun firmwareFrame(d: ByteArray): List<CanFrame> {
        when {
            u8(d[0]) == 0xFF && d.size == 1 -> {
                resetsReceived++
                transferring = false
                return emptyList()
            }
            u8(d[0]) == 0xFE && d.size == 7 -> {
                blockCount = (u8(d[3]) shl 8) or u8(d[4])
                imageCrc = (u8(d[5]) shl 8) or u8(d[6])
                if (blockCount == 0 || blockCount > flashBlocks) return firmwareReply(0xF, 0xFF, 0xFD)
                receivedImage = ByteArray(blockCount * 256)
                transferring = true
                return requestBlock(0)
            }
            !transferring -> return emptyList()
            u8(d[0]) == 0xFD && d.size == 5 -> {
                currentBlock = (u8(d[1]) shl 8) or u8(d[2])
                blockCrc = (u8(d[3]) shl 8) or u8(d[4])
                blockBuffer.fill(0)
                return emptyList()
            }
        }
        val sequence = u8(d[0])
        if (sequence > 36 || currentBlock < 0) return emptyList()
        if (currentBlock == loseFrameOfBlock && sequence == 5) {
            loseFrameOfBlock = -1
            return emptyList()
        }
        d.copyInto(blockBuffer, sequence * 7, 1, minOf(d.size, 1 + 256 - sequence * 7))
        if (sequence != 36) return emptyList()
        if (CanFrame.crc16(blockBuffer) != blockCrc) return requestBlock(currentBlock)
        blockBuffer.copyInto(receivedImage, currentBlock * 256)
        if (currentBlock + 1 < blockCount) return requestBlock(currentBlock + 1)
        transferring = false
        return if (CanFrame.crc16(receivedImage) == imageCrc) {
            completedUpdates++
            firmwareReply(0xD, 0xFF, 0xFF, 0x01)
        } else {
            firmwareReply(0xD, 0xFF, 0xFE, 0x00)
        }
    }

    private fun requestBlock(block: Int): List<CanFrame> {
        blockRequests += block
        return firmwareReply(0xD, block ushr 8, block and 0xFF)
    }
}
