/*
 * Turns a per-device key function into an index-based one over the given list; the index must be
 * in range.
 */
package com.seldavik.mnble_prod_update.activities

import com.seldavik.mnble_prod_update.ble.CANDevice

class ItemKeyWrapper(
    private val key: (CANDevice) -> Any,
    private val items: List<CANDevice>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
