/*
 * Process-wide configuration holder. Every getter delegates to a native method in the
 * "loude-native" library, which supplies the request paths, the base URLs, the fronting host and
 * SNI domain, and the header values. Nothing is cached on the Java side, so each getter call
 * crosses into native code again. The class must be initialized, which loads the library, before
 * any native method can run.
 */
package cc.syvono.loude.core.api;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.List;

import kotlin.collections.ArraysKt;

@StabilityInferred(parameters = 1)
public final class LoudeAPIConfig {
    public static final int $stable = 0;
    public static final LoudeAPIConfig INSTANCE;
    /**
     * Plain compile-time constants; no code in this file reads them.
     */
    public static final long endpointConfigTTL = 900000L;
    public static final boolean frontingEnabled = true;

    private LoudeAPIConfig() {
    }

    static {
        INSTANCE = new LoudeAPIConfig();
        System.loadLibrary("loude-native");
    }

    public static final native String nativeGetActivationPath();

    public static final native String nativeGetBackendBaseURL();

    public static final native String[] nativeGetEmergencyBackendBaseURLs();

    public static final native String nativeGetEndpointConfigPath();

    public static final native String nativeGetFreeProvisionPath();

    public static final native String nativeGetFrontingHost();

    public static final native String nativeGetFrontingSNIDomain();

    public static final native String nativeGetPla();

    public static final native String nativeGetPlaPS();

    public static final native String nativeGetPlaSA();

    public static final native String nativeGetReferralPath();

    public static final native String nativeGetStorePurchaseActivationPath();

    public static final native String nativeGetVer();

    /**
     * Builds a new list from the native array on every call, so callers can hold the result
     * without it changing when the native side is called again.
     */
    public final List<String> getEmergencyBackendBaseURLs() {
        return ArraysKt.toList(nativeGetEmergencyBackendBaseURLs());
    }

    /**
     * Each of the getters below returns whatever the native call yields, with no null check or
     * trimming.
     */
    public final String getValPlaSA() {
        return nativeGetPlaSA();
    }

    public final String getValPlaPS() {
        return nativeGetPlaPS();
    }

    public final String getHeaderPla() {
        return nativeGetPla();
    }

    public final String getHeaderVer() {
        return nativeGetVer();
    }

    public final String getFreeProvisionPath() {
        return nativeGetFreeProvisionPath();
    }

    public final String getActivationPath() {
        return nativeGetActivationPath();
    }

    public final String getReferralPath() {
        return nativeGetReferralPath();
    }

    public final String getEndpointConfigPath() {
        return nativeGetEndpointConfigPath();
    }

    public final String getFrontingHost() {
        return nativeGetFrontingHost();
    }

    public final String getStorePurchaseActivationPath() {
        return nativeGetStorePurchaseActivationPath();
    }

    public final String getFrontingSNIDomain() {
        return nativeGetFrontingSNIDomain();
    }

    public final String getBackendBaseURL() {
        return nativeGetBackendBaseURL();
    }
}
