/*
 * Two process-wide OkHttp clients built once when the class is initialized. Each has a 20-second
 * connect timeout and a 30-second read timeout. "direct" sends requests unchanged, while "fronted"
 * runs every request through DomainFrontingInterceptor. Reusing these two instances shares each
 * client's connection pool and dispatcher across callers.
 */
package cc.syvono.loude.core.api;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

@StabilityInferred(parameters = 0)
public final class SharedHttpClients {
    public static final int $stable;
    public static final SharedHttpClients INSTANCE = new SharedHttpClients();
    public static final OkHttpClient direct;
    public static final OkHttpClient fronted;

    private SharedHttpClients() {
    }

    static {
        OkHttpClient.Builder directBuilder = new OkHttpClient.Builder();
        directBuilder.connectTimeout(20L, TimeUnit.SECONDS);
        directBuilder.readTimeout(30L, TimeUnit.SECONDS);
        direct = directBuilder.build();
        OkHttpClient.Builder frontedBuilder = new OkHttpClient.Builder();
        // Added as an application interceptor, so it runs once for each call made through the
        // fronted client only.
        frontedBuilder.addInterceptor(new DomainFrontingInterceptor());
        frontedBuilder.connectTimeout(20L, TimeUnit.SECONDS);
        frontedBuilder.readTimeout(30L, TimeUnit.SECONDS);
        fronted = frontedBuilder.build();
        $stable = 8;
    }

    public final OkHttpClient getDirect() {
        return direct;
    }

    public final OkHttpClient getFronted() {
        return fronted;
    }
}
