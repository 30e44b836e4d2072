package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

/** Back from the servers screen. */
public final class LoudeNavGraphKt$LoudeNavGraph$1$1$4 {
  private LoudeNavGraphKt$LoudeNavGraph$1$1$4() {
  }

  public static Boolean navigate(NavHostController navController) {
    return navController.popBackStack();
  }
}
