/*
 * Stand-in for Play Integrity (com.google.android.play:integrity), whose token request never
 * completes under Robolectric: there is no Play Store to bind to. By default this stand-in answers
 * at once as the library does on a device without the Play Store: the token request fails. Only a
 * test's own call (grantTokens) makes it give tokens. Used by tests and the start host.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    static volatile boolean tokensGranted;

    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }

    /** For tests only: token requests succeed (granted) or fail as without a Play Store. */
    public static void grantTokens(boolean granted) {
        tokensGranted = granted;
    }
}
