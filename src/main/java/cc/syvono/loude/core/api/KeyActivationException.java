/*
 * Checked exception that carries a message and an optional integer status code. The code is null
 * when the caller has none.
 */
package cc.syvono.loude.core.api;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.jvm.internal.DefaultConstructorMarker;

@StabilityInferred(parameters = 1)
public final class KeyActivationException extends Exception {
    public static final int $stable = 0;
    private final Integer statusCode;

    public KeyActivationException(String message, Integer statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Defaulting constructor: when bit 2 of the mask is set, the statusCode argument counts as
     * omitted. For example, a mask of 2 stores null.
     */
    public /* synthetic */ KeyActivationException(String message, Integer statusCode, int mask, DefaultConstructorMarker marker) {
        this(message, (mask & 2) != 0 ? null : statusCode);
    }

    public final Integer getStatusCode() {
        return this.statusCode;
    }
}
