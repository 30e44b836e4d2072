/*
 * Dagger module that declares ViewModelC as a subcomponent and binds ViewModelCBuilder as the
 * ViewModelComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.ViewModelC;
import unnamed.ViewModelCBuilder;

@dagger.Module(
    subcomponents = ViewModelC.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$ViewModelCBuilderModule {
  @Binds
  ViewModelComponentBuilder bind(ViewModelCBuilder builder);
}
