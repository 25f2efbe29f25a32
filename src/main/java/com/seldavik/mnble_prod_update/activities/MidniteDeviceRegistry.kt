package com.seldavik.mnble_prod_update.activities

object MidniteDeviceRegistry {
    private val devicesList = mutableListOf<MidniteDevice>()

    val devices: List<MidniteDevice>
        // Returns the backing list itself, so later adds, upserts and clears show through.
        get() = devicesList

    fun addDevice(screenName: String, model: String, deviceType: Int, deviceVariant: Int, pkgPrefix: String) {
        val device = MidniteDevice(screenName, model, deviceType, deviceVariant, pkgPrefix)
        // No match check here, unlike upsertDevice.
        devicesList.add(device)
    }

    /**
     * Devices match on deviceType plus deviceVariant; the result is true on both paths.
     */
    fun upsertDevice(newDevice: MidniteDevice): Boolean {
        // Check if a device with the same deviceType and deviceVariant exists
        val index = devicesList.indexOfFirst {
            it.deviceType == newDevice.deviceType && it.deviceVariant == newDevice.deviceVariant
        }

        return if (index != -1) {
            // If a device is found, replace it with the newDevice
            devicesList[index] = newDevice
            true // Device was updated
        } else {
            // If no device is found, add the newDevice to the list
            devicesList.add(newDevice)
            true // Device was added
        }
    }


    fun clearDevices() {
        devicesList.clear()
    }
}
