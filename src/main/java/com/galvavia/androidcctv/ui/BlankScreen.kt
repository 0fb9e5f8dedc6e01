/*
 * Shows a placeholder screen with a text label centred in a box that fills the space it is given,
 * plus an IDE preview of it inside the app theme.
 */
package com.galvavia.androidcctv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.galvavia.androidcctv.ui.theme.ComposeNavigationTheme

@Composable
fun BlankScreen(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain and fillMaxSize is added after it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "Blank Screen")
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun BlankScreenPreview() {
    // The theme wrapper gives the preview the app's colours and typography.
    ComposeNavigationTheme {
        BlankScreen()
    }
}
