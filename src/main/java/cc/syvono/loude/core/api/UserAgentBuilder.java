/*
 * Builds the User-Agent string from a fixed app name and version plus the device's Android
 * release. For example, a device that reports release 14 gets "Loude/1.1.1 (Android 14)".
 */
package cc.syvono.loude.core.api;

import android.os.Build;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class UserAgentBuilder {
    public static final int $stable = 0;
    public static final UserAgentBuilder INSTANCE = new UserAgentBuilder();

    private UserAgentBuilder() {
    }

    public static String build() {
        return "Loude/1.1.1 (Android " + Build.VERSION.RELEASE + ")";
    }
}
