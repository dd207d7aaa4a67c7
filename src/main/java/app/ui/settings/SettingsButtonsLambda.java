/*
 * Emits one settings text button per instance; the fixed variant number picks the click action,
 * label and colors, and any value outside 0 to 7 falls to the last branch. Every branch keeps the
 * same order. It honors the skip check and opens a trace section if tracing is on. It then
 * remembers a click callback built from the view model inside a replace group, emits the
 * TextButton with a shared label, and closes the trace. Variants 6, 7 and the default tint their
 * label with the theme's error color. Variant 5 builds its callback from SettingsActionFunction,
 * and all others use SettingsActionCallback.
 */
package app.ui.settings;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.auth.SettingsActionFunction;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

/** Renders one of several settings TextButtons, chosen by {@link #variant}. */
public final class SettingsButtonsLambda implements Function2 {
    /**
     * Fixed at construction, so an instance always takes the same branch and always shows the same
     * button.
     */
    public final int variant;
    /**
     * Passed into the click action that each branch builds; a different instance on a later
     * composition forces that action to be rebuilt.
     */
    public final SettingsViewModel viewModel;

    public SettingsButtonsLambda(SettingsViewModel viewModel, int variant) {
        // No range check is made, so any int is accepted, and unmatched values such as 8 or -1
        // reach the default branch.
        this.variant = variant;
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Each branch casts the composer and changed flags itself, so the arguments must be a
        // Composer and a Number or the cast throws.
        switch (variant) {
            case 0:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Skip when nothing changed and the composer allows skipping
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        // Tracing runs only while a trace is in progress; the start here and the
                        // end after the button sit under the same check, so events stay paired.
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(655620900, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1361)");
                        }
                        // Each branch opens its group with its own key, so the remembered callback
                        // of one variant sits in a differently keyed group from any other's.
                        composer.startReplaceGroup(-694632126);
                        SettingsViewModel settingsState = this.viewModel;
                        // changedInstance compares by identity with the view model seen in the
                        // previous composition.
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        // The callback is created on the first composition, when the slot holds
                        // the empty marker. It is created again only when the view model instance
                        // changes; otherwise the stored object is reused, so TextButton sees a
                        // stable click handler.
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // The second argument selects the action. Variant 0 passes 6, and the
                            // later branches pass 7, 9, 11, 12, 15, 16 and 17, with variant 5
                            // handing its 9 to a different action class.
                            Object value = new SettingsActionCallback(settingsState, 6);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        // Closing the group before the button keeps the remember slot inside it;
                        // the open and close calls must stay balanced on this path.
                        composer.endReplaceGroup();
                        // Uses the default colors; the label is the shared singleton for this
                        // button, so its text is defined outside this class.
                        ButtonKt.TextButton(function0, null, false, null, null, null, null, null, null,
                                (Function3) SettingsScreenSingletons.buttonLabelLine1361, composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Same skip test as variant 0: with flags 2 and a skipping composer, the
                    // earlier button is kept and no callback is looked up.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(1737429187, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1419)");
                        }
                        // Group key for variant 1, distinct from variant 0's.
                        composer.startReplaceGroup(-694549631);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // Selector 7 distinguishes this button's action from variant 0's.
                            Object value = new SettingsActionCallback(settingsState, 7);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        composer.endReplaceGroup();
                        // Default colors, and the label singleton for this variant.
                        ButtonKt.TextButton(function0, null, false, null, null, null, null, null, null,
                                (Function3) SettingsScreenSingletons.buttonLabelLine1419, composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Flags of 0 or 1 give (i & 3) != 2, so the body runs even if the composer
                    // could skip.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-1324295296, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1464)");
                        }
                        composer.startReplaceGroup(-694481984);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // Selector 9 goes to SettingsActionCallback here; variant 5 also
                            // passes 9, but to SettingsActionFunction, so the equal numbers belong
                            // to different classes.
                            Object value = new SettingsActionCallback(settingsState, 9);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        // As in each branch, the cast to Function0 needs the remembered object to
                        // implement that interface.
                        composer.endReplaceGroup();
                        ButtonKt.TextButton(function0, null, false, null, null, null, null, null, null,
                                (Function3) SettingsScreenSingletons.buttonLabelLine1464, composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-39828489, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1515)");
                        }
                        composer.startReplaceGroup(-694403136);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            Object value = new SettingsActionCallback(settingsState, 11);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        composer.endReplaceGroup();
                        // Default colors and a plain label, as in variants 0 to 2.
                        ButtonKt.TextButton(function0, null, false, null, null, null, null, null, null,
                                (Function3) SettingsScreenSingletons.buttonLabelLine1515, composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // With flags such as 6, (6 & 3) == 2, so a skipping composer leaves variant
                    // 4's earlier button in place.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-1222846024, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1566)");
                        }
                        composer.startReplaceGroup(-694323808);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // Selector 12; otherwise this branch is identical to the ones before
                            // it.
                            Object value = new SettingsActionCallback(settingsState, 12);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        composer.endReplaceGroup();
                        // The label comes from the singleton tied to variant 4.
                        ButtonKt.TextButton(function0, null, false, null, null, null, null, null, null,
                                (Function3) SettingsScreenSingletons.buttonLabelLine1566, composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Variant 5 keeps the same skip rule; only its callback type differs from the
                    // earlier branches.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-2061828729, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1626)");
                        }
                        composer.startReplaceGroup(1666960697);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // This branch alone builds a SettingsActionFunction, which must
                            // implement both KFunction and Function0 for the two casts that
                            // follow.
                            Object value = new SettingsActionFunction(settingsState, 9);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        KFunction kFunction = (KFunction) it;
                        composer.endReplaceGroup();
                        // The KFunction is cast again to Function0 for the click parameter; a
                        // callback without that interface would fail here with ClassCastException.
                        ButtonKt.TextButton((Function0) kFunction, null, false, null, null, null, null, null, null,
                                (Function3) SettingsScreenSingletons.buttonLabelLine1626, composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Skipping here also skips the theme lookup, so the error color is not read
                    // again until the body runs.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(779761696, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1933)");
                        }
                        composer.startReplaceGroup(1667468794);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // Selector 15 opens the first of the three error-colored branches.
                            Object value = new SettingsActionCallback(settingsState, 15);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        composer.endReplaceGroup();
                        // Error-colored text for a destructive action
                        ButtonKt.TextButton(function0, null, false, null,
                                ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L,
                                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                                .getError_0d7_KjU(), 0L, 0L, composer, ButtonDefaults.$stable << 12, 13), null, null,
                                null, null, (Function3) SettingsScreenSingletons.errorButtonLabelLine1933, composer,
                                805306368, 494);
                        // Ends the trace after the error-colored button is emitted, closing
                        // variant 6's section.
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 7:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Variant 7 repeats variant 6's structure with its own group key, selector and
                    // label.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-1561049962, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1975)");
                        }
                        composer.startReplaceGroup(1667523481);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // Selector 16; the colors come from the same error-tinted defaults as
                            // variant 6.
                            Object value = new SettingsActionCallback(settingsState, 16);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        composer.endReplaceGroup();
                        // Colors are computed from the theme on every run, so the error tint
                        // follows a theme change without rebuilding the remembered callback.
                        ButtonKt.TextButton(function0, null, false, null,
                                ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L,
                                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                                .getError_0d7_KjU(), 0L, 0L, composer, ButtonDefaults.$stable << 12, 13), null, null,
                                null, null, (Function3) SettingsScreenSingletons.errorButtonLabelLine1975, composer,
                                805306368, 494);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            // Catches every variant not listed above, so an out-of-range number still draws this
            // error-colored button rather than failing.
            default:
                {
                    Composer composer = (Composer) composerArg;
                    int i = ((Number) changedArg).intValue();
                    // Flags of 2 with a skipping composer reuse the previous output, as in every
                    // other branch.
                    if ((i & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-576194433, i, -1,
                                    "com.example.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2003)");
                        }
                        // The default branch's group key, used for every unmatched variant.
                        composer.startReplaceGroup(1667562816);
                        SettingsViewModel settingsState = this.viewModel;
                        boolean changedInstance = composer.changedInstance(settingsState);
                        Object it = composer.rememberedValue();
                        if (changedInstance || it == Composer.Companion.getEmpty()) {
                            // Selector 17 with the error tint; any unmatched variant ends up
                            // running this action.
                            Object value = new SettingsActionCallback(settingsState, 17);
                            composer.updateRememberedValue(value);
                            it = value;
                        }
                        Function0 function0 = (Function0) it;
                        composer.endReplaceGroup();
                        // The default branch also takes the error tint, so unmatched variants look
                        // like variants 6 and 7.
                        ButtonKt.TextButton(function0, null, false, null,
                                ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L,
                                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                                .getError_0d7_KjU(), 0L, 0L, composer, ButtonDefaults.$stable << 12, 13), null, null,
                                null, null, (Function3) SettingsScreenSingletons.errorButtonLabelLine2003, composer,
                                805306368, 494);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    // Every branch returns Unit, whether it skipped or emitted the button.
                    return Unit.INSTANCE;
                }
        }
    }
}
