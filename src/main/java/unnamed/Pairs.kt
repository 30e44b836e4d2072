package unnamed

/** A key and its value. */
typealias zd0<A, B> = Pair<A, B>

object z60 {
    /** mapOf(pairs…), in order. */
    @JvmStatic
    fun <K, V> C(vararg pairs: Pair<K, V>): Map<K, V> = mapOf(*pairs)
}
