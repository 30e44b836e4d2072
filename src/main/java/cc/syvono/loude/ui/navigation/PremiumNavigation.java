package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

/** Back from the premium screen. */
public final class LoudeNavGraphKt$LoudeNavGraph$1$1$6 {
  private LoudeNavGraphKt$LoudeNavGraph$1$1$6() {
  }

  public static Boolean navigate(NavHostController navController) {
    return navController.popBackStack();
  }
}
