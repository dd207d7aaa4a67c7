/*
 * Provides many small handlers from one Function0 class, chosen by the action code, and each
 * handler writes new values into two Compose states. Every branch writes flagState first and
 * listState second. The values are a Boolean, null or an empty list, and some cases go through
 * FilesScreenKt.setFlagState instead.
 */
package app.ui.clipboard;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import app.ui.files.FilesScreenKt;
import app.ui.sharedfolder.SharedFolderBrowserUi;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class ResetClipboardStateAction implements Function0 {
    public final int action;
    public final MutableState flagState;
    public final MutableState listState;

    /**
     * The constructor takes the flag state, then the list state, then the action, which is a
     * different order from the field declarations.
     */
    public ResetClipboardStateAction(MutableState flagState, MutableState listState, int action) {
        this.action = action;
        this.flagState = flagState;
        this.listState = listState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int action = this.action;
        MutableState list = this.listState;
        MutableState flag = this.flagState;
        // Several cases write the same values: 2 and 9 set FALSE then null, 3 and 10 set null then
        // TRUE, 4 matches 1, 6 matches 5, and 8 matches 7.
        switch (action) {
            case 0:
                flag.setValue(Boolean.FALSE);
                list.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                flag.setValue(null);
                list.setValue(CollectionsKt.emptyList());
                return Unit.INSTANCE;
            case 2:
                flag.setValue(Boolean.FALSE);
                list.setValue(null);
                return Unit.INSTANCE;
            case 3:
                Saver saver = FilesScreenKt.listSaver;
                flag.setValue(null);
                list.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 4:
                Saver listSaver = FilesScreenKt.listSaver;
                flag.setValue(null);
                list.setValue(CollectionsKt.emptyList());
                return Unit.INSTANCE;
            case 5:
                // Cases 5 to 8 write one of the two states through FilesScreenKt.setFlagState
                // instead of calling setValue directly.
                FilesScreenKt.setFlagState(flag, false);
                list.setValue(null);
                return Unit.INSTANCE;
            case 6:
                FilesScreenKt.setFlagState(flag, false);
                list.setValue(null);
                return Unit.INSTANCE;
            case 7:
                flag.setValue(null);
                FilesScreenKt.setFlagState(list, true);
                return Unit.INSTANCE;
            case 8:
                flag.setValue(null);
                FilesScreenKt.setFlagState(list, true);
                return Unit.INSTANCE;
            case 9:
                flag.setValue(Boolean.FALSE);
                list.setValue(null);
                return Unit.INSTANCE;
            case 10:
                Regex regex = SharedFolderBrowserUi.errnoPattern;
                flag.setValue(null);
                list.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            // Any code above 10, and any negative code, sets flagState to TRUE and listState to
            // FALSE.
            default:
                flag.setValue(Boolean.TRUE);
                list.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
