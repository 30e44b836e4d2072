/*
 * Wraps a NavHostController and an integer kind into one no-argument Kotlin function, so a single
 * class can act as several navigation callbacks. invoke() passes the controller to the
 * HomeNavigation, ServersNavigation, SettingsNavigation or PremiumNavigation method that kind
 * selects, and returns that method's result.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

import kotlin.jvm.functions.Function0;

public final class NavHostAction implements Function0<Object> {
  public final int kind;
  public final NavHostController navController;

  public NavHostAction(NavHostController navHostController, int kind) {
    this.kind = kind;
    this.navController = navHostController;
  }

  // Dispatches to the navigation callback selected by kind.
  @Override
  public final Object invoke() {
    // Kinds 0 to 5 map to fixed targets; for example, kind 4 calls
    // SettingsNavigation.navigateBack. Any other value, such as 6 or -1, falls to
    // PremiumNavigation.navigateBack.
    switch (kind) {
      case 0:
        return HomeNavigation.navigateToServers(this.navController);
      case 1:
        return HomeNavigation.navigateToSettings(this.navController);
      case 2:
        return HomeNavigation.navigateToPremium(this.navController);
      case 3:
        return ServersNavigation.navigateBack(this.navController);
      case 4:
        return SettingsNavigation.navigateBack(this.navController);
      case 5:
        return SettingsNavigation.navigateToPremium(this.navController);
      default:
        return PremiumNavigation.navigateBack(this.navController);
    }
  }
}
