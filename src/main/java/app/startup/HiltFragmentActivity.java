/*
 * Activity base that creates its ActivityComponentManager lazily, injects the main activity's
 * fields through it, and routes default view model creation through the injecting factory. The
 * constructor registers a context-available listener. onCreate fetches the saved-state holder when
 * the application exposes a component, and gives it creation extras if it is invalid. onDestroy
 * clears that holder.
 */
package app.startup;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.clipboard2.ActivityInjectorListener;

import com.pritabex.app.MainActivity;
import com.pritabex.app.MainActivity_GeneratedInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltFragmentActivity extends FragmentActivity implements GeneratedComponentManagerHolder {

	private final Object componentManagerLock = new Object();
	private volatile ActivityComponentManager componentManager;
	private SavedStateHandleHolder savedStateHandleHolder;
	private boolean injected = false;

	@Override
	public final ActivityComponentManager componentManager() {
		// Double-checked locking: the volatile field lets the unlocked check see a fully built
		// manager. The second check, under the lock, stops two threads from each creating one.
		if (componentManager == null) {
			synchronized (componentManagerLock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}
		return componentManager;
	}

	public HiltFragmentActivity() {
		// Registered in the constructor so the listener runs once the activity's context becomes
		// available, ahead of the rest of onCreate.
		addOnContextAvailableListener(new ActivityInjectorListener((MainActivity) this, 4));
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
		// Wraps the platform default factory, which still creates view models not marked for
		// injection.
		return DefaultViewModelFactories.getActivityFactory(
			this,
			super.getDefaultViewModelProviderFactory());
	}

	public void inject() {
		// The flag turns repeat calls into no-ops, so fields are assigned only once per activity
		// instance.
		if (!injected) {
			injected = true;
			((MainActivity_GeneratedInjector) generatedComponent())
				.injectMainActivity(UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application app = getApplication();
		// If the application exposes no component, no holder is fetched and onDestroy has nothing
		// to clear.
		if (app instanceof GeneratedComponentManager) {
			savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
			if (savedStateHandleHolder.isInvalid()) {
				savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The holder stays null when onCreate skipped fetching it, so the check avoids a
		// NullPointerException.
		if (savedStateHandleHolder != null) {
			savedStateHandleHolder.clear();
		}
	}
}
