/*
 * Shows a settings screen that lists the downloaded software files held in
 * theBluetoothManager.softwareList, one row per file with its name, download time and version.
 * SettingsDownloadedSoftwareView builds a scaffold whose back arrow calls navigateUp, then a lazy
 * list whose single item draws a heading and either a "none" message or one SoftwareRow per entry.
 * While that list content is built, it launches retrieveDownloadedSoftware on the IO dispatcher.
 * The screen itself only reads the shared softwareList, so what it shows is whatever that list
 * holds when it composes. SoftwareRow turns each entry's FileTime into text through
 * formatFileTimeToLocaleString. The two previews fill or clear that same shared list before
 * drawing the screen.
 */
package com.seldavik.mnble_prod_update.activities

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.seldavik.mnble_prod_update.R
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme
import com.seldavik.mnble_prod_update.ble.DownloadedSoftware
import com.seldavik.mnble_prod_update.ble.theBluetoothManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.nio.file.attribute.FileTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Takes a NavController only so the top bar's back arrow can pop this screen; all other content
 * comes from theBluetoothManager.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDownloadedSoftwareView(navController: NavController)
{
    SeldaVikTheme {
        // Padding around the content
        val mainVerticalPadding = 20.dp/2

        // mainVerticalPadding works out to 20 dp / 2 = 10 dp. It is applied to the start, end and
        // bottom of the box and to every side of the list, while the top edge relies on the
        // scaffold's innerPadding.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            stringResource(R.string.title_downloaded_software),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { navController.navigateUp() }) {
                            Icon(
                            Icons.AutoMirrored.Filled.ArrowBack, // Material icon
                            contentDescription = "Back"
                            )
                        } },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                )
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(start = mainVerticalPadding, end = mainVerticalPadding, bottom = mainVerticalPadding),
                contentAlignment = Alignment.Center
            ) {
                // The Surface composable allows us to define the background color and shape
                Surface(
                    modifier = Modifier.fillMaxWidth(),    // Match parent width
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    // Remembered so the list's scroll position survives recomposition.
                    val listState = rememberLazyListState()
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(mainVerticalPadding),
                        state = listState,
                    ) {
                        // A new scope on the IO dispatcher is created each time this content block
                        // runs, so the retrieval call runs off the main thread. Nothing here waits
                        // for it or reads its return value.
                        val scope = CoroutineScope(context = Dispatchers.IO)

                        scope.launch {
                            theBluetoothManager.retrieveDownloadedSoftware()
                        }

                        // The whole file section is one lazy item, so the LazyColumn holds a
                        // single entry. Scrolling through many files is handled by the inner
                        // verticalScroll, not by the lazy list.
                        item()
                        {
                            // Caps the section at 200 dp tall, inside a 10 dp margin. Once the
                            // heading plus rows at 5 dp spacing exceed that height, the rest is
                            // reached by scrolling the inner column.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(all = 10.dp)
                                    .heightIn(max=200.dp), // Limit the height of the file section
                            ) {
                                // Padding comes before background in the modifier chain, so the 24
                                // dp sits outside the coloured area as a margin rather than inside
                                // it as an inset. Rows past the 200 dp are reached by scrolling.
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(all = 24.dp)
                                        .background(MaterialTheme.colorScheme.primaryContainer)
                                        .verticalScroll(rememberScrollState()),

                                    // The Column uses verticalArrangement to manage the vertical spacing/position
                                    verticalArrangement = Arrangement.spacedBy(5.dp),
                                    horizontalAlignment = Alignment.Start
                                )
                                {
                                    // The heading is drawn in both branches, above either the
                                    // empty message or the rows.
                                    Text(
                                        modifier = Modifier.fillMaxWidth(),
                                        text = stringResource(R.string.heading_software_files),
                                        style = MaterialTheme.typography.titleLarge,
                                        textAlign = TextAlign.Start,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer
                                    )

                                    // Reads the shared list directly, so the branch follows its
                                    // current contents. For example, after the empty preview
                                    // clears it, only the message appears; after the other preview
                                    // adds two entries, two rows appear.
                                    val software = theBluetoothManager.softwareList
                                    if(software.isEmpty())
                                    {
                                        Text(
                                            modifier = Modifier.fillMaxWidth(),
                                            text = stringResource(R.string.no_software_downloaded),
                                            textAlign = TextAlign.Left,
                                            style = MaterialTheme.typography.bodyLarge,
                                            color = MaterialTheme.colorScheme.onPrimaryContainer
                                        )
                                    }
                                    else
                                    {
                                        // One row per entry, in list order, each separated by the
                                        // 5 dp spacing of the parent column.
                                        software.forEach { fileInfo ->
                                            SoftwareRow(fileInfo)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Needs API 26 because java.time and FileTime.toInstant are used. The result depends on both the
 * device's default locale and its default time zone, so the same file can read differently on two
 * devices.
 */
@RequiresApi(Build.VERSION_CODES.O)
fun formatFileTimeToLocaleString(fileTime: FileTime): String {
    // For instance, FileTime.fromMillis(123456789) is 1 day, 10 h, 17 min and 36.789 s after the
    // epoch. In a UTC zone this resolves to 2 January 1970, 10:17, which is then printed in the
    // locale's short date-and-time pattern.
    return try {
        // Convert FileTime to an Instant (a moment in time)
        val instant = fileTime.toInstant()

        // Get the device's default Locale
        val locale = Locale.getDefault()

        // Create a formatter for a short date/time in that locale
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(locale)

        // Resolve the instant in the device's time zone
        val dateTime = instant.atZone(ZoneId.systemDefault())

        // Format and return the result
        formatter.format(dateTime)
    } catch (e: Exception) {
        // Handle potential conversion errors
        "--/--/--"
    }
}

/**
 * Lays out one entry with the name and date stacked on the left and the version pushed to the
 * right edge by SpaceBetween. Top alignment keeps the version level with the name.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@RequiresApi(35)
@Composable
fun SoftwareRow(software: DownloadedSoftware)
{
    Row(
        modifier = Modifier.fillMaxWidth(),
        // Use horizontalArrangement to push the two elements apart
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // --- Section 1: Left Element (Name and Date) ---
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name takes 70% of the width offered to the column, leaving the rest for the
            // version. A longer name stays on one line and is cut with an ellipsis.
            Text(
                software.name,
                modifier = Modifier
                    .fillMaxWidth(0.7f),
                style = MaterialTheme.typography.titleSmallEmphasized,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The date uses the default width and wraps if needed; only the name is clipped.
            Text(
                formatFileTimeToLocaleString(software.dateDownloaded),
                color = MaterialTheme.colorScheme.onSurfaceVariant, // Subtle color for metadata
                style = MaterialTheme.typography.bodySmall
            )
        }

        // --- Section 2: Right Element (Version) ---
        Text(
            software.version,
            style = MaterialTheme.typography.bodyMediumEmphasized
        )
    }
}

/**
 * Appends two sample entries to the shared list before the view reads it. This ordering is what
 * makes the screen take the non-empty branch and show two rows.
 */
@RequiresApi(34)
@Preview(showBackground = true)
@Composable
fun SettingsDownloadedSoftwareWithFilesPreview()
{
    SeldaVikTheme {
        // FileTime.fromMillis takes milliseconds since the epoch, so 123456789 and 1234567890 give
        // dates about 1.4 and 14.3 days after it.
        theBluetoothManager.softwareList.add(
            DownloadedSoftware("AAAAAAAAAAAAAAAAAA",
                "V1.0.0",
                FileTime.fromMillis(123456789)))

        theBluetoothManager.softwareList.add(
            DownloadedSoftware("BBBBBBBBBBBBBBBBBB",
                "V1.0.0",
                FileTime.fromMillis(1234567890)))
        SettingsDownloadedSoftwareView(rememberNavController())
    }
}

/**
 * The view applies SeldaVikTheme itself, so this preview does not need to wrap it.
 */
@Preview(showBackground = true)
@Composable
fun SettingsDownloadedSoftwareEmptyPreview()
{
    // Emptying the shared list first makes the view show the "no software downloaded" message
    // instead of rows.
    theBluetoothManager.softwareList.clear()
    SettingsDownloadedSoftwareView(rememberNavController())
}
