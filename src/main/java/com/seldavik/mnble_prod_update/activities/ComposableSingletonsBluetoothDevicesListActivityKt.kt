/*
 * Builds composable lambdas once and keeps them as object fields, so each caller reuses the same
 * lambda instead of making a new one. One lambda calls Greeting2 with a fixed string. The other
 * stacks three BluetoothDeviceView entries in a spaced, centred column. Each sample device is a
 * FoundMNGP2BluetoothDevice whose arguments are wrapped in mutableStateOf holders, apart from one
 * plain Int, so the view receives observable state.
 */
package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldavik.mnble_prod_update.ble.FoundMNGP2BluetoothDevice

/**
 * The three sample devices differ only in some values: the unsigned value (1u to 3u), the Int (1
 * to 3), the address-like string, and the value that drops from -40 to -60. The first device also
 * differs in its version string and its true flag.
 */
object ComposableSingletonsBluetoothDevicesListActivityKt {
    /**
     * Takes no parameters, so every invocation makes the identical Greeting2 call.
     */
    internal val greetingLambda: @Composable () -> Unit = {
        Greeting2("Android")
    }

    // Sample list of three devices laid out in a centered column
    internal val sampleDevicesLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                BluetoothDeviceView(
                    "MNGP2",
                    FoundMNGP2BluetoothDevice(
                        mutableStateOf("MNGP2"), mutableStateOf("MNGP2"), mutableStateOf("25.12.08.00"),
                        mutableStateOf(true), mutableStateOf(1u), mutableStateOf("AA:BB:CC:DD:EE:FF"), 1,
                        mutableStateOf(-40)
                    )
                )
                BluetoothDeviceView(
                    "MNGP2",
                    FoundMNGP2BluetoothDevice(
                        mutableStateOf("MNGP2"), mutableStateOf("MNGP2"), mutableStateOf("24.02.08.00"),
                        mutableStateOf(false), mutableStateOf(2u), mutableStateOf("11:22:33:44:55:66"), 2,
                        mutableStateOf(-50)
                    )
                )
                BluetoothDeviceView(
                    "MNGP2",
                    FoundMNGP2BluetoothDevice(
                        mutableStateOf("MNGP2"), mutableStateOf("MNGP2"), mutableStateOf("24.02.08.00"),
                        mutableStateOf(false), mutableStateOf(3u), mutableStateOf("AA:11:BB:22:CC:33"), 3,
                        mutableStateOf(-60)
                    )
                )
            }
        )
    }
}
