/*
 * Builds ServersViewModel objects for Dagger. get() pulls the Application from the injected
 * provider and passes it to newInstance(), which calls the ServersViewModel constructor. The
 * binding is unscoped, so every get() produces a fresh view model.
 */
package cc.syvono.loude.ui.viewmodels;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ServersViewModel_Factory implements Factory<ServersViewModel> {
  private final Provider<Application> applicationProvider;

  public ServersViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ServersViewModel get() {
    // The Application is looked up on each call, not when the factory is built, so the provider is
    // used only when a view model is actually requested.
    return newInstance(applicationProvider.get());
  }

  public static ServersViewModel_Factory create(Provider<Application> applicationProvider) {
    return new ServersViewModel_Factory(applicationProvider);
  }

  public static ServersViewModel newInstance(Application application) {
    return new ServersViewModel(application);
  }
}
