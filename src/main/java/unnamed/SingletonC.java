/*
 * Holds three providers that downstream components read, and hands itself to each
 * ActivityRetainedCBuilder it creates. The application provider returns the instance given to the
 * constructor. DoubleCheck wraps the updater API and AppUpdater, so each is built once, on first
 * get, and then reused.
 */
package unnamed;

import android.app.Application;

import cc.syvono.loude.LoudeApp;
import cc.syvono.loude.LoudeApp_GeneratedInjector;
import cc.syvono.loude.core.updater.UpdaterModuleProvides;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

/**
 * The app's root (singleton) Hilt component, written by hand in the form of Dagger's generated
 * code: the Application, and the updater bound by UpdaterModuleBinds to UpdaterModuleProvides' API.
 */
public final class SingletonC implements SingletonComponent, GeneratedComponent, LoudeApp_GeneratedInjector,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
  final Provider<Application> applicationProvider;

  final Provider<UpdaterApi> updaterApiProvider;

  final Provider<AppUpdater> appUpdaterProvider;

  public SingletonC(Application application) {
    this.applicationProvider = () -> application;
    // provideStandaloneUpdaterApi runs at most once, when the first caller asks for the API.
    this.updaterApiProvider = DoubleCheck.provider(UpdaterModuleProvides.INSTANCE::provideStandaloneUpdaterApi);
    // Reads updaterApiProvider lazily, so AppUpdaterImpl receives the same cached UpdaterApi as
    // every other user of it.
    this.appUpdaterProvider = DoubleCheck.provider(() -> new AppUpdaterImpl(updaterApiProvider.get()));
  }

  @Override
  public void injectLoudeApp(LoudeApp loudeApp) {
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // Returns a new builder on each call, and every builder shares this component and its cached
    // providers.
    return new ActivityRetainedCBuilder(this);
  }
}
