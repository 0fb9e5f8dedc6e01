/*
 * Mirrors the hub configuration held by ConfigManager into two LiveData streams for the UI. On
 * request, it polls each camera's URL and writes reachability back through ConfigManager. The init
 * block starts a collector on viewModelScope that replaces the camera list and summary text each
 * time ConfigManager.hubConfig emits. The polling loop therefore reads whatever list the collector
 * last wrote. Both coroutines end when viewModelScope is cancelled.
 */
package com.galvavia.androidcctv.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.models.HubConfig
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HubViewModel : ViewModel() {

    companion object {
        private const val TAG = "HubViewModel"
    }

    private val _summaryInfoText = MutableLiveData("")
    val summaryInfoText: LiveData<String> = _summaryInfoText
    /**
     * Seeded from the current hub config so observers have a list before the collector's first
     * emission arrives.
     */
    private val _cameras = MutableLiveData<List<HubConfig.ConnectedCamera>>(
        ConfigManager.hubConfig.value.cameras
    )
    val cameras: LiveData<List<HubConfig.ConnectedCamera>> = _cameras


    init {
        viewModelScope.launch {
            ConfigManager.hubConfig.collect { hubConfig ->
                // This runs whenever the hub config changes (e.g., after an update)
                _cameras.value = hubConfig.cameras
                _summaryInfoText.value = hubConfig.getSummary()
                Logger.debug("HubViewModel: Hub config updated, cameras count: ${hubConfig.cameras.size}")
            }
        }
    }



    /**
     * Each call launches its own loop on viewModelScope. Within a pass, each camera's check is
     * awaited before the next one starts, so a pass takes the sum of the checks' durations plus
     * the one-second delay.
     */
    fun startMonitoringCameras() {
        Logger.info("Starting camera connectivity monitoring. Checking every 30 seconds.")
        viewModelScope.launch {
            while (isActive) {
                Logger.debug("Updating all camera connection statuses...")
                // Ignores null cameras.
                _cameras.value?.filterNotNull()?.forEach { camera ->
                    checkCameraConnectivity(camera)
                }
                delay(1000) // Wait one second before the next check
            }
        }
    }

    /**
     * Runs the network probe on the IO dispatcher, and sends credentials only when the camera has
     * authentication enabled. A probe that completes writes the status only if it changed. Any
     * exception marks the camera offline, even if it is already offline.
     */
    private suspend fun checkCameraConnectivity(camera: HubConfig.ConnectedCamera) {
        withContext(Dispatchers.IO) {
            try {
                Logger.debug("HubViewModel: Checking connectivity for camera ${camera.name} at ${camera.maskedUrl()}")
                val isReachable = NetworkUtils.isUrlReachable(
                    camera.url,
                    Constants.CONNECTION_TIMEOUT_MS,
                    username = if (camera.authEnabled) camera.username else null,
                    password = if (camera.authEnabled) camera.password else null
                )
                Logger.debug("HubViewModel: Camera ${camera.name} isReachable=$isReachable")
                // Only update if status has changed
                if (camera.isOnline != isReachable) {
                    ConfigManager.updateCameraStatus(camera.id, isReachable)
                }
            } catch (e: Exception) {
                Logger.error("Failed to check connectivity for ${camera.name}", throwable = e)
                ConfigManager.updateCameraStatus(camera.id, false) // Mark as offline on error
            }
        }
    }

}
