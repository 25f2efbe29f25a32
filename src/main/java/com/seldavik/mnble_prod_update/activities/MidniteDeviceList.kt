/*
 * Wraps the list of device entries stored under the midnite_devices key of a JSON document.
 */
package com.seldavik.mnble_prod_update.activities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MidniteDeviceList(
    @SerialName("midnite_devices")
    val midniteDevices: List<MidniteDevice>
)
