/*
 * Computes a 16-bit CRC over a list of bytes with a lookup table. For each byte, crc16 mixes the
 * byte into the low byte of the register to pick one of the 256 entries in table16. It then folds
 * that entry into the register after shifting the register right by eight bits. The table is the
 * only shared state and is only read, so calls do not depend on each other or on their order.
 */
package com.seldavik.mnble_prod_update.ble

object CRC16Checksum {
    // Lookup table for the table-driven CRC-16 (Modbus) calculation
    val table16 = arrayOf (
        0x0000.toUShort(), 0xC0C1.toUShort(), 0xC181.toUShort(), 0x0140.toUShort(),
        0xC301.toUShort(), 0x03C0.toUShort(), 0x0280.toUShort(), 0xC241.toUShort(),
        0xC601.toUShort(), 0x06C0.toUShort(), 0x0780.toUShort(), 0xC741.toUShort(),
        0x0500.toUShort(), 0xC5C1.toUShort(), 0xC481.toUShort(), 0x0440.toUShort(),
        0xCC01.toUShort(), 0x0CC0.toUShort(), 0x0D80.toUShort(), 0xCD41.toUShort(),
        0x0F00.toUShort(), 0xCFC1.toUShort(), 0xCE81.toUShort(), 0x0E40.toUShort(),
        0x0A00.toUShort(), 0xCAC1.toUShort(), 0xCB81.toUShort(), 0x0B40.toUShort(),
        0xC901.toUShort(), 0x09C0.toUShort(), 0x0880.toUShort(), 0xC841.toUShort(),
        0xD801.toUShort(), 0x18C0.toUShort(), 0x1980.toUShort(), 0xD941.toUShort(),
        0x1B00.toUShort(), 0xDBC1.toUShort(), 0xDA81.toUShort(), 0x1A40.toUShort(),
        0x1E00.toUShort(), 0xDEC1.toUShort(), 0xDF81.toUShort(), 0x1F40.toUShort(),
        0xDD01.toUShort(), 0x1DC0.toUShort(), 0x1C80.toUShort(), 0xDC41.toUShort(),
        0x1400.toUShort(), 0xD4C1.toUShort(), 0xD581.toUShort(), 0x1540.toUShort(),
        0xD701.toUShort(), 0x17C0.toUShort(), 0x1680.toUShort(), 0xD641.toUShort(),
        0xD201.toUShort(), 0x12C0.toUShort(), 0x1380.toUShort(), 0xD341.toUShort(),
        0x1100.toUShort(), 0xD1C1.toUShort(), 0xD081.toUShort(), 0x1040.toUShort(),
        0xF001.toUShort(), 0x30C0.toUShort(), 0x3180.toUShort(), 0xF141.toUShort(),
        0x3300.toUShort(), 0xF3C1.toUShort(), 0xF281.toUShort(), 0x3240.toUShort(),
        0x3600.toUShort(), 0xF6C1.toUShort(), 0xF781.toUShort(), 0x3740.toUShort(),
        0xF501.toUShort(), 0x35C0.toUShort(), 0x3480.toUShort(), 0xF441.toUShort(),
        0x3C00.toUShort(), 0xFCC1.toUShort(), 0xFD81.toUShort(), 0x3D40.toUShort(),
        0xFF01.toUShort(), 0x3FC0.toUShort(), 0x3E80.toUShort(), 0xFE41.toUShort(),
        0xFA01.toUShort(), 0x3AC0.toUShort(), 0x3B80.toUShort(), 0xFB41.toUShort(),
        0x3900.toUShort(), 0xF9C1.toUShort(), 0xF881.toUShort(), 0x3840.toUShort(),
        0x2800.toUShort(), 0xE8C1.toUShort(), 0xE981.toUShort(), 0x2940.toUShort(),
        0xEB01.toUShort(), 0x2BC0.toUShort(), 0x2A80.toUShort(), 0xEA41.toUShort(),
        0xEE01.toUShort(), 0x2EC0.toUShort(), 0x2F80.toUShort(), 0xEF41.toUShort(),
        0x2D00.toUShort(), 0xEDC1.toUShort(), 0xEC81.toUShort(), 0x2C40.toUShort(),
        0xE401.toUShort(), 0x24C0.toUShort(), 0x2580.toUShort(), 0xE541.toUShort(),
        0x2700.toUShort(), 0xE7C1.toUShort(), 0xE681.toUShort(), 0x2640.toUShort(),
        0x2200.toUShort(), 0xE2C1.toUShort(), 0xE381.toUShort(), 0x2340.toUShort(),
        0xE101.toUShort(), 0x21C0.toUShort(), 0x2080.toUShort(), 0xE041.toUShort(),
        0xA001.toUShort(), 0x60C0.toUShort(), 0x6180.toUShort(), 0xA141.toUShort(),
        0x6300.toUShort(), 0xA3C1.toUShort(), 0xA281.toUShort(), 0x6240.toUShort(),
        0x6600.toUShort(), 0xA6C1.toUShort(), 0xA781.toUShort(), 0x6740.toUShort(),
        0xA501.toUShort(), 0x65C0.toUShort(), 0x6480.toUShort(), 0xA441.toUShort(),
        0x6C00.toUShort(), 0xACC1.toUShort(), 0xAD81.toUShort(), 0x6D40.toUShort(),
        0xAF01.toUShort(), 0x6FC0.toUShort(), 0x6E80.toUShort(), 0xAE41.toUShort(),
        0xAA01.toUShort(), 0x6AC0.toUShort(), 0x6B80.toUShort(), 0xAB41.toUShort(),
        0x6900.toUShort(), 0xA9C1.toUShort(), 0xA881.toUShort(), 0x6840.toUShort(),
        0x7800.toUShort(), 0xB8C1.toUShort(), 0xB981.toUShort(), 0x7940.toUShort(),
        0xBB01.toUShort(), 0x7BC0.toUShort(), 0x7A80.toUShort(), 0xBA41.toUShort(),
        0xBE01.toUShort(), 0x7EC0.toUShort(), 0x7F80.toUShort(), 0xBF41.toUShort(),
        0x7D00.toUShort(), 0xBDC1.toUShort(), 0xBC81.toUShort(), 0x7C40.toUShort(),
        0xB401.toUShort(), 0x74C0.toUShort(), 0x7580.toUShort(), 0xB541.toUShort(),
        0x7700.toUShort(), 0xB7C1.toUShort(), 0xB681.toUShort(), 0x7640.toUShort(),
        0x7200.toUShort(), 0xB2C1.toUShort(), 0xB381.toUShort(), 0x7340.toUShort(),
        0xB101.toUShort(), 0x71C0.toUShort(), 0x7080.toUShort(), 0xB041.toUShort(),
        0x5000.toUShort(), 0x90C1.toUShort(), 0x9181.toUShort(), 0x5140.toUShort(),
        0x9301.toUShort(), 0x53C0.toUShort(), 0x5280.toUShort(), 0x9241.toUShort(),
        0x9601.toUShort(), 0x56C0.toUShort(), 0x5780.toUShort(), 0x9741.toUShort(),
        0x5500.toUShort(), 0x95C1.toUShort(), 0x9481.toUShort(), 0x5440.toUShort(),
        0x9C01.toUShort(), 0x5CC0.toUShort(), 0x5D80.toUShort(), 0x9D41.toUShort(),
        0x5F00.toUShort(), 0x9FC1.toUShort(), 0x9E81.toUShort(), 0x5E40.toUShort(),
        0x5A00.toUShort(), 0x9AC1.toUShort(), 0x9B81.toUShort(), 0x5B40.toUShort(),
        0x9901.toUShort(), 0x59C0.toUShort(), 0x5880.toUShort(), 0x9841.toUShort(),
        0x8801.toUShort(), 0x48C0.toUShort(), 0x4980.toUShort(), 0x8941.toUShort(),
        0x4B00.toUShort(), 0x8BC1.toUShort(), 0x8A81.toUShort(), 0x4A40.toUShort(),
        0x4E00.toUShort(), 0x8EC1.toUShort(), 0x8F81.toUShort(), 0x4F40.toUShort(),
        0x8D01.toUShort(), 0x4DC0.toUShort(), 0x4C80.toUShort(), 0x8C41.toUShort(),
        0x4400.toUShort(), 0x84C1.toUShort(), 0x8581.toUShort(), 0x4540.toUShort(),
        0x8701.toUShort(), 0x47C0.toUShort(), 0x4680.toUShort(), 0x8641.toUShort(),
        0x8201.toUShort(), 0x42C0.toUShort(), 0x4380.toUShort(), 0x8341.toUShort(),
        0x4100.toUShort(), 0x81C1.toUShort(), 0x8081.toUShort(), 0x4040.toUShort(),
    )

    /**
     * Makes one pass over the list and changes no state, so equal byte sequences always give equal
     * results.
     */
    fun crc16(message: List<Byte>): UShort {
        /** CRC-16 (Modbus) polynomial calculation.
         *   Polynomial is :
         *          16   15   2   0
         *         x  + x  + x + x  = a001

         * @param message The data to verify.
         * @return The calculated CRC.
         */
        var crc: UShort = 0xffff.toUShort()
        // Bytes are folded in list order, and swapping two bytes generally changes the result, so
        // callers must pass them in the order they were sent or stored.
        for (messageByte: Byte in message) {
            // The index is the low eight bits of the register XORed with the data byte. toUByte
            // keeps a negative Byte such as -1 as 0xFF instead of a sign-extended int, and the
            // 8-bit conversion keeps the index between 0 and 255. For example, with the register
            // at its start value 0xFFFF and the byte 0x31, 0xFF XOR 0x31 gives 0xCE, which is
            // index 206.
            val index: UByte = (crc.toInt() xor messageByte.toUByte().toInt()).toUByte() and 0xff.toUByte()
            // Shifting right by eight drops the low byte that was just used for the index. The
            // shift is done on UInt, so zeros come in from the top and the result fits before
            // toUShort. XOR with the table entry then applies all eight bit steps at once.
            crc = ((crc.toUInt() shr 8).toUShort() xor table16[index.toInt()])  // crc = (crc shr 8) xor table16[index]
        }
        // The register is returned with no final XOR or byte swap, so an empty list yields 0xFFFF,
        // and the caller picks the byte order when writing the value out.
        return crc
    }
}
