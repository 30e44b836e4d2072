package cc.syvono.loude.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;

import unnamed.ComposeNodeHelper;
import unnamed.EncryptedPrefsFactory;
import unnamed.MasterKeyBuilder;
import unnamed.Preconditions2;

@StabilityInferred(parameters = 0)
public final class SecureStorageManager {
    public static final int $stable;
    public static final SecureStorageManager INSTANCE = new SecureStorageManager();
    private static final String PREFS_NAME = "loude_secure_prefs";
    private static final String TAG = "SecureStorage";
    private static volatile SharedPreferences cachedPrefs;

    private SecureStorageManager() {
    }

    static {
        $stable = 8;
    }

    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences sharedPreferences = cachedPrefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        SharedPreferences sharedPreferences2;
        synchronized (SecureStorageManager.class) {
            sharedPreferences2 = cachedPrefs;
            if (sharedPreferences2 == null) {
                try {
                    Context applicationContext = context.getApplicationContext();
                    MasterKeyBuilder masterKeyBuilder = new MasterKeyBuilder(context.getApplicationContext());
                    if (ComposeNodeHelper.ordinalOf(1) != 0) {
                        throw new IllegalArgumentException("Unsupported scheme: ".concat("AES256_GCM"));
                    }
                    if (((KeyGenParameterSpec) masterKeyBuilder.keyGenParameterSpec) == null) {
                        masterKeyBuilder.keyScheme = 1;
                    } else {
                        throw new IllegalArgumentException("KeyScheme set after setting a KeyGenParamSpec");
                    }
                    sharedPreferences2 = EncryptedPrefsFactory.create(applicationContext, masterKeyBuilder.build());
                } catch (Throwable th) {
                    Log.e(TAG, "EncryptedSharedPreferences failed, falling back to plain prefs", th);
                    sharedPreferences2 = context.getApplicationContext().getSharedPreferences("loude_secure_prefs_fallback", 0);
                }
                cachedPrefs = sharedPreferences2;
            }
        }
        Preconditions2.checkNotNullExpressionValue(sharedPreferences2, "synchronized(...)");
        return sharedPreferences2;
    }

    public static void delete(Context context, String key) {
        Preconditions2.checkNotNullParameter(context, "context");
        Preconditions2.checkNotNullParameter(key, "key");
        try {
            getPrefs(context).edit().remove(key).apply();
        } catch (Throwable th) {
            Log.e(TAG, "Failed to delete key=" + key, th);
        }
    }

    public static String load(Context context, String key) {
        Preconditions2.checkNotNullParameter(context, "context");
        Preconditions2.checkNotNullParameter(key, "key");
        try {
            return getPrefs(context).getString(key, null);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to load key=" + key, th);
            return null;
        }
    }

    public static void save(Context context, String key, String value) {
        Preconditions2.checkNotNullParameter(context, "context");
        Preconditions2.checkNotNullParameter(key, "key");
        Preconditions2.checkNotNullParameter(value, "value");
        try {
            getPrefs(context).edit().putString(key, value).apply();
        } catch (Throwable th) {
            Log.e(TAG, "Failed to save key=" + key, th);
        }
    }
}
