/*
 * Static builders for the nav options used on leaving the splash. configureNavOptions pops up to
 * the splash route, passing NavOptionsAction(0) as the popUpTo block. configurePopUpTo sets
 * inclusive on a PopUpToBuilder, which removes the target entry as well as those above it.
 */
package cc.syvono.loude.ui.navigation;

import androidx.navigation.NavOptionsBuilder;
import androidx.navigation.PopUpToBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Leaving the splash: it is popped, so back does not return to it. */
public final class SplashNavOptions {
  private SplashNavOptions() {
  }

  public static Unit configurePopUpTo(PopUpToBuilder builder) {
    builder.setInclusive(true);
    return Unit.INSTANCE;
  }

  @SuppressWarnings("unchecked")
  public static Unit configureNavOptions(NavOptionsBuilder builder) {
    builder.popUpTo(Screen.Splash.INSTANCE.getRoute(), (Function1) new NavOptionsAction(0));
    return Unit.INSTANCE;
  }
}
