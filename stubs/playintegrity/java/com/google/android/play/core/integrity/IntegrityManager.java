/* Stand-in for Play Integrity's manager; see IntegrityManagerFactory. */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class IntegrityManager {
    IntegrityManager() {
    }

    /** Fails at once (no Play Store) unless a test granted tokens; a token is made from the request's nonce. */
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        if (!IntegrityManagerFactory.tokensGranted) {
            return Tasks.forException(new IllegalStateException("Play Store not found: no integrity token"));
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.nonce().getBytes(StandardCharsets.UTF_8));
            String token = "standin-integrity." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
            return Tasks.forResult(new IntegrityTokenResponse() {
                @Override
                public String token() {
                    return token;
                }
            });
        } catch (NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
    }
}
