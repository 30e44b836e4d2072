package unnamed;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;

/** One subcomponent for services and views; nothing in the app injects either, so nothing builds it. */
public interface SharedSubcomponent extends ServiceComponent, ViewComponent, ViewWithFragmentComponent {
}
