/* Stand-in for Play Integrity's manager; see IntegrityManagerFactory. */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class IntegrityManager {
    IntegrityManager() {
    }

    /** Fails at once: no Play Store is installed to give an integrity token. */
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.forException(new IllegalStateException("Play Store not found: no integrity token"));
    }
}
