/*
 * Wraps the libv2ray native library: one-time environment setup, a process-wide CoreController
 * created on demand, and version and delay queries that turn failures into fallback values.
 * initCoreEnv guards its setup with an atomic flag. getCoreController creates the controller on
 * first use and returns the same one afterward.
 */
package cc.syvono.loude.core.vpn;

import android.content.Context;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;

import go.Seq;

import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 0)
public final class V2RayNativeManager {
    private static CoreController coreController;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final V2RayNativeManager INSTANCE = new V2RayNativeManager();
    public static final int $stable = 8;
    private static final String TAG = "V2RayNativeManager";

    private V2RayNativeManager() {
    }

    public final void initCoreEnv(Context context, String assetPath, String deviceId) {
        Intrinsics.checkNotNullParameter(assetPath, "assetPath");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        // compareAndSet lets only the first caller run the setup; later calls return at once, even
        // while that first setup is still running.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        try {
            // A null context is passed through as null; otherwise the application context is used,
            // so no shorter-lived context is held.
            Seq.setContext(context != null ? context.getApplicationContext() : null);
            Libv2ray.initCoreEnv(assetPath, deviceId);
            Log.i(TAG, "libv2ray core environment initialized");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize libv2ray", e);
            // The flag is cleared on failure so a later call can retry, and the exception is
            // rethrown to the caller.
            initialized.set(false);
            throw e;
        }
    }

    public final CoreController getCoreController() {
        // Created on first call with a handler that only logs lifecycle and status events and
        // returns 0 from each callback.
        if (coreController == null) {
            coreController = newCoreController(new CoreCallbackHandler() {
                @Override
                public long startup() {
                    Log.i(TAG, "Core startup callback");
                    return 0L;
                }

                @Override
                public long shutdown() {
                    Log.i(TAG, "Core shutdown callback");
                    return 0L;
                }

                @Override
                public long onEmitStatus(long status, String message) {
                    Log.d(TAG, "Core status: " + status + ", " + message);
                    return 0L;
                }
            });
        }
        CoreController controller = coreController;
        if (controller != null) {
            return controller;
        }
        Intrinsics.throwUninitializedPropertyAccessException("coreController");
        throw null;
    }

    public final String getVersion() {
        try {
            return Libv2ray.checkVersionX();
        } catch (Exception e) {
            Log.e(TAG, "Failed to check version", e);
            return "Unknown";
        }
    }

    public final long measureOutboundDelay(String config, String testUrl) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(testUrl, "testUrl");
        try {
            // Returning -1 on any exception lets callers tell a failed measurement apart from a
            // returned delay.
            return Libv2ray.measureOutboundDelay(config, testUrl);
        } catch (Exception e) {
            Log.e(TAG, "Failed to measure delay", e);
            return -1L;
        }
    }

    /**
     * Each call builds a separate controller; only getCoreController keeps one for reuse.
     */
    public final CoreController newCoreController(CoreCallbackHandler handler) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        CoreController newCoreController = Libv2ray.newCoreController(handler);
        Intrinsics.checkNotNullExpressionValue(newCoreController, "newCoreController(...)");
        return newCoreController;
    }
}
