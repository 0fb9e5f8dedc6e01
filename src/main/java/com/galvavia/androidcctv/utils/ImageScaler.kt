package com.galvavia.androidcctv.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream

class ImageScaler {
    private val TAG = "ImageScaler"
    
    companion object {
        // Streaming quality preset names
        const val STREAMING_QUALITY_SUPERHIGH = "SUPERHIGH"
        const val STREAMING_QUALITY_HIGH = "HIGH"
        const val STREAMING_QUALITY_MEDIUM = "MEDIUM"
        const val STREAMING_QUALITY_LOW = "LOW"
        const val STREAMING_QUALITY_CUSTOM = "CUSTOM"
        const val STREAMING_QUALITY_DEFAULT = STREAMING_QUALITY_SUPERHIGH

        // Maximum dimensions for streaming quality presets
        const val QUALITY_SUPERHIGH_DIMENSION = 4096
        const val QUALITY_HIGH_DIMENSION = 1080
        const val QUALITY_MEDIUM_DIMENSION = 720
        const val QUALITY_LOW_DIMENSION = 480

        // Special values
        const val QUALITY_CUSTOM_DIMENSION = 0
        const val QUALITY_DEFAULT_DIMENSION = QUALITY_SUPERHIGH_DIMENSION
        const val DEFAULT_COMPRESSION_VALUE = 100

        /**
         * Scales a JPEG image so that its larger side fits within maxDimension
         * @param originalBytes The original JPEG image bytes
         * @param maxDimension The maximum dimension (width or height) for scaling
         * @param quality JPEG compression quality (1-100) - defaults to 100
         */
        fun scaleImage(originalBytes: ByteArray, maxDimension: Int, quality: Int = DEFAULT_COMPRESSION_VALUE): ByteArray {
            return try {
                // Decode the original bitmap
                val originalBitmap = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size)
                // decodeByteArray yields null for data it cannot decode, so undecodable input is
                // passed through byte-for-byte instead of failing.
                if (originalBitmap == null) {
                    return originalBytes // Return original if decoding fails
                }
                
                // Calculate scale factor to fit within maxDimension
                val scaleFactor = calculateScaleFactor(originalBitmap.width, originalBitmap.height, maxDimension)
                
                // A factor of 1 means the larger side already fits, so the image is never
                // upscaled, but it is still re-encoded at the requested quality and the original
                // bytes are not returned.
                if (scaleFactor >= 1.0f) {
                    // No scaling needed, return original with potentially different quality
                    return compressBitmap(originalBitmap, quality)
                }
                
                // Scale the bitmap
                val scaledBitmap = scaleBitmap(originalBitmap, scaleFactor)
                
                // Compress to JPEG
                val scaledBytes = compressBitmap(scaledBitmap, quality)
                
                // The 5000 ms delay lets this message through at most once per 5 seconds, and
                // being delayed it is also appended to the log file.
                Logger.debug("Image scaled from ${originalBytes.size} to ${scaledBytes.size} bytes " +
                        "(${originalBitmap.width}x${originalBitmap.height} -> ${scaledBitmap.width}x${scaledBitmap.height})", 5000)
                
                originalBitmap.recycle()
                scaledBitmap.recycle()
                
                scaledBytes
            } catch (e: Exception) {
                // Any exception during decode, scale or encode falls back to the unmodified input
                // bytes.
                Logger.error("Failed to scale image: ${e.message}", throwable = e)
                originalBytes // Return original if scaling fails
            }
        }
        
        /**
         * Scales an image using a predefined quality preset
         */
        fun scaleImageWithPreset(originalBytes: ByteArray, qualityPreset: QualityPreset): ByteArray {
            return scaleImage(originalBytes, qualityPreset.maxDimension, qualityPreset.compressionQuality)
        }
        
        /**
         * For 1920x1080 with maxDimension 720 the factor is 720 / 1920 = 0.375, giving 720x405 and
         * keeping the aspect ratio.
         */
        private fun calculateScaleFactor(width: Int, height: Int, maxDimension: Int): Float {
            val maxCurrentDimension = maxOf(width, height)
            return if (maxCurrentDimension > maxDimension) {
                maxDimension.toFloat() / maxCurrentDimension
            } else {
                1.0f
            }
        }
        
        private fun scaleBitmap(originalBitmap: Bitmap, scaleFactor: Float): Bitmap {
            val matrix = Matrix().apply {
                postScale(scaleFactor, scaleFactor)
            }
            
            // The whole source region is transformed by the matrix, and filter = true smooths the
            // downscaled pixels.
            return Bitmap.createBitmap(
                originalBitmap,
                0, 0,
                originalBitmap.width,
                originalBitmap.height,
                matrix,
                true
            )
        }
        
        private fun compressBitmap(bitmap: Bitmap, quality: Int): ByteArray {
            val outputStream = ByteArrayOutputStream()
            // Quality goes straight to Bitmap.compress, which takes 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            return outputStream.toByteArray()
        }
        
        /**
         * Calculate the amount of data saved by scaling
         */
        fun calculateDataSavings(originalSize: Int, scaledSize: Int): Int {
            // For 1000 bytes scaled to 250 this gives 75, and it goes negative when the scaled
            // output is larger; a zero original size gives 0 rather than dividing by zero.
            return if (originalSize > 0) {
                ((originalSize - scaledSize).toFloat() / originalSize * 100).toInt()
            } else {
                0
            }
        }
    }
    
    // Predefined quality presets
    enum class QualityPreset(val maxDimension: Int, val displayName: String, val compressionQuality: Int = DEFAULT_COMPRESSION_VALUE) {
        /**
         * No preset passes compressionQuality, so every preset encodes at 100.
         */
        SUPERHIGH(QUALITY_SUPERHIGH_DIMENSION, "Super-High (Camera resolution, lossless)"),
        HIGH(QUALITY_HIGH_DIMENSION, "High (1080p)"),
        MEDIUM(QUALITY_MEDIUM_DIMENSION, "Medium (720p)"),
        LOW(QUALITY_LOW_DIMENSION, "Low (480p)"),
        CUSTOM(QUALITY_CUSTOM_DIMENSION, "Custom")
    }
    
    var scaledCount = 0
}
