/*
 * Drives the app's firmware update screens end to end under Robolectric, against the local release
 * server and the simulated Garage bridge with its three CAN devices. Each test resets the app and
 * starts the server, and openGarageBus takes the UI from home to the Garage bus list. The tests
 * then tap devices and start or cancel transfers. They check both the screen and what the
 * simulated devices recorded: block requests, received image, resets, slot-request bus id and the
 * bridge's CAN filter. Waits poll the shared theBluetoothManager, so asserts run only after the
 * BLE traffic has settled.
 */
package com.seldavik.mnble_prod_update

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seldavik.mnble_prod_update.activities.MainActivity
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.stubs.ReleaseServerStandIn
import com.seldavik.mnble_prod_update.stubs.SimulatedBridge
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class FirmwareUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ReleaseServerStandIn()
    /**
     * The Garage bridge from sampleBridges; its devices are MNGP2 (bus id 5), Rosie (12) and
     * Hawkes (30), in that order.
     */
    private val garage = SimulatedBridge.sampleBridges()[0]
    private val mngp2 = garage.devices[0]
    private val rosie = garage.devices[1]
    private val hawkes = garage.devices[2]

    @Before fun setUp() {
        resetApp(compose)
        server.start()
    }

    @After fun tearDown() = server.stop()

    /** Home → Bluetooth list → the Garage bridge's CAN list, as a user gets there. */
    private fun openGarageBus(scenario: ActivityScenario<MainActivity>) {
        // Installs the bridge on the activity's own context, since each context has its own
        // Bluetooth adapter.
        scenario.onActivity { SimulatedBridge.install(it, listOf(garage)) }
        pumpUntil("the packages") { theBluetoothManager.mainViewActivityString == "All Firmware Files Downloaded" }
        compose.onNodeWithText("Server API: 20251208 URL_BASE: ${server.urlBase}").performClick()
        // 0x1A2B3C01 is the uuid of the simulated MNGP2 Garage device, so this waits until only
        // that bridge has been identified.
        pumpUntil("the bridge identified") { theBluetoothManager.bluetoothdevices.singleOrNull()?.uuid?.value == 0x1A2B3C01u }
        pump(500)
        compose.onNodeWithText("MNGP2 Garage").performClick()
        // All three Garage devices must be listed before any of them can be tapped.
        pumpUntil("the Garage bus listed") { theBluetoothManager.numberofcandevices == 3 }
    }

    @Test fun updateSendsTheWholePackageAndResendsABlockTheDeviceAsksForAgain() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openGarageBus(scenario)
            compose.onNodeWithText("CAN Device: MNGP2 Garage").performClick()
            compose.onNodeWithText("Device: MNGP2").assertExists()
            compose.onNodeWithText("Version to install: 25.12.08.00").assertExists()
            // Counting frames before and after shows that Cancel on the confirm screen puts
            // nothing on the bus.
            val framesBefore = garage.framesFromApp.size
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("CAN Device: MNGP2 Garage").assertExists()
            assertEquals(framesBefore, garage.framesFromApp.size)

            // Drops frame 5 of block 2 once, so block 2 fails its CRC and the device asks for it
            // again.
            mngp2.loseFrameOfBlock = 2
            compose.onNodeWithText("CAN Device: MNGP2 Garage").performClick()
            compose.onNodeWithText("Start").performClick()
            pumpUntil("the update to complete") { theBluetoothManager.firmwareUpdateProgress == 1.0f }
            compose.onNodeWithText("Update Complete!").assertExists()
            compose.onNodeWithText("100%").assertExists()
            // Six blocks with block 2 repeated: the package fills blocks 0 to 5.
            assertEquals(listOf(0, 1, 2, 2, 3, 4, 5), mngp2.blockRequests)
            val pkg = File("stubs/release-server/release/mngp2_std_21_25120800.pkg").readBytes()
            // The device sizes its image as blockCount × 256, and each block buffer starts
            // zero-filled. With six blocks that gives 1536 bytes: the package followed by zeros.
            assertArrayEquals(pkg + ByteArray(1536 - pkg.size), mngp2.receivedImage)
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("CAN Device: MNGP2 Garage").assertExists()
            // A filter of 0 means the transfer has ended, and the bridge sends device broadcasts
            // again.
            assertEquals(0, garage.canFilter)

            // A device with no package of its own is sent nothing, not the image just flashed.
            compose.onNodeWithText("CAN Device: Hawkes Roof").performClick()
            compose.onNodeWithText("Start").performClick()
            // A negative progress value marks a failed update.
            pumpUntil("the refusal of an empty header") { theBluetoothManager.firmwareUpdateProgress < 0f }
            compose.onNodeWithText("Firmware Update Failed!").assertExists()
            assertEquals(0, hawkes.receivedImage.size)
        }
    }

    @Test fun cancelStopsATransferAndARefusedUpdateShowsTheFailurePopup() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openGarageBus(scenario)
            // Delays every device answer by 300 ms, so the transfer is still running when Cancel
            // is tapped.
            garage.replyDelayMs = 300
            compose.onNodeWithText("CAN Device: MNGP2 Garage").performClick()
            compose.onNodeWithText("Start").performClick()
            pumpUntil("the transfer under way") { mngp2.blockRequests.size >= 3 }
            // The slot request and the filter carry one id, which no device on the bus has (Hawkes is at 0x1E).
            assertEquals(garage.canFilter, mngp2.slotRequestBusId)
            assertFalse(mngp2.slotRequestBusId in garage.devices.map { it.busId })
            compose.onNodeWithText("RSSI: -48").assertExists()
            compose.onNodeWithText("Estimated Time Remaining", substring = true).assertExists()
            compose.onNodeWithText("Cancel Update").performClick()
            pump(1000)
            // Cancelling is expected to send exactly three reset frames. It also clears the filter
            // and leaves no completed update.
            assertEquals(3, mngp2.resetsReceived)
            assertEquals(0, garage.canFilter)
            assertEquals(0, mngp2.completedUpdates)
            assertFalse(theBluetoothManager.isFirmwareProgressPopupPresented)
            compose.onNodeWithText("CAN Device: MNGP2 Garage").assertExists()

            // A Rosie RE is not sent a Little Rosie package, whose name holds its prefix.
            val filesDir = theBluetoothManager.theContext!!.filesDir
            // Deletes Rosie's own package, so the only Rosie-like file left is the Little Rosie
            // one.
            File(filesDir, "rosie_re_21_25111500.pkg").delete()
            File(filesDir, "lilrosie_re_21_25100100.pkg").writeBytes(ByteArray(300) { it.toByte() })
            compose.onNodeWithText("CAN Device: Rosie House").performClick()
            compose.onNodeWithText("Start").performClick()
            pumpUntil("the refusal") { theBluetoothManager.firmwareUpdateProgress < 0f }
            compose.onNodeWithText("Firmware Update Failed!").assertExists()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("CAN Device: Rosie House").assertExists()
            assertEquals(0, rosie.receivedImage.size)

            // A package whose version field is too short asks to install no version.
            File(filesDir, "rosie_re_21_1.pkg").writeBytes(ByteArray(300))
            compose.onNodeWithText("CAN Device: Rosie House").performClick()
            compose.onNodeWithText("Version to install: ").assertExists()
            compose.onNodeWithText("Cancel").performClick()
        }
    }
}
