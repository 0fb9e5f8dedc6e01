package com.galvavia.androidcctv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvavia.androidcctv.utils.ImageScaler
import com.galvavia.androidcctv.viewmodels.SettingsViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Edits every parameter of SettingsViewModel.saveConfiguration, starting from the current config.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier, viewModel: SettingsViewModel = viewModel()) {
    val context = LocalContext.current
    val config = viewModel.currentConfig.observeAsState().value
    val resolutions by viewModel.supportedResolutions.observeAsState(emptyList())
    val saveSuccess by viewModel.saveSuccess.observeAsState(false)
    val errorMessage by viewModel.errorMessage.observeAsState()

    LaunchedEffect(Unit) {
        viewModel.loadSupportedResolutions(context)
        // The capabilities just loaded (brightness range among them) are now in ConfigManager.
        viewModel.loadConfiguration()
    }
    LaunchedEffect(saveSuccess) {
        if (saveSuccess) {
            delay(2000)
            viewModel.resetSaveSuccess()
        }
    }
    if (config == null) return

    val camera = config.cameraSettings
    val video = config.videoSettings
    val stream = config.streamSettings
    val advanced = config.advancedSettings
    val resolution = remember(config) { mutableStateOf(video.resolution) }
    val quality = remember(config) { mutableStateOf(video.quality.toString()) }
    val frameRate = remember(config) { mutableStateOf(video.fps.toString()) }
    val cameraIp = remember(config) { mutableStateOf(camera.ip) }
    val port = remember(config) { mutableStateOf(camera.port.toString()) }
    val authEnabled = remember(config) { mutableStateOf(camera.authEnabled) }
    val username = remember(config) { mutableStateOf(camera.username) }
    val password = remember(config) { mutableStateOf(camera.password) }
    val bufferSize = remember(config) { mutableStateOf(stream.bufferSize.toString()) }
    val timeout = remember(config) { mutableStateOf(stream.timeout.toString()) }
    val autoReconnect = remember(config) { mutableStateOf(advanced.autoReconnect) }
    val enableAudio = remember(config) { mutableStateOf(advanced.enableAudio) }
    val rotation = remember(config) { mutableStateOf(advanced.rotation.toString()) }
    var brightness by remember(config) { mutableStateOf(camera.brightnessValue.toFloat()) }
    val motionDetection = remember(config) { mutableStateOf(video.motionDetection) }
    val motionSensitivity = remember(config) { mutableStateOf(video.motionSensitivity.toString()) }
    val recordVideo = remember(config) { mutableStateOf(video.recordVideo) }
    val minutesPerFile = remember(config) { mutableStateOf(video.recordMinutesPerFile.toString()) }
    val scalingPreset = remember(config) { mutableStateOf(video.getImageScalingPreset().name) }

    Column(
        modifier = modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        ChoiceField("Resolution", resolution, resolutions)
        NumberField("Quality", quality)
        NumberField("Frame rate", frameRate)
        SettingField("Camera IP", cameraIp)
        NumberField("Port", port)
        SwitchField("Authentication", authEnabled)
        SettingField("Username", username)
        SettingField("Password", password, isPassword = true)
        NumberField("Buffer size", bufferSize)
        NumberField("Timeout", timeout)
        SwitchField("Auto reconnect", autoReconnect)
        SwitchField("Audio", enableAudio)
        ChoiceField("Rotation", rotation, listOf("0", "90", "180", "270"))
        Text("Brightness: ${brightness.roundToInt()}")
        val brightnessRange = camera.brightnessMin..camera.brightnessMax
        if (brightnessRange.last > brightnessRange.first) {
            Slider(
                value = brightness.coerceIn(brightnessRange.first.toFloat(), brightnessRange.last.toFloat()),
                onValueChange = { brightness = it },
                valueRange = brightnessRange.first.toFloat()..brightnessRange.last.toFloat(),
                steps = brightnessRange.last - brightnessRange.first - 1
            )
        }
        SwitchField("Motion detection", motionDetection)
        NumberField("Motion sensitivity", motionSensitivity)
        SwitchField("Recording", recordVideo)
        NumberField("Minutes per file", minutesPerFile)
        ChoiceField("Scaling preset", scalingPreset, ImageScaler.QualityPreset.entries.map { it.name })

        Button(onClick = {
            viewModel.saveConfiguration(
                selectedResolution = resolution.value,
                quality = quality.value.toIntOrNull() ?: video.quality,
                frameRate = frameRate.value.toIntOrNull() ?: video.fps,
                cameraIp = cameraIp.value,
                port = port.value.toIntOrNull() ?: camera.port,
                authEnabled = authEnabled.value,
                username = username.value,
                password = password.value,
                bufferSize = bufferSize.value.toIntOrNull() ?: stream.bufferSize,
                timeout = timeout.value.toIntOrNull() ?: stream.timeout,
                autoReconnect = autoReconnect.value,
                enableAudio = enableAudio.value,
                rotation = rotation.value.toInt(),
                brightness = brightness.roundToInt(),
                brightnessMin = camera.brightnessMin,
                brightnessMax = camera.brightnessMax,
                motionDetection = motionDetection.value,
                motionSensitivity = motionSensitivity.value.toIntOrNull() ?: video.motionSensitivity,
                recordVideoAndAudio = recordVideo.value,
                recordMinutesPerFile = minutesPerFile.value.toIntOrNull() ?: video.recordMinutesPerFile,
                scalingQualityPreset = scalingPreset.value
            )
        }) { Text("Save") }
        if (saveSuccess) Text("Settings saved", color = MaterialTheme.colorScheme.primary)
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun SettingField(label: String, state: MutableState<String>, isPassword: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun NumberField(label: String, state: MutableState<String>) {
    SettingField(label, state, keyboardType = KeyboardType.Number)
}

@Composable
private fun SwitchField(label: String, state: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = state.value, role = Role.Switch, onValueChange = { state.value = it }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = null)
    }
}

@Composable
private fun ChoiceField(label: String, state: MutableState<String>, options: List<String>) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }) { Text("$label: ${state.value}") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    state.value = option
                    expanded = false
                })
            }
        }
    }
}
