/*
 * Dagger module that declares SharedSubcomponent as a subcomponent and binds
 * ViewWithFragmentCBuilder as the ViewWithFragmentComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.SharedSubcomponent;
import unnamed.ViewWithFragmentCBuilder;

@dagger.Module(
    subcomponents = SharedSubcomponent.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$ViewWithFragmentCBuilderModule {
  @Binds
  ViewWithFragmentComponentBuilder bind(ViewWithFragmentCBuilder builder);
}
