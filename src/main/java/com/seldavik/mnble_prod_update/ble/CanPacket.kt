/*
 * Packs and unpacks CAN frames whose 32-bit ID is split into topThree (bits 31-29), register
 * (28-18), deviceType (17-11), index (10-7) and busId (6-0). Either constructor sets both the ID
 * fields and the 13-byte raw buffer, which holds the 4 ID bytes big-endian, then dlc, then up to 8
 * data bytes. constructFrame builds an outgoing frame from the fields and the data kept in raw.
 */
package com.seldavik.mnble_prod_update.ble

import kotlin.math.min

 class CanPacket {
     // Parts of the u32 CAN frame ID.
     var topThree: UByte
     var register: UShort
     var deviceType: UByte
     var index: UByte
     var busId: UByte
     var dlc: UByte

     // Our 13 byte can frame, used to represent both incoming and outgoing CAN messages.
     var raw: UByteArray

     constructor(
         topThree: UByte,
         register: UShort,
         deviceType: UByte,
         index: UByte,
         busId: UByte,
         dlc: UByte,
         data: UByteArray
     ) {
         this.topThree = topThree
         this.register = register
         this.deviceType = deviceType
         this.index = index
         this.busId = busId
         this.dlc = dlc
         // Example: topThree 1, register 5, deviceType 2, index 3 and busId 4 give the ID
         // 0x20141184, which is stored as 20 14 11 84.
         var frameId = (topThree.toUInt() and 0xFFu) shl 29
         frameId = frameId or (((register.toUInt() and 0xFFFFu) shl 18))
         frameId = frameId or (((deviceType.toUInt() and 0xFFu) shl 11))
         frameId = frameId or (((index.toUInt() and 0xFFu) shl 7))
         frameId = frameId or (busId.toUInt() and 0xFFu)
         raw = UByteArray(13)
         raw[0] = ((frameId shr 24) and 0xFFu).toUByte()
         raw[1] = ((frameId shr 16) and 0xFFu).toUByte()
         raw[2] = ((frameId shr 8) and 0xFFu).toUByte()
         raw[3] = (frameId and 0xFFu).toUByte()
         raw[4] = dlc
         // Data past 8 bytes is dropped, and shorter data leaves the remaining raw bytes at zero.
         data.copyInto(raw, 5,0, min(8, data.size))
     }

     /**
      * rawData needs at least 5 bytes because bytes 0-4 are read directly; any bytes missing past
      * that stay zero in raw.
      */
     constructor(rawData: UByteArray) {
         raw = UByteArray(13)
         rawData.copyInto(raw, 0, 0, min(13, rawData.size))
         // Unpack the ID fields from the big-endian frame ID in bytes 0-3.
         topThree = ((rawData[0].toUInt() and 0xFFu) shr 5).toUByte()
         // This takes bits 12-2 of the top 16 ID bits: 20 14 gives 0x0014 >> 2 = 5.
         register = (((((rawData[0].toUInt() and 0xFFu) shl 8) or (rawData[1].toUInt() and 0xFFu)) and 0x1FFCu) shr 2).toUShort()
         deviceType = (((((rawData[1].toUInt() and 0xFFu) shl 8) or (rawData[2].toUInt() and 0xFFu)) and 0x03F8u) shr 3).toUByte()
         index = (((((rawData[2].toUInt() and 0xFFu) shl 8) or (rawData[3].toUInt() and 0xFFu)) and 0x0780u) shr 7).toUByte()
         busId = (rawData[3] and 0x7Fu)
         dlc = (rawData[4] and 0x7Fu)
     }

     // Segments CanPacket into its components, and reconstructs a frame.
     // frame[0]      --> ALWAYS 0x1B
     // frame[1:4]    --> CAN frame ID
     // frame[5]      --> DLC
     // frame[6-13)   --> Data
     fun constructFrame(): UByteArray {
         // header (1 bytes) + CAN ID (4 bytes) + dlc (1 byte) + data
         val res = UByteArray(6 + (dlc and 0xFFu).toInt())
         // The ID is rebuilt from the fields and not read from raw, so field changes made after
         // construction reach the frame, while the data still comes from raw.
         var frameId = (topThree.toUInt() and 0xFFu) shl 29
         frameId = frameId or (((register.toUInt() and 0xFFFFu) shl 18))
         frameId = frameId or (((deviceType.toUInt() and 0xFFu) shl 11))
         frameId = frameId or (((index.toUInt() and 0xFFu) shl 7))
         frameId = frameId or (busId.toUInt() and 0xFFu)
         // This local counter hides the index field for the rest of the method.
         var index = 0
         res[index++] = 0x1B.toUByte()
         res[index++] = ((frameId shr 24) and 0xFFu).toUByte()
         res[index++] = ((frameId shr 16) and 0xFFu).toUByte()
         res[index++] = ((frameId shr 8) and 0xFFu).toUByte()
         res[index++] = (frameId and 0xFFu).toUByte()
         res[index++] = dlc
         var i = 0
         while (i < (dlc and 0xFFu).toInt()) {
             // With a dlc above 8, reads would run past raw, so those trailing frame bytes stay
             // zero.
             if (5 + i < raw.size && (index) < res.size) {
                 res[index++] = raw[5 + i]
             }
             i++
         }
         return res
     }
}
