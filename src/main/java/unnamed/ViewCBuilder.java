/*
 * A Hilt view component builder type that adds nothing to ViewComponentBuilder.
 */
package unnamed;

import dagger.hilt.android.internal.builders.ViewComponentBuilder;

public interface ViewCBuilder extends ViewComponentBuilder {
}
