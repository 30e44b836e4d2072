/*
 * Gives LoudeApp a component manager that builds SingletonC from this application on first
 * request. It injects the application once, at the start of onCreate and before the superclass's
 * onCreate runs.
 */
package cc.syvono.loude;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import unnamed.SingletonC;

/**
 * Base of LoudeApp, in the form Hilt generates: holds the singleton component and injects the
 * application before its onCreate runs.
 */
public abstract class Hilt_LoudeApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> new SingletonC(Hilt_LoudeApp.this));

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so LoudeApp's fields are set before the rest of its
    // own onCreate runs.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag keeps a repeated call from injecting twice. The cast needs the component to
    // implement LoudeApp_GeneratedInjector.
    if (!injected) {
      injected = true;
      ((LoudeApp_GeneratedInjector) generatedComponent()).injectLoudeApp(UnsafeCasts.<LoudeApp>unsafeCast(this));
    }
  }
}
