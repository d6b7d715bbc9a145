package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result for an effect that has no cleanup.
 */
class OnDisposeResult : DisposableEffectResult {
    // Nothing to release when the effect leaves the composition.
    override fun dispose() {
    }
}
