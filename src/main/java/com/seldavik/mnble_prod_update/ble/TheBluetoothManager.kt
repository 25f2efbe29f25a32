/*
 * Keeps the app's Bluetooth LE link to the bridge and the state the screens read. Callers queue
 * GATT work through connect and writeCharacteristic, and doNextOperation starts one operation at a
 * time. A gatt callback ends each operation with signalEndOfOperation, which starts the next. A
 * connection runs as connect, then service discovery, then an MTU request put at the head of the
 * queue, then the CCCD write that turns on CAN notifications. Notified CAN bytes gather in a
 * shared ring buffer and leave as whole frames to the handler that canState picks. timerTick
 * drives quarter-second countdowns, and the remaining functions save, list and delete downloaded
 * firmware packages.
 */
package com.seldavik.mnble_prod_update.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.LinkedList
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Goes up by one on each timerTick; as a UInt it wraps back to zero past its largest value instead
 * of turning negative.
 */
var bluetoothActivityTickCount: UInt = 0u
var firmwareActivityTickCount: UInt = 0u
var firmwareActivityLastTickCount: UInt = 0u

/**
 * Holds notified CAN bytes between notifications so that a frame split across them can be rebuilt.
 * Head is where the next byte goes and tail is the first byte not yet parsed; equal indexes mean
 * empty. Starting a Connect sets both to zero.
 */
val canRingBuffer = ByteArray(64 * 1024) { 0 }
var canRingBufferTail = 0
var canRingBufferHead = 0

var canTimerState = CanTimerState.canTimerIdle
/**
 * In receiveCanBytes, canState decides whether each parsed frame goes to the firmware update, goes
 * to discovery, or is dropped when idle; it starts in a discovery state.
 */
var canState = CanState.canDiscoveryGetBusID

var bluetoothState = BluetoothState.bluetoothNotStared

var firmwareFetchState = FirmwareFetchState.firmwareFetchNotStared
var bDisvcoveringMNGP2s = true

/**
 * Set to the bridge's Bluetooth address when its Connect operation starts.
 */
var bluetoothConnectedDeviceUUIDString = ""
var remoteName1: String = ""
var remoteName2: String = ""

@ExperimentalUnsignedTypes
var remoteFirmwareVersion = ubyteArrayOf(0u, 0u, 0u, 0u)
var remoteUUID: UInt = 0u
var remoteNonZeroUUID: UInt = 0u
var remoteBusID: UByte = 0x00u
var remoteBusIDFirmwareUpdate: UByte = 0x00u

/**
 * firmwareFileList and firmwareFileDateList are parallel lists: every add and clear in this code
 * touches both together, and populateSoftwareList reads a file's date at that file's index in the
 * name list.
 */
var firmwareFileList: MutableList<String> = mutableListOf<String>()

var firmwareFileDateList: MutableList<FileTime> = mutableListOf<FileTime>()

var bFileDownloaded = false
var discoveryDeviceType: UByte = 0x00u
var discoveryDeviceVariant: UByte = 0x00u

var discoveryDeviceSpec: UByte = 0x00u
var discoveryDeviceBusId: UByte = 0x00u
var discoveryCollectingDeviceInfo = false
var broadcastUUID: UInt = 0u

/**
 * 23 is the default BLE ATT MTU and 517 the largest size Android's requestMtu takes;
 * doNextOperation clamps requests into this range.
 */
private const val GATT_MAX_MTU_SIZE = 517
private const val GATT_MIN_MTU_SIZE = 23

/** The bridge's GATT service and its characteristics (the stand-in bridge shares them). */
val MNGP2_SERVICE_UUID: UUID = UUID.fromString("7d2e0001-5c4b-4a1e-9b3a-2f6a1c0e8d01")
/** Notifies the frames that the bridge receives from the CAN bus. */
val MNGP2_CAN_UUID: UUID = UUID.fromString("7d2e0002-5c4b-4a1e-9b3a-2f6a1c0e8d01")
/** Takes the frames that the bridge sends onto the CAN bus. */
val MNGP2_CANTX_UUID: UUID = UUID.fromString("7d2e0003-5c4b-4a1e-9b3a-2f6a1c0e8d01")
/** Takes commands for the bridge itself, such as the CAN filter (0xBE 0x10 busId). */
val MNGP2_TX_UUID: UUID = UUID.fromString("7d2e0004-5c4b-4a1e-9b3a-2f6a1c0e8d01")
/** Notifies the bridge's own replies. */
val MNGP2_RX_UUID: UUID = UUID.fromString("7d2e0005-5c4b-4a1e-9b3a-2f6a1c0e8d01")
/**
 * The standard Client Characteristic Configuration descriptor; writing the enable value to it
 * makes the bridge send notifications.
 */
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * The app's link to the bridge and everything the screens show of it: the Bluetooth and CAN
 * device lists, the firmware transfer and its popups, and the downloaded firmware packages.
 * GATT operations go through one queue, one at a time.
 */
@SuppressLint("MissingPermission")
object theBluetoothManager {
    // Must be set before the file functions run: without it saveFileToInternalStorage returns null
    // and storedPackages finds nothing.
    var theContext: Context? = null

    // Release files
    var mainViewActivityString by mutableStateOf("")
    var isDownloadingDeviceList = false
    var isDownloadedDeviceList = false
    var isDownloadingReleaseMap = false
    var isDownloadedReleaseMap = false
    var downloadingFiles = false
    var areAllFilesDownloaded = false
    val softwareList = mutableStateListOf<DownloadedSoftware>()

    // Bridges found by the scan
    val bluetoothdevices = mutableStateListOf<FoundMNGP2BluetoothDevice>()
    val bluetoothdevices2 = mutableListOf<FoundMNGP2BluetoothDevice>()
    var numberofbluetoothdevices by mutableIntStateOf(0)
    var bluetoothdevicesUpdated = false
    var bleConnectState = 0
    var bleDesiredDeviceConnect = 0

    // The connected bridge
    var connectedDevice: BluetoothDevice? = null
    var canCharacteristic: BluetoothGattCharacteristic? = null
    var cantxCharacteristic: BluetoothGattCharacteristic? = null
    var txCharacteristic: BluetoothGattCharacteristic? = null
    var rxCharacteristic: BluetoothGattCharacteristic? = null
    var connectedDeviceRSSI by mutableIntStateOf(0)
    var connectedDeviceDiscovered = false
    private var bluetoothGatt: BluetoothGatt? = null
    // Android's GATT client takes one outstanding operation at a time, so operations wait here.
    // pendingOperation holds the one in flight, and null means the next may start.
    private val operationQueue = LinkedList<BleOperationType>()
    private var pendingOperation: BleOperationType? = null

    // CAN discovery
    val candevices = mutableStateListOf<CANDevice>()
    var numberofcandevices by mutableIntStateOf(0)
    val foundBusIDs = mutableListOf<UByte>()
    val discoveredevices = mutableListOf<UByte>()
    val discoverytriedevices = mutableListOf<UByte>()
    val discoveredeviceUUIDs = mutableListOf<UInt>()

    // Firmware transfer
    var isFirmwareConfirmationPopupPresented by mutableStateOf(false)
    var isFirmwareProgressPopupPresented by mutableStateOf(false)
    var selectedCanDeviceUuid: UInt = 0u
    var selectedCanDeviceName = ""
    var selectedCanDeviceVersionToInstall = ""
    var selectedCanDeviceType: UByte = 0u
    var selectedCanDeviceVariant: UByte = 0u
    var firmwareUpdateProgress by mutableFloatStateOf(0f)
    var firmwareUpdateProgressSoFar = 0f
    var updateETAString by mutableStateOf("")
    var randomBusID: UByte = 0x1Eu
    var fileArray: MutableList<Byte> = mutableListOf()
    var fileBlock: MutableList<Byte> = mutableListOf()
    var fileBlockCount: UInt = 0u
    var expectedBlock = -1
    var lastExpectedBlock = -2
    var fileCurrentBlock = -1
    var resendBlockCount = 0
    var firmwareTimeoutTimes = 0
    var canFirmwareUpdateRetryTimer = 0
    var canFirmwareUpdateTimeoutTimer = 0
    var didTimeoutRetry = false
    var didFirmwareTimeout = false
    var firmwareUpdateStartTime = 0L
    var firmwareLastUpdateETA = 0.0

    fun dismissProgressPopup() {
        isFirmwareProgressPopupPresented = false
    }

    fun dismissConfirmationPopup() {
        isFirmwareConfirmationPopupPresented = false
    }

    //MARK: - Bluetooth transport

    fun connect(device: BluetoothDevice, context: Context) {
        enqueueOperation(Connect(device, context))
    }

    // Picks write-without-response when the characteristic allows it, and an acknowledged write
    // otherwise. Only the UUID is queued, so the characteristic is looked up again on whatever
    // client is current when the write starts.
    fun writeCharacteristic(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, payload: ByteArray) {
        val writeType =
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
        enqueueOperation(CharacteristicWrite(device, characteristic.uuid, writeType, payload))
    }

    // Does nothing when there is no client or the client belongs to another device. close follows
    // disconnect at once, and clearConnection also drops the operations still queued for this
    // link.
    fun teardownConnection(device: BluetoothDevice) {
        val gatt = bluetoothGatt ?: return
        if (gatt.device != device) return
        gatt.disconnect()
        gatt.close()
        clearConnection()
    }

    /** Forgets the connection: its GATT client, its pending operations and its characteristics. */
    private fun clearConnection() {
        bluetoothGatt = null
        operationQueue.clear()
        pendingOperation = null
        connectedDevice = null
        canCharacteristic = null
        cantxCharacteristic = null
        txCharacteristic = null
        rxCharacteristic = null
        bluetoothState = BluetoothState.bluetoothDisconnected
    }

    private fun enqueueOperation(operation: BleOperationType) {
        operationQueue.add(operation)
        // Starts the operation at once only when nothing is in flight; otherwise the callback that
        // ends the pending operation starts it.
        if (pendingOperation == null) doNextOperation()
    }

    // Called from the gatt callbacks when the operation in flight has finished or failed, so the
    // queue moves on.
    private fun signalEndOfOperation() {
        pendingOperation = null
        doNextOperation()
    }

    private fun doNextOperation() {
        // Loops so that an operation that cannot start is logged, dropped, and the next one tried
        // at once. It returns when one operation is in flight or the queue is empty.
        while (pendingOperation == null) {
            val operation = operationQueue.poll() ?: return
            pendingOperation = operation
            val gatt = bluetoothGatt
            val started = when (operation) {
                is Connect -> {
                    bluetoothConnectedDeviceUUIDString = operation.device.address
                    canRingBufferHead = 0
                    canRingBufferTail = 0
                    bluetoothState = BluetoothState.bluetoothConnecting
                    // autoConnect false asks for a direct connection. The Connect stays pending
                    // until onServicesDiscovered runs or discoverServices fails, and
                    // clearConnection drops it on a disconnect.
                    bluetoothGatt = operation.device.connectGatt(
                        operation.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    bluetoothGatt != null
                }
                is CharacteristicWrite -> {
                    // A write or read fails to start when there is no client, the bridge service
                    // is missing, or the service lacks the UUID. The deprecated value and write
                    // calls are the ones available before API 33.
                    val characteristic = gatt?.getService(MNGP2_SERVICE_UUID)?.getCharacteristic(operation.characteristicUuid)
                    if (characteristic != null) {
                        characteristic.writeType = operation.writeType
                        @Suppress("DEPRECATION")
                        characteristic.value = operation.payload
                        @Suppress("DEPRECATION")
                        gatt.writeCharacteristic(characteristic)
                    } else false
                }
                is CharacteristicRead -> {
                    val characteristic = gatt?.getService(MNGP2_SERVICE_UUID)?.getCharacteristic(operation.characteristicUuid)
                    characteristic != null && gatt.readCharacteristic(characteristic)
                }
                is MtuRequest -> gatt?.requestMtu(operation.mtu.coerceIn(GATT_MIN_MTU_SIZE, GATT_MAX_MTU_SIZE)) == true
            }
            if (!started) {
                Log.w("BLE", "GATT operation not started: $operation")
                pendingOperation = null
            }
        }
    }

    /** Turns on the CAN characteristic's notifications; true when its CCCD write is under way. */
    private fun enableNotifications(gatt: BluetoothGatt): Boolean {
        val characteristic = canCharacteristic ?: return false
        // Android delivers notifications only with this local flag set; the descriptor write below
        // asks the bridge to send them.
        if (!gatt.setCharacteristicNotification(characteristic, true)) return false
        val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: return false
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        return gatt.writeDescriptor(descriptor)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks from a client that is no longer bluetoothGatt, such as one from an earlier
            // connection, are ignored.
            if (gatt != bluetoothGatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothState = BluetoothState.bluetoothConnected
                // If discovery cannot start, the pending Connect is ended so the queue does not
                // stall.
                if (!gatt.discoverServices()) signalEndOfOperation()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect, including a connect that fails, closes the client and drops every
                // queued operation and characteristic.
                gatt.close()
                clearConnection()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(MNGP2_SERVICE_UUID)
            // On failure, or when the bridge service is missing, the characteristics are left
            // unchanged and only the Connect is ended.
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                canCharacteristic = service.getCharacteristic(MNGP2_CAN_UUID)
                cantxCharacteristic = service.getCharacteristic(MNGP2_CANTX_UUID)
                txCharacteristic = service.getCharacteristic(MNGP2_TX_UUID)
                rxCharacteristic = service.getCharacteristic(MNGP2_RX_UUID)
                connectedDevice = gatt.device
                bluetoothState = BluetoothState.bluetoothConnectedCollectingCANInfo
                // addFirst puts the MTU request ahead of anything queued meanwhile, so it and the
                // notification setup run before any write to the bridge. signalEndOfOperation
                // below ends the Connect and starts this request.
                operationQueue.addFirst(MtuRequest(gatt.device, GATT_MAX_MTU_SIZE))
            }
            signalEndOfOperation()
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Only an MTU change that the queue asked for goes on to enable notifications; the
            // granted mtu is not stored here.
            if (pendingOperation !is MtuRequest) return
            if (!enableNotifications(gatt)) signalEndOfOperation()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The only descriptor write made here is the CCCD write, so this ends the MtuRequest
            // that led to it and also takes a first RSSI reading.
            gatt.readRemoteRssi()
            signalEndOfOperation()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Checks the pending type so that a stray callback does not end some other operation.
            if (pendingOperation is CharacteristicWrite) signalEndOfOperation()
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (pendingOperation is CharacteristicRead) signalEndOfOperation()
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            // A failed reading leaves the last RSSI on screen.
            if (status == BluetoothGatt.GATT_SUCCESS) connectedDeviceRSSI = rssi
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Only notifications from the CAN characteristic are parsed; all others are ignored.
            if (characteristic.uuid == MNGP2_CAN_UUID) receiveCanBytes(value)
        }

        @Deprecated("Used before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Before API 33, Android calls this older form, whose bytes come from
            // characteristic.value. From API 33 on, the three-argument form is called directly and
            // this one does nothing, so each notification is parsed once.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
            }
        }
    }

    /**
     * Adds notified bytes to canRingBuffer and hands on each whole frame (0x1B, four ID bytes,
     * DLC, DLC data bytes) as a CanPacket of its ID, DLC and data. A notification may hold part of
     * a frame or several.
     */
    fun receiveCanBytes(bytes: ByteArray) {
        // Each byte is written at head, which wraps to zero past the last index.
        for (b in bytes) {
            canRingBuffer[canRingBufferHead] = b
            canRingBufferHead = (canRingBufferHead + 1) % canRingBuffer.size
        }
        while (true) {
            // Counts unparsed bytes across the wrap; for example, head 3 and tail 65530 give (3 -
            // 65530 + 65536) % 65536 = 9.
            val available = (canRingBufferHead - canRingBufferTail + canRingBuffer.size) % canRingBuffer.size
            // Six bytes are the smallest frame: the marker, four ID bytes and the DLC.
            if (available < 6) return
            // Bytes before a 0x1B marker are skipped one at a time to find the start of a frame.
            if (canRingBuffer[canRingBufferTail] != 0x1B.toByte()) {
                canRingBufferTail = (canRingBufferTail + 1) % canRingBuffer.size
                continue
            }
            val dlc = canRingBuffer[(canRingBufferTail + 5) % canRingBuffer.size].toInt() and 0xFF
            // A DLC over 8 cannot belong to a CAN frame, so this 0x1B is taken as a false start
            // and the search moves one byte on.
            if (dlc > 8) {
                canRingBufferTail = (canRingBufferTail + 1) % canRingBuffer.size
                continue
            }
            // An incomplete frame stays in the buffer until a later notification completes it.
            if (available < 6 + dlc) return
            // raw holds the ID, DLC and data without the marker. For example, DLC 2 gives a 7-byte
            // raw from an 8-byte frame, and tail moves 8 bytes.
            val raw = UByteArray(5 + dlc) { canRingBuffer[(canRingBufferTail + 1 + it) % canRingBuffer.size].toUByte() }
            canRingBufferTail = (canRingBufferTail + 6 + dlc) % canRingBuffer.size
            val packet = CanPacket(raw)
            // Frames that arrive while canState is idle are dropped.
            when (canState) {
                CanState.canFirmwareTransferRequestSlot,
                CanState.canFirmwareTransferRequestSlotResponse,
                CanState.canFirmwareTransferHeaderResponse,
                CanState.canFirmwareTransferSendBlock -> canFirmwareUpdate(packet)
                CanState.canIdle -> {}
                else -> canDiscovery(packet)
            }
        }
    }

    /** Every 250 ms: the quarter-second CAN timers and the connected bridge's RSSI. */
    fun timerTick() {
        ++bluetoothActivityTickCount
        // Each countdown below drops by one per tick and acts once when it reaches zero, and zero
        // means stopped; a value of 8 acts after eight ticks.
        if (canDiscoveryTimer > 0 && --canDiscoveryTimer == 0) checkDiscoveryTimer()
        if (canFirmwareUpdateRetryTimer > 0 && --canFirmwareUpdateRetryTimer == 0) didTimeoutRetry = true
        if (canFirmwareUpdateTimeoutTimer > 0 && --canFirmwareUpdateTimeoutTimer == 0) didFirmwareTimeout = true
        // RSSI is read only when no queued operation is in flight, so the read does not start
        // alongside one.
        if (connectedDevice != null && pendingOperation == null) bluetoothGatt?.readRemoteRssi()
    }

    //MARK: - Release files

    fun saveFileToInternalStorage(inputStream: InputStream, fileName: String): File? {
        // Returns null when there is no context or on any IOException; an existing file of the
        // same name is replaced.
        val context = theContext ?: return null
        return try {
            val file = File(context.filesDir, fileName)
            val outputStream = FileOutputStream(file)
            val buffer = ByteArray(4 * 1024)
            var read: Int
            // Copies in 4 KiB chunks until read returns -1 at the end of the stream.
            while (inputStream.read(buffer).also { read = it } != -1) {
                outputStream.write(buffer, 0, read)
            }
            outputStream.close()
            inputStream.close()
            Log.i("BLE", "File saved successfully to: ${file.absolutePath}")
            file
        } catch (e: IOException) {
            Log.i("BLE", "Error saving file: ${e.message}")
            null
        }
    }

    /** Builds softwareList from firmwareFileList: each package with the version in its name. */
    fun populateSoftwareList()
    {
        // The list is rebuilt from scratch on each call, so entries for removed files disappear.
        softwareList.clear()
        for ((index, onefile) in firmwareFileList.withIndex()) {

            val nameBytes = onefile.encodeToByteArray()

            var i = 0
            var swcount = 0

            // find the third underscore
            while (i < nameBytes.size && swcount < 3) {
                if (nameBytes [i] == ('_').code.toByte()) {
                    swcount ++
                    if (swcount == 3) {
                        break
                    }
                }
                i++
            }

                // Only a name with eight version characters after the third underscore is listed.
                if (i + 9 <= nameBytes.size) {
                    // For example, in A_B_C_01020304.pkg the third underscore is at 5 and 14 <=
                    // 18, so indices 6 to 13 give 01.02.03.04.
                    var newbytes = ByteArray(0)
                    newbytes += nameBytes.slice((i + 1) until (i + 3))
                    newbytes += byteArrayOf('.'.code.toByte())
                    newbytes += nameBytes.slice((i + 3) until (i + 5))
                    newbytes += byteArrayOf('.'.code.toByte())
                    newbytes += nameBytes.slice((i + 5) until (i + 7))
                    newbytes += byteArrayOf('.'.code.toByte())
                    newbytes += nameBytes.slice((i + 7) until (i + 9))

                    var swstring: String = newbytes.toString(Charsets.UTF_8)

                    softwareList.add(
                        DownloadedSoftware(
                            onefile,
                            swstring,
                            firmwareFileDateList.get(index)
                        )
                    )

                }

        }

        if (softwareList.size > 1)
        {
            // Sorted by file name, not by version or date.
            softwareList.sortBy { it.name }
        }
    }

    /** The packages in the files folder. */
    private fun storedPackages(): Array<File> =
        theContext?.filesDir?.listFiles { file -> file.name.endsWith(".pkg") } ?: arrayOf()

    /**
     * Adds the packages in the files folder that firmwareFileList lacks (saved before this run),
     * each with its file's date, and rebuilds softwareList when it is out of date. The folder is
     * read on the caller's dispatcher; the lists change on the main thread.
     */
    suspend fun retrieveDownloadedSoftware() {
        // Sorted by name, so packages found here are appended in name order.
        val files = storedPackages().sortedBy { it.name }
        withContext(Dispatchers.Main) {
            for (file in files) {
                // Files already listed keep their recorded date; new ones take their last-modified
                // time.
                if (!firmwareFileList.contains(file.name)) {
                    firmwareFileList.add(file.name)
                    firmwareFileDateList.add(FileTime.from(Instant.ofEpochMilli(file.lastModified())))
                }
            }
            val packages = firmwareFileList.filter { it.endsWith(".pkg") }.toSet()
            // The names are compared as sets, so order does not matter. A package whose name gives
            // no version never enters softwareList, so while one is stored the sets differ and the
            // list is rebuilt on each call.
            if (softwareList.map { it.name }.toSet() != packages) populateSoftwareList()
        }
    }

    /** Deletes every stored package and forgets the lists built from them. */
    fun deleteAllFirmware() {
        // Only .pkg files are deleted, but both name lists and softwareList are emptied
        // completely.
        storedPackages().forEach { it.delete() }
        firmwareFileList.clear()
        firmwareFileDateList.clear()
        softwareList.clear()
    }

    /** Sets the release-server fetch back to its first state, so the periodic task runs it again. */
    fun initFirmware() {
        isDownloadingDeviceList = false
        isDownloadedDeviceList = false
        isDownloadingReleaseMap = false
        isDownloadedReleaseMap = false
        downloadingFiles = false
        areAllFilesDownloaded = false
        mainViewActivityString = ""
        firmwareFetchState = FirmwareFetchState.firmwareFetchNotStared
    }
}
