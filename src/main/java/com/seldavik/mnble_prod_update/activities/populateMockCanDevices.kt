/*
 * Replaces the device list of a BluetoothManager with eight hard-coded CANDevice entries, so code
 * that reads that list sees a filled list.
 */
package com.seldavik.mnble_prod_update.activities

import com.seldavik.mnble_prod_update.ble.CANDevice

// Fills the manager with a fixed set of mock CAN devices
suspend fun populateMockCanDevices(bluetooth_manager: BluetoothManager) {
    // The entries share one version string and most numeric arguments. They differ in names, the
    // boolean flag, and the last unsigned value and Int, which both run 1 to 8 in list order.
    val mockDeviceData: List<CANDevice> = listOf(
        CANDevice("MNGP2", "MNGP2", "MNGP2", "24.02.08.00", true, 20u, 1u, 0u, 0u, 1u, 1),
        CANDevice("LRosie", "MNLR3648M", "LRosie", "24.02.08.00", false, 20u, 1u, 0u, 0u, 2u, 2),
        CANDevice("Other3", "MNOTHER3", "Other3", "24.02.08.00", true, 20u, 1u, 0u, 0u, 3u, 3),
        CANDevice("Other4", "MNOTHER4", "Other4", "24.02.08.00", true, 20u, 1u, 0u, 0u, 4u, 4),
        CANDevice("Other5", "MNOTHER5", "Other5", "24.02.08.00", true, 20u, 1u, 0u, 0u, 5u, 5),
        CANDevice("Other6", "MNOTHER6", "Other6", "24.02.08.00", false, 20u, 1u, 0u, 0u, 6u, 6),
        CANDevice("Other7", "MNOTHER7", "Other7", "24.02.08.00", true, 20u, 1u, 0u, 0u, 7u, 7),
        CANDevice("Other8", "MNOTHER8", "Other8", "24.02.08.00", true, 20u, 1u, 0u, 0u, 8u, 8)
    )
    // Sets the whole list in one assignment rather than adding entries one at a time.
    bluetooth_manager.devices = mockDeviceData
}
