/*
 * Dispose handle for a lifecycle-bound effect. When the effect leaves composition, it first calls
 * b on the owner's lifecycle with the stored observer. It then runs the cleanup held in
 * disposeAction, unless the activity is only being recreated for a configuration change.
 */
package app.ui.components;

import android.app.Activity;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.State;

import kotlin.jvm.functions.Function0;

public final class LifecycleDisposableEffect implements DisposableEffectResult {
    public final androidx.lifecycle.w_2 lifecycleOwner;

    public final androidx.core.view.m_2 observer;

    public final Activity activity;

    public final State disposeAction;

    public LifecycleDisposableEffect(androidx.lifecycle.w_2 lifecycleOwner, androidx.core.view.m_2 observer, Activity activity, State disposeAction) {
        this.lifecycleOwner = lifecycleOwner;
        this.observer = observer;
        this.activity = activity;
        this.disposeAction = disposeAction;
    }

    @Override
    public final void dispose() {
        this.lifecycleOwner.getLifecycle().b(this.observer);
        Activity activity = this.activity;
        // With a null activity this return is never taken, so the cleanup runs.
        if (activity != null && activity.isChangingConfigurations()) {
            return;
        }
        ((Function0) this.disposeAction.getValue()).invoke();
    }
}
