/*
 * Wraps one Android GATT client connection to a BLE device given by address, and offers reads,
 * writes and notification toggles on characteristics looked up by service and characteristic UUID
 * strings. connectToDevice opens the client. The shared callback object stores the client on
 * connection, starts service discovery on the main looper, and closes and clears the client on
 * disconnection. Each public operation checks permissions and the characteristic's property bits,
 * starts the request and returns. The outcome arrives later in the callback, which mostly logs it.
 * Lookups go through getService, so operations only find a characteristic after discovery has
 * filled the client's service list.
 */
package com.seldavik.mnble_prod_update.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import java.util.UUID

/**
 * One instance holds at most one GATT client, in bluetoothGatt. Each connect replaces it, and
 * disconnection or close clears it. Every operation reads the field fresh, so a call made while it
 * is null logs and returns.
 */
class BleManager(private val context: Context) {

    /**
     * Resolved on first use. It is null where the device has no Bluetooth adapter, which
     * connectToDevice checks before anything else.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * Written by connectToDevice and close on the caller's thread, and by the GATT callback on
     * connect and disconnect events.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Bound to the main looper, so work posted from GATT callbacks runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One callback object serves every connection this instance makes. Apart from passing
     * notifications to the listener, its handlers only update bluetoothGatt or log.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            val deviceAddress = gatt?.device?.address
            // Other states, such as connecting or disconnecting, fall through with no action.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i("BLE_MANAGER", "Connected to GATT server on $deviceAddress.")
                    bluetoothGatt = gatt // Keep a reference
                    // Discovery is posted, so it runs on the main thread after this callback
                    // returns. It reads the field when it runs, so a disconnect in between turns
                    // it into a no-op.
                    handler.post {
                        // Start service discovery if connected
                        if (hasRequiredPermissions()) {
                            bluetoothGatt?.discoverServices()
                        } else {
                            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for service discovery on $deviceAddress.")
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i("BLE_MANAGER", "Disconnected from GATT server on $deviceAddress.")
                    // The client is closed on every disconnect and cannot be reused. A new
                    // connectToDevice call must create a fresh one, and operations made in between
                    // see a null field.
                    gatt?.close() // Close the GATT client
                    bluetoothGatt = null
                }
            }
        }

        // Only logs the discovered tree and caches nothing. Later lookups rely on the client's own
        // service list, so reads, writes and notification changes made before this succeeds find
        // no characteristic.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE_MANAGER", "Services discovered for ${gatt?.device?.address}:")
                gatt?.services?.forEach { gattService ->
                    Log.i("BLE_MANAGER", "  Service UUID: ${gattService.uuid}")
                    // Properties are logged as the raw bitmask; for example, 18 means READ (0x02)
                    // plus NOTIFY (0x10).
                    gattService.characteristics.forEach { gattCharacteristic ->
                        Log.i("BLE_MANAGER", "    Characteristic UUID: ${gattCharacteristic.uuid}, Properties: ${gattCharacteristic.properties}")
                    }
                }
            } else {
                Log.w("BLE_MANAGER", "onServicesDiscovered received error: $status for ${gatt?.device?.address}")
            }
        }

        // Modern version (API 33+)
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // On API 33 and later the system calls this overload, and its super implementation
            // forwards to the older overload below. That is why the older overload skips its work
            // on those versions.
            super.onCharacteristicRead(gatt, characteristic, value, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE_MANAGER", "Characteristic ${characteristic.uuid} read value: ${value.toHexString()} for ${gatt.device.address}")
            } else {
                Log.w("BLE_MANAGER", "Characteristic read failed for ${characteristic.uuid}, status: $status")
            }
        }

        // For API level < 33
        @Suppress("DEPRECATION")
        @Deprecated("Used for Android versions prior to 13 (API 33)")
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            // This guard stops a second log line when the method is reached through the newer
            // overload's super call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // API 33
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                    // The value is directly available here for older APIs
                    Log.i("BLE_MANAGER", "Characteristic ${characteristic.uuid} read value: ${characteristic.value?.toHexString()} for ${gatt?.device?.address}")
                } else {
                    Log.w("BLE_MANAGER", "Characteristic read failed for ${characteristic?.uuid}, status: $status")
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Only the log records the outcome; nothing is reported back to the caller of
            // writeCharacteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE_MANAGER", "Characteristic ${characteristic?.uuid} written successfully to ${gatt?.device?.address}")
            } else {
                Log.w("BLE_MANAGER", "Characteristic write failed for ${characteristic?.uuid}, status: $status")
            }
        }

        // Modern version (API 33+)
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            super.onCharacteristicChanged(gatt, characteristic, value)
            Log.i("BLE_MANAGER", "Notification for ${characteristic.uuid} on ${gatt.device.address}: ${value.toHexString()}")
            // The listener runs on the thread that delivered the callback, not through the
            // handler, so any UI work must be handed off by the listener itself.
            onCharacteristicNotificationListener?.invoke(characteristic, value)
        }

        // For API level < 33
        @Suppress("DEPRECATION")
        @Deprecated("Used for Android versions prior to 13 (API 33)")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Besides the version check, a null value is dropped here instead of being passed to
            // the listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic != null && characteristic.value != null) {
                // The value is directly available here for older APIs
                Log.i("BLE_MANAGER", "Notification for ${characteristic.uuid} on ${gatt?.device?.address}: ${characteristic.value.toHexString()}")
                onCharacteristicNotificationListener?.invoke(characteristic, characteristic.value)
            }
        }

        // Reports on the CCCD value that toggleNotifications stored on the descriptor before
        // writing it.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Check if it was a CCCD write to enable/disable notifications
                if (descriptor?.uuid == CCCD_UUID) {
                    // Only the notify-enable and disable values are matched. A successful write of
                    // the indication-enable value, used for indicate-only characteristics,
                    // therefore logs nothing.
                    if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        Log.i("BLE_MANAGER", "Notifications ENABLED for characteristic: ${descriptor.characteristic.uuid} on ${gatt?.device?.address}")
                    } else if (descriptor.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        Log.i("BLE_MANAGER", "Notifications DISABLED for characteristic: ${descriptor.characteristic.uuid} on ${gatt?.device?.address}")
                    }
                }
            } else {
                Log.w("BLE_MANAGER", "Descriptor write failed for ${descriptor?.uuid}, status: $status on ${gatt?.device?.address}")
            }
        }
    }

    /**
     * Null by default, in which case notifications are only logged. The setter replaces any
     * earlier listener, and passing null stops forwarding.
     */
    private var onCharacteristicNotificationListener: ((BluetoothGattCharacteristic, ByteArray) -> Unit)? = null
    fun setOnCharacteristicNotificationListener(listener: ((BluetoothGattCharacteristic, ByteArray) -> Unit)?) {
        onCharacteristicNotificationListener = listener
    }

    /**
     * Below Android 12 it needs BLUETOOTH and BLUETOOTH_ADMIN. From Android 12 it needs
     * BLUETOOTH_CONNECT, BLUETOOTH_SCAN and also ACCESS_FINE_LOCATION. If any one of these grants
     * is missing, read, write, notification toggles and service discovery log and stop, while
     * disconnect and close still go ahead.
     */
    private fun hasRequiredPermissions(): Boolean {
        val bluetoothConnectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        val bluetoothScanPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.BLUETOOTH_ADMIN
        }

        return ActivityCompat.checkSelfPermission(context, bluetoothConnectPermission) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, bluetoothScanPermission) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Only issues an asynchronous connection request. Success shows up later as STATE_CONNECTED in
     * the callback, which also starts discovery.
     */
    @SuppressLint("MissingPermission") // Permissions are checked by hasRequiredPermissions()
    fun connectToDevice(deviceAddress: String) {
        if (bluetoothAdapter == null) {
            Log.w("BLE_MANAGER", "BluetoothAdapter not initialized.")
            return
        }

        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions to connect. Request them first.")
            return
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, which becomes
        // null here. A well-formed address yields a device object even if nothing with that
        // address is in range.
        val device: BluetoothDevice? = try {
            bluetoothAdapter?.getRemoteDevice(deviceAddress)
        } catch (e: IllegalArgumentException) {
            Log.e("BLE_MANAGER", "Invalid Bluetooth address: $deviceAddress", e)
            null
        }

        device?.let {
            Log.i("BLE_MANAGER", "Attempting to connect to device: ${it.address}")
            // A client still held from an earlier connect is released before it is replaced.
            bluetoothGatt?.close()
            // isAutoConnect = false to connect immediately
            bluetoothGatt = it.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } ?: run {
            // Reached when the address was rejected above.
            Log.w("BLE_MANAGER", "Device not found with address $deviceAddress. Unable to connect.")
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for disconnect.")
            // Still attempt if gatt exists, but it might fail
        }
        // Only asks the client to disconnect. The client is closed and the field cleared later,
        // when the callback sees STATE_DISCONNECTED.
        bluetoothGatt?.disconnect()
    }

    @SuppressLint("MissingPermission")
    fun readCharacteristic(serviceUUIDString: String, characteristicUUIDString: String) {
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for readCharacteristic.")
            return
        }
        // Both strings must be in standard UUID form. Otherwise UUID.fromString throws
        // IllegalArgumentException, which is not caught here.
        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)
        // Null when there is no client, when discovery has not finished, or when either UUID is
        // absent. All three cases end in the same not-found log.
        val characteristic = bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

        // Bitmask test: with properties 0x0A (READ 0x02 plus WRITE 0x08), 0x0A and 0x02 gives
        // 0x02, so the read goes ahead. With 0x08 alone the result is 0 and the read is rejected.
        if (characteristic != null && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // False means the platform refused to start the read, for example while another GATT
            // request is pending, and no callback follows.
            val success = bluetoothGatt?.readCharacteristic(characteristic) ?: false
            if (!success) {
                Log.w("BLE_MANAGER", "Failed to initiate read for characteristic: ${characteristic.uuid}")
            }
            // Result comes back via onCharacteristicRead callback
        } else {
            Log.w("BLE_MANAGER", "Characteristic $characteristicUUIDString not found or not readable in service $serviceUUIDString.")
        }
    }

    @SuppressLint("MissingPermission")
    fun writeCharacteristic(serviceUUIDString: String, characteristicUUIDString: String, data: ByteArray, writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for writeCharacteristic.")
            return
        }
        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)
        val characteristic = bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

        // Accepts either write flavour: 0x08 (WRITE) or 0x04 (WRITE_NO_RESPONSE). The writeType is
        // used exactly as passed and is not matched to these bits.
        if (characteristic != null && (characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
            characteristic.value = data
            characteristic.writeType = writeType
            val success = bluetoothGatt?.writeCharacteristic(characteristic) ?: false
            if (!success) {
                Log.w("BLE_MANAGER", "Failed to initiate write for characteristic: ${characteristic.uuid}")
            }
            // Result comes back via onCharacteristicWrite callback
        } else {
            Log.w("BLE_MANAGER", "Characteristic $characteristicUUIDString not found or not writable in service $serviceUUIDString.")
        }
    }

    @SuppressLint("MissingPermission")
    fun enableNotifications(serviceUUIDString: String, characteristicUUIDString: String) {
        // Only the flag differs between the two wrappers; the CCCD write result arrives in
        // onDescriptorWrite.
        toggleNotifications(serviceUUIDString, characteristicUUIDString, true)
    }

    @SuppressLint("MissingPermission")
    fun disableNotifications(serviceUUIDString: String, characteristicUUIDString: String) {
        toggleNotifications(serviceUUIDString, characteristicUUIDString, false)
    }

    /**
     * Both steps are needed. The local switch routes incoming notifications to
     * onCharacteristicChanged, and the CCCD write asks the remote device to send them. The local
     * step goes first, and a failure there stops before any remote write.
     */
    @SuppressLint("MissingPermission")
    private fun toggleNotifications(serviceUUIDString: String, characteristicUUIDString: String, enable: Boolean) {
        if (bluetoothGatt == null) {
            Log.w("BLE_MANAGER", "BluetoothGatt not initialized. Cannot ${if (enable) "enable" else "disable"} notifications.")
            return
        }
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for ${if (enable) "enable" else "disable"}Notifications.")
            return
        }

        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)
        val characteristic = bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

        if (characteristic == null) {
            Log.w("BLE_MANAGER", "Characteristic $characteristicUUIDString not found in service $serviceUUIDString.")
            return
        }

        val properties = characteristic.properties
        val isNotifiable = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
        val isIndicatable = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0

        if (!isNotifiable && !isIndicatable) {
            Log.w("BLE_MANAGER", "Characteristic ${characteristic.uuid} does not support notifications or indications.")
            return
        }

        // 1. Enable/disable local notifications
        val localNotificationSet = bluetoothGatt?.setCharacteristicNotification(characteristic, enable) ?: false
        if (!localNotificationSet) {
            Log.e("BLE_MANAGER", "Failed to ${if (enable) "enable" else "disable"} local notification for characteristic ${characteristic.uuid}.")
            return
        }

        // 2. Enable/disable notifications on the remote device by writing to the CCCD
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        if (descriptor == null) {
            Log.e("BLE_MANAGER", "CCCD not found for characteristic ${characteristic.uuid}. Cannot ${if (enable) "enable" else "disable"} server-side notifications.")
            return
        }

        // Notify wins when both kinds are supported: properties 0x30 (NOTIFY 0x10 plus INDICATE
        // 0x20) picks the notification value, and 0x20 alone picks the indication value. Disabling
        // writes the same disable value for either kind.
        val value = if (enable) {
            if (isNotifiable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else if (isIndicatable) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE // Should not happen if previous checks pass
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }

        Log.i("BLE_MANAGER", "Writing to CCCD for ${characteristic.uuid} to ${if (enable) "enable" else "disable"} notifications. Value: ${value.toHexString()}")

        // Each branch stores the value on the descriptor before writing, and onDescriptorWrite
        // later compares against that stored value.
        val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            descriptor.value = value
            bluetoothGatt?.writeDescriptor(descriptor) ?: false
        } else {
            descriptor.value = value
            bluetoothGatt?.writeDescriptor(descriptor) ?: false
        }

        // False means no write started, so no onDescriptorWrite follows, while the local switch
        // from step 1 stays as set.
        if (!success) {
            Log.e("BLE_MANAGER", "Failed to initiate descriptor write for CCCD on characteristic ${characteristic.uuid}")
        }
        // Result of CCCD write comes back via onDescriptorWrite callback
    }

    @SuppressLint("MissingPermission")
    fun close() {
        if (!hasRequiredPermissions() && bluetoothGatt != null) {
            Log.w("BLE_MANAGER", "Missing Bluetooth permissions but attempting to close GATT connection.")
            // It's generally safe to call close()
        }
        // Releases the client at once, without waiting for a disconnection callback. Clearing the
        // field lets a later connectToDevice start with a fresh client.
        bluetoothGatt?.close()
        bluetoothGatt = null
    }
}
