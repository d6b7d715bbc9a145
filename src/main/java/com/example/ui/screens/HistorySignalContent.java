/*
 * Renders one row of a lazy detected-signal list. It takes the signal at the given index and
 * passes it, with the shared date format, to SignalItemCard. Unlike the session rows, it builds no
 * callbacks, so nothing is remembered between compositions.
 */
package com.example.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.example.data.DetectedSignalEntity;

import java.text.SimpleDateFormat;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class HistorySignalContent extends Lambda<Unit> implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Elements are cast to DetectedSignalEntity when read, so the list must hold only those.
     */
    private final List<?> items;
    private final SimpleDateFormat dateFormat;

    public HistorySignalContent(List<?> items, SimpleDateFormat dateFormat) {
        super(4);
        this.items = items;
        this.dateFormat = dateFormat;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Only bits the caller left unset are computed here, as changed or unchanged for scope and
        // index; e.g. 4 and 32 when both differ.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips the row when neither input changed and the composer is skipping.
        if (((dirty & 0x93) == 146) && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        DetectedSignalEntity signal = (DetectedSignalEntity) items.get(index);
        composer.startReplaceGroup(-1584555647);
        ComposerKt.sourceInformation(composer, "C*196@9706L56:HistoryScreen.kt#2thlc2");
        HistoryScreenKt.SignalItemCard(signal, dateFormat, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
