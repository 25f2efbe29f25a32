/*
 * Robolectric tests of the Bluetooth bridge path, run against SimulatedBridge and the release
 * server. The UI tests open the Bluetooth list and wait for each bridge card to fill from its own
 * CAN record. They then tap a card and check the CAN bus it lists, and check that a scan needs
 * permissions and ends with the activity. Lower-level tests feed split and merged notification
 * bytes to the frame parser, and drive a BleManager directly through connect, notify, write, read
 * and disconnect.
 */
package com.seldavik.mnble_prod_update

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seldavik.mnble_prod_update.activities.MainActivity
import com.seldavik.mnble_prod_update.ble.BleManager
import com.seldavik.mnble_prod_update.ble.MNGP2_CANTX_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_CAN_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_RX_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_SERVICE_UUID
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.stubs.CanFrame
import com.seldavik.mnble_prod_update.stubs.ReleaseServerStandIn
import com.seldavik.mnble_prod_update.stubs.SimulatedBridge
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * A 400 by 1200 dp screen, so more list rows fit on screen at once than at the default size.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class BluetoothBridgeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * One server object per test instance; each test that needs it calls start, and tearDown calls
     * stop after every test.
     */
    private val server = ReleaseServerStandIn()
    /**
     * Two bridges: index 0 has address ending 01 and is the Garage card, index 1 is the one the
     * BleManager test talks to.
     */
    private val bridges = SimulatedBridge.sampleBridges()

    @Before fun setUp() = resetApp(compose)

    @After fun tearDown() = server.stop()

    private fun openBluetoothList() {
        // The Bluetooth-list button is the one labelled with the server API and URL_BASE, clicked
        // only after the firmware fetch has ended.
        pumpUntil("the packages") { theBluetoothManager.mainViewActivityString == "All Firmware Files Downloaded" }
        compose.onNodeWithText("Server API: 20251208 URL_BASE: ${server.urlBase}").performClick()
    }

    @Test fun scanListsEachBridgeWithItsOwnCanRecordThenTapListsItsBus() {
        server.start()
        // The Garage bridge's first device drops one request, so the app has to send it again once
        // its timer runs out.
        bridges[0].devices[0].requestsToIgnore = 1
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { SimulatedBridge.install(it, bridges) }
            openBluetoothList()
            // A card counts as identified once its uuid is non-zero, and both of the two cards
            // must reach that.
            pumpUntil("both bridges identified") { theBluetoothManager.bluetoothdevices.all { it.uuid.value != 0u } &&
                theBluetoothManager.bluetoothdevices.size == 2 }
            pump(500) // the periodic task refreshes the cards
            compose.onNodeWithText("MNGP2 Garage").assertExists()
            compose.onNodeWithText("MNGP2 00:11:22:33:44:01").assertExists()
            compose.onNodeWithText("rssi: -48").assertExists()
            // The expected marker and version of each card follow from the sample bridges' data.
            compose.onNodeWithText("\uD83D\uDFE0 Version: 25.06.01.00").assertExists()
            compose.onNodeWithText("MNGP2 Cabin").assertExists()
            compose.onNodeWithText("\u2705 Version: 26.01.01.00").assertExists()
            // The lost UUID reply was asked for again after its timer ran out.
            assertEquals(2, bridges[0].framesFromApp.count { it.register == 0x3F7 && it.deviceByte == 0x6F && it.busId == 5 })

            // The link to the tapped bridge may come up before the frame that shows its CAN list;
            // that frame keeps it.
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText("MNGP2 Garage").performClick()
            // With autoAdvance off, pump runs only the looper, so the link can come up while no
            // frame has yet switched screens.
            pumpUntil("the link to the Garage") { theBluetoothManager.connectedDevice?.address == bridges[0].address }
            compose.mainClock.autoAdvance = true
            // The Garage bus holds three CAN devices, whose bus IDs the last assertion lists.
            pumpUntil("the Garage bus listed") { theBluetoothManager.numberofcandevices == 3 }
            compose.onNodeWithText("Connected RSSI: -48").assertExists()
            compose.onNodeWithText("CAN Device: Rosie House").assertExists()
            compose.onNodeWithText("Rosie RE").assertExists()
            compose.onNodeWithText("Model: MNROSIE7048RE").assertExists()
            compose.onNodeWithText("Model: MNHAWKESBAY120").assertExists()
            compose.onNodeWithText("CAN Device: MNGP2 Garage").assertExists()
            // Sorted so the check does not depend on the order candevices holds them in.
            assertEquals(listOf(5, 12, 30), theBluetoothManager.candevices.map { it.canBusID.toInt() }.sorted())
        }
    }

    /**
     * No permission is granted here, so the list shows its scanning text while no scan reaches the
     * scanner, and the permissions are requested instead.
     */
    @Test fun withoutPermissionsTheScanIsNotStartedAndThePermissionsAreAsked() {
        server.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openBluetoothList()
            pump(1000)
            compose.onNodeWithText("Scanning for devices...").assertExists()
            scenario.onActivity {
                val adapter = (it.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
                // lastRequestedPermission holds the latest request; containsAll lets it carry
                // more, such as location, beside scan and connect.
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
                assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))
            }
        }
    }

    @Test fun destroyingTheActivityStopsItsScan() {
        server.start()
        // scanner is captured inside onActivity so its shadow can still be checked after the
        // scenario has closed.
        lateinit var scanner: BluetoothLeScanner
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                SimulatedBridge.install(it, emptyList())
                scanner = (it.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
            }
            openBluetoothList()
            // The scan is known to be running before the use block closes the scenario.
            pumpUntil("the scan") { shadowOf(scanner).activeScans.isNotEmpty() }
        }
        // Closing the scenario destroys the activity, and no scan may stay active afterwards.
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
    }

    @Test fun framesAreCutFromSplitAndMergedNotifications() {
        // Three 3-byte frames for buses 3, 4 and 6, behind a byte that belongs to no frame.
        fun frame(busId: Int) = CanFrame(3, 0x100, 1, busId, byteArrayOf(1, 2, 3)).toBytes()
        val merged = byteArrayOf(0x55) + frame(3) + frame(4) + frame(6)
        // The first cut ends inside a frame: only bus 3 is complete, so foundBusIDs holds just 3
        // until the rest arrives.
        theBluetoothManager.receiveCanBytes(merged.copyOfRange(0, 15))
        assertEquals(listOf<UByte>(3u), theBluetoothManager.foundBusIDs)
        // The second call must join the kept part of the cut frame to the remainder, then add
        // buses 4 and 6 in arrival order.
        theBluetoothManager.receiveCanBytes(merged.copyOfRange(15, merged.size))
        assertEquals(listOf<UByte>(3u, 4u, 6u), theBluetoothManager.foundBusIDs)
    }

    @Test fun bleManagerWritesReadsAndNotifiesThroughTheBridge() {
        // Installing on the Application lets a BleManager built from it reach the simulated
        // bridges.
        SimulatedBridge.install(app, bridges)
        val manager = BleManager(app)
        val received = mutableListOf<ByteArray>()
        manager.setOnCharacteristicNotificationListener { _, value -> received += value }
        // Connecting again releases the client of the earlier connection.
        manager.connectToDevice("00:11:22:33:44:01")
        pump(300)
        manager.connectToDevice("00:11:22:33:44:02")
        pump(300)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Only the first bridge's client is checked: it was opened once and must now be closed.
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:01")).bluetoothGatts.single()).isClosed)
        // Notifications on the CAN characteristic are enabled before the write so the reply
        // reaches the listener.
        manager.enableNotifications(MNGP2_SERVICE_UUID.toString(), MNGP2_CAN_UUID.toString())
        pump(100)
        // A request to bus 9 with 13 zero data bytes; the expected reply below is a 10-byte frame
        // carrying four data bytes.
        val request = CanFrame(3, 0x3F9, 0x70, 9, ByteArray(13)).toBytes()
        manager.writeCharacteristic(MNGP2_SERVICE_UUID.toString(), MNGP2_CANTX_UUID.toString(), request)
        // The wait picks out the reply by its 10-byte size, ignoring any other notification.
        pumpUntil("the version reply") { received.any { it.size == 10 } }
        assertEquals(0x3F9, bridges[1].framesFromApp.last().register)
        assertArrayEquals(CanFrame(3, 0x3F9, 0x70, 9, byteArrayOf(26, 1, 1, 0)).toBytes(), received.first { it.size == 10 })

        manager.readCharacteristic(MNGP2_SERVICE_UUID.toString(), MNGP2_RX_UUID.toString())
        pump(100)
        // The read is checked only through the log line it writes under the BLE_MANAGER tag.
        assertTrue(ShadowLog.getLogsForTag("BLE_MANAGER").any { it.msg.contains("read value") })

        manager.disconnect()
        pump(100)
        manager.writeCharacteristic(MNGP2_SERVICE_UUID.toString(), MNGP2_CANTX_UUID.toString(), request)
        pump(100)
        // The second write comes after disconnect and must not reach the bridge, so the frame
        // count stays at the one earlier request.
        assertEquals(1, bridges[1].framesFromApp.size)
        manager.close()
    }
}
