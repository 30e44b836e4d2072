/*
 * Lifecycle observer that captures a back-stack entry, a visibility flag and a list of visible
 * entries when it is built. On every lifecycle event it hands all three to one static handler,
 * together with the event source and the event.
 */
package androidx.navigation.compose;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavBackStackEntry;

import java.util.List;

import unnamed.DialogHostLeftovers.DialogHostKt$PopulateVisibleList$1$1$1;

public final class a implements LifecycleEventObserver {

	public final boolean b;
	public final List c;
	public final NavBackStackEntry d;

	public a(NavBackStackEntry backStackEntry, boolean visible, List visibleEntries) {
		this.b = visible;
		this.c = visibleEntries;
		this.d = backStackEntry;
	}

	@Override
	public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
		// Passes the fields in the order b, c, d, which is not the constructor's parameter order.
		DialogHostKt$PopulateVisibleList$1$1$1.a(b, c, d, source, event);
	}
}
