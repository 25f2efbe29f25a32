/*
 * Holds the composable lambdas for a screen that lists downloaded software, all reading the shared
 * theBluetoothManager singleton. The main lambda checks whether softwareList has entries. If it
 * does, it shows a fetch button and the list. If not, it shows a progress indicator with a status
 * message. The preview lambda first fills that same shared list with samples and then renders
 * SettingsDownloadedSoftwareView.
 */
package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController

import com.seldavik.mnble_prod_update.ble.DownloadedSoftware
import com.seldavik.mnble_prod_update.ble.theBluetoothManager

import java.nio.file.attribute.FileTime

object ComposableSingletonsSettingsDownloadedSoftwareActivityKt {
    /**
     * Typed with a RowScope receiver so it can be passed straight into the Button's content slot.
     */
    internal val fetchNewSoftwareLabelLambda: @Composable RowScope.() -> Unit = {
        Text("Fetch New Software")
    }

    /**
     * With entries it shows the button and the list; with an empty list it shows the waiting view
     * instead.
     */
    internal val fetchNewSoftwareLambda: @Composable () -> Unit = {
        if (theBluetoothManager.softwareList.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Button(
                    onClick = {
                        theBluetoothManager.deleteAllFirmware()
                        theBluetoothManager.initFirmware()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = fetchNewSoftwareLabelLambda
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Adds 80 dp of empty space after the last row.
                LazyColumn(contentPadding = PaddingValues(bottom = 80.dp)) {
                    val softwareList = theBluetoothManager.softwareList
                    // Each row is the entry's toString output.
                    items(softwareList) { software ->
                        Text(text = software.toString())
                    }
                }
            }
        } else {
            // Shown while the software list is still being fetched
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Padding applied after size sits inside the 48 dp box, so the indicator is drawn
                // in 48 − 2×16 = 16 dp.
                CircularProgressIndicator(modifier = Modifier.size(48.dp).padding(16.dp))
                // Status text read from the manager while the list is empty.
                Text(text = theBluetoothManager.mainViewActivityString)
            }
        }
    }

    /**
     * addAll appends three samples to the shared list, so it is non-empty before the view is
     * composed.
     */
    internal val sampleSoftwarePreviewLambda: @Composable () -> Unit = {
        // Sample entries for the preview
        theBluetoothManager.softwareList.addAll(
            listOf(
                DownloadedSoftware(
                    "Acme Power 1 realy really long name of the firmware here",
                    "1.0.1.12",
                    FileTime.fromMillis(System.currentTimeMillis())
                ),
                DownloadedSoftware("Acme Power 2", "7.8.23", FileTime.fromMillis(System.currentTimeMillis())),
                DownloadedSoftware("Acme Power 3", "1.3.2", FileTime.fromMillis(System.currentTimeMillis()))
            )
        )
        SettingsDownloadedSoftwareView(rememberNavController())
    }
}
