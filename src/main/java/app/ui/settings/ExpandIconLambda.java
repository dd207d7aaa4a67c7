/*
 * Shows an expand-less or expand-more arrow for the contact-keys section, reading a settings UI
 * state holder on each composition. Nothing is drawn unless that state allows resetting contact
 * keys; when it does, the arrow follows whether the section is expanded.
 */
package app.ui.settings;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ExpandLessKt;
import androidx.compose.material.icons.filled.ExpandMoreKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ExpandIconLambda implements Function2 {
    /**
     * Reading its value during composition subscribes this lambda to it, so a new state value
     * triggers recomposition and a fresh choice of arrow.
     */
    public final State uiState;

    public ExpandIconLambda(State uiState) {
        this.uiState = uiState;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int i = ((Number) changedArg).intValue();
        // Skip when nothing changed and the composer allows skipping
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-561842438, i, -1,
                        "com.example.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2128)");
            }
            State uiState = this.uiState;
            // When canResetContactKeys is false the lambda emits no icon, and the slot stays
            // empty.
            if (((SettingsUiState) uiState.getValue()).canResetContactKeys) {
                // Expanded true gives ExpandLess and false gives ExpandMore.
                IconKt.Icon_ww6aTOc(((SettingsUiState) uiState.getValue()).contactKeysExpanded
                        ? ExpandLessKt.getExpandLess(Icons.INSTANCE.getDefault())
                        : ExpandMoreKt.getExpandMore(Icons.INSTANCE.getDefault()), null, null, 0L, composer, 48, 12);
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
