/*
 * Builds HomeViewModel objects for Dagger. get() takes the Application from the injected provider
 * and passes it to newInstance(), which calls the HomeViewModel constructor. The empty scope
 * metadata marks the binding as unscoped, so each get() yields a new view model.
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
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Application> applicationProvider;

  public HomeViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public HomeViewModel get() {
    // The Application is fetched on each get() rather than at construction, so the provider is
    // consulted only when a view model is requested.
    return newInstance(applicationProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Application> applicationProvider) {
    return new HomeViewModel_Factory(applicationProvider);
  }

  public static HomeViewModel newInstance(Application application) {
    return new HomeViewModel(application);
  }
}
