/*
 * Names the timer states that pair with the discovery and firmware-transfer steps, plus states for
 * idle, setting a filter, removing a filter and transfer done.
 */
package com.seldavik.mnble_prod_update.ble

enum class CanTimerState {
    canTimerIdle,
    canTimerDiscoveryGetMAC,
    canTimerDiscoveryGetUUID,
    canTimerDiscoveryGetName1,
    canTimerDiscoveryGetName2,
    canTimerDiscoveryGetFirmwareVersion,
    canTimerFirmwareTransferRequestSlot,
    canTimerFirmwareTransferRequestSlotResponse,
    canTimerFirmwareTransferHeaderResponse,
    canTimerFirmwareTransferSendBlock,
    canTimerSetFilter,
    canTimerRemoveFilter,
    canTimerFirmwareTransferDone
}
