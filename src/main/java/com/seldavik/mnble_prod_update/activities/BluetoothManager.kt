/*
 * A ViewModel that holds Compose-observable state for a simulated device session and firmware
 * update. connectToDevice fills devices with four mock CAN devices after a delay, and startScan
 * hands the manager to populateMockCanDevices. startFirmwareUpload drives firmwareUpdateProgress
 * from just above zero to 1 in coroutine steps. All work runs in viewModelScope, so it stops when
 * the ViewModel is cleared. The selectedCanDevice fields should be set before startFirmwareUpload,
 * which reads them for its log line and for its simulated-failure check.
 */
package com.seldavik.mnble_prod_update.activities

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldavik.mnble_prod_update.ble.CANDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothManager: ViewModel() {

    /**
     * Flags the UI reads to show the progress and confirmation popups; because they are
     * mutableStateOf, each write recomposes the composables that read them.
     */
    var isFirmwareProgressPopupPresented by mutableStateOf(false)
    var isFirmwareConfirmationPopupPresented by mutableStateOf(false)
    /**
     * Progress as a fraction: between 0 and 1 while running, at least 1 when done, and -1 after
     * the simulated failure.
     */
    var firmwareUpdateProgress by mutableStateOf(0f)
    /**
     * Starts as 0L, and the name and version start empty, until a device is chosen.
     */
    var selectedCanDeviceUuid by mutableStateOf(0L)
    var selectedCanDeviceName by mutableStateOf("")
    var selectedCanDeviceVersionToInstall by mutableStateOf("")

    // List of devices available (simulated for now)
    var devices by mutableStateOf(listOf<CANDevice>())

    // Simulate connection and list population
    fun connectToDevice(device: BluetoothDevice) {
        println("Connecting to device: ${device.name} with UUID: ${device.uuid}")
        // The delay suspends only this coroutine, not the caller; assigning a new list to devices
        // makes Compose readers recompose.
        viewModelScope.launch {
            delay(1500) // Simulate connection delay

            // Simulated list of CAN devices with shorter names for testing
            devices = listOf(
                CANDevice("MNGP2", "MNGP2", "MNGP2 1", "24.02.08.00", true, 0x14u, 0x01u, 0x00u, 0x00u, 1u, 1),
                CANDevice("MNGP2", "MNGP2", "MNGP2 2", "24.02.08.00", false, 0x14u, 0x01u, 0x00u, 0x00u, 2u, 2),
                CANDevice("MNGP2", "MNGP2", "MNGP2 3", "24.02.08.00", true, 0x14u, 0x01u, 0x00u, 0x00u, 3u, 3),
                CANDevice("MNGP2", "MNGP2", "MNGP2 4", "24.02.08.00", false, 0x14u, 0x01u, 0x00u, 0x00u, 4u, 4)
            )

            println("Devices populated after connection.")
        }
    }

    // Simulate a scan that finds the mock devices
    fun startScan() {
        // Runs in viewModelScope, so the scan is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            populateMockCanDevices(this@BluetoothManager)
        }
    }

    // Start firmware upload with progress
    fun startFirmwareUpload() {
        println("Starting firmware upload for $selectedCanDeviceName (UUID: $selectedCanDeviceUuid)")
        // Shows the popup at once and starts slightly above zero. At 0.01 every 100 ms, 0.001
        // reaches 1.0 or more after about 100 steps, roughly 10 seconds.
        isFirmwareProgressPopupPresented = true
        firmwareUpdateProgress = 0.001f

        viewModelScope.launch {
            // Simulate firmware upload progress
            while (firmwareUpdateProgress < 1.0f) {
                delay(100)
                firmwareUpdateProgress += 0.01f

                // Simulate failure at 50% for the second device
                if (firmwareUpdateProgress >= 0.5f && selectedCanDeviceName == "MNGP2" && selectedCanDeviceUuid == 2L) {
                    // From 0.001, progress first passes 0.5 after about 50 steps (about 5 s); the
                    // loop then stops with the negative marker, which the checks below read.
                    firmwareUpdateProgress = -1.0f // Indicate failure
                    break
                }
            }

            // Only values at or above 1.0 count as success, and the -1 marker lands in the second
            // branch.
            if (firmwareUpdateProgress >= 1.0f) {
                println("Firmware upload complete!")
                // Successful completion
            } else if (firmwareUpdateProgress < 0.0f) {
                println("Firmware upload failed!")
                // Failure handling
            }
        }
    }
}
