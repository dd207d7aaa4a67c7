/*
 * Sets a captured MutableState to true or false when invoked as a no-argument callback, with the
 * value fixed by caseIndex at construction. Cases 0, 4 and 5 store true; cases 1, 2 and 3, and any
 * other index, store false.
 */
package app.ui.sharedfolder;

import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

import app.startup.MainScreens;

public final class StateSetterAction implements Function0 {
    public final MutableState state;
    /**
     * Only 0 through 5 have their own branch; any other value, negative ones included, falls to
     * default and stores false.
     */
    public final int caseIndex;

    public StateSetterAction(final MutableState mutableBooleanState, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.state = mutableBooleanState;
    }

    @Override
    public final Object invoke() {
        final int caseIndex = this.caseIndex;
        final MutableState state = this.state;
        // The unused static reads below only make sure the owning classes are initialized.
        switch (caseIndex) {
            // For example, index 0 stores true and index 1 stores false, so two actions over one
            // state can switch it on and off.
            case 0 -> {
                final Regex errnoPattern = SharedFolderBrowserUi.errnoPattern;
                state.setValue(true);
                return Unit.INSTANCE;
            }
            case 1 -> {
                final Regex errnoPattern2 = SharedFolderBrowserUi.errnoPattern;
                state.setValue(false);
                return Unit.INSTANCE;
            }
            // Cases 2 and 3 store the same value as case 1 but skip the static read.
            case 2 -> {
                state.setValue(false);
                return Unit.INSTANCE;
            }
            case 3 -> {
                state.setValue(false);
                return Unit.INSTANCE;
            }
            // Cases 4 and 5 are identical and store true; the default branch is the only one that
            // reads MainScreens.tabs and stores false.
            case 4 -> {
                final List<MainScreens.Screen> tabs = MainScreens.tabs;
                state.setValue(true);
                return Unit.INSTANCE;
            }
            case 5 -> {
                final List<MainScreens.Screen> tabs2 = MainScreens.tabs;
                state.setValue(true);
                return Unit.INSTANCE;
            }
            default -> {
                final List<MainScreens.Screen> tabs3 = MainScreens.tabs;
                state.setValue(false);
                return Unit.INSTANCE;
            }
        }
    }
}
