/*
 * Supplies the bodies of two text buttons in the recent clipboard tab, chosen by kind. Each body
 * builds a click action for the given recent event and session, remembers it across recompositions
 * and hands it to a text button with a fixed label composable. Kind 0 builds a RecentEventAction
 * of kind 1 with one label; any other kind builds kind 2 with another label. The view model, event
 * and session are the keys that decide when the remembered action is rebuilt, so a button acts on
 * the values it was last composed with.
 */
package app.ui.clipboard;

import androidx.compose.runtime.Composer;

import app.clipboard3.ClipboardSessionIdentity;
import com.pritabex.app.data.model.ClipboardRecentEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class RecentTabButtonContent implements Function2 {
    /**
     * 0 selects the first button; every other value selects the second.
     */
    public final int kind;
    public final ClipboardViewModel viewModel;
    public final ClipboardRecentEvent event;
    public final ClipboardSessionIdentity session;

    public RecentTabButtonContent(ClipboardViewModel clipboardViewModel, ClipboardRecentEvent clipboardRecentEvent, ClipboardSessionIdentity session, int i) {
        this.kind = i;
        this.viewModel = clipboardViewModel;
        this.event = clipboardRecentEvent;
        this.session = session;
    }

    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                androidx.compose.runtime.Composer it = (androidx.compose.runtime.Composer) obj;
                int $changed = ((java.lang.Number) obj2).intValue();
                // The body is skipped only when the two low flag bits equal 2 and the composer is
                // skipping; otherwise the action and the button are composed.
                if (($changed & 3) != 2 || !it.getSkipping()) {
                    if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                        androidx.compose.runtime.ComposerKt.traceEventStart(
                                -1640141446,
                                $changed,
                                -1,
                                "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous>.<anonymous>.<anonymous> (ClipboardScreen.kt:2626)"
                        );
                    }
                    // The replace group ties the remembered slot to this call site; the two kinds
                    // use different group keys, so they never share a cached action.
                    it.startReplaceGroup(-1564109263);
                    // Each key is checked in its own statement with a non-short-circuit or, so
                    // every comparison runs and records its current value even after an earlier
                    // key reports a change; viewModel and event are compared by identity and
                    // session by equals.
                    boolean changed = it.changedInstance(this.viewModel);
                    changed = changed | it.changedInstance(this.event);
                    changed = changed | it.changed(this.session);
                    Object action = it.rememberedValue();
                    // A new action is built when any key differs or the slot is still empty on
                    // first composition, for example when the event is replaced by a new object
                    // whose content is equal.
                    if (changed || action == Composer.Companion.getEmpty()) {
                        action = new RecentEventAction(this.viewModel, this.event, this.session, 1);
                        it.updateRememberedValue(action);
                    }
                    it.endReplaceGroup();
                    // The cast from the remembered Object holds because only RecentEventAction
                    // instances are ever stored in this slot.
                    androidx.compose.material3.ButtonKt.TextButton(
                            (Function0) action,
                            null,
                            false,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            (Function3) ComposableSingletons$ClipboardScreenKt.lambda_9,
                            it,
                            805306368,
                            510
                    );
                    if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                        androidx.compose.runtime.ComposerKt.traceEventEnd();
                    }
                } else {
                    it.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                androidx.compose.runtime.Composer it = (androidx.compose.runtime.Composer) obj;
                int $changed = ((java.lang.Number) obj2).intValue();
                if (($changed & 3) != 2 || !it.getSkipping()) {
                    if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                        androidx.compose.runtime.ComposerKt.traceEventStart(
                                465932088,
                                $changed,
                                -1,
                                "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous>.<anonymous>.<anonymous> (ClipboardScreen.kt:2629)"
                        );
                    }
                    // Same remember pattern as kind 0, under its own group key.
                    it.startReplaceGroup(-1564103248);
                    boolean changed = it.changedInstance(this.viewModel);
                    changed = changed | it.changedInstance(this.event);
                    changed = changed | it.changed(this.session);
                    Object action = it.rememberedValue();
                    if (changed || action == Composer.Companion.getEmpty()) {
                        // Pairs RecentEventAction kind 2 with the second label composable.
                        action = new RecentEventAction(this.viewModel, this.event, this.session, 2);
                        it.updateRememberedValue(action);
                    }
                    it.endReplaceGroup();
                    androidx.compose.material3.ButtonKt.TextButton(
                            (Function0) action,
                            null,
                            false,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            (Function3) ComposableSingletons$ClipboardScreenKt.lambda_10,
                            it,
                            805306368,
                            510
                    );
                    if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                        androidx.compose.runtime.ComposerKt.traceEventEnd();
                    }
                } else {
                    it.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
