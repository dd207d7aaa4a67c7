/*
 * Runs one of two tasks chosen by mode. Mode 0 wraps a Callable and completer in a TaskRunner,
 * forwards it to an AttemptState's executor and returns the resulting future. Any other mode reads
 * a work spec's tags and the spec itself from a WorkStore's database.
 */
package scheduling;

import androidx.work.impl.WorkDatabase;

import app.tasks.TaskRunner;
import app.ui.callbacks.MenuCallbackAdapter;
import work.WorkStore;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class WorkCallable implements Callable {
    public final int mode;
    public final Object target;
    public final Object input;
    public final Object extra;

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.mode) {
            case 0:
                AttemptState state = (AttemptState) this.target;
                return state.executor.submit(new TaskRunner(3, (Callable<?>) this.input, (MenuCallbackAdapter) this.extra));
            default:
                WorkStore store = (WorkStore) this.target;
                ArrayList dependentIds = (ArrayList) this.input;
                String id = (String) this.extra;
                WorkDatabase workDatabase = store.database;
                // The tags are appended to the caller's list, so the result comes back in two
                // places: the tags in that list and the spec as the return value.
                dependentIds.addAll(workDatabase.workTagDao().getTagsForWorkSpecId(id));
                return workDatabase.workSpecDao().getWorkSpec(id);
        }
    }

    /**
     * Argument order is target, input, extra, then mode.
     */
    public WorkCallable(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.target = obj;
        this.input = obj2;
        this.extra = obj3;
    }
}
