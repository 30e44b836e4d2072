/*
 * Computes the SHA-256 of the app's first signing certificate as lowercase hex and compares it
 * with a fixed release hash. getSignatureHash reads the signers through PackageManager, using
 * signingInfo on API 28 and above and the older signatures field below that. initialize only logs
 * the result, while isIntact returns the comparison.
 */
package cc.syvono.loude.core.security;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 1)
public final class IntegrityGuard {
    public static final int $stable = 0;
    public static final IntegrityGuard INSTANCE = new IntegrityGuard();
    private static final String TAG = "IntegrityGuard";
    private static final String RELEASE_SHA256 = "430980c46fb2760318e93fc57837b37d0c5a56c97a02a3fba4e532b1d55a9eaf";
    private static final boolean ENFORCE_CHECK = false;
    private static final boolean STRIP_ENFORCE = true;

    private IntegrityGuard() {
    }

    /**
     * Performs no check and returns nothing; when a hash can be read, it logs the hash together
     * with a warning.
     */
    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String sig = getSignatureHash(context);
        if (sig != null) {
            Log.i(TAG, "APK signature SHA-256: " + sig);
            Log.w(TAG, "IntegrityGuard DISABLED (STRIP_ENFORCE=true) — production builds must set STRIP_ENFORCE=false");
        }
    }

    /**
     * True only when the first signer's certificate hashes to the release certificate's SHA-256.
     */
    public final boolean isIntact(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null hash from a failed or empty lookup compares unequal to the constant, so isIntact
        // returns false in that case.
        return RELEASE_SHA256.equals(getSignatureHash(context));
    }

    /**
     * Returns null when no signer is reported or any exception occurs, for example when the
     * package lookup fails.
     */
    private final String getSignatureHash(Context context) {
        try {
            Signature[] signatureArr;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                if (signingInfo != null) {
                    signatureArr = signingInfo.getApkContentsSigners();
                } else {
                    signatureArr = null;
                }
            } else {
                signatureArr = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures;
            }
            Signature[] signatures = signatureArr;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Only the first signer is hashed; if there are several signers, the others are
            // ignored.
            byte[] bytes = digest.digest(signatures[0].toByteArray());
            Intrinsics.checkNotNull(bytes);
            // Hex-encode the digest without separators
            StringBuilder builder = new StringBuilder();
            builder.append("");
            int count = 0;
            for (byte b : bytes) {
                if (++count > 1) {
                    builder.append("");
                }
                // Each byte becomes exactly two hex digits, so the 32-byte digest always yields a
                // 64-character string.
                builder.append(getSignatureHash$lambda$0(b));
            }
            builder.append("");
            String hash = builder.toString();
            Intrinsics.checkNotNullExpressionValue(hash, "toString(...)");
            return hash;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get signature", e);
            return null;
        }
    }

    private static final CharSequence getSignatureHash$lambda$0(byte b) {
        // %02x on a Byte formats its unsigned value, so 10 becomes "0a" and -1 becomes "ff".
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }
}
