package androidx.navigation.compose;

import androidx.navigation.NavBackStackEntry;

import java.util.List;

import unnamed.LifecycleEvent;
import unnamed.LifecycleSource;
import unnamed.LifecycleStateObserver;

public final class a implements LifecycleStateObserver {

	public final boolean b;
	public final List c;
	public final NavBackStackEntry d;

	public a(NavBackStackEntry backStackEntry, boolean visible, List visibleEntries) {
		this.b = visible;
		this.c = visibleEntries;
		this.d = backStackEntry;
	}

	@Override
	public final void onStateChanged(LifecycleSource source, LifecycleEvent event) {
		DialogHostKt$PopulateVisibleList$1$1$1.a(b, c, d, source, event);
	}
}
