/*
 * Dagger module that declares ActivityRetainedC as a subcomponent and binds
 * ActivityRetainedCBuilder as the ActivityRetainedComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.ActivityRetainedC;
import unnamed.ActivityRetainedCBuilder;

@dagger.Module(
    subcomponents = ActivityRetainedC.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$ActivityRetainedCBuilderModule {
  @Binds
  ActivityRetainedComponentBuilder bind(ActivityRetainedCBuilder builder);
}
