/*
 * Static builders for the nav options used on leaving onboarding. configureNavOptions pops up to
 * the onboarding route with NavOptionsAction(2) as the popUpTo block. configurePopUpTo sets
 * inclusive, which removes the target entry along with those above it.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavOptionsBuilder;
import androidx.navigation.PopUpToBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Leaving onboarding for home: onboarding is popped, so back does not return to it. */
public final class OnboardingNavOptions {
  private OnboardingNavOptions() {
  }

  public static Unit configurePopUpTo(PopUpToBuilder builder) {
    builder.setInclusive(true);
    return Unit.INSTANCE;
  }

  @SuppressWarnings("unchecked")
  public static Unit configureNavOptions(NavOptionsBuilder builder) {
    builder.popUpTo(Screen.Onboarding.INSTANCE.getRoute(), (Function1) new NavOptionsAction(2));
    return Unit.INSTANCE;
  }
}
