/*
 * Renders one row of the CAN device list by index and turns a tap into a firmware-update
 * selection. Its click handler copies the device's uuid, deviceType and install version into
 * theBluetoothManager, then raises the confirmation flag that makes CANDevicesListView show the
 * confirm dialog.
 */
package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldavik.mnble_prod_update.ble.CANDevice
import com.seldavik.mnble_prod_update.ble.getFirmwareToInstallVersion
import com.seldavik.mnble_prod_update.ble.theBluetoothManager

class ItemContent(private val items: List<CANDevice>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or items[index] throws.
        val device = items[index]
        CANDeviceView(cardTitle = "CAN Device: ${device.name}", device = device, modifier = Modifier.clickable {
            // Taps are ignored while a confirmation is showing, so the pending selection stays
            // unchanged.
            if (theBluetoothManager.isFirmwareConfirmationPopupPresented) {
                return@clickable
            }

            theBluetoothManager.selectedCanDeviceUuid = device.uuid // Save the UUID
            theBluetoothManager.selectedCanDeviceName = device.deviceType // Copy the deviceType directly
            theBluetoothManager.selectedCanDeviceVersionToInstall = theBluetoothManager.getFirmwareToInstallVersion(device)

            // Raised after the selection fields are filled, so the confirm dialog reads this
            // device's values.
            theBluetoothManager.isFirmwareConfirmationPopupPresented = true
        })
    }
}
