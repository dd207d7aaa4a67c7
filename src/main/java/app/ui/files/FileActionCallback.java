/*
 * Wraps a one-argument file action as a no-argument callback bound to a single CachedFile, so a
 * caller can hold one Function0 per action.
 */
package app.ui.files;

import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class FileActionCallback implements Function0 {
    public final int switchId;
    public final Function1 onFileAction;
    public final CachedFile file;

    /**
     * The argument order differs from the field order: switchId comes last here.
     */
    public FileActionCallback(Function1 onFileAction, CachedFile file, int switchId) {
        this.switchId = switchId;
        this.onFileAction = onFileAction;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        // Every switchId, including values outside 0 to 3, ends the same way: onFileAction
        // receives file and Unit.INSTANCE is returned.
        switch (this.switchId) {
            case 0:
                this.onFileAction.invoke(this.file);
                return Unit.INSTANCE;
            case 1:
                this.onFileAction.invoke(this.file);
                return Unit.INSTANCE;
            case 2:
                this.onFileAction.invoke(this.file);
                return Unit.INSTANCE;
            case 3:
                this.onFileAction.invoke(this.file);
                return Unit.INSTANCE;
            default:
                this.onFileAction.invoke(this.file);
                return Unit.INSTANCE;
        }
    }
}
