/*
 * Returns a value picked by kind when invoked with no arguments: kind 0 turns an array into a
 * list, 1 casts source to a list, 2 runs a wrapped function, 3 builds a list of X509Certificate
 * from e.a(), and any other kind returns source unchanged.
 */
package unnamed

import java.security.cert.X509Certificate

import javax.net.ssl.SSLPeerUnverifiedException

import kotlin.jvm.internal.Lambda

class CertificateChainSupplier(val source: Any, val kind: Int) : Lambda<Any>(0), Function0<Any> {
    /**
     * Wrapping a block always selects kind 2.
     */
    constructor(block: Function0<*>) : this(block as Lambda<*>, 2)

    override fun invoke(): Any {
        when (kind) {
            0 -> return (source as Array<Any?>).toList()
            1 -> return source as List<*>
            // An unverified peer yields an empty list; any other exception still escapes.
            2 -> return try {
                (source as Function0<*>).invoke() as List<*>
            } catch (e: SSLPeerUnverifiedException) {
                emptyList<Any?>()
            }
            3 -> {
                val e = (source as fh0).e!!
                val certificates = e.a()
                val collection = ArrayList<X509Certificate>()
                for (certificate in certificates) {
                    // Each element must be an X509Certificate or the cast throws
                    // ClassCastException; the !! above throws if e is null.
                    collection.add(certificate as X509Certificate)
                }
                return collection
            }
            else -> return source
        }
    }
}
