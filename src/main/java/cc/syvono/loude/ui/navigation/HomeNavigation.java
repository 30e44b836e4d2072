/*
 * Static helpers that push the servers, settings or premium route onto the given controller with
 * no options or navigator extras. Returning Unit lets them stand where Kotlin expects a function
 * returning Unit.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

import kotlin.Unit;

/** Home's destinations: servers, settings, premium. */
public final class HomeNavigation {
  private HomeNavigation() {
  }

  public static Unit navigateToServers(NavHostController navController) {
    navController.navigate(Screen.Servers.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }

  public static Unit navigateToSettings(NavHostController navController) {
    navController.navigate(Screen.Settings.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }

  public static Unit navigateToPremium(NavHostController navController) {
    navController.navigate(Screen.Premium.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }
}
