/*
 * Renders one row of a lazy radar list. It takes the device at the given index and marks it
 * selected when its MAC matches the target state. It then passes the device to BleDeviceCard with
 * two click callbacks. Both callbacks are cached in the composition and rebuilt only when their
 * inputs change, so the card gets the same instances across recompositions.
 */
package com.example.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.example.model.BleDeviceDiscovery;
import com.example.viewmodel.MainViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BleRadarItemContent extends Lambda<Unit> implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Read by position and cast to BleDeviceDiscovery, so every element must be one.
     */
    private final List<?> items;
    private final State<String> selectedTargetMac;
    private final MainViewModel viewModel;
    private final MutableState<BleDeviceDiscovery> selectedDeviceForHunt;

    public BleRadarItemContent(List<?> items, State<String> selectedTargetMac, MainViewModel viewModel, MutableState<BleDeviceDiscovery> selectedDeviceForHunt) {
        super(4);
        this.items = items;
        this.selectedTargetMac = selectedTargetMac;
        this.viewModel = viewModel;
        this.selectedDeviceForHunt = selectedDeviceForHunt;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Fills the scope bits only when the caller left them open: 4 if it changed, 2 if not;
        // e.g. changed = 0 with a new scope gives dirty = 4.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Same check for the index in the next bit group: 32 if it changed, 16 if not.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Reuses the previous output only when no input is reported changed, nothing forces a run,
        // and the composer permits skipping.
        if (((dirty & 0x93) == 146) && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        BleDeviceDiscovery device = (BleDeviceDiscovery) items.get(index);
        composer.startReplaceGroup(-689694324);
        ComposerKt.sourceInformation(composer, "C*452@21878L34,453@21945L277,449@21727L509:BleRadarScreen.kt#2thlc2");
        // Reading the state value here makes the row recompose when the selected MAC changes,
        // which updates its highlight.
        boolean isSelected = Intrinsics.areEqual(device.getMacAddress(), selectedTargetMac.getValue());
        ComposerKt.sourceInformationMarkerStart(composer, -992075172, "CC(remember):BleRadarScreen.kt#9igjgp");
        boolean dirty1 = composer.changed(device);
        Object it = composer.rememberedValue();
        // Empty marks the first composition; after that, the callback is rebuilt only for a
        // different device.
        if (dirty1 || it == Composer.Companion.getEmpty()) {
            Object value = new SelectDeviceForHunt(device, selectedDeviceForHunt);
            composer.updateRememberedValue(value);
            it = value;
        }
        Function0 onClickSelect = (Function0) it;
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerStart(composer, -992072785, "CC(remember):BleRadarScreen.kt#9igjgp");
        // A non-short-circuit or makes every comparison run so each one is recorded; a change in
        // any of the three rebuilds the toggle callback.
        boolean dirty2 = composer.changed(selectedTargetMac) | composer.changed(device)
                | composer.changedInstance(viewModel);
        Object it2 = composer.rememberedValue();
        if (dirty2 || it2 == Composer.Companion.getEmpty()) {
            Object value2 = new ToggleDeviceTracking(device, viewModel, selectedTargetMac);
            composer.updateRememberedValue(value2);
            it2 = value2;
        }
        Function0 onTrackSelected = (Function0) it2;
        ComposerKt.sourceInformationMarkerEnd(composer);
        BleRadarScreenKt.BleDeviceCard(device, isSelected, onClickSelect, onTrackSelected, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
