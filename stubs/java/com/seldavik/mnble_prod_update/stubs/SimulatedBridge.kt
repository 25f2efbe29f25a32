/*
 * STAND-IN: a Bluetooth LE to CAN bridge and the bus behind it (a device, not rebuilt), plugged
 * into Robolectric's Bluetooth shadows. The app finds it by its advertised name in a scan,
 * connects, and talks to its GATT service: frames written to the CAN TX characteristic go onto
 * the bus, the devices' answers and broadcasts come back as notifications of the CAN
 * characteristic, and 0xBE 0x10 busId on the TX characteristic sets the bridge's CAN filter.
 */
package com.seldavik.mnble_prod_update.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.seldavik.mnble_prod_update.ble.CCCD_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_CANTX_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_CAN_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_RX_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_SERVICE_UUID
import com.seldavik.mnble_prod_update.ble.MNGP2_TX_UUID
import org.robolectric.Shadows.shadowOf

class SimulatedBridge(
    val address: String,
    val advertisedName: String,
    val rssi: Int,
    val devices: List<SimulatedCanDevice>
) {
    /** Every frame the app put on this bridge's bus, in order. */
    val framesFromApp = mutableListOf<CanFrame>()
    var canFilter = 0
    /** How long the devices take to answer a frame (a test slows a transfer down with it). */
    var replyDelayMs = 0L
    var connections = 0
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var notifying = false

    private fun onNewConnection(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val service = BluetoothGattService(MNGP2_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((uuid, properties) in listOf(
            MNGP2_CAN_UUID to BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            MNGP2_CANTX_UUID to BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            MNGP2_TX_UUID to BluetoothGattCharacteristic.PROPERTY_WRITE,
            MNGP2_RX_UUID to (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ))) {
            val characteristic = BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                shadow.allowCharacteristicNotification(characteristic)
            }
            service.addCharacteristic(characteristic)
        }
        // The RX characteristic reads as the bridge's own address.
        @Suppress("DEPRECATION")
        service.getCharacteristic(MNGP2_RX_UUID).value = address.toByteArray()
        shadow.addDiscoverableService(service)
        shadow.setRssi(rssi)
        appCallback = shadow.gattCallback
        gatt = newGatt
        notifying = false
        canFilter = 0
        connections++
        shadow.setGattCallback(Relay(newGatt))
        shadow.notifyConnection(address)
    }

    /** Hands each shadow callback on to the app's callback later, on the main looper, as a real stack does. */
    private inner class Relay(private val ownGatt: BluetoothGatt) : BluetoothGattCallback() {
        private fun post(block: (BluetoothGattCallback) -> Unit) {
            val callback = appCallback ?: return
            handler.post { if (gatt === ownGatt) block(callback) }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) notifying = false
            val callback = appCallback ?: return
            // A link takes a while to come up, as over the air.
            val delayMs = if (newState == BluetoothProfile.STATE_CONNECTED) CONNECT_LATENCY_MS else 0L
            handler.postDelayed({ callback.onConnectionStateChange(g, status, newState) }, delayMs)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post { it.onServicesDiscovered(g, status) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = post { it.onMtuChanged(g, mtu, status) }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            post { it.onCharacteristicRead(g, c, value, status) }
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = post { it.onReadRemoteRssi(g, rssi, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            if (descriptor.characteristic.uuid == MNGP2_CAN_UUID &&
                descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && !notifying) {
                notifying = true
                handler.postDelayed({ broadcastLoop(ownGatt) }, BROADCAST_INTERVAL_MS)
            }
            post { it.onDescriptorWrite(g, descriptor, status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value.copyOf()
            post { it.onCharacteristicWrite(g, characteristic, status) }
            when (characteristic.uuid) {
                MNGP2_CANTX_UUID -> for (frame in CanFrame.parseAll(value)) {
                    framesFromApp += frame
                    val replies = devices.flatMap { it.receive(frame) }
                    if (replies.isNotEmpty()) notifyApp(ownGatt, replies, replyDelayMs)
                }
                MNGP2_TX_UUID -> if (value.size == 3 && value[0] == 0xBE.toByte() && value[1] == 0x10.toByte()) {
                    canFilter = value[2].toInt() and 0xFF
                }
            }
        }
    }

    private fun broadcastLoop(ownGatt: BluetoothGatt) {
        if (gatt !== ownGatt || !notifying) return
        // While the app's CAN filter is set, only the frames of its transfer come through.
        if (canFilter == 0) notifyApp(ownGatt, devices.map { it.broadcast() })
        handler.postDelayed({ broadcastLoop(ownGatt) }, BROADCAST_INTERVAL_MS)
    }

    /** The frames go out merged into one notification, as the bridge packs them. */
    private fun notifyApp(ownGatt: BluetoothGatt, frames: List<CanFrame>, delayMs: Long = 0) {
        val bytes = frames.fold(ByteArray(0)) { all, frame -> all + frame.toBytes() }
        handler.postDelayed({
            val callback = appCallback
            val characteristic = ownGatt.getService(MNGP2_SERVICE_UUID)?.getCharacteristic(MNGP2_CAN_UUID)
            if (gatt === ownGatt && notifying && callback != null && characteristic != null) {
                @Suppress("DEPRECATION")
                characteristic.value = bytes
                callback.onCharacteristicChanged(ownGatt, characteristic, bytes)
            }
        }, delayMs)
    }

    companion object {
        const val BROADCAST_INTERVAL_MS = 500L
        const val CONNECT_LATENCY_MS = 100L

        /**
         * Lets the app see these bridges: Bluetooth on, its permissions granted, each bridge named
         * and in the scan results of the context's adapter (each context has its own), each
         * connection to it answered by it.
         */
        fun install(context: Context, bridges: List<SimulatedBridge>) {
            shadowOf(context.applicationContext as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            for (bridge in bridges) {
                val device = adapter.getRemoteDevice(bridge.address)
                shadowOf(device).setName(bridge.advertisedName)
                shadowOf(device).setGattConnectionInterceptor { bridge.onNewConnection(it) }
                shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, bridge.rssi, 0L))
            }
        }

        /** Two bridges, each with its own bus, of models that MidniteDeviceRegistry knows. */
        fun sampleBridges() = listOf(
            SimulatedBridge("00:11:22:33:44:01", "MNGP2-Garage", -48, listOf(
                SimulatedCanDevice(busId = 5, type = 20, variant = 1, uuid = 0x1A2B3C01, name = "MNGP2 Garage",
                    version = intArrayOf(25, 6, 1, 0)),
                SimulatedCanDevice(busId = 12, type = 48, variant = 1, uuid = 0x1A2B3C02, name = "Rosie House",
                    version = intArrayOf(25, 1, 2, 0), flashBlocks = 4),
                SimulatedCanDevice(busId = 30, type = 43, variant = 2, uuid = 0x1A2B3C03, name = "Hawkes Roof",
                    version = intArrayOf(24, 11, 3, 0)))),
            SimulatedBridge("00:11:22:33:44:02", "MNGP2-Cabin", -63, listOf(
                SimulatedCanDevice(busId = 9, type = 20, variant = 1, uuid = 0x2B3C4D01, name = "MNGP2 Cabin",
                    version = intArrayOf(26, 1, 1, 0)),
                SimulatedCanDevice(busId = 21, type = 44, variant = 1, uuid = 0x2B3C4D02, name = "Barcelona Shed",
                    version = intArrayOf(25, 3, 4, 0)))))
    }
}
