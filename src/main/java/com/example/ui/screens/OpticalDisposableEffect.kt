/*
 * Cleans up camera detection when its effect leaves composition, in this order: it detaches camera
 * control from the engine, stops the strobe, shuts down the analysis executor, then schedules
 * unbinding of all camera use cases.
 */
package com.example.ui.screens

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.content.ContextCompat

import com.example.engine.OpticalDetectionEngine

import java.util.concurrent.ExecutorService

class OpticalDisposableEffect(
    private val opticalEngine: OpticalDetectionEngine,
    private val analyzerExecutor: ExecutorService,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        opticalEngine.attachCameraControl(null)
        opticalEngine.stopStrobe()
        try { analyzerExecutor.shutdown() } catch (e: Exception) {}
        try {
            val provider = ProcessCameraProvider.getInstance(context)
            // getInstance returns a future, so the unbind is queued to run on the main thread once
            // the provider is ready.
            provider.addListener(
                OpticalUnbindRunnable(provider),
                ContextCompat.getMainExecutor(context)
            )
        } catch (e: Exception) {}
    }
}
