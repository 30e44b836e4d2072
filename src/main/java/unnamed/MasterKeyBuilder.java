package unnamed;

import android.content.Context;

import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The fields of androidx.security.crypto.MasterKey.Builder that SecureStorageManager sets.
 */
public final class MasterKeyBuilder {
    private final Context context;
    public Object keyGenParameterSpec;
    public int keyScheme;

    public MasterKeyBuilder(Context context) {
        this.context = context;
    }

    public MasterKey build() throws GeneralSecurityException, IOException {
        MasterKey.Builder builder = new MasterKey.Builder(context);
        if (keyScheme != 0) {
            builder.setKeyScheme(MasterKey.KeyScheme.values()[ComposeNodeHelper.ordinalOf(keyScheme)]);
        }
        return builder.build();
    }
}
