/*
 * String key-value storage backed by EncryptedSharedPreferences. The keys are encrypted with
 * AES256-SIV, the values with AES256-GCM, and the master key uses AES256-GCM. The preferences
 * object is created lazily once per process and cached. If creating it throws, the store falls
 * back to a plain private preferences file. load, save and delete catch every Throwable and log
 * it, so callers never see an exception; a failed load simply returns null.
 */
package cc.syvono.loude.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 0)
public final class SecureStorageManager {
    public static final int $stable;
    public static final SecureStorageManager INSTANCE = new SecureStorageManager();
    private static final String PREFS_NAME = "loude_secure_prefs";
    private static final String TAG = "SecureStorage";
    /**
     * Volatile so that the unlocked read in getPrefs sees a fully published instance written by
     * another thread.
     */
    private static volatile SharedPreferences cachedPrefs;

    private SecureStorageManager() {
    }

    static {
        $stable = 8;
    }

    /**
     * Double-checked locking: the fast path returns the cache without locking. The value is
     * checked again under the class lock, so only one thread builds the master key and the
     * preferences. The fallback instance is cached as well, so once encryption fails, that process
     * never retries it. Values written to the fallback file are separate from the encrypted file
     * and are not visible through it.
     */
    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences cached = cachedPrefs;
        if (cached != null) {
            return cached;
        }
        SharedPreferences prefs;
        synchronized (SecureStorageManager.class) {
            prefs = cachedPrefs;
            if (prefs == null) {
                try {
                    Context applicationContext = context.getApplicationContext();
                    MasterKey masterKey = new MasterKey.Builder(applicationContext)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    prefs = EncryptedSharedPreferences.create(applicationContext, PREFS_NAME, masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                } catch (Throwable th) {
                    // Catching Throwable rather than Exception also covers errors thrown by the
                    // keystore or the crypto providers.
                    Log.e(TAG, "EncryptedSharedPreferences failed, falling back to plain prefs", th);
                    prefs = context.getApplicationContext().getSharedPreferences("loude_secure_prefs_fallback", Context.MODE_PRIVATE);
                }
                cachedPrefs = prefs;
            }
        }
        Intrinsics.checkNotNullExpressionValue(prefs, "synchronized(...)");
        return prefs;
    }

    /**
     * Removal uses apply, so it is written to disk asynchronously. A failure is logged together
     * with the key and otherwise ignored.
     */
    public static void delete(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            getPrefs(context).edit().remove(key).apply();
        } catch (Throwable th) {
            Log.e(TAG, "Failed to delete key=" + key, th);
        }
    }

    /**
     * Returns null both when the key is absent and when reading fails, so callers cannot tell the
     * two cases apart.
     */
    public static String load(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            return getPrefs(context).getString(key, null);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to load key=" + key, th);
            return null;
        }
    }

    /**
     * The write uses apply, so it is asynchronous. On failure only the key is logged, never the
     * value.
     */
    public static void save(Context context, String key, String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        try {
            getPrefs(context).edit().putString(key, value).apply();
        } catch (Throwable th) {
            Log.e(TAG, "Failed to save key=" + key, th);
        }
    }
}
