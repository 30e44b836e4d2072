package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

import kotlin.Unit;

/** Home's destinations: servers, settings, premium. */
public final class LoudeNavGraphKt$LoudeNavGraph$1$1$3 {
  private LoudeNavGraphKt$LoudeNavGraph$1$1$3() {
  }

  public static Unit primaryNavigation(NavHostController navController) {
    navController.navigate(Screen.Servers.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }

  public static Unit secondaryNavigation(NavHostController navController) {
    navController.navigate(Screen.Settings.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }

  public static Unit tertiaryNavigation(NavHostController navController) {
    navController.navigate(Screen.Premium.INSTANCE.getRoute(), null, null);
    return Unit.INSTANCE;
  }
}
