/*
 * Adds nothing to Hilt's FragmentComponentBuilder; it only names that builder type.
 */
package unnamed;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;

public interface FragmentCBuilder extends FragmentComponentBuilder {
}
