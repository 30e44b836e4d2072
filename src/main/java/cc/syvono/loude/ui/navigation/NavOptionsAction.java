/*
 * Packs four one-argument navigation-option callbacks into one Function1 class. invoke() casts its
 * argument to the builder type that the chosen kind expects, then hands it to SplashNavOptions or
 * OnboardingNavOptions.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavOptionsBuilder;
import androidx.navigation.PopUpToBuilder;

import kotlin.jvm.functions.Function1;

public final class NavOptionsAction implements Function1<Object, Object> {
  public final int kind;

  public NavOptionsAction(int kind) {
    this.kind = kind;
  }

  // Dispatches to the navigation-options lambda selected by kind.
  @Override
  public final Object invoke(Object builder) {
    // Kinds 0 and 2 cast the argument to PopUpToBuilder, while kind 1 and every other value cast
    // it to NavOptionsBuilder. A mismatched argument throws ClassCastException.
    switch (kind) {
      case 0:
        return SplashNavOptions.configurePopUpTo((PopUpToBuilder) builder);
      case 1:
        return SplashNavOptions.configureNavOptions((NavOptionsBuilder) builder);
      case 2:
        return OnboardingNavOptions.configurePopUpTo((PopUpToBuilder) builder);
      default:
        return OnboardingNavOptions.configureNavOptions((NavOptionsBuilder) builder);
    }
  }
}
