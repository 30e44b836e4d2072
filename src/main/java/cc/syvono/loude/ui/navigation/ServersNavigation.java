/*
 * Pops the servers screen; popBackStack's answer comes back boxed, false when nothing was popped.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

/** Back from the servers screen. */
public final class ServersNavigation {
  private ServersNavigation() {
  }

  public static Boolean navigateBack(NavHostController navController) {
    return navController.popBackStack();
  }
}
