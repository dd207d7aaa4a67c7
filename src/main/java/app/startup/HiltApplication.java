/*
 * Application base that owns the app-wide component. The constructor gives an
 * ApplicationComponentManager a supplier that builds AppComponent around this application.
 * onCreate injects the application's own fields before the platform's onCreate runs.
 */
package app.startup;

import android.app.Application;

import com.pritabex.app.PritaBexApp;
import com.pritabex.app.PritaBexApp_GeneratedInjector;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltApplication extends Application implements GeneratedComponentManagerHolder {

	private final ApplicationComponentManager componentManager;
	private boolean injected = false;

	@Override
	public final ApplicationComponentManager componentManager() {
		return componentManager;
	}

	public HiltApplication() {
		componentManager = new ApplicationComponentManager(new ComponentSupplier() {
			@Override
			public Object get() {
				// Runs when the manager first asks for the component, not during construction.
				return new AppComponent(new ApplicationContextModule(HiltApplication.this));
			}
		});
	}

	@Override
	public final Object generatedComponent() {
		return componentManager().generatedComponent();
	}

	public void hiltInternalInject() {
		// Only the first call injects; later calls find the flag set and do nothing.
		if (!injected) {
			injected = true;
			((PritaBexApp_GeneratedInjector) generatedComponent())
				.injectPritaBexApp(UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public void onCreate() {
		// Injection comes before super.onCreate, so the fields are set for anything that runs
		// during it.
		hiltInternalInject();
		super.onCreate();
	}
}
