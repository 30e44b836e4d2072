package unnamed;

import kotlin.jvm.functions.Function0;

/** A callback without arguments, as a Kotlin () -> Any?. */
public interface Action extends Function0<Object> {
    @Override
    Object invoke();
}
