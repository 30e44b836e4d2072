/*
 * Dagger module that declares SharedSubcomponent as a subcomponent and binds ServiceCBuilder as
 * the ServiceComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.ServiceCBuilder;
import unnamed.SharedSubcomponent;

@dagger.Module(
    subcomponents = SharedSubcomponent.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$ServiceCBuilderModule {
  @Binds
  ServiceComponentBuilder bind(ServiceCBuilder builder);
}
