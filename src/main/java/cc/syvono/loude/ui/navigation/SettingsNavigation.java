package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

import kotlin.Unit;

/** Settings: back, or on to premium. */
public final class LoudeNavGraphKt$LoudeNavGraph$1$1$5 {
  private LoudeNavGraphKt$LoudeNavGraph$1$1$5() {
  }

  public static Boolean primaryNavigation(NavHostController navController) {
    return navController.popBackStack();
  }

  public static Unit secondaryNavigation(NavHostController navController) {
    navController.navigate(Screen.Premium.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }
}
