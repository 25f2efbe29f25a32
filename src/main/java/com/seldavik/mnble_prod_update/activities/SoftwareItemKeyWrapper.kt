/*
 * Maps a list index to the key function's result for the item at that index.
 */
package com.seldavik.mnble_prod_update.activities

import com.seldavik.mnble_prod_update.ble.DownloadedSoftware

internal class SoftwareItemKeyWrapper(private val key: Function1<DownloadedSoftware, Any>, private val items: List<DownloadedSoftware>) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
