/*
 * Shows a live Camera2 preview inside a TextureView, with a text overlay that reports the camera
 * state and the state published by ServiceStatusManager. A permission check runs once on entry.
 * The camera is opened when the texture surface becomes available, when the view is touched, or on
 * resume. Once the device opens, a preview session is built on the view's surface, and a repeating
 * request is sent on a background handler thread. The lifecycle observer creates that thread on
 * ON_RESUME and closes the session, device and thread on ON_PAUSE or when the screen is left.
 * Every step writes a message into cameraStatus, which buildStatusText renders together with
 * serviceStatus.
 */
package com.galvavia.androidcctv.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.galvavia.androidcctv.service.ServiceStatusManager
import com.galvavia.androidcctv.ui.theme.ComposeNavigationTheme
import com.galvavia.androidcctv.utils.Logger

import kotlinx.coroutines.flow.collectLatest

/**
 * Camera preview shown in a TextureView, with a service status overlay
 * in the lower part of the screen.
 */
@Composable
fun PreviewScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Camera state management
    var cameraStatus by remember { mutableStateOf("Initializing Camera...") }
    // These remembered holders keep the open Camera2 objects across recompositions, so the
    // ON_PAUSE branch can find and close whatever the callbacks stored.
    var cameraDevice by remember { mutableStateOf<CameraDevice?>(null) }
    var captureSession by remember { mutableStateOf<CameraCaptureSession?>(null) }
    // The thread and its handler are always set together on ON_RESUME and cleared together on
    // ON_PAUSE after the join. A null handler therefore means no thread is running.
    var backgroundThread by remember { mutableStateOf<HandlerThread?>(null) }
    var backgroundHandler by remember { mutableStateOf<Handler?>(null) }
    
    // TextureView reference
    var textureView by remember { mutableStateOf<TextureView?>(null) }
    
    // Service status from ServiceStatusManager
    var serviceStatus by remember { mutableStateOf<ServiceStatusManager.ServiceStatus?>(null) }
    
    // Camera permission launcher
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Granting permission does not open the camera by itself. The click listener on the
            // TextureView does that. This message replaces any earlier "No camera permission" left
            // by a surface that became available before the grant.
            cameraStatus = "Camera permission granted. Touch to start."
        } else {
            cameraStatus = "Camera permission denied"
            Toast.makeText(context, "Camera permission is required for preview", Toast.LENGTH_LONG).show()
        }
    }
    
    // Check and request camera permission on composition
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once each time the screen enters composition. A
        // permission already granted skips the system dialog.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraStatus = "Camera Ready"
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    
    // Collect service status updates
    LaunchedEffect(Unit) {
        // The flow is collected for as long as the screen stays composed. Each new status replaces
        // the previous one in state, which recomposes the overlay.
        ServiceStatusManager.serviceStatus.collectLatest { status ->
            serviceStatus = status
        }
    }
    
    // Lifecycle management
    DisposableEffect(lifecycleOwner) {
        // One observer handles both lifecycle events and is also invoked directly from onDispose,
        // so the teardown code exists in one place.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Start background thread
                    val thread = HandlerThread("CameraBackground")
                    thread.start()
                    // The handler is bound to the new thread's looper. Camera and session
                    // callbacks passed this handler run on that thread rather than the main
                    // thread.
                    backgroundHandler = Handler(thread.looper)
                    backgroundThread = thread
                    // A surface kept through the pause does not fire again, so the camera that
                    // ON_PAUSE closed is reopened as a touch would.
                    textureView?.takeIf { it.isAvailable }?.callOnClick()
                }
                
                // Order matters here: the session is closed before the device that owns it, and
                // the thread is stopped last, so callbacks already queued on it can still run.
                Lifecycle.Event.ON_PAUSE -> {
                    // Clean up camera resources
                    captureSession?.close()
                    captureSession = null
                    
                    cameraDevice?.close()
                    // Clearing cameraDevice lets a later touch or resume pass the null check in
                    // the click listener and open the camera again.
                    cameraDevice = null
                    
                    // Stop background thread
                    backgroundThread?.quitSafely()
                    try {
                        // join blocks until the looper has drained its queue after quitSafely. If
                        // the wait is interrupted, the fields keep their old values and only a log
                        // entry is written.
                        backgroundThread?.join()
                        backgroundThread = null
                        backgroundHandler = null
                    } catch (e: InterruptedException) {
                        Logger.error("Error stopping background thread", throwable = e)
                    }
                }
                
                else -> {}
            }
        }
        
        // Adding the observer to a lifecycle that is already resumed delivers the missed events,
        // so ON_RESUME also runs on first entry.
        lifecycleOwner.lifecycle.addObserver(observer)
        
        // Leaving the screen releases the camera resources as ON_PAUSE does.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Sending ON_PAUSE by hand closes the session, device and thread even when the
            // lifecycle itself never pauses, for example when navigating away inside the same
            // activity.
            observer.onStateChanged(lifecycleOwner, Lifecycle.Event.ON_PAUSE)
        }
    }
    
    // Can be reached from three places: surface availability, the click listener and the ON_RESUME
    // branch through callOnClick. Only the click path checks that no device is already open.
    fun openCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraStatus = "No camera permission"
            return
        }
        
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        
        try {
            // Reading the camera id list can throw CameraAccessException, which the outer catch
            // turns into "Camera access error".
            val cameraIds = cameraManager.cameraIdList
            // Takes whichever id the system lists first, with no filter on lens facing. An empty
            // list ends with "No camera found".
            val cameraId = cameraIds.firstOrNull()
            
            if (cameraId == null) {
                cameraStatus = "No camera found"
                return
            }
            
            cameraStatus = "Opening camera..."
            
            // openCamera returns at once. The result arrives later in one of the callbacks below,
            // on backgroundHandler's thread.
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    cameraStatus = "Camera opened"
                    Logger.info("Camera opened successfully")
                    
                    // Start preview
                    textureView?.let { view ->
                        val surfaceTexture = view.surfaceTexture
                        // Without a surface no session is built. The device stays open and stored
                        // in cameraDevice until ON_PAUSE or leaving the screen closes it.
                        if (surfaceTexture == null) return
                        
                        // Sizes the camera buffers to the view's pixel size, for example 1080 by
                        // 1810 for a view 658 dp tall at a density of 2.75.
                        surfaceTexture.setDefaultBufferSize(view.width, view.height)
                        
                        val surface = Surface(surfaceTexture)
                        
                        try {
                            // The request builder is created here but only built in onConfigured,
                            // after the focus mode has been added to it.
                            val captureRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            captureRequest.addTarget(surface)
                            
                            // The session is given the single preview surface; the same surface is
                            // the only target of the request.
                            camera.createCaptureSession(
                                listOf(surface),
                                object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(session: CameraCaptureSession) {
                                        // If ON_PAUSE closed the device while the session was
                                        // being configured, cameraDevice is already null. The
                                        // session is then neither stored nor started.
                                        if (cameraDevice == null) {
                                            return
                                        }
                                        
                                        captureSession = session
                                        
                                        try {
                                            // Continuous picture autofocus is set before build(),
                                            // so every repeated frame request carries it.
                                            captureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                            val request = captureRequest.build()
                                            // Passing null as the capture listener means per-frame
                                            // results are not observed. The request repeats until
                                            // the session is closed.
                                            session.setRepeatingRequest(request, null, backgroundHandler)
                                            cameraStatus = "Preview Active"
                                            Logger.info("Camera preview started")
                                        } catch (e: CameraAccessException) {
                                            cameraStatus = "Failed to start preview"
                                            Logger.error("Error starting preview", throwable = e)
                                        }
                                    }
                                    
                                    // Configuration failure leaves cameraDevice open and set, so
                                    // the click listener's null check will not reopen it until
                                    // ON_PAUSE clears it.
                                    override fun onConfigureFailed(session: CameraCaptureSession) {
                                        cameraStatus = "Preview configuration failed"
                                        Logger.error("Camera session configuration failed")
                                    }
                                },
                                backgroundHandler
                            )
                        } catch (e: CameraAccessException) {
                            cameraStatus = "Failed to create session"
                            Logger.error("Error creating capture session", throwable = e)
                        }
                    }
                }
                
                override fun onDisconnected(camera: CameraDevice) {
                    // The device is closed and cleared here, so a later touch or resume can open
                    // it again.
                    camera.close()
                    cameraDevice = null
                    cameraStatus = "Camera disconnected"
                    Logger.warn("Camera disconnected")
                }
                
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraDevice = null
                    // The raw integer error code from the state callback is shown in the overlay
                    // unchanged.
                    cameraStatus = "Camera error: $error"
                    Logger.error("Camera error: $error")
                }
            }, backgroundHandler)
            
        } catch (e: CameraAccessException) {
            cameraStatus = "Camera access error"
            Logger.error("Error accessing camera", throwable = e)
        } catch (e: SecurityException) {
            // SecurityException covers permission being revoked between the check above and the
            // openCamera call.
            cameraStatus = "Camera security error"
            Logger.error("Security exception accessing camera", throwable = e)
        }
    }
    
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Camera Preview using TextureView
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    // Storing the view lets onOpened read its surfaceTexture and lets ON_RESUME
                    // trigger its click listener.
                    textureView = this
                    // "Touch to start": opens the camera once permission has come.
                    setOnClickListener { if (cameraDevice == null) openCamera() }
                    
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(
                            surface: SurfaceTexture,
                            width: Int,
                            height: Int
                        ) {
                            // Calls openCamera directly, without the click listener's cameraDevice
                            // check.
                            Logger.debug("Surface texture available: ${width}x${height}")
                            // Start camera when surface is ready
                            openCamera()
                        }
                        
                        override fun onSurfaceTextureSizeChanged(
                            surface: SurfaceTexture,
                            width: Int,
                            height: Int
                        ) {
                            Logger.debug("Surface texture size changed: ${width}x${height}")
                        }
                        
                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                            Logger.debug("Surface texture destroyed")
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself once it is destroyed.
                            return true
                        }
                        
                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                            // Frame updated - this is where we could process frames if needed
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(658.dp) // Fixed height for camera preview
                .align(Alignment.Center)
        )
        
        // Service Status Overlay (positioned in lower portion of screen)
        val statusText = buildStatusText(cameraStatus, serviceStatus)
        
        // It is declared after the AndroidView, so the Box draws it on top of the preview across
        // the bottom 101 dp.
        Text(
            text = statusText,
            modifier = Modifier
                .fillMaxWidth()
                .height(101.dp)
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.7f))
                .padding(12.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
    }
}

/**
 * Builds the overlay as four colour-coded lines plus an optional error line. A null serviceStatus
 * reads as Inactive, Stopped and 0 clients, all in red.
 */
private fun buildStatusText(
    cameraStatus: String,
    serviceStatus: ServiceStatusManager.ServiceStatus?
): AnnotatedString {
    return buildAnnotatedString {
        append("📹 Streaming: ")
        // The comparison with true makes both false and a null status take the red branch.
        if (serviceStatus?.isStreaming == true) {
            withStyle(SpanStyle(color = Color(0xFF4CAF50))) {
                append("Active")
            }
        } else {
            withStyle(SpanStyle(color = Color(0xFFF44336))) {
                append("Inactive")
            }
        }
        
        append("\n")
        append("🌐 Server: ")
        if (serviceStatus?.isServerRunning == true) {
            withStyle(SpanStyle(color = Color(0xFF4CAF50))) {
                append("Running")
            }
        } else {
            withStyle(SpanStyle(color = Color(0xFFF44336))) {
                append("Stopped")
            }
        }
        
        append("\n")
        append("👥 Clients: ")
        // A missing status counts as zero clients. For example, 3 clients are shown as "3" in
        // green and 0 as "0" in red.
        val clientCount = serviceStatus?.connectedClients ?: 0
        withStyle(SpanStyle(color = if (clientCount > 0) Color(0xFF4CAF50) else Color(0xFFF44336))) {
            append("$clientCount")
        }
        
        append("\n")
        append("📷 Preview: ")
        withStyle(SpanStyle(color = Color.White)) {
            append(cameraStatus)
        }
        
        // Show error if any
        serviceStatus?.lastError?.let { lastError ->
            append("\n\u26A0\uFE0F ")
            withStyle(SpanStyle(color = Color(0xFFFF5252))) {
                append(lastError)
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewScreenPreview() {
    // Wraps the screen in the app theme so the IDE preview renders it with the same styling.
    ComposeNavigationTheme {
        PreviewScreen()
    }
}
