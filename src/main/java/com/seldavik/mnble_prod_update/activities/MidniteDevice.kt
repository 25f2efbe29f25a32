/*
 * Describes one device entry as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.seldavik.mnble_prod_update.activities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds snake_case JSON keys such as device_type to these camelCase properties, while
 * model keeps its own name.
 */
@Serializable
data class MidniteDevice(
    @SerialName("screen_name")
    val screenName: String,
    val model: String,
    @SerialName("device_type")
    val deviceType: Int,
    @SerialName("device_variant")
    val deviceVariant: Int,
    @SerialName("pkg_prefix")
    val pkgPrefix: String
)
