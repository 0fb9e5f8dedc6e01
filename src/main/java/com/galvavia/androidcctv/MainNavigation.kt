/*
 * The entry activity sets up ConfigManager and Logger with itself as context, turns on
 * edge-to-edge drawing, then hands its whole UI to the MainEntry composable.
 */
package com.galvavia.androidcctv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.utils.Logger

class MainNavigation : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConfigManager.initialize(this)
        Logger.init(this)
        enableEdgeToEdge()
        setContent {
            MainEntry()
        }
    }

}
