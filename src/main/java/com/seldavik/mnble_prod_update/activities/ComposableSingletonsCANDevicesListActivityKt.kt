/*
 * Holds the activity's composable content as reusable lambdas for its screen, previews and dialog
 * buttons. themeLambda wraps scaffoldLambda, which passes its inner padding to
 * paddedGreetingLambda. The dialog lambdas read the update progress and the selected device from
 * the shared theBluetoothManager. Each field is a var, so assigning a new lambda changes what
 * later compositions that use it draw.
 */
package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController

import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

@Suppress("FunctionName")
internal object ComposableSingletonsCANDevicesListActivityKt {
  /**
   * Scaffold calls this with its inner padding, so applying it keeps the greeting clear of any
   * bars the scaffold reserves.
   */
  internal var paddedGreetingLambda: @Composable ((paddingValues: PaddingValues) -> Unit) =
      { paddingValues: PaddingValues ->
      Greeting3(
        name = "Android",
        modifier = Modifier.padding(paddingValues)
      ) 
      }

  internal var scaffoldLambda: @Composable (() -> Unit) = { 
      Scaffold(
        modifier = Modifier.fillMaxSize(),
        content = paddedGreetingLambda
      )
      }

  internal var themeLambda: @Composable (() -> Unit) = { 
      SeldaVikTheme(
        content = scaffoldLambda
      )
        }

  internal var greetingLambda: @Composable (() -> Unit) = { 
      Greeting3("Android")
      }

  /**
   * The label depends on progress at composition time. For example, 0.4 shows "Cancel", while 1.0
   * or more shows "Done".
   */
  internal var cancelOrDoneButtonLambda: @Composable (RowScope.() -> Unit) = {
      if (theBluetoothManager.firmwareUpdateProgress < 1.0) {
        Text(text = "Cancel")
      } else  {
        Text(text = "Done")
      } 
      }

  internal var dismissButtonLambda: @Composable (RowScope.() -> Unit) = {
      Text(text = "Dismiss")
        }

  internal var confirmButtonLambda: @Composable (RowScope.() -> Unit) = {
      Text(text = "Confirm")
        }

  internal var cancelButtonLambda: @Composable (RowScope.() -> Unit) = {
      Text(text = "Cancel")
        }

  internal var updateProgressLambda: @Composable (() -> Unit) = { 
      UpdateProgressView()
      }

  internal var updateErrorLambda: @Composable (() -> Unit) = { 
      UpdateErrorView()
      }

  /**
   * Name and version are read from theBluetoothManager each time this composes.
   */
  internal var confirmUpdateLambda: @Composable (() -> Unit) = { 
      ConfirmUpdateView(
        name = theBluetoothManager.selectedCanDeviceName,
        version = theBluetoothManager.selectedCanDeviceVersionToInstall
      )
      }

  /**
   * remember keeps one locally created BluetoothManager across recompositions. It is not
   * theBluetoothManager.
   */
  internal var canDevicesListLambda: @Composable (() -> Unit) = { 
      val ble = remember { BluetoothManager() }
      // Runs once when first composed
      LaunchedEffect(
        key1 = Unit,
      )
      {
        ble.startScan()
      }
      CANDevicesListView(rememberNavController())
      }

  /**
   * Builds the same list view without starting a scan.
   */
  internal var previewCanDevicesListLambda: @Composable (() -> Unit) = { 
      val ble = remember { BluetoothManager() }
      CANDevicesListView(rememberNavController())
      }
}
