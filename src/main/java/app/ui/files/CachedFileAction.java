/*
 * A no-argument callback that, when invoked, hands its stored CachedFile to a one-argument
 * function and returns Unit, so it can stand where a Function0 is expected.
 */
package app.ui.files;

import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Passes a cached file to the given action; the branch only tells the call sites apart.
 */
public final class CachedFileAction implements Function0 {
    public final Function1 action;
    public final CachedFile file;
    public final int branch;

    /**
     * The constructor stores $switch as branch.
     */
    public CachedFileAction(Function1 action, CachedFile file, int $switch) {
        this.branch = $switch;
        this.action = action;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        // The default label catches any branch outside 0 to 2, negatives included. Every case
        // makes the same call, so the result never depends on branch. A null action throws
        // NullPointerException here, not in the constructor.
        switch (branch) {
            case 0: {
                action.invoke(file);
                return Unit.INSTANCE;
            }
            case 1: {
                action.invoke(file);
                return Unit.INSTANCE;
            }
            case 2: {
                action.invoke(file);
                return Unit.INSTANCE;
            }
            default: {
                action.invoke(file);
                return Unit.INSTANCE;
            }
        }
    }
}
