/*
 * Hilt module that supplies one Retrofit-generated UpdaterApi for the whole app, built on the
 * backend base URL, the shared direct HTTP client and Gson JSON conversion.
 */
package cc.syvono.loude.core.updater;

import androidx.compose.runtime.internal.StabilityInferred;

import cc.syvono.loude.core.api.LoudeAPIConfig;
import cc.syvono.loude.core.api.SharedHttpClients;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import javax.inject.Singleton;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import kotlin.jvm.internal.Intrinsics;
import unnamed.UpdaterApi;

@Module
@InstallIn({SingletonComponent.class})
@StabilityInferred(parameters = 1)
public final class UpdaterModuleProvides {
    public static final UpdaterModuleProvides INSTANCE = new UpdaterModuleProvides();
    public static final int $stable = 0;

    private UpdaterModuleProvides() {
    }

    @Provides
    @Singleton
    public final UpdaterApi provideStandaloneUpdaterApi() {
        // The trailing slash is added because Retrofit rejects a base URL that does not end in
        // "/"; relative endpoint paths then resolve beneath it.
        UpdaterApi create = new Retrofit.Builder().baseUrl(LoudeAPIConfig.INSTANCE.getBackendBaseURL() + "/").client(SharedHttpClients.INSTANCE.getDirect()).addConverterFactory(GsonConverterFactory.create()).build().create(UpdaterApi.class);
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return create;
    }
}
