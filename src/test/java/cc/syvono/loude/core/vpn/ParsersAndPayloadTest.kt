package cc.syvono.loude.core.vpn

import android.util.Base64
import cc.syvono.loude.core.vpn.parser.SubscriptionParser
import cc.syvono.loude.core.vpn.parser.SubscriptionParser.SubscriptionParseException
import cc.syvono.loude.core.vpn.parsers.ServerLocationParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the server list and the tunnel rest on: subscription links, location names, run payload. */
@RunWith(RobolectricTestRunner::class)
class ParsersAndPayloadTest {
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    private fun stream(json: String) = JSONObject(json).getJSONObject("streamSettings")

    @Test
    fun vlessLinksCarryTheirSecurityAndTransport() {
        val links = listOf(
            "vless://uuid-1@r.example:8443?security=reality&pbk=PUB&sid=ab12&sni=cdn.example&flow=xtls-rprx-vision&fp=firefox#Reality",
            "vless://uuid-2@t.example?security=tls&sni=t.example&type=ws&path=%2Fws%3Fed%3D2048&host=front.example#WS",
            "vless://uuid-3@g.example:443?security=tls&type=grpc&serviceName=svc%2Fname#gRPC",
            "vless://uuid-4@x.example:443?security=none&type=xhttp&path=%2Fx&host=h.example#XHTTP",
        ).joinToString("\n")
        val servers = SubscriptionParser.parseSubscriptionToServers(b64(links))
        assertEquals(listOf("Reality", "WS", "gRPC", "XHTTP"), servers.map { it.tag })

        val reality = JSONObject(servers[0].outboundJson)
        val vnext = reality.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("r.example", vnext.getString("address"))
        assertEquals(8443, vnext.getInt("port"))
        val user = vnext.getJSONArray("users").getJSONObject(0)
        assertEquals("uuid-1", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val realitySettings = stream(servers[0].outboundJson).getJSONObject("realitySettings")
        assertEquals("PUB", realitySettings.getString("publicKey"))
        assertEquals("ab12", realitySettings.getString("shortId"))
        assertEquals("cdn.example", realitySettings.getString("serverName"))
        assertEquals("firefox", realitySettings.getString("fingerprint"))

        val ws = stream(servers[1].outboundJson)
        assertEquals(443, JSONObject(servers[1].outboundJson).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        assertEquals("t.example", ws.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("/ws?ed=2048", ws.getJSONObject("wsSettings").getString("path"))
        assertEquals("front.example", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))

        assertEquals("svc/name", stream(servers[2].outboundJson).getJSONObject("grpcSettings").getString("serviceName"))

        val xhttp = stream(servers[3].outboundJson)
        assertFalse(xhttp.has("security"))
        assertEquals("/x", xhttp.getJSONObject("xhttpSettings").getString("path"))
        assertEquals("h.example", xhttp.getJSONObject("xhttpSettings").getString("host"))
    }

    @Test
    fun shadowsocksUserInfoIsReadPlainOrBase64() {
        val encodedUser = Base64.encodeToString("aes-256-gcm:p:ss".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val encodedWhole = Base64.encodeToString("chacha20-ietf-poly1305:pw@10.0.0.9:8389".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Standard base64 with '+' and '/', and a plain password with a percent-encoded '='.
        val standardWhole = b64("chacha20-ietf-poly1305:p>>?q@10.0.0.9:8389")
        val standardUser = b64("aes-256-gcm:p>>?q")
        val plain = "ss://$encodedUser@ss.example:8388#Base64%20user\nss://chacha20-ietf-poly1305:secret@[2001:db8::1]:70000#Plain\nss://$encodedWhole#Whole" +
            "\nss://$standardWhole#Std\nss://$standardUser@s.example:1#StdUser\nss://aes-256-gcm:pa%3Dss@p.example:1#Pct"
        val servers = SubscriptionParser.parseSubscriptionToServers(plain)
        assertEquals(listOf("Base64 user", "Plain", "Whole", "Std", "StdUser", "Pct"), servers.map { it.tag })
        fun server(i: Int) = JSONObject(servers[i].outboundJson).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("aes-256-gcm", server(0).getString("method"))
        assertEquals("p:ss", server(0).getString("password"))
        assertEquals(8388, server(0).getInt("port"))
        assertEquals("2001:db8::1", server(1).getString("address"))
        assertEquals("out-of-range port falls back to 443", 443, server(1).getInt("port"))
        assertEquals("secret", server(1).getString("password"))
        assertEquals("10.0.0.9", server(2).getString("address"))
        assertEquals("pw", server(2).getString("password"))
        assertEquals(listOf("p>>?q", "p>>?q", "pa=ss"), (3..5).map { server(it).getString("password") })
    }

    @Test
    fun badLinesAreSkippedAndBadBase64Throws() {
        val payload = "trojan://x@y:1#Other\nvless://no-host\n\nss://aes-256-gcm:@h:1#EmptyPass\nvless://id@ok.example:1#"
        val servers = SubscriptionParser.parseSubscriptionToServers(payload)
        assertEquals(listOf("unknown"), servers.map { it.tag })
        assertTrue(SubscriptionParser.parseSubscriptionToServers("  ").isEmpty())
        assertThrows(SubscriptionParseException::class.java) { SubscriptionParser.parseSubscriptionToServers("%%% not base64 %%%") }
    }

    @Test
    fun locationsComeFromCodeCityKeyOrCountryName() {
        val de = ServerLocationParser.parseLocation("[DE] Berlin", "id-1")
        assertEquals("id-1", de.id)
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", de.flag)
        assertEquals("Germany, Франкфурт", de.title)
        assertEquals("Netherlands, Амстердам", ServerLocationParser.parseLocation("fast nl node").title)
        assertEquals("Finland, Хельсинки", ServerLocationParser.parseLocation("Finland 1").title)
        // A name wins over a word that reads as a code, and a short name inside a longer one counts for nothing.
        assertEquals("Germany, Франкфурт", ServerLocationParser.parseLocation("Servers in Germany").title)
        assertEquals("Ukraine, Киев", ServerLocationParser.parseLocation("Ukraine 2").title)
        assertEquals("Malaysia, Server1", ServerLocationParser.parseLocation("MY Server 1").title)
        val auto = ServerLocationParser.parseLocation("AUTO")
        assertEquals("Оптимальная локация", auto.title)
        assertTrue(auto.isOnline)
        val unknown = ServerLocationParser.parseLocation("my very long unnamed server")
        assertEquals("\uD83C\uDF10", unknown.flag)
        assertEquals("my very long unna...", unknown.title)
    }

    @Test
    fun runPayloadWrapsConfigWithSocksInboundAndOutboundFirst() {
        val outbound = """{"protocol":"vless","tag":"proxy","settings":{"vnext":[]}}"""
        val payload = LoudeConfig.INSTANCE.buildXrayRunPayload("/data/dat", outbound, "user1", "pass1")
        val wrapper = JSONObject(String(Base64.decode(payload, Base64.DEFAULT)))
        assertEquals("/data/dat", wrapper.getString("datDir"))
        val config = JSONObject(wrapper.getString("configJSON"))
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks", inbound.getString("protocol"))
        assertEquals("127.0.0.1", inbound.getString("listen"))
        assertEquals("password", inbound.getJSONObject("settings").getString("auth"))
        val account = inbound.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0)
        assertEquals("user1", account.getString("user"))
        assertEquals("pass1", account.getString("pass"))
        val outbounds = config.getJSONArray("outbounds")
        assertEquals("vless", outbounds.getJSONObject(0).getString("protocol"))
        assertEquals(listOf("freedom", "blackhole"), (1..2).map { outbounds.getJSONObject(it).getString("protocol") })
    }
}
