/*
 * Immutable UI state for key activation: entered key, loading flag, optional message or error.
 */
package cc.syvono.loude.ui.viewmodels

data class KeyActivationState(
    val key: String = "",
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
