/*
 * Hilt's activity-level component, made by ActivityCBuilder. It injects MainActivity's appUpdater
 * from the singleton component. It also assembles Hilt's internal view model factory from two
 * parts: the map of view model keys and a builder for the view model component. Every call to
 * these methods builds its objects anew; no field of this class caches them.
 */
package unnamed;

import cc.syvono.loude.MainActivity;
import cc.syvono.loude.MainActivity_GeneratedInjector;
import cc.syvono.loude.ui.viewmodels.HomeViewModel_HiltModules_KeyModule_ProvideFactory;
import cc.syvono.loude.ui.viewmodels.ServersViewModel_HiltModules_KeyModule_ProvideFactory;
import cc.syvono.loude.ui.viewmodels.SettingsViewModel_HiltModules_KeyModule_ProvideFactory;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.LazyClassKeyMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity component: injects MainActivity and tells Hilt's view model factory which view
 * models it may build (the keys of the *_HiltModules KeyModules).
 */
public final class ActivityC implements ActivityComponent, GeneratedComponent, MainActivity_GeneratedInjector,
    DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint {
  private final SingletonC singletonC;

  private final ActivityRetainedC activityRetainedC;

  ActivityC(SingletonC singletonC, ActivityRetainedC activityRetainedC) {
    this.singletonC = singletonC;
    this.activityRetainedC = activityRetainedC;
  }

  @Override
  public void injectMainActivity(MainActivity mainActivity) {
    // Whether every activity gets the same updater depends on how singletonC's appUpdaterProvider
    // is scoped.
    mainActivity.appUpdater = singletonC.appUpdaterProvider.get();
  }

  @Override
  public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), getViewModelComponentBuilder());
  }

  @Override
  public Map<Class<?>, Boolean> getViewModelKeys() {
    // Keys are fully qualified class names as strings, and LazyClassKeyMap looks a Class up by its
    // name. Renaming or moving one of these view models without changing its string here leaves it
    // out of the map.
    Map<String, Boolean> keys = new HashMap<>();
    keys.put("cc.syvono.loude.ui.viewmodels.HomeViewModel", HomeViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    keys.put("cc.syvono.loude.ui.viewmodels.ServersViewModel", ServersViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    keys.put("cc.syvono.loude.ui.viewmodels.SettingsViewModel", SettingsViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    return LazyClassKeyMap.of(keys);
  }

  @Override
  public ViewModelComponentBuilder getViewModelComponentBuilder() {
    // Each call returns a new builder that holds only the singleton component.
    return new ViewModelCBuilder(singletonC);
  }
}
