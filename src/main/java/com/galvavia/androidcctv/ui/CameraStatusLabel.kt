/*
 * Renders a small bold label reading ONLINE or OFFLINE for a connected camera, picking both the
 * word and its color from the single isOnline flag.
 */
package com.galvavia.androidcctv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvavia.androidcctv.models.HubConfig

@Composable
fun CameraStatusLabel(camera: HubConfig.ConnectedCamera) {
    val statusText = if (camera.isOnline) "ONLINE" else "OFFLINE"
    // onPrimary and onError are theme colors meant for content drawn on primary and error
    // surfaces, so the label's contrast depends on the background the caller draws.
    val statusColor = if (camera.isOnline) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onError

    Text(
        text = statusText, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = statusColor,
        style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold
    )
}
