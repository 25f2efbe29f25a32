/*
 * Holds five fixed screen identifier strings in one object so every caller shares one spelling.
 */
package com.seldavik.mnble_prod_update.activities

object Routes {
    const val HOME_SCREEN: String = "home_screen"
    const val SETTINGS1_SCREEN: String = "settings1_screen"
    const val SETTINGS2_SCREEN: String = "settings2_screen"
    /**
     * The string value, not the constant's name, is the identifier compared at runtime.
     */
    const val BT_DEVICES_SCREEN: String = "bt_device_list_screen"
    const val CAN_DEVICES_SCREEN: String = "can_device_list_screen"
}
