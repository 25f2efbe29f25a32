/*
 * Effect result whose dispose clears FLAG_KEEP_SCREEN_ON from the window; with a null window it
 * does nothing.
 */
package com.seldavik.mnble_prod_update.activities

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
