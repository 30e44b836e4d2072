/*
 * A holder with no instances. Its nested class has one static method, a, which takes a visibility
 * flag, an entry list, a back-stack entry, a lifecycle owner and an event. The body of a is empty,
 * so calling it changes nothing.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavBackStackEntry;

import java.util.List;

/**
 * Library leftover (navigation-compose's DialogHost): the body of the lifecycle observer
 * androidx.navigation.compose.a, as the decompiler left its name. Nothing in the app registers
 * that observer.
 */
public final class DialogHostLeftovers {
    private DialogHostLeftovers() {
    }

    public static final class DialogHostKt$PopulateVisibleList$1$1$1 {
        private DialogHostKt$PopulateVisibleList$1$1$1() {
        }

        public static void a(boolean visible, List visibleEntries, NavBackStackEntry entry, LifecycleOwner source, Lifecycle.Event event) {
        }
    }
}
