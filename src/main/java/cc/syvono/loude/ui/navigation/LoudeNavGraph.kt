/*
 * Declares the app's navigation host: every launch starts at the splash route, and each screen
 * gets callbacks that drive the shared NavHostController. Routes come from the Screen objects, and
 * a route passed to navigate must be one registered here, or NavController throws
 * IllegalArgumentException. The casts of NavOptionsAction to a NavOptionsBuilder receiver lambda
 * are unchecked, which is what the file-level Suppress covers.
 */
package cc.syvono.loude.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import unnamed.HomeScreen
import unnamed.OnboardingScreen
import unnamed.PremiumScreen
import unnamed.ServersScreen
import unnamed.SettingsScreen
import unnamed.SplashScreen
import unnamed.isOnboardingSeen

/**
 * splash → onboarding (first run) or home; home → servers, settings, premium; settings → premium.
 * The navigation steps are NavHostAction's and NavOptionsAction's kinds.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun LoudeNavGraph(navController: NavHostController = rememberNavController()) {
    // Read during composition and captured by the splash callback, which needs a Context for the
    // preferences lookup.
    val context = LocalContext.current
    NavHost(navController = navController, startDestination = Screen.Splash.INSTANCE.route) {
        composable(Screen.Splash.INSTANCE.route) {
            // The onboarding flag is read when the splash finishes, not earlier. A first launch,
            // with the flag false, goes to onboarding; every later launch, after OnboardingScreen
            // has stored true, goes straight home.
            SplashScreen(onFinished = {
                val next = if (isOnboardingSeen(context)) Screen.Home.INSTANCE else Screen.Onboarding.INSTANCE
                navController.navigate(next.route, NavOptionsAction(1) as NavOptionsBuilder.() -> Unit)
            })
        }
        composable(Screen.Onboarding.INSTANCE.route) {
            OnboardingScreen(onFinished = {
                navController.navigate(Screen.Home.INSTANCE.route, NavOptionsAction(3) as NavOptionsBuilder.() -> Unit)
            })
        }
        composable(Screen.Home.INSTANCE.route) {
            HomeScreen(
                onNavigateToServers = { NavHostAction(navController, 0).invoke() },
                onNavigateToSettings = { NavHostAction(navController, 1).invoke() },
                onNavigateToPremium = { NavHostAction(navController, 2).invoke() },
            )
        }
        composable(Screen.Servers.INSTANCE.route) {
            ServersScreen(onBack = { NavHostAction(navController, 3).invoke() })
        }
        composable(Screen.Settings.INSTANCE.route) {
            SettingsScreen(
                onBack = { NavHostAction(navController, 4).invoke() },
                onBuyPremium = { NavHostAction(navController, 5).invoke() },
            )
        }
        composable(Screen.Premium.INSTANCE.route) {
            PremiumScreen(onBack = { NavHostAction(navController, 6).invoke() })
        }
    }
}
