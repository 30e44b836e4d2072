package unnamed;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;

public interface ViewWithFragmentCBuilder extends ViewWithFragmentComponentBuilder {
}
