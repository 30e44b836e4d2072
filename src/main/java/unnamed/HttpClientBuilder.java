package unnamed;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The settings of an OkHttpClient.Builder that SharedHttpClients sets; timeouts are in milliseconds.
 */
public final class HttpClientBuilder {
    public int connectTimeout = 10000;
    public int readTimeout = 10000;
    public final List<Interceptor> interceptors = new ArrayList<>();
}
