/*
 * Sits between the singleton component and each ActivityC. It hands out activity builders bound to
 * itself and owns one ActivityRetainedLifecycle. ActivityRetainedCBuilder makes it with a non-null
 * SavedStateHandleHolder.
 */
package unnamed;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

/**
 * The component that outlives configuration changes of an activity; view models are built from it.
 */
public final class ActivityRetainedC implements ActivityRetainedComponent, GeneratedComponent,
    ActivityComponentManager.ActivityComponentBuilderEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
  final SingletonC singletonC;

  final SavedStateHandleHolder savedStateHandleHolder;

  /**
   * DoubleCheck makes the lifecycle lazy and memoised: the first get creates it, and every later
   * get, from any thread, returns that same instance for this component.
   */
  private final Provider<ActivityRetainedLifecycle> lifecycleProvider = DoubleCheck.provider(
      ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());

  ActivityRetainedC(SingletonC singletonC, SavedStateHandleHolder savedStateHandleHolder) {
    this.singletonC = singletonC;
    this.savedStateHandleHolder = savedStateHandleHolder;
  }

  @Override
  public ActivityComponentBuilder activityComponentBuilder() {
    // A new builder per call, each sharing this component, so every activity gets its own
    // ActivityC over the same retained parts.
    return new ActivityCBuilder(singletonC, this);
  }

  @Override
  public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    return lifecycleProvider.get();
  }
}
