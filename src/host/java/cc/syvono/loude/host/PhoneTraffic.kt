/*
 * Pushes a chosen number of bytes through the running session's SOCKS inbound to a loopback echo
 * server and checks that each byte comes back unchanged. send takes the inbound's credentials from
 * the core controller and performs the SOCKS5 greeting, login and connect to the echo port. It
 * then streams the data in chunks. The echo server is created on first use and serves every later
 * call.
 */
package cc.syvono.loude.host

import cc.syvono.loude.core.vpn.V2RayNativeManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * What a phone's TUN side does while a session runs, for the start host and the tests: bytes go
 * through the running session's SOCKS inbound (127.0.0.1:10808, as LoudeConfig sets it) to an echo
 * server on this machine and come back, so the core counts them both ways.
 */
object PhoneTraffic {
    /**
     * Port 0 lets the system pick any free loopback port, which is read back through localPort.
     * Daemon threads keep these loops from holding the JVM open.
     */
    private val echo: ServerSocket by lazy {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
            thread(isDaemon = true, name = "phone-traffic-echo") {
                while (true) {
                    // When accept fails, for instance after the socket closes, the accept loop
                    // ends.
                    val c = runCatching { server.accept() }.getOrNull() ?: break
                    // Each connection gets its own thread, which copies its input back to its
                    // output until the peer closes.
                    thread(isDaemon = true) { runCatching { c.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
                }
            }
        }
    }

    /** Sends [bytes] and reads them back; IOException when no session runs or the tunnel closes. */
    fun send(bytes: Int) {
        // A null account means no session runs, so no connection is attempted.
        val (user, pass) = V2RayNativeManager.INSTANCE.coreController.socksAccount() ?: throw IOException("no VPN session is running")
        Socket("127.0.0.1", 10808).use { s ->
            val o = DataOutputStream(s.getOutputStream())
            val i = DataInputStream(s.getInputStream())
            fun reply(n: Int, expected: Int, what: String) {
                // Reads exactly n reply bytes and checks the second one, which in SOCKS5 replies
                // is the chosen method or the status.
                if (ByteArray(n).also(i::readFully)[1].toInt() != expected) throw IOException("SOCKS $what refused")
            }
            // Version 5, offering one method, username/password. The server must choose it (2) and
            // then report login success (0).
            o.write(byteArrayOf(5, 1, 2))
            reply(2, 2, "method")
            o.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + pass.length.toByte() + pass.toByteArray())
            reply(2, 0, "login")
            o.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1))
            // writeShort writes the port big-endian, which completes the IPv4 connect request. Its
            // 10-byte reply carries the bound address.
            o.writeShort(echo.localPort)
            reply(10, 0, "connect")
            var left = bytes
            while (left > 0) {
                // Each chunk is written and fully read back before the next one, so 25000 bytes go
                // as 10000, 10000 and 5000.
                val chunk = ByteArray(minOf(left, 10_000)) { it.toByte() }
                o.write(chunk)
                if (!ByteArray(chunk.size).also(i::readFully).contentEquals(chunk)) throw IOException("echo differs")
                left -= chunk.size
            }
        }
    }
}
