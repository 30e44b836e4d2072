/*
 * A Hilt service component builder type that adds nothing to ServiceComponentBuilder.
 */
package unnamed;

import dagger.hilt.android.internal.builders.ServiceComponentBuilder;

public interface ServiceCBuilder extends ServiceComponentBuilder {
}
