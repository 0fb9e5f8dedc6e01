/*
 * Shows an icon button with a QR scanner glyph, scaled to 90%, that calls scanQRCode when tapped.
 */
package com.galvavia.androidcctv.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource

import com.galvavia.androidcctv.R

@Composable
fun ScanQrButton(scanQRCode: () -> Unit) {
    IconButton(onClick = scanQRCode) {
    // With a null contentDescription, screen readers get no label for this button.
    Icon(painter = painterResource(R.drawable.qr_code_scanner_24px), contentDescription = null, modifier = Modifier.scale(0.9f))
    }
}
