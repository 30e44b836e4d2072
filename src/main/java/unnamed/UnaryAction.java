package unnamed;

import kotlin.jvm.functions.Function1;

/** A callback with one argument, as a Kotlin (Any?) -> Any?. */
public interface UnaryAction extends Function1<Object, Object> {
    @Override
    Object invoke(Object argument);
}
