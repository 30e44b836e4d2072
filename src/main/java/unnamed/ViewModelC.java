/*
 * Supplies HiltViewModelFactory with one provider per view model, each built from a checked-in
 * factory given the singleton component's application provider. Keys are fully qualified
 * class-name strings, which LazyClassKeyMap maps to classes when looked up, so a renamed view
 * model class needs its key changed too. No view model here uses assisted injection.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

import cc.syvono.loude.ui.viewmodels.HomeViewModel_Factory;
import cc.syvono.loude.ui.viewmodels.ServersViewModel_Factory;
import cc.syvono.loude.ui.viewmodels.SettingsViewModel_Factory;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.LazyClassKeyMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

/**
 * The view model component: the map of view model providers that the *_HiltModules BindsModules
 * bind, built from the checked-in *_Factory classes.
 */
public final class ViewModelC implements ViewModelComponent, GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {
  private final SingletonC singletonC;

  ViewModelC(SingletonC singletonC) {
    this.singletonC = singletonC;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
    // A fresh map is built on every call.
    Map<String, Provider<ViewModel>> map = new HashMap<>();
    // The cast through Provider<?> is needed because Java generics are invariant: the factory is a
    // provider of its own view model type, not of ViewModel.
    map.put("cc.syvono.loude.ui.viewmodels.HomeViewModel", (Provider<ViewModel>) (Provider<?>) HomeViewModel_Factory.create(singletonC.applicationProvider));
    map.put("cc.syvono.loude.ui.viewmodels.ServersViewModel", (Provider<ViewModel>) (Provider<?>) ServersViewModel_Factory.create(singletonC.applicationProvider));
    map.put("cc.syvono.loude.ui.viewmodels.SettingsViewModel", (Provider<ViewModel>) (Provider<?>) SettingsViewModel_Factory.create(singletonC.applicationProvider));
    return LazyClassKeyMap.of(map);
  }

  @Override
  public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
    return Collections.emptyMap();
  }
}
