/*
 * Launches the app by making CocktailMixologyApp this activity's Compose content.
 */
package com.example.monitorbar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent so the UI draws under the system bars.
        enableEdgeToEdge()
        setContent {
            CocktailMixologyApp()
        }
    }
}
