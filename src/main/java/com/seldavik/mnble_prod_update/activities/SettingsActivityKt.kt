@file:JvmName("SettingsActivityKt")

package com.seldavik.mnble_prod_update.activities

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

/**
 * The caller's modifier goes straight to Text, and the default adds nothing.
 */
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
    // The theme wrapper gives the preview the app's styling.
    SeldaVikTheme {
        Greeting7("Android")
    }
}
