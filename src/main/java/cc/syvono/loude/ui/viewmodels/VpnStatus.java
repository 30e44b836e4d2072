/*
 * Lists the four states of a VPN connection used by the view models, and exposes them to Kotlin
 * callers as an EnumEntries list.
 */
package cc.syvono.loude.ui.viewmodels;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VpnStatus {
  CONNECTED,
  CONNECTING,
  DISCONNECTING,
  DISCONNECTED;

  /**
   * Built once from values(), so getEntries() returns the same list on every call.
   */
  private static final EnumEntries<VpnStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<VpnStatus> getEntries() {
    return $ENTRIES;
  }
}
