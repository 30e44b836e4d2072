/*
 * Per-direction speeds and running totals, each defaulting to zero.
 */
package cc.syvono.loude.core.vpn

data class TrafficStats(
    val uplinkSpeed: Long = 0L,
    val downlinkSpeed: Long = 0L,
    val totalUplink: Long = 0L,
    val totalDownlink: Long = 0L
)
