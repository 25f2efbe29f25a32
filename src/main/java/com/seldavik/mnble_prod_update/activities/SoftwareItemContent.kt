package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

import com.seldavik.mnble_prod_update.ble.DownloadedSoftware

// Item content for the downloaded software list: one row followed by a divider
internal class SoftwareItemContent(private val items: List<DownloadedSoftware>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, and every row, the last included, gets a divider beneath
        // it.
        SoftwareRow(software = items[index])
        Divider()
    }
}
