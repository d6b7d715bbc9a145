/*
 * Click callback that stores the captured device in the shared hunt-selection state, replacing any
 * earlier choice.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.BleDeviceDiscovery

private class SelectDeviceForHunt(
    private val device: BleDeviceDiscovery,
    private val selectedDeviceForHunt: MutableState<BleDeviceDiscovery?>
) : Function0<Unit> {
    override fun invoke() {
        selectedDeviceForHunt.value = device
    }
}
