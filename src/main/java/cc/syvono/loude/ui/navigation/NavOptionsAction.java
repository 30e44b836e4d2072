package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavOptionsBuilder;
import androidx.navigation.PopUpToBuilder;

import kotlin.jvm.functions.Function1;

/**
 * Kinds 0 and 2 expect a PopUpToBuilder and other kinds expect a NavOptionsBuilder. A mismatched
 * argument fails the cast with ClassCastException.
 */
public final class NavOptionsAction implements Function1<Object, Object> {
  public final int kind;

  public NavOptionsAction(int kind) {
    this.kind = kind;
  }

  // Dispatches to the navigation-options lambda selected by kind.
  @Override
  public final Object invoke(Object obj) {
    switch (kind) {
      case 0:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$1.configurePopUpTo((PopUpToBuilder) obj);
      case 1:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$1.configureNavOptions((NavOptionsBuilder) obj);
      case 2:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$2.configurePopUpTo((PopUpToBuilder) obj);
      // Every kind outside 0 to 2, negatives included, runs this branch.
      default:
        return LoudeNavGraphKt$LoudeNavGraph$1$1$2.configureNavOptions((NavOptionsBuilder) obj);
    }
  }
}
