package cc.syvono.loude.ui.viewmodels

/**
 * Null referralCode means none is known yet; referralCount and bonusMb start at zero.
 */
data class ReferralState(
    val referralCode: String? = null,
    val referralCount: Int = 0,
    val bonusMb: Int = 0,
    val isLoading: Boolean = false,
)
