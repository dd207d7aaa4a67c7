package app.ui.clipboard;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import format.AppForegroundState;

import app.ui.contacts.LifecycleCallbackAdapter;

/**
 * Teardown for a disposable effect. The kind decides how owner and observer are cast and released,
 * so each creator must pair a kind with matching types or the casts fail. Kinds 1, 7 and 8 of the merged
 * class were navigation and activity library internals and are left to those libraries.
 */
public final class ClipboardDisposableEffect implements DisposableEffectResult {
    public final int kind;
    public final Object observer;
    public final Object owner;

    public ClipboardDisposableEffect(int kind, Object owner, Object observer) {
        this.kind = kind;
        this.observer = observer;
        this.owner = owner;
    }

    @Override
    public final void dispose() {
        switch (kind) {
            case 0:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((ForegroundFlagObserver)observer);
                // Leaving this effect also marks the app as not in the foreground.
                AppForegroundState.isForeground = false;
                break;
            case 2:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleCallbackAdapter)observer);
                break;
            case 3:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleObserver)observer);
                break;
            case 4:
            case 5:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleObserver)observer);
                break;
            case 6:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleObserver)observer);
                break;
            // Any other kind is torn down the same way as kind 2.
            default:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleCallbackAdapter)observer);
                break;
        }
    }
}
