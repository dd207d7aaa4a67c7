package app.ui.clipboard;

import activity.ClipboardCallbackHolder;
import activity.LifecycleObserverAdapter;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.LifecycleOwner;

import format.AppForegroundState;

import app.ui.contacts.LifecycleCallbackAdapter;

import java.util.List;

import navcompose.ClipboardObserverRef;
import navcompose.ClipboardRepositoryProvider;
import navigation.ClipboardItemRef;

/**
 * Teardown for a disposable effect. The kind decides how owner and observer are cast and released,
 * so each creator must pair a kind with matching types or the casts fail.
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
                ((LifecycleOwner)owner).getLifecycle().removeObserver((ClipboardLifecycleObserver)observer);
                // Leaving this effect also marks the app as not in the foreground.
                AppForegroundState.isForeground = false;
                break;
            case 1:
                ClipboardCallbackHolder clipRef = (ClipboardCallbackHolder) owner;
                MutableState callbackState = (MutableState) observer;
                // The callback state is cleared before the holder is released.
                callbackState.setValue(null);
                clipRef.release();
                break;
            case 2:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleCallbackAdapter)observer);
                break;
            case 3:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((androidx.core.view.n_2)observer);
                break;
            case 4:
            case 5:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleObserverAdapter)observer);
                break;
            case 6:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((androidx.core.view.m_2)observer);
                break;
            case 7:
                ((ClipboardItemRef)owner).lifecycle.removeObserver((ClipboardObserverRef)observer);
                break;
            case 8:
                // Marks every entry in the state's current list as finished. An empty list does
                // nothing.
                for (ClipboardItemRef entry : (List<ClipboardItemRef>) ((State)owner).getValue()) {
                    ((ClipboardRepositoryProvider)observer).getState().markTransitionComplete(entry);
                }
                break;
            // Any other kind is torn down the same way as kind 2.
            default:
                ((LifecycleOwner)owner).getLifecycle().removeObserver((LifecycleCallbackAdapter)observer);
                break;
        }
    }
}
