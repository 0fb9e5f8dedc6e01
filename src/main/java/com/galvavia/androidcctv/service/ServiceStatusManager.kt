/*
 * Keeps one app-wide snapshot of the service's streaming, server, recording, client, camera, hub
 * and error state in a StateFlow. Each update method builds a new immutable ServiceStatus with
 * copy, changing one field, and assigns it, so collectors of serviceStatus get the whole new
 * snapshot. The getters read the current value directly, without collecting.
 */
package com.galvavia.androidcctv.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ServiceStatusManager {

    /**
     * The defaults describe an idle service: nothing running, zero clients, camera CLOSED and no
     * error; reset brings back exactly these values.
     */
    data class ServiceStatus(
        val isStreaming: Boolean = false,
        val isServerRunning: Boolean = false,
        val isRecording: Boolean = false,
        val connectedClients: Int = 0,
        val lastError: String? = null,
        val cameraState: CameraState = CameraState.CLOSED,
        val hubActive: Boolean = false
    )

    enum class CameraState {
        CLOSED, OPENING, OPEN, ERROR
    }

    /**
     * Only this object writes the mutable flow; outside code gets the read-only view below.
     */
    private val _serviceStatus = MutableStateFlow(ServiceStatus())
    val serviceStatus: StateFlow<ServiceStatus> = _serviceStatus.asStateFlow()

    // Hub State
    fun hubStatus(active: Boolean) {
        // copy keeps every other field, so a status with 2 connected clients still has 2 after
        // hubStatus(true).
        _serviceStatus.value = _serviceStatus.value.copy(hubActive = active)
    }


    fun isHubActive(): Boolean { return _serviceStatus.value.hubActive }
    // Status update methods
    fun updateStreamingStatus(isStreaming: Boolean) {
        // Assigning a snapshot equal to the current one does not notify collectors, because
        // StateFlow skips equal values.
        _serviceStatus.value = _serviceStatus.value.copy(isStreaming = isStreaming)
    }

    fun updateServerStatus(isRunning: Boolean) {
        _serviceStatus.value = _serviceStatus.value.copy(isServerRunning = isRunning)
    }

    fun updateRecordingStatus(isRecording: Boolean) {
        _serviceStatus.value = _serviceStatus.value.copy(isRecording = isRecording)
    }

    fun updateConnectedClients(count: Int) {
        _serviceStatus.value = _serviceStatus.value.copy(connectedClients = count)
    }

    fun updateCameraState(state: CameraState) {
        _serviceStatus.value = _serviceStatus.value.copy(cameraState = state)
    }

    /**
     * Passing null here has the same effect as clearError.
     */
    fun updateError(error: String?) {
        _serviceStatus.value = _serviceStatus.value.copy(lastError = error)
    }

    fun clearError() {
        _serviceStatus.value = _serviceStatus.value.copy(lastError = null)
    }

    fun reset() {
        _serviceStatus.value = ServiceStatus()
    }

    // Getter methods
    fun isStreaming(): Boolean = _serviceStatus.value.isStreaming
    /**
     * These read the latest snapshot at call time, so the result can change right after the call.
     */
    fun isServerRunning(): Boolean = _serviceStatus.value.isServerRunning
    fun isRecording(): Boolean = _serviceStatus.value.isRecording
    fun getConnectedClients(): Int = _serviceStatus.value.connectedClients
}
