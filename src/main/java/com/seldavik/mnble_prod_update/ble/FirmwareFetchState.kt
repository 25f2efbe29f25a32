package com.seldavik.mnble_prod_update.ble

/**
 * Steps of the release-server fetch that MainActivity.firmwareActivityTimer runs.
 */
enum class FirmwareFetchState {
    firmwareFetchNotStared,
    firmwareFetchGetDeviceList,
    firmwareFetchGetFirmwareList,
    firmwareFetchGetFiles,
    firmwareFetchGotAllFiles,
    firmwareFetchTimeout
}
