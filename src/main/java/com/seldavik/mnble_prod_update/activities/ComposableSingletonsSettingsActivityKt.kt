package com.seldavik.mnble_prod_update.activities

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldavik.mnble_prod_update.ui.theme.SeldaVikTheme

/**
 * Scaffold content lambda that receives innerPadding and delegates to Greeting7.
 */
internal val settingsScaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
    Greeting7(name = "Android", modifier = Modifier.padding(innerPadding))
}

/**
 * Main scaffold composable lambda that creates the Scaffold with content.
 */
internal val settingsScaffold: @Composable () -> Unit = {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        content = settingsScaffoldContent
    )
}

/**
 * Main app content lambda that wraps the scaffold in the theme.
 */
internal val settingsAppContent: @Composable () -> Unit = {
    SeldaVikTheme(content = settingsScaffold)
}

/**
 * Preview composable lambda.
 */
internal val settingsPreview: @Composable () -> Unit = {
    Greeting7("Android")
}
