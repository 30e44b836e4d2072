package unnamed;

import androidx.navigation.NavBackStackEntry;

import java.util.List;

/**
 * Library leftover (navigation-compose's DialogHost): an observer of lifecycle events. Nothing in
 * the app registers one.
 */
public interface LifecycleStateObserver {
    void onStateChanged(LifecycleSource source, LifecycleEvent event);

    /** The body of DialogHost's observer, as the decompiler left its name. */
    final class DialogHostKt$PopulateVisibleList$1$1$1 {
        private DialogHostKt$PopulateVisibleList$1$1$1() {
        }

        public static void a(boolean visible, List visibleEntries, NavBackStackEntry entry, LifecycleSource source, LifecycleEvent event) {
        }
    }
}
