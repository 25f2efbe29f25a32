package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

/**
 * Scaffold content lambda that receives innerPadding and delegates to DrawMainActivity.
 */
internal val mainScaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
    DrawMainActivity(modifier = Modifier.padding(innerPadding))
}

/**
 * Main scaffold composable lambda that creates the Scaffold with content.
 */
internal val mainScaffold: @Composable () -> Unit = {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        content = mainScaffoldContent
    )
}

/**
 * Main app content lambda that wraps the scaffold in the theme.
 */
internal val mainAppContent: @Composable () -> Unit = {
    SeldaVikTheme(content = mainScaffold)
}

/**
 * Back button icon lambda - directly calls Icon with ArrowBack.
 */
internal val backButtonIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

/**
 * Settings button icon lambda - directly calls Icon with Settings.
 */
internal val settingsButtonIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Settings, "Settings")
}

/**
 * Scan button label lambda - directly calls Text with the button label.
 */
internal val scanButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Scan for Devices")
}

/**
 * Preview composable lambda.
 */
internal val mainActivityPreview: @Composable () -> Unit = {
    DrawMainActivity()
}
