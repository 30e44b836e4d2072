/*
 * Defines the app's navigation destinations as nested singleton subclasses of Screen, each
 * carrying a route string: "splash", "onboarding", "premium", "home", "servers" or "settings". The
 * route is set once through the constructor chain and read back with getRoute(). Callers use the
 * INSTANCE objects, because each nested subclass has only a private constructor.
 */
package cc.syvono.loude.ui.navigation;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.jvm.internal.DefaultConstructorMarker;

@StabilityInferred(
    parameters = 1
)
public abstract class Screen {
    /**
     * Final and assigned once, so a screen's route never changes after construction.
     */
    private final String route;
    public static final int $stable = 0;

    /**
     * The nested subclasses reach the private constructor through this one. Every call shown
     * passes null for the marker, and the marker is otherwise ignored.
     */
    public Screen(String route, DefaultConstructorMarker marker) {
        this(route);
    }

    private Screen(String route) {
        this.route = route;
    }

    public final String getRoute() {
        return this.route;
    }

    @StabilityInferred(
        parameters = 1
    )
    public static final class Splash extends Screen {
        /**
         * The instance is built when Splash is first initialized. Each of the other subclasses
         * below follows the same pattern with its own route.
         */
        public static final Splash INSTANCE = new Splash();
        public static final int $stable = 0;

        private Splash() {
            super("splash", null);
        }
    }

    @StabilityInferred(
        parameters = 1
    )
    public static final class Onboarding extends Screen {
        public static final Onboarding INSTANCE = new Onboarding();
        public static final int $stable = 0;

        private Onboarding() {
            super("onboarding", null);
        }
    }

    @StabilityInferred(
        parameters = 1
    )
    public static final class Premium extends Screen {
        public static final Premium INSTANCE = new Premium();
        public static final int $stable = 0;

        private Premium() {
            super("premium", null);
        }
    }

    @StabilityInferred(
        parameters = 1
    )
    public static final class Home extends Screen {
        public static final Home INSTANCE = new Home();
        public static final int $stable = 0;

        private Home() {
            super("home", null);
        }
    }

    @StabilityInferred(
        parameters = 1
    )
    public static final class Servers extends Screen {
        public static final Servers INSTANCE = new Servers();
        public static final int $stable = 0;

        private Servers() {
            super("servers", null);
        }
    }

    @StabilityInferred(
        parameters = 1
    )
    public static final class Settings extends Screen {
        public static final Settings INSTANCE = new Settings();
        public static final int $stable = 0;

        private Settings() {
            super("settings", null);
        }
    }
}
