/*
 * Downloads one file over HTTP into the app's files folder and records it on the main thread.
 * saveFileToInternalStorage copies the stream on the caller's dispatcher. On success, the name and
 * the current time are appended together to firmwareFileList and firmwareFileDateList. A pending
 * release-map download is then marked done, or cleared on failure.
 */
package com.seldavik.mnble_prod_update.ble

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.attribute.FileTime
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadFile1(fileUrl: String) {
    var connection: HttpURLConnection? = null
    try {
        val url = URL(fileUrl)
        connection = url.openConnection() as HttpURLConnection
        connection.connect()

        // Any status other than 200 is thrown and handled by the catch below like any other
        // failure.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Server returned HTTP ${connection.responseCode}: ${connection.responseMessage}")
        }

        val inputStream = connection.inputStream

        // The local name is the URL's last path segment, so .../files/a_b_c_01020304.pkg is saved
        // as a_b_c_01020304.pkg.
        val filename = fileUrl.substringAfterLast("/")

        val localFile = theBluetoothManager.saveFileToInternalStorage(inputStream, filename)

        // Report the download result on the main thread
        withContext(Dispatchers.Main) {
            if (localFile != null) {
                Log.i("BLE","File downloaded successfully to: $localFile")
                if( theBluetoothManager.isDownloadingReleaseMap ) {
                    theBluetoothManager.isDownloadingReleaseMap = false
                    theBluetoothManager.isDownloadedReleaseMap = true
                }
                bFileDownloaded = true
                // A name that is already listed keeps its earlier date even though its file was
                // just replaced.
                if (!(firmwareFileList.contains(filename))) {
                    firmwareFileList.add(filename)

                    val filetime = FileTime.from(Instant.now())
                    firmwareFileDateList.add(filetime)

                }

            } else {
                if( theBluetoothManager.isDownloadingReleaseMap ) {
                    theBluetoothManager.isDownloadingReleaseMap = false
                }
                Log.i("BLE","Failed to download and save the file.")
            }
        }

    } catch (e: Exception) {
        // Report the download error on the main thread
        withContext(Dispatchers.Main) {
            if( theBluetoothManager.isDownloadingReleaseMap ) {
                theBluetoothManager.isDownloadingReleaseMap = false
            }
            Log.i("BLE","Error downloading file: ${e.message}")
        }
    } finally {
        // Runs after both success and failure, releasing the connection.
        connection?.disconnect()
    }
}
