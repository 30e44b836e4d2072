/*
 * Hilt entry point on the singleton component through which the LoudeApp application object gets
 * its fields injected.
 */
package cc.syvono.loude;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
@OriginatingElement(
    topLevelClass = LoudeApp.class
)
public interface LoudeApp_GeneratedInjector {
  void injectLoudeApp(LoudeApp loudeApp);
}
