/*
 * Stand-in for Play Integrity (com.google.android.play:integrity), whose token request never
 * completes under Robolectric: there is no Play Store to bind to. This stand-in answers at once as
 * the library does on a device without the Play Store: the token request fails. Used by tests and
 * the start host.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
