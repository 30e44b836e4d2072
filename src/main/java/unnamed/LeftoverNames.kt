/*
 * Declares small types for certificate chains, flow collectors, a hash-table holder and progress
 * uploads. Most of them only hold fields; xm and hs are the ones with behaviour, and both forward
 * what they collect.
 */
package unnamed

import java.security.cert.Certificate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.HttpUrl

// The names used by the library leftovers that the decompiler placed among the app's files
// (CertificateChainLambda, CertificateChainSupplier, ChainedFlow, MapEntryLoop, PathSegment,
// ScopedFlowCollector, SharingStartedCollector, and KeyActivationCoroutine's run* members).
// Nothing in the app runs them; each name gets only what its use needs.

// Certificates (CertificateChainLambda, CertificateChainSupplier)
fun interface ChainCleaner {
    /**
     * A fun interface, so a lambda taking a hostname and a chain can stand in for it.
     */
    fun clean(hostname: String, chain: List<Certificate>): List<Certificate>
}

class CertificatePolicy(val chainCleaner: ChainCleaner?)

class ServerAddress(val url: HttpUrl)

class HandshakeInfo(private val certificates: List<Certificate>) {
    /**
     * Returns the list that was passed to the constructor itself, not a copy.
     */
    fun peerCertificates(): List<Certificate> = certificates
}

class fh0(val e: Peer?) {
    fun interface Peer {
        fun a(): List<Certificate>
    }
}

// Flows (ChainedFlow, ScopedFlowCollector, SharingStartedCollector)
class nh0 {
    /**
     * A mutable slot that xm reads and overwrites on every emit.
     */
    var a: Any? = null
}

interface yb : Flow<Any>

interface uw : (Any?, Any?) -> Any?

class xm(private val state: nh0, private val downstream: FlowCollector<Any>, private val transform: uw) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // State is updated before the value goes on. With a summing transform, state 3 and value 4
        // become 7, and 4 is emitted. If downstream throws, the new state has already been stored.
        state.a = transform(state.a, value)
        downstream.emit(value)
    }
}

/**
 * Subclassing CancellationException makes coroutines treat this as cancellation rather than
 * failure.
 */
class AbortFlowException(val b: FlowCollector<*>) : CancellationException("Flow was aborted")

class hs(private val kind: Int, private val transform: (Any?, Any?) -> Any?, private val downstream: FlowCollector<Any>) : FlowCollector<Any> {
    /**
     * Passes each value on unchanged.
     */
    override suspend fun emit(value: Any) {
        downstream.emit(value)
    }
}

class ChildCancelledException(message: String) : CancellationException(message)

class kq0

// Hash table scan (MapEntryLoop)
class y90(val c: Table) {
    /**
     * Two parallel arrays, a LongArray and an object array.
     */
    class Table(val a: LongArray, val b: Array<Any?>)
}

class dr {
    var d: Int = 0
}

// Path (PathSegment)
class PathSegmentType

// KeyActivationCoroutine's run* members
interface qf0

interface bs {
    suspend fun emit(value: Any?)
}

interface SuspendableSource {
    suspend fun e(scope: qf0)
}

interface SuspendableSink {
    suspend fun i(collector: bs)
}

interface ProgressUploader {
    val e: Any?
    fun a(): Boolean
    suspend fun d(flow: ProgressFlow)
}

class ProgressHolder {
    var b: Boolean = false
}

class ProgressFlowSource(val source: Any, val active: Boolean)

class ProgressCallback(val holder: ProgressHolder, val next: Any?)

class ProgressFlow(val source: ProgressFlowSource, val callback: ProgressCallback)

class ErrorHandlerSource(val a: Producer) {
    fun interface Producer {
        fun a(): Any?
    }
}

class ErrorEvent
