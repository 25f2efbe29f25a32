/*
 * Two named colors, shared by the color scheme and the logo gradient.
 */
package com.seldavik.mnble_prod_update.ui.theme

import androidx.compose.ui.graphics.Color

val IOSPink = Color(0xFFFF2D55)
val IOSPurple = Color(0xFFAF52DE)
