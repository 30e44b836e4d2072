package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ArrayConversions {
    private ArrayConversions() {
    }

    /** kotlin.collections.toList for arrays. */
    public static <T> List<T> toList(T[] array) {
        return ArraysKt.toList(array);
    }
}
