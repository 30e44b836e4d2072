/*
 * Dagger module that declares ActivityC as a subcomponent and binds ActivityCBuilder as the
 * ActivityComponentBuilder used to create it.
 */
package cc.syvono.loude;

import dagger.Binds;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

import unnamed.ActivityC;
import unnamed.ActivityCBuilder;

@dagger.Module(
    subcomponents = ActivityC.class
)
@DisableInstallInCheck
interface LoudeApp_HiltComponents$ActivityCBuilderModule {
  @Binds
  ActivityComponentBuilder bind(ActivityCBuilder builder);
}
