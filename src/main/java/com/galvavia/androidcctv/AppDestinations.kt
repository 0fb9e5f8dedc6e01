/*
 * Lists the four navigation destinations, each pairing a route string, a shown label and a
 * Material icon.
 */
package com.galvavia.androidcctv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Preview
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppDestinations(
    val route: String,
    val label: String,
    val icon: ImageVector
) {
    HOME("home", "Home", Icons.Default.Home),
    HUB("hub", "Hub", Icons.Default.Preview),
    /**
     * Named FAVORITES, yet its route is "preview" and its label "Preview".
     */
    FAVORITES("preview", "Preview", Icons.Default.PlayArrow),
    SETTINGS("settings", "Settings", Icons.Default.Settings),

}
