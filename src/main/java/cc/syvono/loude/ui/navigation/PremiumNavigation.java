/*
 * Pops the top entry; the Boolean is popBackStack's answer, false when nothing was popped.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

/** Back from the premium screen. */
public final class PremiumNavigation {
  private PremiumNavigation() {
  }

  public static Boolean navigateBack(NavHostController navController) {
    return navController.popBackStack();
  }
}
