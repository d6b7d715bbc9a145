/*
 * Renders one row of a lazy scan-session list. The session at the given index is passed to
 * SessionItemCard together with the shared date format and a delete callback. The callback is
 * remembered in the composition and rebuilt only when the view model or session changes, so the
 * card receives the same instance across recompositions.
 */
package com.example.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.example.data.ScanSessionEntity;
import com.example.viewmodel.MainViewModel;

import java.text.SimpleDateFormat;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class HistorySessionContent extends Lambda<Unit> implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Read by position and cast to ScanSessionEntity, so every element must be one.
     */
    private final List<?> items;
    private final SimpleDateFormat dateFormat;
    private final MainViewModel viewModel;

    public HistorySessionContent(List<?> items, SimpleDateFormat dateFormat, MainViewModel viewModel) {
        super(4);
        this.items = items;
        this.dateFormat = dateFormat;
        this.viewModel = viewModel;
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
        // e.g. changed = 0 with an unchanged scope gives dirty = 2.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Reuses the previous output only when no tracked input changed, nothing forces a run, and
        // the composer permits skipping.
        if (((dirty & 0x93) == 146) && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        ScanSessionEntity session = (ScanSessionEntity) items.get(index);
        composer.startReplaceGroup(-2088327172);
        ComposerKt.sourceInformation(composer, "C*186@9289L39,186@9218L111:HistoryScreen.kt#2thlc2");
        ComposerKt.sourceInformationMarkerStart(composer, -344457857, "CC(remember):HistoryScreen.kt#9igjgp");
        // The non-short-circuit or makes both comparisons run, so each is recorded in the
        // composer.
        boolean dirty1 = composer.changedInstance(viewModel) | composer.changed(session);
        Object it = composer.rememberedValue();
        // Empty marks the first composition, when nothing has been cached yet.
        if (dirty1 || it == Composer.Companion.getEmpty()) {
            Object value = new DeleteSessionAction(viewModel, session);
            composer.updateRememberedValue(value);
            it = value;
        }
        Function0 onDelete = (Function0) it;
        ComposerKt.sourceInformationMarkerEnd(composer);
        HistoryScreenKt.SessionItemCard(session, dateFormat, onDelete, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
