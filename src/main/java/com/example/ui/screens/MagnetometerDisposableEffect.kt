/*
 * Acts as a Compose dispose hook that stops the given magnetometer engine when its effect leaves
 * composition.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.engine.MagnetometerEngine

class MagnetometerDisposableEffect(
    private val magEngine: MagnetometerEngine
) : DisposableEffectResult {
    override fun dispose() {
        magEngine.stop()
    }
}
