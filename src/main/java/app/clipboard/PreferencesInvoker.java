/*
 * Supplies a store's SharedPreferences wrapped in a kotlin Result. Kind 0 reuses the store's
 * lazily computed result, and any other kind opens the preferences anew. Both branches load the
 * file's contents before returning, and a failure is returned untouched.
 */
package app.clipboard;

import android.content.SharedPreferences;

import kotlin.Result;
import kotlin.jvm.functions.Function0;

public final class PreferencesInvoker implements Function0 {
    public final int kind;
    public final ClipboardKeySetStore owner;

    public PreferencesInvoker(ClipboardKeySetStore store, int i) {
        this.kind = i;
        this.owner = store;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    // Getting the lazy value runs its initializer on first use and reuses that
                    // outcome afterwards.
                    Result result = Result.box_impl(((Result) owner.preferencesLazy.getValue()).unbox_impl());
                    Object value = result.unbox_impl();
                    // A failed Result yields null here, so the load step is skipped and the
                    // failure is still returned.
                    SharedPreferences preferences = (SharedPreferences) (Result.isFailure_impl(value) ? null : value);
                    // Reading all entries forces the preferences file to load.
                    if (preferences != null) {
                        preferences.getAll();
                    }
                    return result;
                }
            default:
                {
                    // Unlike kind 0, this calls openPreferences on every invocation instead of
                    // reusing a cached outcome.
                    Result result = Result.box_impl(owner.openPreferences());
                    Object value = result.unbox_impl();
                    SharedPreferences preferences = (SharedPreferences) (Result.isFailure_impl(value) ? null : value);
                    if (preferences != null) {
                        preferences.getAll();
                    }
                    return result;
                }
        }
    }
}
