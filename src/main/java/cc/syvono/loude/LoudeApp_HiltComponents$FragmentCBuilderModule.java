/*
 * Dagger module that declares FragmentC as a subcomponent and binds FragmentCBuilder as the
 * FragmentComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.FragmentC;
import unnamed.FragmentCBuilder;

@dagger.Module(
    subcomponents = FragmentC.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$FragmentCBuilderModule {
  @Binds
  FragmentComponentBuilder bind(FragmentCBuilder builder);
}
