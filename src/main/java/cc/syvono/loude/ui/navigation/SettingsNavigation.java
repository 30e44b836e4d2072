/*
 * Back pops the top entry and returns popBackStack's answer. Premium pushes its route with no
 * options and returns Unit for Kotlin callers.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

import kotlin.Unit;

/** Settings: back, or on to premium. */
public final class SettingsNavigation {
  private SettingsNavigation() {
  }

  public static Boolean navigateBack(NavHostController navController) {
    return navController.popBackStack();
  }

  public static Unit navigateToPremium(NavHostController navController) {
    navController.navigate(Screen.Premium.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }
}
