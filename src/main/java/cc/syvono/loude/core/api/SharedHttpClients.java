package cc.syvono.loude.core.api;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.TimeUnit;

import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.Preconditions2;
import unnamed.TimeoutUtils;

@StabilityInferred(parameters = 0)
public final class SharedHttpClients {
    public static final int $stable;
    public static final SharedHttpClients INSTANCE = new SharedHttpClients();
    public static final HttpClient direct;
    public static final HttpClient fronted;

    private SharedHttpClients() {
    }

    static {
        HttpClientBuilder directBuilder = new HttpClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        Preconditions2.checkNotNullParameter(timeUnit, "unit");
        directBuilder.connectTimeout = TimeoutUtils.toMillis(20L);
        Preconditions2.checkNotNullParameter(timeUnit, "unit");
        directBuilder.readTimeout = TimeoutUtils.toMillis(30L);
        direct = new HttpClient(directBuilder);
        HttpClientBuilder frontedBuilder = new HttpClientBuilder();
        frontedBuilder.interceptors.add(new DomainFrontingInterceptor());
        Preconditions2.checkNotNullParameter(timeUnit, "unit");
        frontedBuilder.connectTimeout = TimeoutUtils.toMillis(20L);
        Preconditions2.checkNotNullParameter(timeUnit, "unit");
        frontedBuilder.readTimeout = TimeoutUtils.toMillis(30L);
        fronted = new HttpClient(frontedBuilder);
        $stable = 8;
    }

    public final HttpClient getDirect() {
        return direct;
    }

    public final HttpClient getFronted() {
        return fronted;
    }
}
