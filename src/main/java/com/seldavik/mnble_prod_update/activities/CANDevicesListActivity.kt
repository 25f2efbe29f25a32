/*
 * Hosts the Compose screen for choosing a CAN device and following its firmware update; the state
 * it reads lives on theBluetoothManager. CANDevicesListView shows the device list, or a scanning
 * spinner when there are no devices. Once a popup flag is set, it instead shows one of three
 * dialogs built with PopupView: confirmation, progress or error. Tapping a row (ItemContent)
 * raises the confirmation flag, and Start in ConfirmUpdateView loads the file, starts the upload
 * and switches to the progress flag. A negative firmwareUpdateProgress swaps the progress view for
 * the error view, and KeepScreenOn holds the display awake while these views are composed.
 */
package com.seldavik.mnble_prod_update.activities

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.seldavik.mnble_prod_update.ble.canFirmwareUpdateLoadFile
import com.seldavik.mnble_prod_update.ble.cancelFirmwareUpdate
import com.seldavik.mnble_prod_update.ble.startFirmwareUpload
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

class CANDevicesListActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content then draws behind the system bars; the device list offsets this with bottom
        // padding taken from getNavigationBarHeight.
        enableEdgeToEdge()
        setContent {
            ComposableSingletonsCANDevicesListActivityKt.canDevicesListLambda()
        }
    }

}

/**
 * Keeps the display awake while this composable is in composition. The effect, keyed on Unit, runs
 * once on entry to add FLAG_KEEP_SCREEN_ON, and its onDispose clears the flag on exit. If the
 * context is not an Activity, window is null and both calls do nothing.
 */
@Composable
fun KeepScreenOn() {
    val context = LocalContext.current
    val activity = context as? Activity

    DisposableEffect(Unit) {
        val window = activity?.window
        // Add the flag to keep the screen on
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Clear the flag when the composable leaves the screen
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}


@Composable
fun Greeting3(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview3() {
    SeldaVikTheme {
    }
}

/**
 * Modal shell that is composed only while visible is true; when it turns false, the Dialog leaves
 * composition and closes. The platform's outside-click dismissal is off, and the full-screen gray
 * backdrop takes taps instead, calling onDismissRequest only when dismissOnClick is true. Back
 * press still reaches onDismissRequest through the Dialog.
 */
@Composable
fun PopupView(visible: Boolean,
              onDismissRequest: () -> Unit,
              content: @Composable () -> Unit,
              dismissOnClick: Boolean) {

    if (visible) {
        // Simple Alert-like styling
        val modalWidth = LocalConfiguration.current.screenWidthDp.dp
        // The card is the screen width minus 10 dp, then padded 16 dp on each side plus this 24 dp
        // on top. On a 400 dp screen, the shadowed, clipped card is 358 dp wide and sits 40 dp
        // below the top of its slot.
        val verticalPadding = 24.dp

        // usePlatformDefaultWidth = false lets the dialog window span the whole screen, so the
        // gray backdrop covers it.
        Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {

            // Backdrop
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Gray.copy(alpha = 0.7f))
                    .clickable(enabled = dismissOnClick) { onDismissRequest() }, // Allow click outside to dismiss
                contentAlignment = Alignment.Center
            ) {
                // Modal Content Container
                Surface(
                    modifier = Modifier
                        .width(modalWidth - 10.dp)
                        .wrapContentHeight() // Wrap content height
                        .padding(16.dp)
                        .padding(top = verticalPadding)
                        // Add shadow for elevation effect
                            .shadow(elevation = 4.dp, shape = RoundedCornerShape(12.dp))
                    // Clip to apply rounded corners before background
                    .clip(RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface) {
                    content()
                }
            }
        }
    }
}

/**
 * Progress dialog body; every value it shows comes from theBluetoothManager.
 */
@Composable
fun UpdateProgressView() {
    Column(
        modifier = Modifier
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Initial value only; the RSSI branches below always replace it.
        var rssiColor = Color.hsv(hue = 120f, saturation = 1f, value = 0.5f)
        Text("Update Progress", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        // Progress is clamped to 0..1, so the -1 failure value draws an empty bar instead of an
        // invalid one.
        LinearProgressIndicator(
            progress = {
                theBluetoothManager.firmwareUpdateProgress.coerceIn(0f, 1f)
            },
            modifier = Modifier.fillMaxWidth(), // Give it a width
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
            strokeCap = StrokeCap.Round,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The percentage is truncated: 0.456 shows 45%, and a negative value such as -1 (-100) is
        // raised to 0%.
        Text(text = "${(theBluetoothManager.firmwareUpdateProgress * 100).toInt().coerceAtLeast(0)}%")
        Spacer(modifier = Modifier.height(8.dp))

        // Bands: above -60 is dark green, above -70 is orange, anything lower is red; -60 itself
        // falls to orange and -70 to red.
        if (theBluetoothManager.connectedDeviceRSSI > -60) {
             // Good
            rssiColor = Color.hsv(hue = 120f, saturation = 1f, value = 0.5f)
            } else if (theBluetoothManager.connectedDeviceRSSI > -70) { // Problematic
                rssiColor = Color.hsv(hue = 30f, saturation = 1f, value = 1f)
            } else { // Very Bad
                rssiColor = Color.hsv(hue = 0f, saturation = 1f, value = 1f)
            }

            // Keep screen on while this view is visible
            KeepScreenOn()
            Text(
                text = "RSSI: ${theBluetoothManager.connectedDeviceRSSI}",
                modifier = Modifier.padding(bottom = 8.dp), // Add some padding for separation if needed
                color = rssiColor,
                style = MaterialTheme.typography.bodySmall
            )
        Spacer(modifier = Modifier.height(8.dp))
        // Below 1.0, the ETA line shows, or an 8 dp spacer while the ETA string is empty; at 1.0
        // or more, the completion title replaces it.
        if (theBluetoothManager.firmwareUpdateProgress < 1.0) {
            if (theBluetoothManager.updateETAString.isEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
            } else {
                Text(text = "Estimated Time Remaining: ${theBluetoothManager.updateETAString}")
            }
        } else {
            Text("Update Complete!", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))

        }
        Spacer(modifier = Modifier.height(16.dp))
        // The click always calls cancelFirmwareUpdate before dismissProgressPopup, including after
        // progress reaches 1.0 and the label reads Close.
        TextButton(onClick = {
            theBluetoothManager.cancelFirmwareUpdate()
            theBluetoothManager.dismissProgressPopup() }, colors = ButtonDefaults.textButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) {

            if (theBluetoothManager.firmwareUpdateProgress < 1.0) {
                Text("Cancel Update")
            } else {
                Text("Close")
            }

        }




    }
}

/**
 * Error dialog body, shown by CANDevicesListView when firmwareUpdateProgress is negative; Close
 * only dismisses the popup and offers no retry.
 */
@Composable
fun UpdateErrorView() {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Firmware Update Failed!", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "An error occurred during the update process.")
        Spacer(modifier = Modifier.height(16.dp))
        TextButton(onClick = { theBluetoothManager.dismissProgressPopup() }, colors = ButtonDefaults.textButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) {
            Text("Close")

        }
    }
}

/**
 * Confirmation dialog body; name and version are only displayed, and the buttons act on
 * theBluetoothManager state.
 */
@Composable
fun ConfirmUpdateView(name: String, version: String) {
       Column(
        modifier = Modifier
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
            Text("Confirm Firmware Update", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(16.dp))

            Text("Device: $name", style = MaterialTheme.typography.bodyMediumEmphasized)
            Text("Version to install: $version", style = MaterialTheme.typography.bodyMedium)

            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                // Start loads the firmware file and starts the upload, then shows the progress
                // popup at 0.001 with firmwareUpdateProgressSoFar set to match. Being
                // non-negative, that value makes CANDevicesListView choose the progress view over
                // the error view. The confirmation popup is dismissed last.
                Button(
                    onClick = {
                        theBluetoothManager.canFirmwareUpdateLoadFile()
                        theBluetoothManager.startFirmwareUpload()
                        theBluetoothManager.isFirmwareProgressPopupPresented = true
                        theBluetoothManager.firmwareUpdateProgress = 0.001f
                        theBluetoothManager.firmwareUpdateProgressSoFar = theBluetoothManager.firmwareUpdateProgress
                        theBluetoothManager.dismissConfirmationPopup()
                    },
                   colors = ButtonDefaults.textButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
                ) {
                    Text("Start")
                }
                // Cancel only closes the confirmation; the selected device fields stay as they
                // were.
                Button(
                    onClick = {
                        theBluetoothManager.dismissConfirmationPopup()
                    },
                    colors = ButtonDefaults.textButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
                ) {
                    Text("Cancel")
                }
            }

        }
}

/**
 * Returns the navigation bar height in dp: the platform dimen navigation_bar_height in pixels
 * divided by the system display density, so 126 px at density 2.625 gives 48.0. getIdentifier
 * returns 0 when the dimen is absent, and a null context skips the lookup; either way the result
 * falls back to 24.0.
 */
fun getNavigationBarHeight(context: Context?): Double {
    // Attempt to get the height from resources
    context?.resources?.let { resources ->
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId).toDouble() / Resources.getSystem().displayMetrics.density
        }
    }

    // Fallback to a standard height if the resource cannot be found.
    return 24.0
}

/**
 * Main screen. With no popup flag set, it shows the connected RSSI and either the scanning spinner
 * or the device list; otherwise it shows exactly one popup, with the progress or error popup
 * taking priority over confirmation.
 */
@Composable
fun CANDevicesListView(navController: NavController) {
    val modalWidth = LocalConfiguration.current.screenWidthDp.dp
    KeepScreenOn()
    if (!theBluetoothManager.isFirmwareProgressPopupPresented && !theBluetoothManager.isFirmwareConfirmationPopupPresented) {

        Column(
            modifier = Modifier
                .width(modalWidth)
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Connected RSSI: ${theBluetoothManager.connectedDeviceRSSI}",
                modifier = Modifier.padding(bottom = 16.dp)
            ) // Add some bottom padding
            // Emptiness is judged by numberofcandevices, not by the size of candevices.
            if (theBluetoothManager.numberofcandevices == 0) {
                Spacer(Modifier.weight(1f)) // Pushes the Text down to the vertical center
                Text(text = "Scanning for devices...", modifier = Modifier.padding(top = 16.dp))
                // scale(2f) doubles only the drawn size; layout still reserves the unscaled
                // spinner.
                CircularProgressIndicator(
                    modifier = Modifier
                        .scale(2f)
                        .padding(vertical = 16.dp)
                )
                Spacer(Modifier.weight(1f)) // Pushes it down

            } else {
                // Bottom padding in dp keeps the last rows clear of the navigation bar under
                // edge-to-edge drawing.
                val targetedNavBarHeight = getNavigationBarHeight(theBluetoothManager.theContext)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = targetedNavBarHeight.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by compose_uuid, which must be unique because LazyColumn
                    // rejects duplicate keys. Each row's index is recovered with indexOf, a linear
                    // scan that returns the first equal element.
                    items(
                        theBluetoothManager.candevices,
                        key = { it.compose_uuid }
                    ) { device ->
                        ItemContent(theBluetoothManager.candevices)(this, theBluetoothManager.candevices.indexOf(device))
                    }
                }
            }
        }
    } else {
        if (theBluetoothManager.isFirmwareProgressPopupPresented) {
            // Non-negative progress selects the progress view; the negative failure marker selects
            // the error view.
            if (theBluetoothManager.firmwareUpdateProgress >= 0f) {

                // All three popups pass dismissOnClick = false, so only back press or their own
                // buttons close them.
                PopupView(visible = theBluetoothManager.isFirmwareProgressPopupPresented, onDismissRequest = {
                    theBluetoothManager.dismissProgressPopup()

                }, content = ComposableSingletonsCANDevicesListActivityKt.updateProgressLambda, dismissOnClick = false)
            } else {
                PopupView(visible = theBluetoothManager.isFirmwareProgressPopupPresented, onDismissRequest = {
                    theBluetoothManager.dismissProgressPopup()
                }, content = ComposableSingletonsCANDevicesListActivityKt.updateErrorLambda, dismissOnClick = false)
            }
        } else if (theBluetoothManager.isFirmwareConfirmationPopupPresented) {
            PopupView(visible = theBluetoothManager.isFirmwareConfirmationPopupPresented, onDismissRequest = {
                theBluetoothManager.dismissConfirmationPopup()
            }, content = ComposableSingletonsCANDevicesListActivityKt.confirmUpdateLambda, dismissOnClick = false)
            }
        }
    }


@Preview(showBackground = true)
@Composable
fun CANDevicesListViewWithDevicesPreview() {
    SeldaVikTheme {
    }
}


@Preview(showBackground = true)
@Composable
fun CANDevicesListViewEmptyPreview() {
    SeldaVikTheme {
    }
}
