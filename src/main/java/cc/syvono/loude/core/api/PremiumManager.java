/*
 * Decides whether premium is active from a stored expiry string. The string is kept in two places:
 * the encrypted store of SecureStorageManager and a plain SharedPreferences backup. checkPremium
 * reads the primary first, restores it from the backup when it is missing, and then validates the
 * expiry against the current time. savePremiumExpiry writes both copies, so either copy can
 * rebuild the other.
 */
package cc.syvono.loude.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 1)
public final class PremiumManager {
    public static final int $stable = 0;
    public static final PremiumManager INSTANCE = new PremiumManager();
    private static final String BACKUP_PREFS = "loude_premium_backup";
    private static final String KEY_EXPIRY = "key_expiry";
    private static final String TAG = "PremiumManager";

    private PremiumManager() {
    }

    private static SharedPreferences getBackupPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(BACKUP_PREFS, 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    /**
     * Tries three formats in order, and the first one that parses decides the result. First comes
     * a timestamp without an offset read as UTC, then a timestamp with an offset such as +03:00,
     * then epoch milliseconds as a plain number. A digits-only string fails both date patterns and
     * reaches the number check. The expiry must be strictly later than now, so an expiry equal to
     * the current instant is not premium. Input that matches no format yields false.
     */
    private static boolean parseAndValidateExpiry(String str) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parse = simpleDateFormat.parse(str);
            if (parse != null) {
                return parse.after(new Date());
            }
        } catch (Exception unused) {
        }
        try {
            Date parse2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(str);
            if (parse2 != null) {
                return parse2.after(new Date());
            }
        } catch (Exception unused2) {
        }
        try {
            return Long.parseLong(str) > System.currentTimeMillis();
        } catch (Exception unused3) {
            Log.w(TAG, "Cannot parse key_expiry='" + str + "', treating as non-premium");
            return false;
        }
    }

    /**
     * A null from the primary store covers both a missing key and a storage failure, so the backup
     * is consulted in either case. A recovered value is written back so that later calls find it
     * in the primary. Returns false only when both copies are absent or the value is not a future
     * expiry.
     */
    public static boolean checkPremium(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SecureStorageManager secureStorageManager = SecureStorageManager.INSTANCE;
        String load = secureStorageManager.load(context, KEY_EXPIRY);
        if (load == null && (load = getBackupPrefs(context).getString(KEY_EXPIRY, null)) != null) {
            Log.i(TAG, "Recovered premium expiry from backup: " + load);
            secureStorageManager.save(context, KEY_EXPIRY, load);
        }
        if (load != null) {
            return parseAndValidateExpiry(load);
        }
        return false;
    }

    /**
     * Writes the primary copy first and then the backup. Both writes use apply, so they finish
     * asynchronously, while reads in the same process already see the new value.
     */
    public static void savePremiumExpiry(Context context, String expiry) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(expiry, "expiry");
        SecureStorageManager.INSTANCE.save(context, KEY_EXPIRY, expiry);
        getBackupPrefs(context).edit().putString(KEY_EXPIRY, expiry).apply();
    }
}
