/*
 * Shared helpers for the Robolectric tests. pump and pumpUntil drive the main looper and the
 * Compose frame clock in small real-time steps, so coroutines, background threads and
 * recompositions all get to run. resetApp puts the global Bluetooth manager, the CAN state machine
 * and the scan flags back to their starting values. It also records the compose rule that pump
 * advances. Each test class calls resetApp in its @Before, so the rule is known before the first
 * pump.
 */
package com.seldavik.mnble_prod_update

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.seldavik.mnble_prod_update.activities.blescanLastFoundTime
import com.seldavik.mnble_prod_update.activities.wantToStartBTSCan
import com.seldavik.mnble_prod_update.ble.CanState
import com.seldavik.mnble_prod_update.ble.CanTimerState
import com.seldavik.mnble_prod_update.ble.bDisvcoveringMNGP2s
import com.seldavik.mnble_prod_update.ble.canState
import com.seldavik.mnble_prod_update.ble.canTimerState
import com.seldavik.mnble_prod_update.ble.discoveryCollectingDeviceInfo
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Set by resetApp; while null, pump advances only the looper, not the Compose frame clock.
 */
private var composeClock: ComposeTestRule? = null

/**
 * Runs the main looper, with Robolectric's clock and Compose's frame clock kept in step with real
 * time. While a test has turned the frame clock's autoAdvance off, no frame is run.
 */
fun pump(millis: Long) {
    // Each 10 ms of wall time idles the looper for 10 ms of virtual time, so pump(250) moves both
    // clocks by about 250 ms; the sleep lets threads outside the looper progress meanwhile.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        composeClock?.mainClock?.let { if (it.autoAdvance) it.advanceTimeBy(10) }
    }
}

fun pumpUntil(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // The condition is checked before each 20 ms pump, so one already true returns without
    // pumping; on timeout fail throws with the given description.
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        pump(20)
    }
}

/** Puts the app's process-wide state back as a fresh start has it (Robolectric keeps statics between tests). */
fun resetApp(compose: ComposeTestRule) {
    composeClock = compose
    val manager = theBluetoothManager
    // Runs before any field is cleared, while connectedDevice still names the open link.
    manager.connectedDevice?.let { manager.teardownConnection(it) }
    // Stored firmware is deleted before initFirmware so each test starts without files left by an
    // earlier one.
    manager.deleteAllFirmware()
    manager.initFirmware()
    manager.bluetoothdevices.clear()
    manager.numberofbluetoothdevices = 0
    manager.bleConnectState = 0
    manager.bleDesiredDeviceConnect = 0
    manager.connectedDeviceDiscovered = false
    manager.connectedDeviceRSSI = 0
    manager.candevices.clear()
    manager.numberofcandevices = 0
    manager.foundBusIDs.clear()
    manager.discoveredevices.clear()
    manager.discoverytriedevices.clear()
    manager.discoveredeviceUUIDs.clear()
    manager.isFirmwareConfirmationPopupPresented = false
    manager.isFirmwareProgressPopupPresented = false
    manager.firmwareUpdateProgress = 0f
    // The bus ID and the CAN state machine return to their first step, so discovery starts over at
    // the bus-ID request.
    manager.randomBusID = 0x1Eu
    canState = CanState.canDiscoveryGetBusID
    canTimerState = CanTimerState.canTimerIdle
    discoveryCollectingDeviceInfo = false
    bDisvcoveringMNGP2s = true
    wantToStartBTSCan = false
    blescanLastFoundTime = 0
}
