package unnamed

/**
 * One row of the server list; ping is in ms, -1 while unmeasured.
 */
data class ServerItem(
    val id: String,
    val title: String,
    val flag: String,
    val ping: Int,
    val isOnline: Boolean,
) {
    /** The title, as the home screen reads it. */
    val name: String get() = title
}
