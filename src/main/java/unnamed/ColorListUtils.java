package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ColorListUtils {
    private ColorListUtils() {
    }

    /** kotlin.collections.listOf(vararg). */
    public static <T> List<T> listOf(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
