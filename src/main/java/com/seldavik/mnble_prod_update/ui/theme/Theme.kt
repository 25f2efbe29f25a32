/*
 * SeldaVikTheme always applies the one light scheme below, whatever the system setting.
 */
package com.seldavik.mnble_prod_update.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only primary, secondary and tertiary are set, and lightColorScheme fills every other role with
 * its defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF007AFF),
    secondary = IOSPurple,
    tertiary = IOSPink
)

@Composable
fun SeldaVikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColorScheme, content = content)
}
