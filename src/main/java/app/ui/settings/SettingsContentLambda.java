/*
 * Provides slot content for the settings screen as a single Function2 that takes a Composer and
 * Compose's changed flags. It switches on caseIndex to emit a text button, a dialog body wrapped
 * in DialogScrollBody, or a preference Switch. Every branch reads the shared SettingsUiState
 * through uiState and sends user actions to viewModel through callback objects built with a
 * numeric selector. Those callbacks are cached in the composition and rebuilt only when the slot
 * is empty or viewModel is a different instance. Each branch skips its work when Compose allows
 * it, and emits trace events only while tracing is active.
 */
package app.ui.settings;

import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.SwitchKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.ui.components.DialogScrollBodyKt;
import app.auth.SettingsActionFunction;
import app.auth.SettingsSwitchContent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

/**
 * Composable content of the settings screen (buttons, switches and dialog bodies), selected by caseIndex.
 */
public final class SettingsContentLambda implements Function2 {
    /**
     * Picks the branch that invoke renders. Values 0 to 14 each have their own branch, and every
     * other value, including negatives, renders the reset-keys confirm button.
     */
    public final int caseIndex;
    /**
     * Holds the screen's SettingsUiState. Branches read it with getValue during composition, so a
     * change to a value a branch has read makes Compose run that branch again.
     */
    public final State uiState;
    /**
     * Receives every remembered action and toggle callback. changedInstance compares this instance
     * before a cached callback is reused.
     */
    public final SettingsViewModel viewModel;

    /**
     * Both constructors set the same three fields; they differ only in parameter order.
     */
    public SettingsContentLambda(State uiState, SettingsViewModel viewModel, int caseIndex) {
        this.caseIndex = caseIndex;
        this.uiState = uiState;
        this.viewModel = viewModel;
    }

    public SettingsContentLambda(SettingsViewModel viewModel, State uiState, int caseIndex) {
        this.caseIndex = caseIndex;
        this.viewModel = viewModel;
        this.uiState = uiState;
    }

    /**
     * obj must be the Composer and obj2 a Number holding the changed flags, or the casts throw
     * ClassCastException. A branch renders when the low two bits of the flags differ from 2 or the
     * composer will not skip. For example, flags 2 on a skipping composer give 2 & 3 = 2, so the
     * branch jumps to its group end, while flags 3 give 3 and the branch renders. Every branch
     * returns Unit.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (caseIndex) {
            // Logout confirm button, whose callback is SettingsActionFunction with selector 8. It
            // is enabled only while logoutInProgress is false, so taps during a running logout do
            // not reach the callback.
            case 0: {
                Composer composer = (Composer) obj;
                int i = ((Number) obj2).intValue();
                if ((i & 3) != 2 || !composer.getSkipping()) {
                    // The trace start here is paired with the traceEventEnd after the button, and
                    // both run only while a trace is being recorded.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-426187387, i, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1314)");
                    }
                    // The replace group gives the cached callback a fixed slot, so rememberedValue
                    // on the next pass returns the object stored here.
                    composer.startReplaceGroup(-694698143);
                    boolean changedInstance = composer.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel = this.viewModel;
                    Object rememberedValue = composer.rememberedValue();
                    // A new callback is built on first composition, when the slot holds Composer's
                    // empty marker, or when viewModel is a different instance. Otherwise the
                    // cached one is reused, so TextButton gets the same object across
                    // recompositions.
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new SettingsActionFunction(settingsViewModel, 8);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    // The default mask 506 is binary 111111010. Bits 1 and 3 to 8 are set, so each
                    // null argument takes TextButton's own default, while bit 2 is clear, so the
                    // computed enabled flag is used.
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue), null, !((SettingsUiState) this.uiState.getValue()).logoutInProgress, null, null, null, null, null, null, (Function3) SettingsButtonLabels.logoutConfirmLabel, composer, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    // Skipping keeps what was emitted on the last pass instead of composing the
                    // button again.
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Error-tinted button whose callback is SettingsActionCallback with selector 5. Its
            // label is a remembered lambda that reads uiState itself.
            case 1: {
                Composer composer2 = (Composer) obj;
                int i2 = ((Number) obj2).intValue();
                if ((i2 & 3) != 2 || !composer2.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1851476574, i2, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1348)");
                    }
                    composer2.startReplaceGroup(-694650187);
                    boolean changedInstance2 = composer2.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel2 = this.viewModel;
                    Object rememberedValue2 = composer2.rememberedValue();
                    // Same caching rule as case 0: the callback is rebuilt only on an empty slot
                    // or a different viewModel instance.
                    if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                        Function0 settingsActionCallback = new SettingsActionCallback(settingsViewModel2, 5);
                        composer2.updateRememberedValue(settingsActionCallback);
                        rememberedValue2 = settingsActionCallback;
                    }
                    Function0 function0 = (Function0) rememberedValue2;
                    composer2.endReplaceGroup();
                    // Only the content color is set, to the theme's error color. The mask 13 is
                    // binary 1101, so the container, disabled container and disabled content
                    // colors passed as 0L take their defaults.
                    ButtonColors textButtonColors = ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer2, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer2, ButtonDefaults.$stable << 12, 13);
                    State state = this.uiState;
                    // The default mask 494 is binary 111101110. Bit 2 is set, so TextButton's
                    // default replaces the false passed for enabled, and bit 4 is clear, so the
                    // error-tinted colors built above are used.
                    ButtonKt.TextButton(function0, null, false, null, textButtonColors, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(-1603534625, true, new SettingsSwitchContent(state, 2), composer2, 54), composer2, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Logout confirm dialog body, built from LogoutConfirmBody with both uiState and
            // viewModel.
            case 2: {
                Composer composer3 = (Composer) obj;
                int i3 = ((Number) obj2).intValue();
                if ((i3 & 3) != 2 || !composer3.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-2026183833, i3, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1329)");
                    }
                    // rememberComposableLambda keeps one lambda per key in the composition and
                    // updates its block on each pass, so the body sees the current uiState and
                    // viewModel under a stable identity. The default mask 1 marks
                    // DialogScrollBody's first parameter as defaulted, so DialogScrollBody uses
                    // its own default instead of the false passed here.
                    DialogScrollBodyKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(524443004, true, new LogoutConfirmBody(this.uiState, this.viewModel), composer3, 54), composer3, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer3.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Reset dialog body, wrapped the same way as case 2 but built from ResetDialogBody.
            case 3: {
                Composer composer4 = (Composer) obj;
                int i4 = ((Number) obj2).intValue();
                if ((i4 & 3) != 2 || !composer4.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-944375546, i4, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1373)");
                    }
                    DialogScrollBodyKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(1606251291, true, new ResetDialogBody(this.uiState, this.viewModel), composer4, 54), composer4, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer4.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Error-tinted delete-clips confirm button whose callback is SettingsActionCallback
            // with selector 8.
            case 4: {
                Composer composer5 = (Composer) obj;
                int i5 = ((Number) obj2).intValue();
                if ((i5 & 3) != 2 || !composer5.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(463574526, i5, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1453)");
                    }
                    composer5.startReplaceGroup(-694498303);
                    boolean changedInstance3 = composer5.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel3 = this.viewModel;
                    Object rememberedValue3 = composer5.rememberedValue();
                    if (changedInstance3 || rememberedValue3 == Composer.Companion.getEmpty()) {
                        rememberedValue3 = new SettingsActionCallback(settingsViewModel3, 8);
                        composer5.updateRememberedValue(rememberedValue3);
                    }
                    composer5.endReplaceGroup();
                    State state2 = this.uiState;
                    // Enabled when there are no saved clips or the deletion is acknowledged. With
                    // hasSavedClips true and deleteSavedClipsAcknowledged false, the flag is false
                    // || false, so the button is disabled; acknowledging, or having no saved
                    // clips, enables it. Mask 490 leaves both enabled and colors as passed.
                    ButtonKt.TextButton((Function0) rememberedValue3, null, !((SettingsUiState) state2.getValue()).hasSavedClips || ((SettingsUiState) state2.getValue()).deleteSavedClipsAcknowledged, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer5, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer5, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) SettingsButtonLabels.deleteClipsConfirmLabel, composer5, 805306368, 490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer5.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Delete dialog body, wrapped like case 2 but built from DeleteDialogBody.
            case 5: {
                Composer composer6 = (Composer) obj;
                int i6 = ((Number) obj2).intValue();
                if ((i6 & 3) != 2 || !composer6.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(288867267, i6, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1432)");
                    }
                    DialogScrollBodyKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(-1455473192, true, new DeleteDialogBody(this.uiState, this.viewModel), composer6, 54), composer6, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer6.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Error-tinted button whose callback is SettingsActionCallback with selector 10. Its
            // label is SendCodeButtonContent, which gets only uiState.
            case 6: {
                Composer composer7 = (Composer) obj;
                int i7 = ((Number) obj2).intValue();
                if ((i7 & 3) != 2 || !composer7.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(116152053, i7, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1497)");
                    }
                    composer7.startReplaceGroup(-694428351);
                    boolean changedInstance4 = composer7.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel4 = this.viewModel;
                    Object rememberedValue4 = composer7.rememberedValue();
                    if (changedInstance4 || rememberedValue4 == Composer.Companion.getEmpty()) {
                        Function0 settingsActionCallback2 = new SettingsActionCallback(settingsViewModel4, 10);
                        composer7.updateRememberedValue(settingsActionCallback2);
                        rememberedValue4 = settingsActionCallback2;
                    }
                    Function0 function02 = (Function0) rememberedValue4;
                    composer7.endReplaceGroup();
                    State state3 = this.uiState;
                    // The conditional reduces to the negation of deleteLoading, so the button is
                    // disabled while deleteLoading is true. Mask 490 keeps both that flag and the
                    // error colors.
                    ButtonKt.TextButton(function02, null, (!((SettingsUiState) this.uiState.getValue()).deleteLoading) ? true : false, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer7, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer7, ButtonDefaults.$stable << 12, 13), null, null, null, null, ComposableLambdaKt.rememberComposableLambda(-2129803534, true, new SendCodeButtonContent(state3), composer7, 54), composer7, 805306368, 490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer7.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Verify-email dialog body. Unlike cases 2, 3 and 5, it passes true with a default
            // mask of 0, so DialogScrollBody receives true for its first parameter.
            case 7: {
                Composer composer8 = (Composer) obj;
                int i8 = ((Number) obj2).intValue();
                if ((i8 & 3) != 2 || !composer8.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-273799302, i8, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1475)");
                    }
                    DialogScrollBodyKt.DialogScrollBody(true, ComposableLambdaKt.rememberComposableLambda(-1547734961, true, new VerifyEmailBodyContent(this.uiState, this.viewModel), composer8, 54), composer8, 54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer8.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Verification code dialog body, wrapped in DialogScrollBody the same way as case 7.
            case 8: {
                Composer composer9 = (Composer) obj;
                int i9 = ((Number) obj2).intValue();
                if ((i9 & 3) != 2 || !composer9.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1456816837, i9, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1526)");
                    }
                    DialogScrollBodyKt.DialogScrollBody(true, ComposableLambdaKt.rememberComposableLambda(1564214800, true, new VerificationCodeContent(this.uiState, this.viewModel), composer9, 54), composer9, 54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer9.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Mobile data switch: checked comes from mobileDataAllowed, and changes go to
            // SettingsToggleHandler with selector 4. The switch shows only the state value, so it
            // moves only after the new value reaches uiState.
            case 9: {
                Composer composer10 = (Composer) obj;
                int i10 = ((Number) obj2).intValue();
                if ((i10 & 3) != 2 || !composer10.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1813019622, i10, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1646)");
                    }
                    boolean mobileDataAllowed = ((SettingsUiState) this.uiState.getValue()).mobileDataAllowed;
                    composer10.startReplaceGroup(1666995993);
                    boolean changedInstance5 = composer10.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel5 = this.viewModel;
                    Object rememberedValue5 = composer10.rememberedValue();
                    if (changedInstance5 || rememberedValue5 == Composer.Companion.getEmpty()) {
                        rememberedValue5 = new SettingsToggleHandler(settingsViewModel5, 4);
                        composer10.updateRememberedValue(rememberedValue5);
                    }
                    composer10.endReplaceGroup();
                    // Mask 124 is binary 1111100, so modifier, thumbContent, enabled, colors and
                    // interactionSource take Switch's defaults, and the false passed for enabled
                    // is not used.
                    SwitchKt.Switch(mobileDataAllowed, (Function1) ((KFunction) rememberedValue5), null, null, false, null, null, composer10, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer10.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Switch for hideNotificationContent, wired like case 9 but with toggle selector 5.
            case 10: {
                Composer composer11 = (Composer) obj;
                int i11 = ((Number) obj2).intValue();
                if ((i11 & 3) != 2 || !composer11.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(36944548, i11, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1788)");
                    }
                    boolean hideNotificationContent = ((SettingsUiState) this.uiState.getValue()).hideNotificationContent;
                    composer11.startReplaceGroup(1667238207);
                    boolean changedInstance6 = composer11.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel6 = this.viewModel;
                    Object rememberedValue6 = composer11.rememberedValue();
                    if (changedInstance6 || rememberedValue6 == Composer.Companion.getEmpty()) {
                        rememberedValue6 = new SettingsToggleHandler(settingsViewModel6, 5);
                        composer11.updateRememberedValue(rememberedValue6);
                    }
                    composer11.endReplaceGroup();
                    SwitchKt.Switch(hideNotificationContent, (Function1) ((KFunction) rememberedValue6), null, null, false, null, null, composer11, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer11.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Switch for autoDownloadIncomingFiles, wired like case 9 but with toggle selector 7.
            case 11: {
                Composer composer12 = (Composer) obj;
                int i12 = ((Number) obj2).intValue();
                if ((i12 & 3) != 2 || !composer12.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1319011581, i12, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1842)");
                    }
                    boolean autoDownloadIncomingFiles = ((SettingsUiState) this.uiState.getValue()).autoDownloadIncomingFiles;
                    composer12.startReplaceGroup(1667319297);
                    boolean changedInstance7 = composer12.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel7 = this.viewModel;
                    Object rememberedValue7 = composer12.rememberedValue();
                    if (changedInstance7 || rememberedValue7 == Composer.Companion.getEmpty()) {
                        rememberedValue7 = new SettingsToggleHandler(settingsViewModel7, 7);
                        composer12.updateRememberedValue(rememberedValue7);
                    }
                    composer12.endReplaceGroup();
                    SwitchKt.Switch(autoDownloadIncomingFiles, (Function1) ((KFunction) rememberedValue7), null, null, false, null, null, composer12, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer12.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Button whose callback is SettingsActionCallback with selector 14. It is enabled only
            // while cacheClearing is false, and its label comes from SettingsSwitchContent with
            // selector 3.
            case 12: {
                Composer composer13 = (Composer) obj;
                int i13 = ((Number) obj2).intValue();
                if ((i13 & 3) != 2 || !composer13.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1739130526, i13, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1856)");
                    }
                    composer13.startReplaceGroup(1667339924);
                    boolean changedInstance8 = composer13.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel8 = this.viewModel;
                    Object rememberedValue8 = composer13.rememberedValue();
                    if (changedInstance8 || rememberedValue8 == Composer.Companion.getEmpty()) {
                        Function0 settingsActionCallback3 = new SettingsActionCallback(settingsViewModel8, 14);
                        composer13.updateRememberedValue(settingsActionCallback3);
                        rememberedValue8 = settingsActionCallback3;
                    }
                    Function0 function03 = (Function0) rememberedValue8;
                    composer13.endReplaceGroup();
                    State state4 = this.uiState;
                    ButtonKt.TextButton(function03, null, !((SettingsUiState) this.uiState.getValue()).cacheClearing, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(-1758653243, true, new SettingsSwitchContent(state4, 3), composer13, 54), composer13, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer13.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Button whose callback is SettingsActionFunction with selector 12. Mask 510 sets bit
            // 2, so TextButton's default replaces the false passed for enabled, and uiState
            // reaches this button only through its label.
            case 13: {
                Composer composer14 = (Composer) obj;
                int i14 = ((Number) obj2).intValue();
                if ((i14 & 3) != 2 || !composer14.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-251208105, i14, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2040)");
                    }
                    composer14.startReplaceGroup(1667613467);
                    boolean changedInstance9 = composer14.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel9 = this.viewModel;
                    Object rememberedValue9 = composer14.rememberedValue();
                    if (changedInstance9 || rememberedValue9 == Composer.Companion.getEmpty()) {
                        rememberedValue9 = new SettingsActionFunction(settingsViewModel9, 12);
                        composer14.updateRememberedValue(rememberedValue9);
                    }
                    composer14.endReplaceGroup();
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue9), null, false, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(1964919444, true, new SettingsSwitchContent(this.uiState, 5), composer14, 54), composer14, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer14.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Analytics switch, wired like case 9 but with toggle selector 9.
            case 14: {
                Composer composer15 = (Composer) obj;
                int i15 = ((Number) obj2).intValue();
                if ((i15 & 3) != 2 || !composer15.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1561532852, i15, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2084)");
                    }
                    boolean analyticsEnabled = ((SettingsUiState) this.uiState.getValue()).analyticsEnabled;
                    composer15.startReplaceGroup(1667689944);
                    boolean changedInstance10 = composer15.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel10 = this.viewModel;
                    Object rememberedValue10 = composer15.rememberedValue();
                    if (changedInstance10 || rememberedValue10 == Composer.Companion.getEmpty()) {
                        rememberedValue10 = new SettingsToggleHandler(settingsViewModel10, 9);
                        composer15.updateRememberedValue(rememberedValue10);
                    }
                    composer15.endReplaceGroup();
                    SwitchKt.Switch(analyticsEnabled, (Function1) ((KFunction) rememberedValue10), null, null, false, null, null, composer15, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer15.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Fallback for any caseIndex outside 0 to 14, such as 15 or -1. It renders the
            // reset-keys confirm button, whose callback is SettingsActionFunction with selector
            // 16, enabled only while resetContactKeysBusy is false.
            default: {
                Composer composer16 = (Composer) obj;
                int i16 = ((Number) obj2).intValue();
                if ((i16 & 3) != 2 || !composer16.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1507995674, i16, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1259)");
                    }
                    composer16.startReplaceGroup(-694777114);
                    boolean changedInstance11 = composer16.changedInstance(this.viewModel);
                    SettingsViewModel settingsViewModel11 = this.viewModel;
                    Object rememberedValue11 = composer16.rememberedValue();
                    if (changedInstance11 || rememberedValue11 == Composer.Companion.getEmpty()) {
                        rememberedValue11 = new SettingsActionFunction(settingsViewModel11, 16);
                        composer16.updateRememberedValue(rememberedValue11);
                    }
                    composer16.endReplaceGroup();
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue11), null, !((SettingsUiState) this.uiState.getValue()).resetContactKeysBusy, null, null, null, null, null, null, (Function3) SettingsButtonLabels.resetKeysConfirmLabel, composer16, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer16.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }

        }
    }
}
