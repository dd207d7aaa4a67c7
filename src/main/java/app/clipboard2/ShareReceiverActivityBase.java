/*
 * Hilt base for the share receiver activity. It lazily builds one activity component manager,
 * sends default ViewModel creation through Hilt's factory, and ties a saved-state holder to the
 * activity's lifetime. The holder is fetched in onCreate only when the application itself manages
 * components, and onDestroy clears it only if it was stored.
 */
package app.clipboard2;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.pritabex.app.service.ShareReceiverActivity;
import com.pritabex.app.service.ShareReceiverActivity_GeneratedInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class ShareReceiverActivityBase extends androidx.activity.ComponentActivity implements GeneratedComponentManagerHolder {
    private volatile ActivityComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;
    /**
     * Null until onCreate finds a component-managing application. onDestroy checks for that null.
     */
    private SavedStateHandleHolder savedStateHandleHolder;

    public ShareReceiverActivityBase() {
        // ComponentActivity runs context-available listeners inside super.onCreate, so this
        // listener fires before the rest of onCreate below. The cast requires this to be a
        // ShareReceiverActivity.
        addOnContextAvailableListener(new ActivityInjectorListener((ShareReceiverActivity) this, 2));
    }

    @Override
    public final ActivityComponentManager componentManager() {
        // Same double-checked pattern: a volatile read outside the lock and a recheck inside it
        // give one manager per instance.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    public ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's factory creates Hilt ViewModels itself and passes any other ViewModel class to
        // the default factory from super.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public void inject() {
        // Repeat calls return early. The cast inside requires the concrete ShareReceiverActivity
        // type.
        if (this.injected) {
            return;
        }
        this.injected = true;
        ((ShareReceiverActivity_GeneratedInjector) generatedComponent()).injectShareReceiverActivity((ShareReceiverActivity) UnsafeCasts.unsafeCast(this));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the application is not a component manager, this is skipped and the holder stays
        // null.
        if (getApplication() instanceof GeneratedComponentManager) {
            SavedStateHandleHolder savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
            this.savedStateHandleHolder = savedStateHandleHolder;
            // A holder that reports itself invalid is given this activity's default ViewModel
            // creation extras before use.
            if (savedStateHandleHolder.isInvalid()) {
                this.savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SavedStateHandleHolder savedStateHandleHolder = this.savedStateHandleHolder;
        if (savedStateHandleHolder != null) {
            // Runs after super.onDestroy, and only when onCreate stored a holder.
            savedStateHandleHolder.clear();
        }
    }
}
