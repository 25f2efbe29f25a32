/*
 * Robolectric tests of the release-server firmware fetch and the Downloaded Software screens. The
 * first test launches the app against a running server and waits for the status text and the
 * stored packages. It then checks the device map, the software rows and the refetch from settings.
 * The second test points URL_BASE at a port with no listener to reach the failure message, then
 * the fallback to a saved release map. The third calls downloadFile1 directly on an IO coroutine
 * for one served file and one missing file.
 */
package com.seldavik.mnble_prod_update

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seldavik.mnble_prod_update.activities.MainActivity
import com.seldavik.mnble_prod_update.activities.MidniteDeviceRegistry
import com.seldavik.mnble_prod_update.ble.downloadFile1
import com.seldavik.mnble_prod_update.ble.firmwareFileList
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.stubs.ReleaseServerStandIn
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirmwareFetchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ReleaseServerStandIn()
    /**
     * A getter, so each use reads filesDir from the current application.
     */
    private val filesDir: File get() = ApplicationProvider.getApplicationContext<Application>().filesDir
    /**
     * The packages the server offers, in sorted order, since awaitFetch compares them with a
     * sorted listing.
     */
    private val served = listOf("mngp2_std_21_25060100.pkg", "mngp2_std_21_25120800.pkg", "rosie_re_21_25111500.pkg")

    /**
     * File.list returns null if filesDir cannot be listed, and !! turns that into an exception.
     */
    private fun storedPackages() = filesDir.list { _, name -> name.endsWith(".pkg") }!!.sorted()

    private fun awaitFetch() {
        pumpUntil("the fetch to end") {
            // Both halves must hold, since the status text alone does not show that every served
            // package is on disk.
            theBluetoothManager.mainViewActivityString == "All Firmware Files Downloaded" && storedPackages() == served
        }
    }

    @Before fun setUp() = resetApp(compose)

    @After fun tearDown() = server.stop()

    @Test fun fetchUpsertsTheDeviceMapAndDownloadsEachMissingPackage() {
        server.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitFetch()
            // single fails if type 42 matches zero or several entries, so the upsert must not
            // duplicate it; type 44 may match more than one.
            assertEquals("MNB17MPPT", MidniteDeviceRegistry.devices.single { it.deviceType == 42 }.model)
            assertEquals("Barcelona 200 HV", MidniteDeviceRegistry.devices.first { it.deviceType == 44 }.screenName)
            assertTrue(File(filesDir, "release_map.json").exists())
            // Each version is the last eight digits of its file name in dotted pairs, listed in
            // the served order.
            assertEquals(listOf("25.06.01.00", "25.12.08.00", "25.11.15.00"), theBluetoothManager.softwareList.map { it.version })

            // The Downloaded Software screen: a row per package with its version and date, more
            // than fit being scrolled to, none for a name too short to hold a version; back goes home.
            File(filesDir, "rosie_rv_21_25111500.pkg").writeText("a")
            File(filesDir, "hbay_90_21_25100100.pkg").writeText("b")
            // Six package files are now stored, but the last name is too short to hold a version,
            // so five rows are expected.
            File(filesDir, "rosie_re_21_1.pkg").writeText("c")
            compose.onNodeWithContentDescription("Settings").performClick()
            pumpUntil("the rows of five") { theBluetoothManager.softwareList.size == 5 }
            compose.onNodeWithText("Downloaded Software").assertExists()
            compose.onNodeWithText("rosie_re_21_25111500.pkg").assertExists()
            compose.onNodeWithText("25.12.08.00").assertExists()
            compose.onNodeWithText("rosie_rv_21_25111500.pkg").performScrollTo().assertIsDisplayed()
            // Index 0 takes the first node described as Back, since more than one may match.
            compose.onAllNodesWithContentDescription("Back")[0].performClick()
            compose.onNodeWithContentDescription("Midnite Solar Logo").assertExists()

            // Fetch New Software: the stored packages are deleted (a spoilt one is not kept, as a
            // present package would be), the status follows the fetch again and the packages come back.
            val rosie = File(filesDir, "rosie_re_21_25111500.pkg")
            rosie.writeText("spoilt")
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithContentDescription("Fetch New Software").performClick()
            // The first click is the Refresh icon, matched by its description; the second is the
            // button with that same text on the route it opens.
            compose.onNodeWithText("Fetch New Software").performClick()
            pumpUntil("the status to show the fetch again") {
                // A substring match, so any status text containing Fetching ends the wait.
                compose.onAllNodesWithText("Fetching", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            awaitFetch()
            // Equal bytes with the served file show that the spoilt content was replaced, not
            // kept.
            assertTrue(rosie.readBytes().contentEquals(File("stubs/release-server/release/${rosie.name}").readBytes()))
            // Gives the list time to recompose with the refetched packages before their names are
            // looked up.
            pump(300)
            compose.onNodeWithText(rosie.name, substring = true).assertExists()
        }
    }

    @Test fun serverDownFallsBackToTheSavedReleaseMap() {
        // ServerSocket(0) takes a free port and use closes it at once, so URL_BASE points where
        // nothing listens and the fetch fails.
        ServerSocket(0).use { System.setProperty(ReleaseServerStandIn.URL_BASE_SETTING, "http://127.0.0.1:${it.localPort}/release/") }
        ActivityScenario.launch(MainActivity::class.java).use {
            pumpUntil("the fetch to fail") { theBluetoothManager.mainViewActivityString == "Unable to Fetch Firmware List" }
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText("No software downloaded").assertExists()
            compose.onAllNodesWithContentDescription("Back")[0].performClick()

            // A saved release map that names one package, stored beside that package as 300 bytes,
            // gives the fallback something to load.
            File(filesDir, "release_map.json").writeText("[\"mngp2_std_21_25120800.pkg\"]")
            File(filesDir, "mngp2_std_21_25120800.pkg").writeBytes(ByteArray(300) { it.toByte() })
            // initFirmware is run again by hand, and with the saved files in place the status
            // gains its second line.
            theBluetoothManager.initFirmware()
            pumpUntil("the saved files to be used") {
                theBluetoothManager.mainViewActivityString == "Unable to Fetch Firmware List\nUsing Saved Local Firmware Files"
            }
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText("mngp2_std_21_25120800.pkg").assertExists()
            compose.onNodeWithText("25.12.08.00").assertExists()
        }
    }

    @Test fun downloadFile1SavesAndListsOneFileAndSkipsAMissingOne() {
        server.start()
        // No activity is launched in this test, so the context is set directly before any
        // download.
        theBluetoothManager.theContext = ApplicationProvider.getApplicationContext()
        // The second name is not served, so its download must leave neither a file nor an entry in
        // firmwareFileList.
        for (name in listOf("rosie_re_21_25111500.pkg", "lilrosie_rv_21_25100100.pkg")) {
            val job = CoroutineScope(Dispatchers.IO).launch { downloadFile1(server.urlBase + name) }
            pumpUntil("the download of $name") { job.isCompleted }
        }
        assertTrue(File(filesDir, "rosie_re_21_25111500.pkg").readBytes()
            .contentEquals(File("stubs/release-server/release/rosie_re_21_25111500.pkg").readBytes()))
        assertTrue(firmwareFileList.contains("rosie_re_21_25111500.pkg"))
        assertFalse(File(filesDir, "lilrosie_rv_21_25100100.pkg").exists())
        assertFalse(firmwareFileList.contains("lilrosie_rv_21_25100100.pkg"))
    }
}
