package cc.syvono.loude.core.api;

import android.os.Build;

import androidx.compose.runtime.internal.StabilityInferred;

import unnamed.ComposeNodeHelper;

@StabilityInferred(parameters = 1)
public final class UserAgentBuilder {
    public static final int $stable = 0;
    public static final UserAgentBuilder INSTANCE = new UserAgentBuilder();

    private UserAgentBuilder() {
    }

    public static String build() {
        String str = Build.VERSION.RELEASE;
        return ComposeNodeHelper.concat("Loude/1.1.1 (Android ", str, ")");
    }
}
