package unnamed;

import dagger.hilt.android.components.FragmentComponent;

/** The fragment component; the app has no fragments, so nothing builds it. */
public interface FragmentC extends FragmentComponent {
}
