/*
 * Robolectric UI tests that launch the app's activities and check what their screens show. A
 * further test drives the activities-package BluetoothManager through a connect, two uploads and a
 * scan, waiting on its fields. Each test starts from resetApp. The first also needs the release
 * server running, so the firmware fetch can finish and the home status reaches its final text.
 */
package com.seldavik.mnble_prod_update

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seldavik.mnble_prod_update.activities.BluetoothDevice
import com.seldavik.mnble_prod_update.activities.BluetoothManager
import com.seldavik.mnble_prod_update.activities.CANDevicesListActivity
import com.seldavik.mnble_prod_update.activities.MainActivity
import com.seldavik.mnble_prod_update.activities.SettingsActivity
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.stubs.ReleaseServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp(compose)

    @Test fun mainActivityOpensOnTheHomeScreen() {
        // start returns the server, so the activity launched below fetches from it; stop sits in
        // finally so a failed assertion still stops it.
        val server = ReleaseServerStandIn().start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // The home status text changes as the fetch proceeds, so the screen checks wait
                // for its final value.
                pumpUntil("the fetch to end") { theBluetoothManager.mainViewActivityString == "All Firmware Files Downloaded" }
                compose.onNodeWithContentDescription("Midnite Solar Logo").assertExists()
                compose.onNodeWithText("All Firmware Files Downloaded").assertExists()
                // The expected label is built from server.urlBase, so it matches only if URL_BASE
                // picked up the started server's address.
                compose.onNodeWithText("Server API: 20251208 URL_BASE: ${server.urlBase}").assertExists()
                // The Settings action is shown only on the home route, so its presence confirms
                // the start destination.
                compose.onNodeWithContentDescription("Settings").assertExists()
            }
        } finally {
            server.stop()
        }
    }

    @Test fun settingsAndCanListActivitiesShowTheirContent() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            compose.onNodeWithText("Hello Android!").assertExists()
        }
        ActivityScenario.launch(CANDevicesListActivity::class.java).use {
            compose.onNodeWithText("Connected RSSI: 0").assertExists()
            compose.onNodeWithText("Scanning for devices...").assertExists()
        }
    }

    @Test fun simulatedViewModelConnectsAndUploads() {
        // This is the activities-package BluetoothManager, not the platform class.
        val model = BluetoothManager()
        model.connectToDevice(BluetoothDevice("MNGP2", "MNGP2", "24.02.08.00", 1, "AA:BB:CC:DD:EE:FF"))
        pumpUntil("the simulated devices") { model.devices.isNotEmpty() }
        assertEquals(listOf("MNGP2 1", "MNGP2 2", "MNGP2 3", "MNGP2 4"), model.devices.map { it.name })

        model.selectedCanDeviceName = "MNGP2"
        model.selectedCanDeviceUuid = 1L
        model.startFirmwareUpload()
        assertTrue(model.isFirmwareProgressPopupPresented)
        // Success ends with progress at 1.0, while the upload for uuid 2 is expected to signal
        // failure through a negative progress.
        pumpUntil("the simulated upload to end") { model.firmwareUpdateProgress >= 1.0f }

        model.selectedCanDeviceUuid = 2L
        model.startFirmwareUpload()
        pumpUntil("the simulated upload to fail") { model.firmwareUpdateProgress < 0f }

        model.startScan()
        // The wait is for eight devices in total, counted after the four that the connect listed.
        pumpUntil("the mock scan") { model.devices.size == 8 }
    }
}
