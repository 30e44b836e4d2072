package unnamed;

/**
 * Marks the synthetic constructors that fill in default arguments, as
 * kotlin.jvm.internal.DefaultConstructorMarker does; callers pass null.
 */
public final class ConstructorDefaultsMarker {
    private ConstructorDefaultsMarker() {
    }
}
