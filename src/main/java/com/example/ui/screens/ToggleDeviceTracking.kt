/*
 * Click callback that toggles tracking for one device: if its MAC already equals the selected
 * target, it clears the target; otherwise it selects that MAC.
 */
package com.example.ui.screens

import androidx.compose.runtime.State
import com.example.model.BleDeviceDiscovery
import com.example.viewmodel.MainViewModel

private class ToggleDeviceTracking(
    private val device: BleDeviceDiscovery,
    private val viewModel: MainViewModel,
    private val selectedTargetMac: State<String?>
) : Function0<Unit> {
    override fun invoke() {
        if (selectedTargetMac.value ==
                device.macAddress) {
            viewModel.selectDeviceForTracking(null)
        } else {
            viewModel.selectDeviceForTracking(device.macAddress)
        }
    }
}
