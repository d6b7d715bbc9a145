/*
 * Unbinds all camera use cases; posted as the provider future's listener, so get() returns without
 * waiting.
 */
package com.example.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

internal class OpticalUnbindRunnable(
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        try {
            cameraProviderFuture.get().unbindAll()
        } catch (e: Exception) {}
    }
}
