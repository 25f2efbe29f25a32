package com.seldavik.mnble_prod_update.ble

import java.nio.file.attribute.FileTime

/**
 * One firmware package in the files folder: its file name, the version taken from that name and
 * the date of the file.
 */
data class DownloadedSoftware(
    val name: String,
    val version: String,
    val dateDownloaded: FileTime
)
