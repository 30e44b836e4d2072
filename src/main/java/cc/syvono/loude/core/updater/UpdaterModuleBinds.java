/*
 * Hilt module in the singleton component that binds the AppUpdater interface to AppUpdaterImpl, so
 * every injection point asking for AppUpdater receives one shared AppUpdaterImpl.
 */
package cc.syvono.loude.core.updater;

import androidx.compose.runtime.internal.StabilityInferred;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import javax.inject.Singleton;

import unnamed.AppUpdater;
import unnamed.AppUpdaterImpl;

@Module
@InstallIn({SingletonComponent.class})
@StabilityInferred(parameters = 1)
public abstract class UpdaterModuleBinds {
    public static final int $stable = 0;

    @Binds
    @Singleton
    public abstract AppUpdater bindAppUpdater(AppUpdaterImpl appUpdaterImpl);
}
