/*
 * Builds the app's top-level Compose screen: a Scaffold whose top-bar title, subtitle, back arrow
 * and action icons are picked from the current navigation route, around a NavHost that maps each
 * route to the home view or to one of the list and settings screens. Each navigation changes the
 * observed back-stack entry, which recomposes the function so the bar is worked out again for the
 * new route. On first composition, any BLE connection held by theBluetoothManager is torn down.
 * The file also holds package-wide values used elsewhere: a main-thread coroutine scope, a
 * periodic interval, a server API string, the release folder URL, and helpers that check and
 * request the Bluetooth permissions for the running Android version.
 */
package com.seldavik.mnble_prod_update.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.core.app.ActivityCompat

import com.seldavik.mnble_prod_update.R
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.ui.theme.IOSPink
import com.seldavik.mnble_prod_update.ui.theme.IOSPurple
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers


/**
 * A top-level mutable value that starts at zero and can be read and written from anywhere in the
 * package; nothing in this file touches it.
 */
var blescanLastFoundTime = 0L

/**
 * 250 ms, so a task repeated at this interval runs four times a second.
 */
const val PERIODIC_TASK_INTERVAL_MS = 250L


/**
 * Coroutines launched in this scope run on the Android main thread, so they may update UI state
 * directly. The scope is never cancelled here, so it lasts as long as the process.
 */
val theCoroutineScope = CoroutineScope(Dispatchers.Main)

/**
 * This value is passed to requestRelevantBluetoothPermissions as requestCode. The activity's
 * permission-result callback matches on it to recognise the response.
 */
const val PERMISSION_REQUEST_CODE = 1

/**
 * A fixed string shown next to URL_BASE on the home-screen button.
 */
const val SERVER_API = "20251208"

/**
 * The release folder that the device map, the release map and the packages are fetched from. The
 * setting mnble.url_base points it elsewhere, such as at the stand-in release server.
 */
val URL_BASE: String
    get() = System.getProperty("mnble.url_base") ?: "https://downloads.example/release/"

/** The permissions that BleManager.hasRequiredPermissions checks, for this Android version. */
private fun bluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12 (API 31), scanning and connecting need the runtime permissions
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT; fine location is requested along with them.
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        // Earlier versions use the install-time permissions BLUETOOTH and BLUETOOTH_ADMIN instead.
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

/**
 * Returns true only when every permission for this SDK level is granted; a single denied entry
 * makes it false.
 */
fun hasRequiredBluetoothPermissions(context: Context): Boolean =
    bluetoothPermissions().all {
        ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

fun requestRelevantBluetoothPermissions(activity: Activity, requestCode: Int) {
    // All the permissions are requested in one system dialog. The answer arrives later,
    // asynchronously, in the activity's onRequestPermissionsResult with the same requestCode, so
    // this call returns before the user decides.
    ActivityCompat.requestPermissions(activity, bluetoothPermissions(), requestCode)
}

/**
 * A package-wide flag that starts false; this file never reads or sets it.
 */
var wantToStartBTSCan = false




@Composable
fun DrawMainActivity(modifier: Modifier = Modifier) {

    // The controller is remembered, so it and its back stack survive recompositions of this
    // function.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is null before the NavHost has set up its graph, and the title then falls through
    // to the else branch.
    val currentRoute = backStackEntry?.destination?.route
    // For example, after HOME → SETTINGS1 → SETTINGS2 there is an entry below the top one, so the
    // back arrow shows; on HOME alone there is none.
    val canGoBack = navController.previousBackStackEntry != null

    // Tear down any existing BLE connection once, when the app's content first enters
    // composition; a recomposition (a route change) keeps the connection the user has just opened.
    LaunchedEffect(Unit) {
        if (theBluetoothManager.connectedDevice != null) {
            // The property is read into a local because a smart cast can't apply to a mutable
            // property of another object.
            val device = theBluetoothManager.connectedDevice!!
            theBluetoothManager.teardownConnection(device)
            // The field is cleared after teardown so that later checks of connectedDevice, here
            // and in other screens, see no device.
            theBluetoothManager.connectedDevice = null
        }
    }

    // Top-bar visibility
    var isTopBarVisible = true

    // Scaffold with animated top bar
    var contentInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
    
    // With zero content insets, the Scaffold adds no system-bar padding to innerPadding, only the
    // space taken by the top bar.
    Scaffold(
        topBar = {
            AnimatedVisibility(
                visible = isTopBarVisible,
                enter = slideInVertically(initialOffsetY = { -it }),
                exit  = slideOutVertically(targetOffsetY = { -it })
            ) {
                // A title for each route registered below. Any other route, home_screen
                // included, shows a single-space title.
                val navTitle = when (currentRoute) {
                    Routes.SETTINGS1_SCREEN   -> "Settings"
                    Routes.BT_DEVICES_SCREEN         -> "Bluetooth Devices"
                    // Both settings routes share the title "Settings"; only the action icon below
                    // tells them apart.
                    Routes.SETTINGS2_SCREEN   -> "Settings"
                    Routes.CAN_DEVICES_SCREEN       -> "CAN Devices"
                    else                 -> " "
                }

                CenterAlignedTopAppBar(
                    title = {
                        Column(
                            verticalArrangement = Arrangement.Top,
                                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(text = navTitle)
                            // The subtitle says what a card tap does on each list screen; other
                            // routes show only the title.
                            if (currentRoute == Routes.BT_DEVICES_SCREEN) {
                                Text("Tap Device Card to Connect",
                                    style = MaterialTheme.typography.bodySmall)
                            }

                            if (currentRoute == Routes.CAN_DEVICES_SCREEN) {
                                Text("Tap Device Card to Update",
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    navigationIcon = {
                        if (canGoBack) {
                            // navigateUp pops the current entry, returning to the screen that
                            // navigated here.
                            IconButton(
                                onClick = { navController.navigateUp() }

                            ) {
                                Icon(
                                    imageVector = Icons.Default.ArrowBack,
                                    contentDescription = "Back"
                                )
                            }
                        }
                    },
                    actions = {
                        if (currentRoute == Routes.HOME_SCREEN) {
                            // The settings icon appears only on the home route.
                            IconButton(
                                onClick = { navController.navigate(Routes.SETTINGS1_SCREEN) }
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Settings,
                                    contentDescription = "Settings"
                                )
                            }
                        }
                        if (currentRoute == Routes.SETTINGS1_SCREEN) {
                            // On SETTINGS1 the refresh icon pushes SETTINGS2, which shows the
                            // fetch view; going back returns to SETTINGS1.
                            IconButton(
                                onClick = { navController.navigate(Routes.SETTINGS2_SCREEN) }
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = "Fetch New Software"
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor          = MaterialTheme.colorScheme.primary,
                        navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                        titleContentColor          = MaterialTheme.colorScheme.onPrimary,
                        actionIconContentColor     = MaterialTheme.colorScheme.onPrimary
                    )
                )
            }
        },
        contentWindowInsets = contentInsets

    ) { innerPadding ->
        // NavHost with content below top bar
        NavHost(
            navController   = navController,
            startDestination= Routes.HOME_SCREEN,
            modifier        = Modifier.padding(innerPadding)
        ) {
            // HOME
            composable(Routes.HOME_SCREEN) {
                // The home column stacks the logo, the BLE status label and the button, separated
                // by weighted spacers.
                Column(modifier = Modifier.fillMaxSize()) {
                    // logo
                    Image(
                        painter            = painterResource(R.drawable.midnite_solar),
                        contentDescription = "Midnite Solar Logo",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.2f)
                            .align(Alignment.CenterHorizontally)
                            .padding(horizontal = 20.dp, vertical = 40.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                brush = Brush.linearGradient(
                                    colors = listOf(IOSPink, IOSPurple)
                                )
                            )
                            .padding(16.dp)
                    )

                    // The three spacers each have weight 1f, so the height left over after the
                    // logo, label and button is split into equal thirds. Reading the label from
                    // theBluetoothManager.mainViewActivityString means it shows whatever that
                    // string holds at each composition.
                    Spacer(modifier = modifier.weight(1f))

                    // BLE label
                    Text(
                        theBluetoothManager.mainViewActivityString,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )

                    Spacer(modifier = modifier.weight(1f))

                    // button to the Bluetooth device list
                    Button(
                        onClick = { navController.navigate(Routes.BT_DEVICES_SCREEN) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp)
                            .align(Alignment.CenterHorizontally)
                            .padding(16.dp)
                    ) {
                        // The button tapped to open the Bluetooth device list shows the server API
                        // string and the base URL. URL_BASE is a getter that reads the system
                        // property again at each composition.
                        Text(
                            text = "Server API: $SERVER_API URL_BASE: $URL_BASE",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    Spacer(modifier = modifier.weight(1f))
                }
            }

            // BLUETOOTH LIST
            composable(Routes.BT_DEVICES_SCREEN) {

                // The list screens receive navController so they can push further routes
                // themselves.
                BTDevicesListScreen(navController)
            }

            composable(Routes.CAN_DEVICES_SCREEN) {

                // This route is reached from inside the screens rather than from a top-bar action,
                // and it shows the "Tap Device Card to Update" subtitle.
                CANDevicesListView(navController)
            }

            // SETTINGS1
            composable(Routes.SETTINGS1_SCREEN) {

                // SETTINGS1 shows the downloaded-software view; its top-bar refresh action leads
                // to SETTINGS2.
                SettingsDownloadedSoftwareView(navController)

            }

            // SETTINGS2
            composable(Routes.SETTINGS2_SCREEN) {
                // SETTINGS2 directly invokes the fetchNewSoftwareLambda composable held by
                // ComposableSingletonsSettingsDownloadedSoftwareActivityKt.
                ComposableSingletonsSettingsDownloadedSoftwareActivityKt.fetchNewSoftwareLambda()
            }
        }
    }
}

/**
 * The preview is drawn in a 200 by 400 dp frame with no background.
 */
@Preview(showBackground = false, widthDp = 200, heightDp = 400,
    name = "Main View Preview")
@Composable
fun MainActivityPreview() {
    // The theme wraps an empty content block.
    SeldaVikTheme {
    }
}
