/*
 * Names the steps of a CAN sequence: discovery queries, firmware-transfer steps, an idle state and
 * a discovery-done state.
 */
package com.seldavik.mnble_prod_update.ble

enum class CanState {
    canDiscoveryGetBusID,
    canDiscoveryGetMAC,
    canDiscoveryGetUUID,
    canDiscoveryGetName1,
    canDiscoveryGetName2,
    canDiscoveryGetFirmwareVersion,
    canFirmwareTransferRequestSlot,
    canFirmwareTransferRequestSlotResponse,
    canFirmwareTransferHeaderResponse,
    canFirmwareTransferSendBlock,
    canIdle,
    canDiscoveryDone
}
