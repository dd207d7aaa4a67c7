/*
 * Click handler for a share link picker option. It replaces the selection state with the result of
 * CompatUtils.nullIfEqual applied to this option and the current value. Both kinds run the same
 * update, and a current value that is not a ShareLinkPickerSelection fails the cast.
 */
package app.ui.files;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import app.support.CompatUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UpdateStateAction implements Function0 {
    public final int kind;
    public final ShareLinkPickerSelection option;
    public final MutableState selection;


    public UpdateStateAction(ShareLinkPickerSelection option, MutableState selection, int kind) {
        this.kind = kind;
        this.option = option;
        this.selection = selection;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.selection.setValue(CompatUtils.nullIfEqual(this.option, (ShareLinkPickerSelection) this.selection.getValue()));

                return Unit.INSTANCE;
            default:
                Saver saver = FilesScreenKt.listSaver;
                this.selection.setValue(CompatUtils.nullIfEqual(this.option, (ShareLinkPickerSelection) this.selection.getValue()));

                return Unit.INSTANCE;
        }
    }
}
