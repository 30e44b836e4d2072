/*
 * Dagger module that declares SharedSubcomponent as a subcomponent and binds ViewCBuilder as the
 * ViewComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.SharedSubcomponent;
import unnamed.ViewCBuilder;

@dagger.Module(
    subcomponents = SharedSubcomponent.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$ViewCBuilderModule {
  @Binds
  ViewComponentBuilder bind(ViewCBuilder builder);
}
