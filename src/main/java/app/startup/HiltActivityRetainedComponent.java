/*
 * Abstract type for the scope that outlives activity recreation. It combines the retained
 * component with entry points for building activity components and for reaching the retained
 * lifecycle.
 */
package app.startup;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

public abstract class HiltActivityRetainedComponent implements ActivityRetainedComponent,
                                                               ActivityComponentManager.ActivityComponentBuilderEntryPoint,
                                                               HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
                                                               GeneratedComponent {

}
