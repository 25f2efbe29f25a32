package com.seldavik.mnble_prod_update.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so content draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            settingsAppContent()
        }
    }
}
