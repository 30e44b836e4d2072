/*
 * Defers a certificate-chain cleaning step for a policy, choosing by kind between a raw
 * certificate list with an optional cleaner and a handshake's peer certificates for a server host.
 */
package unnamed

import java.security.cert.Certificate
import java.security.cert.X509Certificate

class CertificateChainLambda(
    private val owner: CertificatePolicy,
    private val chain: Any,
    private val host: Any?,
    private val kind: Int,
) : () -> Any {
    override operator fun invoke() = when (kind) {
        0 -> {
            var certificates = chain as List<Certificate>
            val cleaner = owner.chainCleaner
            // With no cleaner the list passes through unchanged, and each entry is then cast to
            // X509Certificate.
            if (cleaner != null) {
                certificates = cleaner.clean(host as String, certificates)
            }
            certificates.map { it as X509Certificate }
        }
        else -> owner.chainCleaner!!.clean((host as ServerAddress).url.host, (chain as HandshakeInfo).peerCertificates())
    }
}
