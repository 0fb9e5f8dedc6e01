/*
 * Runs as a foreground Android service that keeps camera capture, an HTTP server and recording
 * running together. onCreate builds the camera, network and recording managers, and onStartCommand
 * turns intent actions into start and stop calls. Each manager reports back through the callback
 * interfaces this class implements. Camera frames go both to the network manager as the live frame
 * and to the recording manager, while thumbnails go to the network preview. Two flags, isStreaming
 * and isWebServerRunning, hold the service state; they are copied into ServiceStatusManager and
 * decide the notification text and whether its Stop action appears.
 */
package com.galvavia.androidcctv.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.galvavia.androidcctv.MainNavigation
import com.galvavia.androidcctv.R
import com.galvavia.androidcctv.camera.CameraManager
import com.galvavia.androidcctv.config.ConfigManager
import com.galvavia.androidcctv.config.Constants
import com.galvavia.androidcctv.models.CameraConfig
import com.galvavia.androidcctv.network.NetworkManager
import com.galvavia.androidcctv.recording.RecordingManager
import com.galvavia.androidcctv.utils.Logger
import com.galvavia.androidcctv.utils.NetworkUtils
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as the callback target for all three managers and as a config listener, so every event
 * arrives here and is turned into status updates and notification text.
 */
class CameraStreamService : LifecycleService(),
    CameraManager.CameraCallback,
    NetworkManager.NetworkCallback,
    ConfigManager.ConfigChangeListener,
    RecordingManager.RecordingStateCallback {

    /**
     * The three lateinit managers are assigned only in onCreate; any callback or command that
     * reached them before onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var cameraManager: CameraManager
    private lateinit var networkManager: NetworkManager
    private lateinit var recordingManager: RecordingManager
    @Volatile
    private var isStreaming = false
    /**
     * Set true only after startServer reports success, and cleared by stopWebServer and onDestroy;
     * a failed start leaves it false so a later call retries.
     */
    private var isWebServerRunning = false
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; the scope is
     * also handed to RecordingManager and is cancelled in onDestroy, which drops a pending camera
     * retry from onCameraError.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * The public actions are the commands other components send; the two private ones are reached
     * through intents, and the distinct request codes keep the notification's PendingIntents
     * apart.
     */
    companion object {
        const val ACTION_START_STREAMING = "START_STREAMING"
        const val ACTION_STOP_STREAMING = "STOP_STREAMING"
        const val ACTION_START_WEBSERVER = "START_WEBSERVER"
        const val ACTION_STOP_WEBSERVER = "STOP_WEBSERVER"
        private const val ACTION_OPEN_APP = "OPEN_APP"
        private const val ACTION_STOP_STREAM_FROM_NOTIFICATION = "STOP_STREAM_NOTIFICATION"
        private const val REQUEST_CODE_STOP_STREAMING = 1001
        private const val REQUEST_CODE_OPEN_APP = 1002
    }

    override fun onCreate() {
        super.onCreate()
        // Logger is set up first so the log calls made in the rest of onCreate and in the
        // callbacks have somewhere to go.
        Logger.init(this)
        // The channel has to exist before startForeground posts a notification on it.
        createNotificationChannel()
        // startForeground runs before the managers are built, so this first notification only
        // reads the two flags, which are both false here. NOTIFICATION_ID is shared with
        // updateNotification.
        startForeground(Constants.NOTIFICATION_ID, createNotification("Initializing camera service..."))

        // Every manager reports to this service, so their events all pass through the callback
        // methods below.
        cameraManager = CameraManager(this).apply { setCallback(this@CameraStreamService) }
        networkManager = NetworkManager(this).apply { setCallback(this@CameraStreamService) }
        recordingManager = RecordingManager(this, serviceScope).apply {
            setCallback(this@CameraStreamService)
            // Recording starts out with the config current at creation; later changes reach it
            // through onConfigChanged.
            initialize(ConfigManager.getConfig())
        }

        // Registered only after the managers exist, because onConfigChanged uses them; onDestroy
        // removes it again.
        ConfigManager.addConfigChangeListener(this)
        Logger.info("Service created with configuration: ${ConfigManager.getConfig().getSummary()}")
    }

    /**
     * Binding is left to LifecycleService; this class adds no binder of its own.
     */
    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LifecycleService needs the super call to dispatch its start lifecycle event.
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            // startStreaming would start the server by itself, so calling startWebServer first
            // just makes the order explicit; a repeated start only logs a warning.
            ACTION_START_STREAMING -> {
                startWebServer()
                startStreaming()
            }
            ACTION_STOP_STREAMING -> {
                // Only the stream stops; the web server keeps running.
                stopStreaming()
            }
            // Unlike ACTION_STOP_STREAMING, this path shuts down the whole service; the server
            // flag is reported false here, and onDestroy then stops the server itself.
            ACTION_STOP_STREAM_FROM_NOTIFICATION -> {
                stopStreaming()
                ServiceStatusManager.updateStreamingStatus(false)
                ServiceStatusManager.updateServerStatus(false)

                try {
                    // STOP_FOREGROUND_REMOVE removes the notification as well. The catch ensures
                    // stopSelf still runs.
                    stopForeground(STOP_FOREGROUND_REMOVE) // remove from foreground
                } catch (e: Exception) {
                    Logger.warn("stopForeground failed: ${e.message}")
                }
                stopSelf() // finally terminate service
            }
            ACTION_START_WEBSERVER -> {
                startWebServer()
            }
            ACTION_STOP_WEBSERVER -> {
                stopWebServer()
            }
            ACTION_OPEN_APP -> {
                val mainIntent = Intent(this, MainNavigation::class.java)
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
                // context.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(mainIntent)
            }
            else -> {
                startWebServer()
                startStreaming()
            }
        }

        // START_STICKY makes the system recreate the service after it is killed, and the null
        // intent it delivers goes to the else branch.
        return START_STICKY
    }

    /**
     * Recording is cleaned up before the stream stops; stopStreaming clears isStreaming, which
     * CameraRestartThread checks, since that thread is not tied to serviceScope.
     * ServiceStatusManager.reset then clears the state left behind.
     */
    override fun onDestroy() {
        super.onDestroy()
        ConfigManager.removeConfigChangeListener(this)
        recordingManager.cleanup()
        if (isStreaming) stopStreaming()
        if (isWebServerRunning) {
            networkManager.stopServer()
            isWebServerRunning = false
        }
        serviceScope.cancel()
        ServiceStatusManager.reset()
        Logger.info("Service destroyed")
    }

    /**
     * Safe to call repeatedly: a running server only logs a warning, and the port is read from the
     * current config on each start.
     */
    private fun startWebServer() {
        if (isWebServerRunning) {
            Logger.warn("Web server is already running")
            return
        }

        val started = networkManager.startServer(ConfigManager.getConfig().cameraSettings.port)
        if (started) {
            ServiceStatusManager.updateServerStatus(true)
            isWebServerRunning = true
            Logger.info("Web server started successfully")
        } else {
            ServiceStatusManager.updateServerStatus(false)
            isWebServerRunning = false
            Logger.error("Failed to start web server")
        }
    }

    /**
     * Leaves the stream running, so frames are still passed to networkManager.updateFrame with no
     * server to serve them.
     */
    private fun stopWebServer() {
        if (!isWebServerRunning) {
            Logger.warn("Web server is not running, cannot stop it.")
            return
        }
        networkManager.stopServer()
        isWebServerRunning = false
        ServiceStatusManager.updateServerStatus(false)
        Logger.info("Web server stopped")
    }

    /**
     * The camera is tried even if the server fails to start. On a camera failure the web server is
     * left as it is.
     */
    private fun startStreaming() {
        if (isStreaming) {
            Logger.warn("Streaming is already running")
            return
        }

        if (!isWebServerRunning) {
            Logger.info("Web server not running, starting it first...")
            startWebServer()
        }

        updateNotification("Starting camera stream...")
        // isStreaming turns true only once startCapture returns true; the camera opening itself is
        // reported later through onCameraOpened.
        val started = cameraManager.startCapture()
        if (started) {
            isStreaming = true
            ServiceStatusManager.updateStreamingStatus(true)
            recordingManager.startRecording()
            Logger.info("Camera streaming started")
        } else {
            ServiceStatusManager.updateStreamingStatus(false)
            ServiceStatusManager.updateError("Failed to start camera streaming")
            Logger.error("Failed to start camera streaming")
            updateNotification("Camera failed to start - Web server still running")
        }
    }

    /**
     * The flag is cleared before anything is torn down, so a delayed retry in onCameraError or
     * onConfigChanged that checks it later finds it false and leaves the camera closed.
     */
    private fun stopStreaming() {
        if (!isStreaming) {
            Logger.warn("Streaming is not running, cannot stop it.")
            return
        }

        isStreaming = false
        // Recording stops before capture, so it is no longer active when the camera goes away.
        recordingManager.stopRecording()
        cameraManager.stopCapture()
        ServiceStatusManager.updateStreamingStatus(false)
        ServiceStatusManager.updateCameraState(ServiceStatusManager.CameraState.CLOSED)
        updateNotification("Web server running - Camera stream stopped")
        Logger.info("Streaming stopped - Web server remains active")
    }

    // Camera Callbacks
    override fun onCameraOpened() {
        ServiceStatusManager.updateCameraState(ServiceStatusManager.CameraState.OPEN)
        ServiceStatusManager.clearError()
        updateNotification("Camera streaming active - Web interface available")
        Logger.info(">>> CAMERA OPENED - streaming should start now, isRunning=$isStreaming")
    }

    override fun onCameraClosed() {
        ServiceStatusManager.updateCameraState(ServiceStatusManager.CameraState.CLOSED)
        updateNotification("Camera stopped")
        Logger.info(">>> CAMERA CLOSED - isRunning=$isStreaming")
    }

    /**
     * Retries once after Constants.RESTART_DELAY_MS on the main scope, but only if streaming is on
     * both when the error arrives and after the delay; the result of startCapture is not checked
     * here.
     */
    override fun onCameraError(error: String) {
        ServiceStatusManager.updateCameraState(ServiceStatusManager.CameraState.ERROR)
        ServiceStatusManager.updateError(error)
        updateNotification("Camera error: $error")
        Logger.error("Camera error: $error")

        if (isStreaming) {
            Logger.info("Attempting to restart camera due to error")
            serviceScope.launch {
                delay(Constants.RESTART_DELAY_MS)
                if (isStreaming) cameraManager.startCapture()
            }
        }
    }

    override fun onFrameAvailable(frameData: ByteArray) {
        // Logs only when the current millisecond count is divisible by 30, so most frames skip the
        // log line.
        if (System.currentTimeMillis() % 30 == 0L) {
            Logger.debug("Frame available: ${frameData.size} bytes, clients: ${ServiceStatusManager.getConnectedClients()}", 5000)
        }
        // Each full frame is passed to both the network manager and the recording manager, in that
        // order.
        networkManager.updateFrame(frameData)
        recordingManager.processFrame(frameData)
    }

    override fun onThumbnailAvailable(thumbnailData: ByteArray) {
        networkManager.updatePreview(thumbnailData)
    }

    // Network Callbacks
    override fun onServerStarted(port: Int, ipAddress: String) {
        val info = "Web interface: http://$ipAddress:$port"
        ServiceStatusManager.updateServerStatus(true)
        updateNotification(info)
        Logger.info("HTTP server started: $info")
    }

    override fun onServerStopped() {
        ServiceStatusManager.updateServerStatus(false)
        updateNotification("Web server stopped")
        Logger.info("HTTP server stopped")
    }

    /**
     * Records the error and shows it, but leaves isWebServerRunning untouched.
     */
    override fun onError(error: String) {
        ServiceStatusManager.updateError(error)
        updateNotification("Server error: $error")
        Logger.error("Network error: $error")
    }

    override fun onClientConnected(clientAddress: String) {
        // The count is kept as a read, then a write, on ServiceStatusManager instead of in a field
        // here.
        val currentClients = ServiceStatusManager.getConnectedClients()
        ServiceStatusManager.updateConnectedClients(currentClients + 1)
        Logger.debug("Client connected: $clientAddress")
    }

    override fun onClientDisconnected(clientAddress: String) {
        val currentClients = ServiceStatusManager.getConnectedClients()
        // Clamped at zero, so a disconnect that arrives while the count is 0 leaves it at 0 rather
        // than -1.
        ServiceStatusManager.updateConnectedClients(maxOf(0, currentClients - 1))
        Logger.debug("Client disconnected: $clientAddress")
    }

    // Config Change Callback
    override fun onConfigChanged(config: CameraConfig) {
        Logger.info("=== CONFIG CHANGE START ===")
        Logger.info("Configuration changed: ${config.getSummary()}")

        // Captured before the restart so the worker thread can log the state as it was when the
        // change arrived.
        val wasRunning = isStreaming
        Logger.info("State: wasRunning=$wasRunning, isRunning=$isStreaming")
        Logger.info("Camera device is null: ${cameraManager.cameraDevice == null}")

        if (wasRunning) {
            Logger.info(">>> Starting camera restart sequence")

            // Stop recording and camera first
            Logger.info(">>> Stopping recording...")
            // Recording and camera are stopped and the new config is applied to recording while
            // both are idle; isStreaming stays true throughout, so onCameraClosed logs
            // isRunning=true.
            recordingManager.stopRecording()
            Logger.info(">>> Recording stopped")

            Logger.info(">>> Stopping camera...")
            cameraManager.stopCapture()
            Logger.info(">>> Camera stopped, isRunning=${isStreaming}")

            // Update recording configuration
            Logger.info(">>> Updating recording configuration...")
            recordingManager.updateConfiguration(config)
            Logger.info(">>> Recording configuration updated")

            // Restart camera in a new thread with a slight delay
            Logger.info(">>> About to start restart thread...")
            // The 500 ms wait and the camera restart run on a plain thread so the main thread is
            // not blocked; serviceScope.cancel does not stop this thread.
            thread(name = "CameraRestartThread") {
                try {
                    Logger.info(">>> RESTART THREAD STARTED - waiting 500ms...")
                    Thread.sleep(500)
                    Logger.info(">>> After delay: isRunning=$isStreaming, wasRunning=$wasRunning")
                    // A stop or destroy during the delay cleared isStreaming, so the camera stays
                    // closed.
                    if (!isStreaming) return@thread
                    Logger.info(">>> Attempting to restart camera NOW...")

                    val cameraStarted = cameraManager.startCapture()
                    Logger.info(">>> Camera startCapture returned: $cameraStarted")

                    if (cameraStarted) {
                        Logger.info(">>> Camera restarted successfully")
                        // Recording restarts 200 ms after capture, and only if isStreaming is
                        // still true after that pause.
                        Thread.sleep(200)
                        if (!isStreaming) return@thread

                        Logger.info(">>> Restarting recording...")
                        recordingManager.startRecording()
                        Logger.info(">>> Recording restarted")
                        Logger.info("=== CONFIG CHANGE COMPLETE - SUCCESS ===")
                    } else {
                        Logger.error(">>> FAILED to restart camera after config change")
                        // Clearing the flag removes the Stop action from the notification and
                        // stops onCameraError from retrying.
                        isStreaming = false
                        ServiceStatusManager.updateStreamingStatus(false)
                        updateNotification("Camera failed to start - Web server still running")
                        ServiceStatusManager.updateError("Failed to restart camera")
                        Logger.info("=== CONFIG CHANGE COMPLETE - CAMERA START FAILED ===")
                    }
                } catch (e: Exception) {
                    Logger.error(">>> EXCEPTION during camera restart: ${e.message}", throwable = e)
                    e.printStackTrace()
                    ServiceStatusManager.updateError("Camera restart failed: ${e.message}")
                    Logger.info("=== CONFIG CHANGE COMPLETE - EXCEPTION ===")
                }
            }
            Logger.info(">>> Restart thread launched")
        } else {
            Logger.info("Camera was not running, no restart needed")
            recordingManager.updateConfiguration(config)
            Logger.info("=== CONFIG CHANGE COMPLETE - NOT RUNNING ===")
        }
    }

    // Recording Callbacks
    override fun onRecordingStateChanged(isRecording: Boolean, reason: String) {
        ServiceStatusManager.updateRecordingStatus(isRecording)
        Logger.info("Recording state changed: $isRecording - $reason")

        val recordingText = if (isRecording) "Recording: " else "Not recording: "
        updateNotification("Streaming active - $recordingText$reason")
    }

    override fun onMotionDetected(level: Float) {
        Logger.debug("Motion detected: level=$level")
    }

    override fun onRecordingFileCreated(filePath: String) {
        Logger.info("Recording file created: $filePath")
    }

    override fun onRecordingError(error: String) {
        Logger.error("Recording error: $error")
        ServiceStatusManager.updateError("Recording: $error")
    }

    // Notification helpers
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            Constants.NOTIFICATION_CHANNEL_ID,
            Constants.NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = Constants.NOTIFICATION_CHANNEL_DESCRIPTION
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * The notification is rebuilt from scratch on every update, so its status lines and Stop
     * action follow the flags at the moment of the call.
     */
    private fun createNotification(message: String): Notification {
        val openAppIntent = Intent(this, MainNavigation::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            REQUEST_CODE_OPEN_APP,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
            .setContentTitle("EasyCCTV Camera Service")
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(openAppPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        // With the server running, streaming off and 2 clients, the text reads Web Server:
        // Running, Camera: Stopped, Clients: 2, then the URL.
        val statusText = buildString {
            append("🌐 Web Server: ${if (isWebServerRunning) "Running" else "Stopped"}\n")
            append("📹 Camera: ${if (isStreaming) "Streaming" else "Stopped"}\n")
            if (isWebServerRunning || isStreaming) {
                val clients = ServiceStatusManager.getConnectedClients()
                append("👥 Clients: $clients\n")
                if (ServiceStatusManager.isRecording()) append("🔴 Recording: Active\n")
            }
            if (isWebServerRunning) {
                val config = ConfigManager.getConfig()
                // The local IP is looked up again on every rebuild, so the URL follows network
                // changes as notifications are refreshed.
                val localIpAddress = NetworkUtils.getLocalIpAddress()
                append("\n📡 http://$localIpAddress:${config.cameraSettings.port}")
            }
        }

        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(statusText)
                .setBigContentTitle("EasyCCTV Camera Service")
        )

        // The Stop action appears only while streaming and sends the private notification action,
        // which stops the whole service and not just the stream.
        if (isStreaming) {
            val stopStreamIntent = Intent(this, CameraStreamService::class.java).apply {
                action = ACTION_STOP_STREAM_FROM_NOTIFICATION
            }
            val stopStreamPendingIntent = PendingIntent.getService(
                this,
                REQUEST_CODE_STOP_STREAMING,
                stopStreamIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(android.R.drawable.ic_media_pause, "Stop Streaming", stopStreamPendingIntent)
        }

        return builder.build()
    }

    /**
     * Called from the main thread and also from CameraRestartThread when a restart fails.
     */
    private fun updateNotification(message: String) {
        val notification = createNotification(message)
        val manager = getSystemService(NotificationManager::class.java)
        // The same id replaces the foreground notification instead of posting a second one.
        manager.notify(Constants.NOTIFICATION_ID, notification)
    }
}
