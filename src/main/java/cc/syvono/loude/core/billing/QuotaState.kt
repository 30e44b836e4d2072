/*
 * Holds used and limit byte counts as Longs, with no range checks.
 */
package cc.syvono.loude.core.billing

data class QuotaState(
    val usedBytes: Long,
    val limitBytes: Long,
)
