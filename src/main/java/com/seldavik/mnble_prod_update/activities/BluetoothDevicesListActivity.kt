/*
 * Shows Bluetooth devices found by the shared theBluetoothManager and CAN devices as tappable
 * cards, and hands the user's choice back to that manager. The list screen raises the scan flag
 * once. It shows a spinner while the manager reports no devices, and otherwise shows a lazy list
 * of device cards. Tapping a device card stores a connect target on the manager and navigates to
 * the CAN devices route. Tapping a CAN device card stores that device's selection details and
 * raises the firmware confirmation popup flag, so all coordination runs through fields of
 * theBluetoothManager rather than return values.
 */
package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.seldavik.mnble_prod_update.ble.CANDevice
import com.seldavik.mnble_prod_update.ble.FoundMNGP2BluetoothDevice
import com.seldavik.mnble_prod_update.ble.getFirmwareToInstallVersion
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

/**
 * Entry screen of the device list, driven entirely by theBluetoothManager's device count and list
 * plus the wantToStartBTSCan flag.
 */
@Composable
fun BTDevicesListScreen(navController: NavController) {
    // Keyed on Unit, this block runs once each time the screen enters composition, not on every
    // recomposition, so the scan flag is not set again while the list redraws.
    LaunchedEffect(Unit) {
        wantToStartBTSCan = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    )
    {
        // A count of exactly zero shows the scanning spinner, and any other count shows the list;
        // with 3 devices the else branch renders three cards.
        if(theBluetoothManager.numberofbluetoothdevices == 0){
            // The two spacers have equal weight and split the leftover height, so the text and the
            // spinner sit in the vertical middle of the column.
            Spacer(Modifier.weight(1f))
            Text(
                text = "Scanning for devices...",
                modifier = Modifier.padding(top = 16.dp)
            )
           CircularProgressIndicator(
                modifier = Modifier
                    .scale(2f)
                    .padding(vertical = 16.dp)
            )
            Spacer(Modifier.weight(1f))
        }
        else {
            val context = theBluetoothManager.theContext

            // The returned number is used directly as dp units for the list's bottom content
            // padding.
            val navigationBarHeight = getNavigationBarHeight(context)
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(bottom = navigationBarHeight.dp),

                verticalArrangement = Arrangement.spacedBy(8.dp),

                ) {
                // Keys must be unique within a LazyColumn, so two devices with the same
                // compose_uuid make it throw. Stable keys keep each card tied to its device when
                // the list order changes.
                items(theBluetoothManager.bluetoothdevices, key = { it.compose_uuid })
                { device ->
                        val cardTitle = device.name.value
                        Card(
                            modifier = Modifier
                                .clickable {
                                    // The connect state is the device's compose_uuid plus 100, so
                                    // uuid 5 gives 105. The same value is copied into
                                    // bleDesiredDeviceConnect, and both are set before navigate so
                                    // the next screen already sees them.
                                    theBluetoothManager.bleConnectState = device.compose_uuid + 100
                                    theBluetoothManager.bleDesiredDeviceConnect =
                                        theBluetoothManager.bleConnectState
                                    navController.navigate(Routes.CAN_DEVICES_SCREEN)
                                }
                                .fillMaxWidth()
                            ,
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            BluetoothDeviceView(cardTitle, device)
                        }
                }
            }
        }
    }
}

@Composable
fun Greeting2(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview2() {
    SeldaVikTheme {
    }
}


/**
 * Receives the device name as cardTitle from the list, so the name appears both in the header and
 * on the "Name:" line.
 */
@Composable
fun BluetoothDeviceView(cardTitle: String, device: FoundMNGP2BluetoothDevice, modifier: Modifier = Modifier) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = cardTitle,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.width(8.dp))

                // Only a negative rssi is printed; -67 shows "rssi: -67", while 0 or any positive
                // value shows "discovering..." instead.
                if (device.rssi.value < 0) {
                    Text(
                        text = "rssi: ${device.rssi.value}",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        text = "discovering...",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Device type and peripheral identifier are joined with a single space, for example
            // "X" and "Y" give "X Y".
            Text(
                text = device.deviceType.value + " " +
                        device.peripheralIdentifierString.value,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Name: ${device.name.value}",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            // upToDate picks only the prefix symbol and the text colour, and the version value is
            // shown in both branches.
            if(device.upToDate.value)
            {
                Text(
                    text = "" + "\u2705" + " Version: ${device.version.value}",
                    color = Color.hsv(120.0f, 1.0f, 0.5f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            else
            {
                Text(
                    text = "" + "\uD83D\uDFE0" + " Version: ${device.version.value}",
                    color = Color.hsv(30.0f, 1.0f, 1.0f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Card for one CAN device. Its click handler only records a selection on theBluetoothManager and
 * does not install anything itself.
 */
@Composable
fun CANDeviceView(cardTitle: String, device: CANDevice, modifier: Modifier = Modifier) {
    Card(
        modifier = Modifier
            .clickable {
                // While the confirmation popup is up, further taps are ignored, so a second card
                // cannot overwrite the selection the popup is showing.
                if (!theBluetoothManager.isFirmwareConfirmationPopupPresented) {
                    theBluetoothManager.selectedCanDeviceUuid = device.uuid
                    // The stored name is deviceType with leading and trailing whitespace removed;
                    // the card text below still shows the untrimmed deviceType.
                    theBluetoothManager.selectedCanDeviceName =
                        device.deviceType.trim().toString()

                    // The version to install is computed at tap time from this device, so it
                    // reflects the manager's state at the moment of the tap, not when the card was
                    // drawn.
                    theBluetoothManager.selectedCanDeviceVersionToInstall =
                        theBluetoothManager.getFirmwareToInstallVersion(
                            device
                        )

                    // The flag is raised after all three selection fields are written, so anything
                    // reacting to it finds the uuid, name and version already in place.
                    theBluetoothManager.isFirmwareConfirmationPopupPresented = true
                }

            }
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = cardTitle,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = device.deviceType,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Model: ${device.deviceModel}",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Same choice as in BluetoothDeviceView, but this device's fields are read as plain
            // values rather than through .value.
            if(device.upToDate)
            {
                Text(
                    text = "" + "\u2705" + " Version: ${device.version}",
                    color = Color.hsv(120.0f, 1.0f, 0.5f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            else
            {
                Text(
                    text = "" + "\uD83D\uDFE0" + " Version: ${device.version}",
                    color = Color.hsv(30.0f, 1.0f, 1.0f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun BluetoothDeviceViewPreview() {
    SeldaVikTheme {
    }
}
