package cc.syvono.loude.ui.viewmodels

/**
 * Null code means none is known yet; count and bonusMB start at zero.
 */
data class ReferralState(
    val code: String? = null,
    val count: Int = 0,
    val bonusMB: Int = 0,
    val isLoading: Boolean = false,
)
