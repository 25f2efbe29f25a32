/*
 * Starts an activity that draws edge to edge and hands its whole Compose tree to
 * settingsAppContent; a greeting composable and its themed preview sit alongside.
 */
package com.seldavik.mnble_prod_update.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composed frame already lays out under the system
        // bars.
        enableEdgeToEdge()
        setContent {
            settingsAppContent()
        }
    }
}

@Composable
fun Greeting7(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview7() {
    // Wrapping in SeldaVikTheme makes the preview render with the app's theme.
    SeldaVikTheme {
        Greeting7("Android")
    }
}
