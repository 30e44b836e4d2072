package unnamed;

import androidx.security.crypto.MasterKey;

public final class ComposeNodeHelper {
    private ComposeNodeHelper() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** The ordinal of the MasterKey.KeyScheme numbered keyScheme (from 1), as MasterKey.Builder switches on it. */
    public static int ordinalOf(int keyScheme) {
        return MasterKey.KeyScheme.values()[keyScheme - 1].ordinal();
    }
}
