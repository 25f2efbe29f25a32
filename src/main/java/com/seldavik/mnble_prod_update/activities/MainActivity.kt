/*
 * Drives Bluetooth LE device discovery and the download of firmware files and device tables from
 * one screen. A single-thread scheduler, started in onResume and stopped in onPause, posts a tick
 * to the UI thread. Each tick acts on shared state held in theBluetoothManager and package-level
 * flags (connection requests, scan timeouts, rescan requests), then calls the manager's timerTick
 * and the firmware fetch state machine. The scan callback fills scanResults and the manager's
 * device list, and later ticks pick entries from both by address to connect. Downloads run on the
 * IO dispatcher and report back on the main thread by setting flags that the state machine polls
 * on later ticks.
 */
package com.seldavik.mnble_prod_update.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.http.HttpResponseCache
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.seldavik.mnble_prod_update.ble.BluetoothState
import com.seldavik.mnble_prod_update.ble.CanState
import com.seldavik.mnble_prod_update.ble.CanTimerState
import com.seldavik.mnble_prod_update.ble.FirmwareFetchState
import com.seldavik.mnble_prod_update.ble.FoundMNGP2BluetoothDevice
import com.seldavik.mnble_prod_update.ble.bDisvcoveringMNGP2s
import com.seldavik.mnble_prod_update.ble.bFileDownloaded
import com.seldavik.mnble_prod_update.ble.bluetoothState
import com.seldavik.mnble_prod_update.ble.canState
import com.seldavik.mnble_prod_update.ble.canTimerState
import com.seldavik.mnble_prod_update.ble.discoveryCollectingDeviceInfo
import com.seldavik.mnble_prod_update.ble.firmwareActivityLastTickCount
import com.seldavik.mnble_prod_update.ble.firmwareActivityTickCount
import com.seldavik.mnble_prod_update.ble.firmwareFetchState
import com.seldavik.mnble_prod_update.ble.firmwareFileDateList
import com.seldavik.mnble_prod_update.ble.firmwareFileList
import com.seldavik.mnble_prod_update.ble.printWithDate
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONException

/**
 * Owns the scan, the periodic tick and the file downloads; the connection itself is handled by
 * theBluetoothManager, which this activity feeds with devices, scan results and the application
 * context.
 */
class MainActivity : ComponentActivity() {

    /**
     * True between a startScan call and a stopBleScan call that had permission; ticks use it to
     * decide whether to check for scan timeouts and whether to stop scanning once connected.
     */
    private var isScanning = false
    private var isSetup = false

    /**
     * Count of new name-matching devices seen by scanCallback; set back to 0 just before each scan
     * that a rescan request starts.
     */
    var numMNGP2Found: Int = 0

    /**
     * Null until the first onResume; after onPause it holds a shut-down executor, which
     * startPeriodicTask replaces with a new one.
     */
    private var periodicTaskExecutor: ScheduledExecutorService? = null

    /**
     * Download coroutines are launched from here and switch to the IO dispatcher; their results
     * are applied back on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Resolved on first use, so the system service is not queried until a scan or the enable
     * prompt needs the adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    private val bleScanner by lazy {
        bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * Low-latency mode reports devices fastest; scans pass no filters, so every advertiser in
     * range reaches scanCallback.
     */
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

    companion object {
    }

    /**
     * Holds at most one entry per device address, always the latest result for it; connect calls
     * look up the BluetoothDevice object here by address.
     */
    private val scanResults = mutableListOf<ScanResult>()

    /**
     * Registered while the activity is constructed, since the result API needs registration before
     * the activity starts. Any outcome other than RESULT_OK prompts again, so the request repeats
     * until Bluetooth is turned on or the permissions are missing.
     */
    private val bluetoothEnablingResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            promptEnableBluetooth()
        }
    }


    /**
     * Runs on the scheduler thread but only posts its body to the UI thread, so all shared state
     * below is read and written on the same thread as the download result handlers.
     */
    private val periodicTaskRunnable = Runnable {
        runOnUiThread {

            // A state of 100 or more is a request to connect to the listed device whose
            // compose_uuid equals the state minus 100; for example 103 selects compose_uuid 3, the
            // third device added since the list was last cleared.
            if (theBluetoothManager.bleConnectState >= 100) { // Attempt connection to desired device

                // Any current link is torn down and its characteristics dropped first, so the new
                // connection does not reuse handles from the previous device.
                if (theBluetoothManager.connectedDevice != null)
                {
                    theBluetoothManager.teardownConnection(theBluetoothManager.connectedDevice!!)
                    theBluetoothManager.connectedDevice = null
                    theBluetoothManager.canCharacteristic = null
                    theBluetoothManager.txCharacteristic = null
                    theBluetoothManager.rxCharacteristic = null
                    theBluetoothManager.cantxCharacteristic = null

                    theBluetoothManager.discoveredevices.clear()
                    theBluetoothManager.discoveredeviceUUIDs.clear()
                }

                bDisvcoveringMNGP2s = false
                // Stays -1 when no listed device has that compose_uuid; the state is then left
                // unchanged, so the request is checked again on the next tick.
                var btdindex : Int = -1
                for ((index, btdevice) in theBluetoothManager.bluetoothdevices.withIndex())
                {
                    val uuid : Int = btdevice.compose_uuid
                    if (uuid == (theBluetoothManager.bleConnectState - 100))
                    {
                        btdindex = index
                        break
                    }
                }

                if (btdindex >=0)
                {
                    var index : Int = -1
                    // The list entry stores only the address, so the BluetoothDevice that connect
                    // needs is taken from the scan result with the same address.
                    for ((sindex, result) in scanResults.withIndex()) { // find the scan result of this device
                        if (result.device.address == theBluetoothManager.bluetoothdevices.get(btdindex).peripheralIdentifierString.value) {
                            index = sindex
                            break
                        }
                    }

                    theBluetoothManager.connect(scanResults[index].device, this)
                    // Set back to 0 so the request is served only once; later ticks skip this
                    // branch until a new request of 100 or more is stored.
                    theBluetoothManager.bleConnectState = 0


                    // Discovery lists and the CAN state machine start over for the new device,
                    // beginning again at bus ID discovery with the CAN timer idle.
                    theBluetoothManager.discoveredevices.clear()
                    theBluetoothManager.discoverytriedevices.clear()
                    theBluetoothManager.discoveredeviceUUIDs.clear()

                    discoveryCollectingDeviceInfo = false

                    theBluetoothManager.candevices.clear()
                    theBluetoothManager.numberofcandevices = 0
                    discoveryCollectingDeviceInfo = false

                    canTimerState = CanTimerState.canTimerIdle
                    canState = CanState.canDiscoveryGetBusID

                    theBluetoothManager.discoveredevices.clear()
                    theBluetoothManager.discoveredeviceUUIDs.clear()
                }
            }

            // Scan-timeout check: while scanning, or in state 2, the scan counts as settled once
            // more than 500 ms have passed since blescanLastFoundTime; a value of 0 turns the
            // check off.
            if ((isScanning == true) || (theBluetoothManager.bleConnectState == 2)) { // Look for timeout.
                if ((blescanLastFoundTime > 0) && ((SystemClock.elapsedRealtime() - blescanLastFoundTime) > 500) ) { //ms
                    // Picks the first listed device whose uuid is still 0, the value scanCallback
                    // gives new entries, so devices are visited in list order.
                    var btdindex : Int = -1
                    for ((index, btdevice) in theBluetoothManager.bluetoothdevices.withIndex())
                    {
                        val uuid : UInt = btdevice.uuid.value
                        if (uuid == 0u)
                        {
                            btdindex = index
                            break
                        }
                    }
                    if (btdindex >=0) {
                        // In state 2 an existing connection is torn down before the next device is
                        // tried.
                        if (theBluetoothManager.bleConnectState == 2)
                        {
                            if (theBluetoothManager.connectedDevice != null) {
                                // disconnect
                                theBluetoothManager.teardownConnection(theBluetoothManager.connectedDevice!!)
                                theBluetoothManager.connectedDevice = null
                                theBluetoothManager.connectedDevice = null
                                theBluetoothManager.canCharacteristic = null
                                theBluetoothManager.txCharacteristic = null
                                theBluetoothManager.rxCharacteristic = null
                                theBluetoothManager.cantxCharacteristic = null
                            }
                        }
                        // Scanning stops and state 1 is set before connecting, and the clock below
                        // is restarted from now, so the next pass through this branch needs
                        // another 500 ms to elapse.
                        stopBleScan()
                        theBluetoothManager.bleConnectState = 1 // start connection attempt
                        theBluetoothManager.discoveredevices.clear()
                        theBluetoothManager.discoveredeviceUUIDs.clear()

                        var index: Int = -1
                        Log.i("BLE", "Connect "+SystemClock.elapsedRealtime() + ", " + blescanLastFoundTime)
                        blescanLastFoundTime = SystemClock.elapsedRealtime()

                        for ((sindex, result) in scanResults.withIndex()) { // find the scan result of this device
                            if (result.device.address == theBluetoothManager.bluetoothdevices.get(btdindex).peripheralIdentifierString.value) {
                                index = sindex
                                break
                            }
                        }
                        // A negative RSSI is shifted by 1000, for example -65 becomes 935; because
                        // the result is then non-negative for any reading above -1000, a second
                        // pass through here leaves it unchanged.
                        if (theBluetoothManager.bluetoothdevices.get(btdindex).rssi.value < 0)
                        {
                            theBluetoothManager.bluetoothdevices.get(btdindex).rssi = mutableIntStateOf(theBluetoothManager.bluetoothdevices.get(btdindex).rssi.value + 1000)
                        }
                        discoveryCollectingDeviceInfo = false
                        canState = CanState.canDiscoveryGetBusID

                        theBluetoothManager.connect(scanResults[index].device, this)
                    }
                     else
                     {
                         // Once no device with uuid 0 is left, a stored desired device of 100 or
                         // more becomes the connect request that the first branch serves on the
                         // next tick.
                         if (theBluetoothManager.bleDesiredDeviceConnect >= 100) {
                            theBluetoothManager.bleConnectState = theBluetoothManager.bleDesiredDeviceConnect
                         }
                     }
                }
            }


            // Scanning stops as soon as the CAN characteristic has been set, that is, once a
            // connection has got that far.
            if (isScanning == true) {
                if (theBluetoothManager.canCharacteristic != null)
                {
                    stopBleScan()
                }
            }

            // The flag is cleared first so this runs once per update; copying the elements out to
            // bluetoothdevices2 and back leaves the same elements in the same order and only
            // replaces the list's contents.
            if (theBluetoothManager.bluetoothdevicesUpdated)
            {
                theBluetoothManager.bluetoothdevicesUpdated = false
                theBluetoothManager.bluetoothdevices2.clear()
                for (btd in theBluetoothManager.bluetoothdevices)
                {
                    theBluetoothManager.bluetoothdevices2.add(btd)
                }
                theBluetoothManager.bluetoothdevices.clear()
                for (btd in theBluetoothManager.bluetoothdevices2)
                {
                    theBluetoothManager.bluetoothdevices.add(btd)
                }
            }

            // Rescan request: stops any scan, tears down the link, empties every device, discovery
            // and CAN list, resets counters and states, then starts a fresh scan.
            // blescanLastFoundTime is zeroed so the timeout check stays off until scanCallback
            // sees a new matching device.
            if (wantToStartBTSCan == true)
            {
                wantToStartBTSCan = false
                stopBleScan()

                if (theBluetoothManager.connectedDevice != null) { // disconnect
                    theBluetoothManager.teardownConnection(theBluetoothManager.connectedDevice!!)
                    theBluetoothManager.connectedDevice = null
                }
                theBluetoothManager.bleConnectState = 0
                blescanLastFoundTime = 0 // mask out any timeout stuff
                bDisvcoveringMNGP2s = true
                scanResults.clear()
                theBluetoothManager.bluetoothdevices.clear()
                theBluetoothManager.numberofbluetoothdevices = 0
                theBluetoothManager.canCharacteristic = null
                theBluetoothManager.txCharacteristic = null
                theBluetoothManager.rxCharacteristic = null
                theBluetoothManager.cantxCharacteristic = null
                theBluetoothManager.bleConnectState = 1 // start connection attempt

                theBluetoothManager.discoveredevices.clear()
                theBluetoothManager.discoverytriedevices.clear()
                theBluetoothManager.discoveredeviceUUIDs.clear()

                bluetoothState = BluetoothState.bluetoothNotStared

                theBluetoothManager.candevices.clear()
                theBluetoothManager.numberofcandevices = 0
                discoveryCollectingDeviceInfo = false


                canTimerState = CanTimerState.canTimerIdle
                canState = CanState.canDiscoveryGetBusID

                bluetoothState = BluetoothState.bluetoothNotStared

                numMNGP2Found = 0
                startBleScan()
            }

            // Both timers run on every tick after the handling above, whichever branches ran.
            theBluetoothManager.timerTick()
            firmwareActivityTimer()
        }
    }

    /**
     * theContext is set first because checkFileExists and the manager's file helpers read it; the
     * built-in device entries are registered before any download, and processDeviceList later
     * upserts entries from the downloaded map on top of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        theBluetoothManager.theContext = applicationContext
        MidniteDeviceRegistry.addDevice(
            "Rosie RE",
            "MNROSIE7048RE",
            48,
            1,
            "rosie_re_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Rosie Mobile",
            "MNROSIE7048M",
            48,
            2,
            "rosie_rv_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Little Rosie R",
            "MNLR3648R",
            49,
            1,
            "lilrosie_re_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Little Rosie Mobile",
            "MNLR3648M",
            49,
            2,
            "lilrosie_rv_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Little Rosie RE",
            "MNLR4548M",
            49,
            3,
            "lilrosie_rp_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Hawkesbay 90",
            "MNHAWKESBAY90",
            43,
            1,
            "hbay_90_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Hawkesbay 120",
            "MNHAWKESBAY120",
            43,
            2,
            "hbay_120_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "Barcelona 200",
            "MNBCLNA",
            44,
            1,
            "blna_200_21_"
        )
        MidniteDeviceRegistry.addDevice(
            "MNGP2",
            "MNGP2",
            20,
            1,
            "mngp2_std_21_"
        )


        enableEdgeToEdge()
        setContent {
            mainAppContent()
        }
    }

    /**
     * The tick runs only while the activity is in the foreground: it is started here and stopped
     * in onPause.
     */
    override fun onResume() {
        super.onResume()
        startPeriodicTask()
    }

    override fun onPause() {
        super.onPause()
        stopPeriodicTask()
    }

    /**
     * Stops the scan and forces the executor down if it is still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopBleScan()
        periodicTaskExecutor?.apply {
            if (!isShutdown) shutdownNow()
        }
    }

    /**
     * Returns early when a live executor exists, so repeated onResume calls never schedule a
     * second tick. The first run comes after 2000 ms; after that each run starts
     * PERIODIC_TASK_INTERVAL_MS after the previous run ends.
     */
    private fun startPeriodicTask() {
        // Already running?
        if (periodicTaskExecutor != null && !periodicTaskExecutor!!.isShutdown) {
            return
        }

        // Create a single-thread scheduled executor
        periodicTaskExecutor = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay(
                periodicTaskRunnable,
                2000L,  // initial delay in ms
                PERIODIC_TASK_INTERVAL_MS,   // repeat interval in ms
                TimeUnit.MILLISECONDS
            )
        }
    }


    /**
     * Lets a run in progress finish for up to 250 ms, then cancels it; if the waiting thread is
     * interrupted, the executor is forced down and the interrupt flag is set again for the caller.
     */
    private fun stopPeriodicTask() {
        periodicTaskExecutor?.apply {
            if (!isShutdown) {
                shutdown()
                try {
                    if (!awaitTermination(250L, TimeUnit.MILLISECONDS)) {
                        shutdownNow()
                    }
                } catch (e: InterruptedException) {
                    shutdownNow()
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /**
     * Does nothing without the required permissions or when the adapter is already on; otherwise
     * it launches the system enable dialog, whose outcome arrives in bluetoothEnablingResult.
     */
    private fun promptEnableBluetooth() {
        if (!hasRequiredBluetoothPermissions(this)) {
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            bluetoothEnablingResult.launch(enableBtIntent)
        }
    }

    /**
     * Repeat reports from a known address only refresh the stored result. A first sighting is
     * always appended to scanResults, and one whose name contains the filter text is also added to
     * the manager's device list.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val mindex = scanResults.indexOfFirst { it.device.address == result.device.address }
            val reportedRssi = result.rssi
            if (mindex != -1) {
                scanResults[mindex] = result
                return
            }
            else {

                val tmpdevice = result.device
                val mthis = this@MainActivity

                // The name match is case-sensitive, and devices that report no name are never
                // added to the device list.
                if (tmpdevice.name != null && tmpdevice.name.toString().contains("MNGP2", ignoreCase = false)) {
                    val nameAddress =
                        tmpdevice.name ?: "Unnamed"
                    Log.i("BLE", "Found MNGP2 device! Name: $nameAddress, address: ${tmpdevice.address}")

                    // Only new matching devices move this time forward, so the tick's 500 ms
                    // timeout is measured from the most recent new one.
                    blescanLastFoundTime = SystemClock.elapsedRealtime()

                    val address : String

                    val addressOrNull = tmpdevice.address
                    if (addressOrNull==null)
                    {
                        address = "00:00:00:00:00:00"
                    }
                    else
                    {
                        address = addressOrNull
                    }

                    // Prevents a second list entry for an address that is already listed, for
                    // example one kept after startBleScan cleared scanResults but not the device
                    // list.
                    var index = -1
                    for ((ix, btdevice) in theBluetoothManager.bluetoothdevices.withIndex())
                    {
                        if (btdevice.peripheralIdentifierString.value == address)
                        {
                            index = ix
                            break
                        }
                    }
                    if (index < 0) // add it to the bluetooth device list
                    {
                        // New entries start with uuid 0, which marks them for the tick's timeout
                        // branch to connect to in turn. compose_uuid is the list size plus one, so
                        // on an empty list the first device gets 1 and a connect request of 101
                        // selects it.
                        var tempbtdevice = FoundMNGP2BluetoothDevice(
                            name = mutableStateOf("MNGP2"),
                            deviceType = mutableStateOf("MNGP2"),
                            version = mutableStateOf("unknown"),
                            upToDate = mutableStateOf(false),
                            uuid = mutableStateOf(0u),
                            peripheralIdentifierString = mutableStateOf(address),
                            compose_uuid = theBluetoothManager.bluetoothdevices.size + 1,
                            rssi = mutableStateOf(0)
                        )
                        theBluetoothManager.bluetoothdevices.add(tempbtdevice)
                        theBluetoothManager.numberofbluetoothdevices = theBluetoothManager.bluetoothdevices.size
                        mthis.numMNGP2Found++
                    }
                }

                // Added whatever the name, so later reports from any device take the early return
                // above.
                scanResults.add(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
        }
    }

    /**
     * Without permissions it only asks for them and returns, leaving isScanning false. With
     * permissions it clears scanResults first, so every device in range is reported again as a
     * first sighting.
     */
    @SuppressLint("MissingPermission")
    private fun startBleScan() {
        if (!hasRequiredBluetoothPermissions(this)) {
            requestRelevantBluetoothPermissions(this, PERMISSION_REQUEST_CODE)
            return
        } else {
            isSetup = true

            scanResults.clear()
            bleScanner.startScan(null, scanSettings, scanCallback)
            isScanning = true
        }
    }

    /**
     * Without permissions the scan is not stopped and isScanning keeps its value.
     */
    @SuppressLint("MissingPermission")
    private fun stopBleScan() {
        if (hasRequiredBluetoothPermissions(this)) {
            bleScanner.stopScan(scanCallback)
            isScanning = false
        }
    }

    /**
     * Parses a JSON array into one string per element, for example ["a.pkg","b.bin"] gives two
     * entries; malformed input prints the stack trace and yields null.
     */
    fun parseJsonListToStringArray(jsonString: String): Array<String>? {
        return try {
            val jsonArray = JSONArray(jsonString)
            Array(jsonArray.length()) { jsonArray.getString(it) }
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun saveFileToInternalStorage(inputStream: InputStream, fileName: String): File? =
        theBluetoothManager.saveFileToInternalStorage(inputStream, fileName)

    /**
     * Reads a whole file from the app's private files directory as text; a missing file and a read
     * error both give null, so callers cannot tell them apart.
     */
    private fun readFileFromInternalStorage(fileName: String): String? {
        val context = applicationContext
        return try {
            val file = File(context.filesDir, fileName)
            if (file.exists()) {
                file.readText()
            } else {
                // Handle the case where the file doesn't exist
                Log.i("BLE", "File does not exist: $fileName")
                null
            }
        } catch (e: IOException) {
            // Handle file reading errors
            Log.i("BLE", "Error reading file: ${e.message}")
            null
        }
    }

    /**
     * Fetches fileUrl in the background and saves it under the last path segment, so a URL ending
     * in /release_map.json is stored as release_map.json. A non-200 status is thrown and handled
     * like any other failure.
     */
    fun downloadFile(fileUrl: String) {
        coroutineScope.launch(Dispatchers.IO) {
            var inputStream: InputStream? = null
            var connection: HttpURLConnection? = null
            try {
                // Create a URL object
                val url = URL(fileUrl)
                // Open a connection
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // Check for successful response code (e.g., HTTP_OK)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Server returned HTTP ${connection.responseCode}: ${connection.responseMessage}")
                }

                // Get the input stream
                inputStream = connection.inputStream

                // Determine the filename from the URL
                val fileName = fileUrl.substringAfterLast("/")

                // Call the save function
                val savedFile = saveFileToInternalStorage(inputStream!!, fileName)

                // Results are applied on the main thread, where the tick reads the same flags.
                // Each in-progress flag that is set becomes its downloaded flag, and a file name
                // not yet listed is appended with the current time.
                withContext(Dispatchers.Main) {
                    if (savedFile != null) {
                        Log.i("BLE", "Main Activity 1 File downloaded successfully to: $savedFile")
                        if (theBluetoothManager.isDownloadingDeviceList==true)
                        {
                            theBluetoothManager.isDownloadingDeviceList = false
                            theBluetoothManager.isDownloadedDeviceList = true
                        }
                        if (theBluetoothManager.isDownloadingReleaseMap==true)
                        {
                            theBluetoothManager.isDownloadingReleaseMap = false
                            theBluetoothManager.isDownloadedReleaseMap = true
                        }
                        bFileDownloaded = true
                        // firmwareFileList and firmwareFileDateList grow together here and in
                        // processFirmwareList, so the same index in both gives a file and its
                        // date.
                        if (!firmwareFileList.contains(fileName))
                        {
                            firmwareFileList.add(fileName)
                            val now = FileTime.from(Instant.now())
                            firmwareFileDateList.add(now)

                            populateSoftwareList()


                        }
                    } else {
                        Log.i("BLE", "Main Activity 1 Failed to download and save the file.")
                        if (theBluetoothManager.isDownloadingReleaseMap==true)
                        {
                            theBluetoothManager.isDownloadingReleaseMap = false
                        }
                        if (theBluetoothManager.isDownloadingDeviceList==true)
                        {
                            theBluetoothManager.isDownloadingDeviceList = false
                        }
                    }
                }

            } catch (e: Exception) {
                // Handle potential errors (e.g., network issues, invalid URL, permissions)
                withContext(Dispatchers.Main) {
                    // Any exception, including the non-200 case above, ends here; it is logged and
                    // the release-map in-progress flag is cleared.
                    Log.i("BLE", "Main Activity 1 Error downloading file: ${e.message}")
                    if (theBluetoothManager.isDownloadingReleaseMap==true)
                    {
                        theBluetoothManager.isDownloadingReleaseMap = false
                    }
                }
            } finally {
                // The connection is closed on every path, success or failure.
                connection?.disconnect()
            }
        }
    }

    /**
     * Marks the release map as in progress and not yet downloaded before starting, so the state
     * machine waits for a fresh result. The installed HTTP cache, if any, is uninstalled and its
     * stored entries deleted, so the request is not answered from cache.
     */
    fun downloadFirmwareList()
    {
        printWithDate("downloadFirmwareList")
        theBluetoothManager.isDownloadingReleaseMap = true
        theBluetoothManager.isDownloadedReleaseMap = false
        val cache = HttpResponseCache.getInstalled()
        if (cache != null) {
            try {
                cache.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        downloadFile(URL_BASE + "release_map.json")
    }

    /**
     * Same sequence as downloadFirmwareList, for the device map file and its two flags.
     */
    fun downloadDeviceList()
    {
        printWithDate("downloadDeviceList")
        theBluetoothManager.isDownloadingDeviceList = true
        theBluetoothManager.isDownloadedDeviceList = false
        val cache = HttpResponseCache.getInstalled()
        if (cache != null) {
            try {
                cache.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        downloadFile(URL_BASE + "20251208_device_map.json")
    }

    /**
     * Reads the saved release map and, for each name containing .pkg, starts its download when the
     * file is absent or, when present, lists it with the file's last-modified time. Nothing
     * happens when the map is missing or is not a JSON array.
     */
    fun processFirmwareList()
    {
        var filelist : String? = readFileFromInternalStorage("release_map.json")
        var downloadingfiles : Boolean = false
        if (filelist != null)
        {
            val files = parseJsonListToStringArray(filelist)
            if (files != null)
            {
                theBluetoothManager.downloadingFiles = true
                printWithDate(files.toString())
                for (onefile in files)
                {
                    // A substring test, so a name with .pkg anywhere in it counts as a package.
                    if (onefile.contains(".pkg"))
                    {
                        if (!checkFileExists(onefile))
                        {
                            printWithDate(onefile)
                            val fileurl = URL_BASE + onefile
                            printWithDate("downloading "+onefile)
                            downloadFile(fileurl)
                            printWithDate ("download started "+onefile)
                            downloadingfiles = true
                        }
                        else
                        {
                            printWithDate(onefile)

                            if (!firmwareFileList.contains(onefile))
                            {
                                firmwareFileList.add(onefile)
                                // Defaults to the current time and is replaced by the file's
                                // last-modified time when the file exists.
                                var filetime : Instant = Instant.now()
                                val context = applicationContext
                                try {
                                    val file = File(context.filesDir, onefile)
                                    if (file.exists()) {
                                        // Get the file's last modified time in milliseconds
                                        val lastModifiedMillis = file.lastModified()
                                        filetime =  Instant.ofEpochMilli(lastModifiedMillis)

                                    }
                                } catch (e: IOException) {
                                }
                                val now = FileTime.from(filetime)
                                firmwareFileDateList.add(now)

                                populateSoftwareList()

                            }

                        }
                    }
                }
                printWithDate("All Files Downloaded")
                theBluetoothManager.areAllFilesDownloaded = true
                theBluetoothManager.downloadingFiles = false
                if (downloadingfiles == false) {
                    theBluetoothManager.areAllFilesDownloaded = true
                }
            }
        }
        printWithDate("processFirmwareList")
    }

    /**
     * Decodes the saved device map, skipping unknown JSON keys, and upserts each device into the
     * registry. A missing file does nothing, and a parse error is only printed, so the entries
     * registered in onCreate stay as they were.
     */
    fun processDeviceList()
    {

        var filelist : String? = readFileFromInternalStorage("20251208_device_map.json")
        if (filelist != null)
        {	// Configure json

            val jsonParser = Json {
                ignoreUnknownKeys = true
            }

            try {
                val myBin = jsonParser.decodeFromString<MidniteDeviceList>(MidniteDeviceList.serializer(), filelist)
                for (onedevice in myBin.midniteDevices)
                {
                    MidniteDeviceRegistry.upsertDevice(onedevice)
                }

            }
            catch (e: Exception) {
                println("Error parsing JSON: ${e.message}")
            }
        }
        printWithDate("processDeviceList")
    }

    /**
     * Sets isDownloadedReleaseMap from whether the file exists on disk, whether or not it came
     * from a download in this run.
     */
    fun checkFirmwareListExists()
    {
        printWithDate("checking if firmware list exists")
        if (checkFileExists("release_map.json"))
        {
            theBluetoothManager.isDownloadedReleaseMap = true
            print("firmware list exists")
        }
        else {
            theBluetoothManager.isDownloadedReleaseMap = false
            print("firmware list does not exist")
        }
    }

    /**
     * Same as checkFirmwareListExists, for the device map and isDownloadedDeviceList.
     */
    fun checkDeviceListExists()
    {
        printWithDate("checking if firmware list exists")
        if (checkFileExists("20251208_device_map.json"))
        {
            theBluetoothManager.isDownloadedDeviceList = true
            print("device list exists")
        }
        else {
            theBluetoothManager.isDownloadedDeviceList = false
            print("device list does not exist")
        }
    }

    /**
     * Looks in the app's files directory through the context stored in onCreate; before that
     * context is set, every file counts as missing.
     */
    fun checkFileExists(fileName: String) : Boolean
    {

        var context : Context? = theBluetoothManager.theContext

        if (context == null)
        {
            return false
        }

        try {
            var file = File(context.filesDir, fileName)
            if (file.exists()) {
                return true
            } else {
                // File does not exist
                Log.i("BLE", "File does not exist: $fileName")
                return false
            }
        } catch (e: IOException) {
            // Handle potential IO exceptions
           return false
        }
    }

    fun populateSoftwareList()
    {
        theBluetoothManager.populateSoftwareList()
    }

    /**
     * Advances one tick and steps the fetch state machine: device map, then release map, then
     * package files. Timeouts count ticks since firmwareActivityLastTickCount, which each
     * transition resets; for example with the last count at 40, tick 59 still waits (19 < 20)
     * while tick 60 takes the timeout path.
     */
    fun firmwareActivityTimer() {
        ++firmwareActivityTickCount
        when (firmwareFetchState) {
            // The first tick starts the device map download and moves on to waiting for it.
            FirmwareFetchState.firmwareFetchNotStared -> {
                firmwareFetchState = FirmwareFetchState.firmwareFetchGetDeviceList
                downloadDeviceList()
                firmwareActivityLastTickCount = firmwareActivityTickCount
                theBluetoothManager.mainViewActivityString = "Fetching Device List..."
            }

            FirmwareFetchState.firmwareFetchGetDeviceList -> {
                // Within 20 ticks the state waits for the download; after that it moves on anyway.
                // Either way it re-checks the file on disk, loads it when present and starts the
                // release map download.
                if ((firmwareActivityTickCount - firmwareActivityLastTickCount) < (1u * 20u)) {

                    if (theBluetoothManager.isDownloadedDeviceList == true)
                    {
                        checkDeviceListExists()
                        if (theBluetoothManager.isDownloadedDeviceList == true)
                        {
                            processDeviceList()
                        }
                        firmwareFetchState = FirmwareFetchState.firmwareFetchGetFirmwareList
                        downloadFirmwareList()
                        firmwareActivityLastTickCount = firmwareActivityTickCount
                        theBluetoothManager.mainViewActivityString = "Fetching Firmware List..."
                    }
                } else {
                    checkDeviceListExists()
                    if (theBluetoothManager.isDownloadedDeviceList == true)
                    {
                        processDeviceList()
                    }

                    firmwareFetchState = FirmwareFetchState.firmwareFetchGetFirmwareList
                    downloadFirmwareList()
                    firmwareActivityLastTickCount = firmwareActivityTickCount
                    theBluetoothManager.mainViewActivityString = "Fetching Firmware List..."
                }

            }

            FirmwareFetchState.firmwareFetchGetFirmwareList -> {
                // Within 20 ticks a downloaded release map leads to processFirmwareList. After
                // that, a release map saved earlier lets the fetch finish with local files;
                // without one the state stays here and this branch repeats on every tick.
                if ((firmwareActivityTickCount - firmwareActivityLastTickCount) < (1u * 20u)) {

                    if (theBluetoothManager.isDownloadedReleaseMap == true)
                    {
                        firmwareFetchState = FirmwareFetchState.firmwareFetchGetFiles;
                        firmwareActivityLastTickCount = firmwareActivityTickCount;
                        theBluetoothManager.mainViewActivityString = "Downloading Firmware Files...";
                        processFirmwareList();
                    }
                } else {
                    theBluetoothManager.mainViewActivityString = "Unable to Fetch Firmware List";

                    checkFirmwareListExists()
                    if (theBluetoothManager.isDownloadedReleaseMap == true)
                    {
                        theBluetoothManager.mainViewActivityString = "Unable to Fetch Firmware List\nUsing Saved Local Firmware Files"
                        firmwareFetchState = FirmwareFetchState.firmwareFetchGotAllFiles
                        theBluetoothManager.areAllFilesDownloaded = true
                        populateSoftwareList()
                    }
                }

            }

            FirmwareFetchState.firmwareFetchGetFiles -> {
                // Package files get 120 ticks to finish; after that the state ends in
                // firmwareFetchTimeout, which, like firmwareFetchGotAllFiles, no branch acts on.
                if ((firmwareActivityTickCount - firmwareActivityLastTickCount) < (6u * 20u)) {
                    if (theBluetoothManager.areAllFilesDownloaded) {
                        firmwareFetchState = FirmwareFetchState.firmwareFetchGotAllFiles
                        theBluetoothManager.mainViewActivityString = "All Firmware Files Downloaded"
                        populateSoftwareList()
                    }
                } else {
                    theBluetoothManager.mainViewActivityString = "Timeout Downloading Firmware Files"
                    firmwareFetchState = FirmwareFetchState.firmwareFetchTimeout
                }

            }

            else -> {}
        }
    }


}
