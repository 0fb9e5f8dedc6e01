/*
 * Backs the home screen by turning shared service status and the saved configuration into
 * observable state: a streaming flag, stream and config URLs, and a multi-line status summary. The
 * start and stop methods send intents to CameraStreamService and then set the flag themselves. A
 * collector started at construction also keeps overwriting that flag from ServiceStatusManager's
 * status flow. Every flag change, local or from the flow, is followed by rebuilding the URLs and
 * then the status text, which reads the flag and ConfigManager's current configuration. Methods
 * that assign LiveData values are meant to run on the main thread.
 */
package com.galvavia.androidcctv.viewmodels

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.service.CameraStreamService
import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.utils.CameraCapabilities
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.NetworkUtils
import kotlinx.coroutines.launch

/**
* ViewModel for the home screen.
* Manages camera streaming state, web server control, and status display.
*/
class HomeViewModel : ViewModel() {

    // LiveData for streaming state
    private val _isStreaming = MutableLiveData<Boolean>(ServiceStatusManager.isStreaming())
    /**
     * Starts from a one-time snapshot of the service status, so observers have a value before the
     * status flow first emits.
     */
    val isStreaming: LiveData<Boolean> = _isStreaming

    // LiveData for network URLs
    private val _streamUrl = MutableLiveData<String>("")
    /**
     * Empty until displayNetworkInfo runs, which happens on each status emission and after each
     * local start or stop.
     */
    val streamUrl: LiveData<String> = _streamUrl

    private val _configUrl = MutableLiveData<String>("")
    /**
     * Same as the stream URL but without the /stream path; filled in alongside it.
     */
    val configUrl: LiveData<String> = _configUrl

    // LiveData for status information
    private val _statusInfo = MutableLiveData<String>("")
    /**
     * Holds the text built by updateStatusInformationText; empty until its first call.
     */
    val statusInfo: LiveData<String> = _statusInfo

    init {
        // Listen to service status changes
        viewModelScope.launch {
            // Runs on viewModelScope, so collection ends when the ViewModel is cleared; that scope
            // uses the main dispatcher, which lets the collector assign LiveData values directly.
            ServiceStatusManager.serviceStatus.collect { status ->
                _isStreaming.value = status.isStreaming
                // Each emission refreshes the URLs and status text from the current configuration,
                // not only the flag, after the flag has been stored.
                updateNetworkUrls()
                updateStatusInformationText()
            }
        }
    }

    /**
     * Starts the web server.
     * Does NOT affect camera streaming state.
     */
    fun startWebServer(context: Context) {
        // Sends only the start-webserver action; the streaming flag and texts are left unchanged,
        // and any exception from starting the service is logged and swallowed.
        try {
            val intent = Intent(context, CameraStreamService::class.java).apply {
                action = CameraStreamService.ACTION_START_WEBSERVER
            }
            context.startForegroundService(intent)
            Logger.info("Web server started")
        } catch (e: Exception) {
            Logger.error("Failed to start web server: ${e.message}", throwable = e)
        }
    }

    /**
     * Stops the web server service.
     */
    fun stopWebServer(context: Context) {
        try {
            // No action is set here: stopService stops the CameraStreamService instance as a
            // whole, unlike stopCameraStream, which sends a stop-streaming action.
            val intent = Intent(context, CameraStreamService::class.java)
            context.stopService(intent)
            Logger.info("Web server stopped")
        } catch (e: Exception) {
            Logger.error("Failed to stop web server: ${e.message}", throwable = e)
        }
    }

    /**
     * Starts the actual camera stream service.
     */
    fun startCameraStream(context: Context) {
        // Guards against a duplicate start using the locally held flag, which the status flow may
        // already have updated; a null flag does not block the start.
        if (_isStreaming.value == true) {
            Logger.warn("Stream is already running")
            return
        }

        try {
            // Send intent to service to enable streaming
            val intent = Intent(context, CameraStreamService::class.java).apply {
                action = CameraStreamService.ACTION_START_STREAMING
            }
            context.startForegroundService(intent)

            // Update state
            _isStreaming.value = true
            // The flag is set right after the intent is sent and before the rebuild, so the status
            // text shows Active; a later emission from ServiceStatusManager can overwrite it.
            updateNetworkUrls()
            updateStatusInformationText()

            Logger.info("Camera stream service started")
        } catch (e: Exception) {
            // On failure the flag stays unchanged, because the assignment comes after the call
            // that can throw.
            Logger.error("Failed to start camera stream: ${e.message}", throwable = e)
        }
    }

    /**
     * Stops the camera stream service.
     */
    fun stopCameraStream(context: Context) {
        // Only an explicit false blocks the stop; true or null lets it proceed.
        if (_isStreaming.value == false) {
            Logger.warn("Stream is not running")
            return
        }

        try {
            // Send intent to service to disable streaming
            val intent = Intent(context, CameraStreamService::class.java).apply {
                action = CameraStreamService.ACTION_STOP_STREAMING
            }
            // Delivered to the running service, which stops the stream and keeps the web server.
            context.startService(intent)

            // Update state
            _isStreaming.value = false
            // As in startCameraStream, the flag is set to false before the rebuild so the status
            // text reads Stopped.
            updateNetworkUrls()
            updateStatusInformationText()

            Logger.info("Camera stream service stopped")
        } catch (e: Exception) {
            Logger.error("Failed to stop camera stream: ${e.message}", throwable = e)
        }
    }

    /**
     * Displays network information to the user.
     * Shows webserver URLs with optional authentication.
     */
    fun displayNetworkInfo() {
        // Configuration is fetched through ConfigManager at each use rather than held, so the URLs
        // reflect whatever is current at this call.
        val ipAddress = NetworkUtils.getLocalIpAddress()
        val port = ConfigManager.getConfig().cameraSettings.port

        if (ConfigManager.getConfig().cameraSettings.authEnabled) {
            Logger.info("Authentication is enabled for the web server.")

            val username = ConfigManager.getConfig().cameraSettings.username
            val password = ConfigManager.getConfig().cameraSettings.password

            _streamUrl.value = "http://$username:$password@$ipAddress:$port/stream"
            _configUrl.value = "http://$username:$password@$ipAddress:$port"

            // Password is masked in the log output
            Logger.info("Stream URL with authentication: http://$username:****@$ipAddress:$port/stream, Config URL: http://$username:****@$ipAddress:$port")
        } else {
            // Without authentication the URLs carry only the address and port.
            _streamUrl.value = "http://$ipAddress:$port/stream"
            _configUrl.value = "http://$ipAddress:$port"
            Logger.info("Stream URL without authentication: ${_streamUrl.value}, Config URL: ${_configUrl.value}")
        }
    }

    /**
     * Updates ViewModel's streaming state.
     */
    fun updateStreamState(streaming: Boolean) {
        // Sets only the flag; unlike the start and stop methods it does not rebuild the URLs or
        // status text, so callers must call those separately to refresh them.
        _isStreaming.value = streaming
    }

    /**
     * Refreshes network URLs.
     */
    fun updateNetworkUrls() {
        // Delegates entirely to displayNetworkInfo, so both names give the same URL update and log
        // lines.
        displayNetworkInfo()
    }

    /**
     * Updates configuration display text.
     */
    fun updateStatusInformationText() {
        // Reads the configuration once into a local so every line of the summary comes from the
        // same snapshot.
        val config: CameraConfig = ConfigManager.getConfig()

        _statusInfo.value = buildString {
            append("Configuration:\n")
            append("\n")
            append("Selected resolution: ${config.videoSettings.resolution}\n")
            append("FPS: ${config.videoSettings.fps}, Quality: ${config.videoSettings.quality}\n")
            append("Camera IP: ${config.cameraSettings.ip}:${config.cameraSettings.port}\n")
            append("Brightness: ${config.cameraSettings.brightnessValue}\n")
            append("Audio: ${if (config.advancedSettings.enableAudio) "Enabled" else "Disabled"}\n")
            append("Auto-reconnect: ${if (config.advancedSettings.autoReconnect) "Enabled" else "Disabled"}\n")
            // The rotation value is followed by a degree sign; for example 90 becomes "Rotation:
            // 90°".
            append("Rotation: ${config.advancedSettings.rotation}\u00b0\n")
            append("Build: release\n")
            // The last two lines depend on the current flag, which is why the start and stop
            // methods set the flag before calling this method.
            if (_isStreaming.value == true) {
                append("Status: Active\n")
                append("Click IP to copy stream URL")
            } else {
                append("Status: Stopped\n")
                append("Click to refresh")
            }
        }
    }

    /**
     * Load and verify camera characteristics for resolution selection.
     * NOTE: This is just a data collection step, NOT applying selected values.
     */
    fun loadSupportedResolutions(context: Context) {
        try {
            val cameraCapabilities: CameraCapabilities.CameraInfo? = CameraCapabilities.loadCameraCapabilities(context, true)
            // A null result is logged as a failure but still lets the status text be rebuilt
            // below.
            if (cameraCapabilities != null) {
                // Successfully loaded the capabilities
                Logger.debug("Loaded ${cameraCapabilities.supportedResolutions.length()} supported camera resolutions")
                Logger.debug("Brightness range: ${cameraCapabilities.brightnessMin} - ${cameraCapabilities.brightnessMax}")
                Logger.debug("FPS ranges: ${cameraCapabilities.availableFpsRanges.length()} available")
            } else {
                Logger.error("Failed to load camera capabilities")
            }
            // Reached after both the success and null branches; an exception thrown above skips it
            // and is only logged.
            updateStatusInformationText()
        } catch (e: Exception) {
            Logger.error("Failed to load camera characteristics: ${e.message}", throwable = e)
        }
    }
}
