/*
 * Lists connection lifecycle stages, from not started through scanning, connecting and connected
 * work, to disconnected and idle.
 */
package com.seldavik.mnble_prod_update.ble

enum class BluetoothState {
    bluetoothNotStared,
    bluetoothScanning,
    bluetoothFoundNothing,
    bluetoothFoundDevice,
    bluetoothConnecting,
    bluetoothConnected,
    bluetoothConnectedCollectingCANInfo,
    bluetoothConnectedDoingFirmwareUpdate,
    bluetoothDisconnected,
    bluetoothIdle
}
