/*
 * Injects PasteToPritaBexActivity through Hilt once its context is available, and creates the
 * component manager on first request under a lock. The injector, generatedComponent and onCreate's
 * holder lookup all route through componentManager, so whichever runs first triggers creation.
 */
package app.clipboard2;

import android.app.Application;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import androidx.lifecycle.ViewModelProvider;

import com.pritabex.app.service.PasteToPritaBexActivity;
import com.pritabex.app.service.PasteToPritaBexActivity_GeneratedInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base for PasteToPritaBexActivity. It owns the component manager and the saved-state holder
 * for the activity's lifetime.
 */
public abstract class PasteToPritaBexActivityBase extends ComponentActivity implements GeneratedComponentManagerHolder {
   /**
    * Read without the lock on the fast path; volatile ensures a thread that sees it non-null also
    * sees the finished manager.
    */
   private volatile ActivityComponentManager componentManager;
   private final Object componentManagerLock = new Object();
   private boolean injected = false;
   private SavedStateHandleHolder savedStateHandleHolder;

   public PasteToPritaBexActivityBase() {
      // Injection waits until the context is available. Id 1 selects PasteToPritaBexActivity in
      // ActivityInjectorListener.
      this.addOnContextAvailableListener(new ActivityInjectorListener((PasteToPritaBexActivity) this, 1));
   }

   @Override
   public final ActivityComponentManager componentManager() {
      if (this.componentManager == null) {
         synchronized(this.componentManagerLock) {
            // Rechecked inside the lock. Otherwise two threads that both passed the outer null
            // test would each create a manager.
            if (this.componentManager == null) {
               this.componentManager = this.createComponentManager();
            }
         }
      }

      return this.componentManager;
   }

   /**
    * Not final, so a subclass can supply another manager. componentManager calls it only while the
    * field is still null.
    */
   public ActivityComponentManager createComponentManager() {
      return new ActivityComponentManager(this);
   }

   @Override
   public final Object generatedComponent() {
      return this.componentManager().generatedComponent();
   }

   @Override
   public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      // Wraps the superclass factory with Hilt's activity factory, so view models resolve through
      // this activity's component.
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }

   public void inject() {
      // The flag is set first, so a repeated call never injects twice. After a throw during
      // injection, later calls do not retry.
      if (!this.injected) {
         this.injected = true;
         PasteToPritaBexActivity_GeneratedInjector injector = (PasteToPritaBexActivity_GeneratedInjector)this.generatedComponent();
         PasteToPritaBexActivity activity = (PasteToPritaBexActivity)UnsafeCasts.unsafeCast((PasteToPritaBexActivityBase)this);
         injector.injectPasteToPritaBexActivity(activity);
      }

   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      Application application = this.getApplication();
      // Without a generated-component application, the holder is never fetched and the field stays
      // null for onDestroy's check.
      if (application instanceof GeneratedComponentManager) {
         SavedStateHandleHolder holder = this.componentManager().getSavedStateHandleHolder();
         this.savedStateHandleHolder = holder;
         if (holder.isInvalid()) {
            this.savedStateHandleHolder.setExtras(this.getDefaultViewModelCreationExtras());
         }
      }

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      SavedStateHandleHolder holder = this.savedStateHandleHolder;
      // Null when onCreate skipped the holder or never completed.
      if (holder != null) {
         holder.clear();
      }

   }
}
