package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavHostController;

import kotlin.jvm.functions.Function0;

/**
 * Kinds run from 0 to 6. Any value outside 0 to 5 runs the last callback, so a bad kind navigates
 * rather than failing.
 */
public final class NavHostAction implements Function0<Object> {
  public final int kind;
  public final NavHostController navController;

  /**
   * Arguments are in the order controller, then kind, which is the reverse of the field order.
   */
  public NavHostAction(NavHostController navHostController, int kind) {
    this.kind = kind;
    this.navController = navHostController;
  }

  // Dispatches to the navigation callback selected by kind.
  @Override
  public final Object invoke() {
    switch (kind) {
      case 0:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$3.primaryNavigation(this.navController);
      case 1:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$3.secondaryNavigation(this.navController);
      case 2:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$3.tertiaryNavigation(this.navController);
      case 3:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$4.navigate(this.navController);
      case 4:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$5.primaryNavigation(this.navController);
      case 5:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$5.secondaryNavigation(this.navController);
      default:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$6.navigate(this.navController);
    }
  }
}
