package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public final class TimeoutUtils {
    private TimeoutUtils() {
    }

    /** Seconds to the milliseconds OkHttp keeps, checked as OkHttpClient.Builder checks a timeout. */
    public static int toMillis(long seconds) {
        return Util.checkDuration("timeout", seconds, TimeUnit.SECONDS);
    }
}
