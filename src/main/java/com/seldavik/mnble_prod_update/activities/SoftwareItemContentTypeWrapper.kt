/*
 * Adapts a per-software content-type function to indices: invoke(i) applies it to items[i], which
 * must exist.
 */
package com.seldavik.mnble_prod_update.activities

import com.seldavik.mnble_prod_update.ble.DownloadedSoftware

internal class SoftwareItemContentTypeWrapper(private val contentType: Function1<DownloadedSoftware, Any?>, private val items: List<DownloadedSoftware>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
