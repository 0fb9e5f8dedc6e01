package com.galvavia.androidcctv.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.models.HubConfig
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.utils.QRCodeScanner
import com.galvavia.androidcctv.viewmodels.HubViewModel

/**
 * The hub: the other cameras watched by this phone, their status, and a form to add one.
 */
@Composable
fun HubScreen(modifier: Modifier = Modifier, viewModel: HubViewModel = viewModel()) {
    val context = LocalContext.current
    val summary by viewModel.summaryInfoText.observeAsState("")
    val cameras by viewModel.cameras.observeAsState(emptyList())
    var cameraName by rememberSaveable { mutableStateOf("") }
    var cameraUrl by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // Saved with the screen's state, so coming back to the hub does not start a second loop.
    var monitoring by rememberSaveable { mutableStateOf(false) }

    DisposableEffect(Unit) {
        ServiceStatusManager.hubStatus(true)
        onDispose { ServiceStatusManager.hubStatus(false) }
    }
    LaunchedEffect(Unit) {
        if (!monitoring) {
            monitoring = true
            viewModel.startMonitoringCameras()
        }
    }

    val scanQRCode = QRCodeScanner.rememberQRScannerLauncher(
        onScanSuccess = { scannedText ->
            val url = QRCodeScanner.extractCameraUrl(scannedText)
            if (url != null) {
                cameraUrl = url
                message = null
            } else {
                message = "No camera URL in the QR code"
            }
        },
        onScanError = { error -> message = error }
    )

    Column(
        modifier = modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(summary)
        cameras.forEach { camera ->
            CameraRow(
                camera = camera,
                onOpen = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(camera.getWebInterfaceURL())))
                    } catch (e: ActivityNotFoundException) {
                        message = "No browser to open ${camera.getWebInterfaceURL()}"
                    }
                }
            )
        }

        Text("Add camera", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(value = cameraName, onValueChange = { cameraName = it }, label = { Text("Camera name") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = cameraUrl, onValueChange = { cameraUrl = it }, label = { Text("Camera URL") })
            Row(Modifier.clickable(onClick = scanQRCode), verticalAlignment = Alignment.CenterVertically) {
                ScanQrButton(scanQRCode)
                Text("Scan QR")
            }
        }
        Button(onClick = {
            if (!QRCodeScanner.isValidCameraUrl(cameraUrl)) {
                message = "Invalid camera URL: $cameraUrl"
            } else {
                ConfigManager.addCamera(HubConfig.ConnectedCamera().createNewCameraWithParsedUrl(cameraName, cameraUrl))
                message = "Camera $cameraName added"
                cameraName = ""
                cameraUrl = ""
            }
        }) { Text("Add") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun CameraRow(camera: HubConfig.ConnectedCamera, onOpen: () -> Unit) {
    val menuExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(camera.name, style = MaterialTheme.typography.titleSmall)
            Text(camera.getWebInterfaceURL(), style = MaterialTheme.typography.bodySmall)
        }
        // The label's colours are meant for a primary or error surface.
        val labelBackground = if (camera.isOnline) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        Box(Modifier.background(labelBackground, RoundedCornerShape(4.dp))) {
            CameraStatusLabel(camera)
        }
        Box {
            IconButton(onClick = { menuExpanded.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Menu of ${camera.name}")
            }
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                DeleteMenuItem(onDelete = { ConfigManager.removeCamera(camera.id) }, expanded = menuExpanded)
            }
        }
    }
}
