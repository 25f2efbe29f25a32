/*
 * Adapts a per-device content-type function to an index lookup over a fixed device list; an
 * out-of-range index throws.
 */
package com.seldavik.mnble_prod_update.activities

import com.seldavik.mnble_prod_update.ble.CANDevice

class ItemContentTypeWrapper(
    private val contentType: (CANDevice) -> Any?,
    private val items: List<CANDevice>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
