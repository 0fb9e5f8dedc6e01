/*
 * Starts a QR scan from Compose, asking for camera permission first when it is missing, and turns
 * the scanned text into success or error callbacks. It also has helpers that check scanned text
 * and pull a camera URL from it. The composable registers two activity-result launchers and
 * returns a lambda. If permission is already granted, the lambda starts the scan directly;
 * otherwise it asks for permission, and the permission callback starts the same scan. Both paths
 * build their options with one shared helper.
 */
package com.galvavia.androidcctv.utils

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.galvavia.androidcctv.config.Constants
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

object QRCodeScanner {

    @Composable
    fun rememberQRScannerLauncher(
        onScanSuccess: (String) -> Unit,
        onScanError: (String) -> Unit
    ): () -> Unit {
        val context = LocalContext.current

        val scanLauncher = rememberLauncherForActivityResult(
            contract = ScanContract()
        ) { result: ScanIntentResult ->
            if (result.contents == null) {
                // A null result is reported as a cancel. Non-null but blank text gets its own
                // error, so onScanSuccess only sees text with at least one non-space character.
                onScanError("Scan cancelled")
            } else {
                val scannedText = result.contents
                if (scannedText.isNullOrBlank()) {
                    onScanError("Invalid QR code - no data found")
                } else {
                    onScanSuccess(scannedText)
                }
            }
        }

        // This launcher is reached only when permission was missing at launch time. Granting it
        // starts the scan at once, so the user does not have to trigger it again.
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                val options = createScanOptions()
                scanLauncher.launch(options)
            } else {
                onScanError("Camera permission is required to scan QR codes")
            }
        }

        // The permission check runs on each call of the returned lambda, not once at composition,
        // so a permission granted or revoked in between is picked up.
        return {
            when {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED -> {
                    val options = createScanOptions()
                    scanLauncher.launch(options)
                }
                else -> {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        }
    }

    /**
     * Both launch paths use these options, so the scan behaves the same whether or not the
     * permission prompt came first.
     */
    private fun createScanOptions(): ScanOptions {
        return ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Scan Camera QR Code")
            setCameraId(0) // Back camera
            setBeepEnabled(true)
            setBarcodeImageEnabled(false) // Don't store the scanned image
            setOrientationLocked(true) // Lock orientation while scanning
            setTimeout(30000) // 30 seconds timeout
        }
    }

    /**
     * Helper method to validate if scanned text is a valid camera URL
     */
    fun isValidCameraUrl(scannedText: String): Boolean {
        return try {
            // Check for common URL patterns
            val urlPattern = Regex(
                "^(https?://)?([\\da-z.-]+)\\.?([a-z.]{0,6})?([/\\w .-]*)/?$",
                RegexOption.IGNORE_CASE
            )
            val ipPattern = Regex("^(https?://)?([^:@/\\s]+:[^@/\\s]+@)?(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(:\\d+)?(/.*)?$")

            // Matching either pattern is enough. The first also accepts plain host names with or
            // without a scheme.
            urlPattern.matches(scannedText) || ipPattern.matches(scannedText)
        } catch (e: Exception) {
            Logger.error("Error validating camera URL: ${e.message}", throwable = e)
            false
        }
    }

    /**
     * Helper method to extract camera URL from various QR code formats
     */
    fun extractCameraUrl(scannedText: String): String? {
        return try {
            // The cases are tried in order: a full URL is returned unchanged, then a bare IPv4
            // address with an optional port, then JSON text. No scheme is ever added.
            when {
                // Direct HTTP/HTTPS URL
                scannedText.startsWith("http://") || scannedText.startsWith("https://") -> scannedText

                // IP address without protocol
                scannedText.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d+)?$")) -> {
                    if (scannedText.contains(":")) scannedText else "$scannedText:${Constants.DEFAULT_SERVER_PORT}"
                }

                // JSON format
                scannedText.startsWith("{") -> {
                    // Extract the "url" field from the JSON text
                    val urlMatch = Regex("\"url\"\\s*:\\s*\"([^\"]+)\"").find(scannedText)
                    if (urlMatch != null && urlMatch.groups.size > 1) {
                        // This is the first "url" string value in the text; it ends at the next
                        // double quote.
                        urlMatch.groupValues[1]
                    } else {
                        Logger.warn("Could not extract valid URL from QR code: $scannedText")
                        null
                    }
                }

                else -> {
                    Logger.warn("Could not extract valid URL from QR code: $scannedText")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.error("Error extracting camera URL from QR code", throwable = e)
            null
        }
    }
}
