/*
 * Turns subscription text into JSON outbound objects for VLESS and Shadowsocks servers.
 * parseSubscriptionToServers decodes the payload, splits it into lines and passes each to
 * parseLinkWithTag, which takes the name from the #fragment and calls parseLink to pick parseVless
 * or parseShadowsocks by scheme prefix. Each parser returns null for a link it cannot read, and
 * that line is silently dropped. Only a failed base64 decode of the whole payload throws. The
 * object keeps no state between calls.
 */
package cc.syvono.loude.core.vpn.parser

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object SubscriptionParser {

    private const val TAG = "SubscriptionParser"

    /** Ошибка парсинга подписки с сообщением для пользователя */
    class SubscriptionParseException(message: String, cause: Throwable? = null) :
        Exception(message, cause)

    /** Сервер с именем (тегом) из URL */
    data class ParsedServer(
        val tag: String,
        val outboundJson: String,
    )

    /**
     * Парсит base64-кодированную подписку, возвращает список JSON outbound конфигов
     */
    @Throws(SubscriptionParseException::class)
    fun parseSubscriptionBase64(base64Payload: String): List<String> {
        /**
         * The tags parsed from the fragments are discarded here, so callers get only the JSON
         * strings in line order.
         */
        return parseSubscriptionToServers(base64Payload).map { it.outboundJson }
    }

    /**
     * Парсит подписку в обычном текстовом формате (не Base64).
     * Каждая строка - отдельный vless:// или ss:// URL.
     */
    fun parseSubscriptionPlain(plainText: String): List<String> {
        // Unlike the base64 path, this never throws: unreadable or unsupported lines just vanish
        // from the result. trim also strips any leftover carriage return from a line.
        return plainText.split("\n", "\r\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { url -> parseLink(url) }
    }

    private fun parseLink(url: String): String? = when {
        url.startsWith("vless://") -> parseVless(url)
        url.startsWith("ss://") -> parseShadowsocks(url)
        else -> null
    }

    /**
     * Парсит base64-кодированную подписку, возвращает [ParsedServer] с тегом из URL-фрагмента (#Name).
     * @throws SubscriptionParseException при невалидном base64
     */
    @Throws(SubscriptionParseException::class)
    fun parseSubscriptionToServers(base64Payload: String): List<ParsedServer> {
        val trimmed = base64Payload.trim()
        // A blank payload gives an empty list, not an exception.
        if (trimmed.isEmpty()) {
            Log.e(TAG, "Empty subscription payload")
            return emptyList()
        }

        val decoded = try {
            // If either scheme appears anywhere, the whole text is taken as plain links; otherwise
            // the entire trimmed payload must be standard base64.
            if (trimmed.contains("vless://") || trimmed.contains("ss://")) {
                trimmed
            } else {
                String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode subscription base64", e)
            // This is the only path in the parser that reports an error to the caller instead of
            // skipping input.
            throw SubscriptionParseException("Не удалось декодировать подписку", e)
        }

        return decoded.split("\n", "\r\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { url -> parseLinkWithTag(url) }
    }

    /** Извлекает тег из URL-фрагмента (#Name) и парсит ссылку */
    private fun parseLinkWithTag(url: String): ParsedServer? {
        // For "...#My%20Node" raw is "My%20Node" and the tag becomes "My Node"; URLDecoder also
        // turns '+' into a space. With no '#' raw is empty and the tag falls back to "unknown".
        val raw = url.substringAfter("#", "")
        val tag = try {
            URLDecoder.decode(raw, "UTF-8")
        } catch (_: Exception) {
            raw
        }.trim().ifEmpty { "unknown" }

        // A link that fails to parse is dropped, whatever its tag.
        val outboundJson = parseLink(url) ?: return null
        return ParsedServer(tag, outboundJson)
    }

    private fun parseShadowsocks(url: String): String? {
        return try {
            var newUrl = url.substring(5) // ss://

            val commentIndex = newUrl.indexOf("#")
            // The fragment is cut off first because it is not part of any base64 body.
            if (commentIndex != -1) newUrl = newUrl.substring(0, commentIndex)

            // Without '@', the whole body is treated as base64 of "method:password@host:port";
            // otherwise only the user info may be encoded. Both base64 alphabets are read.
            if (!newUrl.contains("@")) {
                // Mapping '+' and '/' to their URL-safe forms lets one URL_SAFE decode accept both
                // alphabets.
                newUrl = String(Base64.decode(newUrl.replace('+', '-').replace('/', '_'), Base64.NO_PADDING or Base64.URL_SAFE), Charsets.UTF_8)
            }

            // lastIndexOf keeps any '@' that occurs inside the password within the user info.
            val lastAtIndex = newUrl.lastIndexOf("@")
            if (lastAtIndex == -1) {
                return null
            }

            val userInfoPart = newUrl.substring(0, lastAtIndex)

            // The base64-encoded user info is tried first. If decoding throws or gives no ':', the
            // text is read as plain, percent-encoded "method:password".
            val userPassPair = try {
                val decodedUserInfo = String(Base64.decode(userInfoPart.replace('+', '-').replace('/', '_'), Base64.NO_PADDING or Base64.URL_SAFE), Charsets.UTF_8)
                // limit = 2 keeps later colons inside the password.
                if (decodedUserInfo.contains(":")) decodedUserInfo.split(":", limit = 2) else null
            } catch (e: Exception) {
                null
            } ?: if (userInfoPart.contains(":")) {
                // For "aes-128-gcm:pa%40ss" the base64 attempt throws on '%', so this branch gives
                // method "aes-128-gcm" and password "pa@ss".
                Uri.decode(userInfoPart).split(":", limit = 2)
            } else return null

            if (userPassPair.size != 2) return null

            val (method, password) = userPassPair.map { it.trim() }
            if (method.isEmpty() || password.isEmpty()) {
                Log.e(TAG, "Empty method or password in Shadowsocks link")
                return null
            }
            val addressPart = newUrl.substring(lastAtIndex + 1)
            // Anything after the first '/' is ignored.
            val hostPort = addressPart.split("/")[0]
            val host: String
            val portStr: String?
            if (hostPort.startsWith("[")) {
                val closeIdx = hostPort.indexOf(']')
                if (closeIdx > 0) {
                    host = hostPort.substring(1, closeIdx)
                    portStr = hostPort.substring(closeIdx + 1).takeIf { it.startsWith(":") }?.substring(1)
                } else {
                    host = hostPort.trim('[', ']')
                    portStr = null
                }
            } else {
                val parts = hostPort.split(":", limit = 2)
                host = parts[0]
                portStr = parts.getOrNull(1)
            }

            // A missing, non-numeric or out-of-range port becomes 443, so "host:70000" ends up on
            // 443.
            val port = portStr?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 443

            val json = JSONObject().apply {
                put("protocol", "shadowsocks")
                // Every outbound gets the fixed tag "proxy"; the server's name lives only in
                // ParsedServer.tag.
                put("tag", "proxy")
                val server = JSONObject().apply {
                    put("address", host)
                    put("port", port)
                    put("method", method)
                    put("password", password)
                }
                put("settings", JSONObject().apply {
                    put("servers", JSONArray().put(server))
                })
            }

            json.toString()

        } catch (e: Exception) {
            // Any exception while parsing is logged and the link becomes null, so one bad line
            // does not stop the rest.
            Log.e(TAG, "Error parsing Shadowsocks", e)
            null
        }
    }

    private fun parseVless(url: String): String? {
        return try {
            val uri = Uri.parse(url)

            // The user info before '@' is used as the VLESS id; without it the link is rejected.
            val uuid = uri.userInfo ?: return null
            val host = uri.host ?: return null
            // Uri.port is -1 when the URL has no port, so the default 443 applies.
            val port = uri.port.takeIf { it > 0 } ?: 443

            val security = uri.getQueryParameter("security") ?: "none"
            val type = uri.getQueryParameter("type") ?: "tcp"
            val flow = uri.getQueryParameter("flow") ?: ""
            val sni = uri.getQueryParameter("sni") ?: ""
            val pbk = uri.getQueryParameter("pbk") ?: ""
            val sid = uri.getQueryParameter("sid") ?: ""
            // The fingerprint defaults to "chrome", so the TLS check below skips it only when the
            // link sets fp to an empty value.
            val fp = uri.getQueryParameter("fp") ?: "chrome"

            // Для WS / XHTTP
            val path = uri.getQueryParameter("path") ?: ""
            val hostHeader = uri.getQueryParameter("host") ?: ""

            // Для gRPC
            val serviceName = uri.getQueryParameter("serviceName") ?: ""

            val json = JSONObject().apply {
                put("protocol", "vless")
                put("tag", "proxy")

                val server = JSONObject().apply {
                    put("address", host)
                    put("port", port)
                    val user = JSONObject().apply {
                        put("id", uuid)
                        put("encryption", "none")
                        // flow is written only when the link supplies one.
                        if (flow.isNotEmpty()) put("flow", flow)
                    }
                    put("users", JSONArray().put(user))
                }
                put("settings", JSONObject().apply {
                    put("vnext", JSONArray().put(server))
                })

                put("streamSettings", JSONObject().apply {
                    put("network", type)

                    // TLS / Reality
                    if (security != "none") {
                        put("security", security)
                        if (security == "reality") {
                            put("realitySettings", JSONObject().apply {
                                put("fingerprint", fp)
                                put("serverName", sni)
                                put("publicKey", pbk)
                                put("shortId", sid)
                                // spiderX is always "/"; no query parameter sets it.
                                put("spiderX", "/")
                            })
                        } else if (security == "tls") {
                            put("tlsSettings", JSONObject().apply {
                                put("serverName", sni)
                                if (fp.isNotEmpty()) put("fingerprint", fp)
                            })
                        }
                    }

                    // Transports
                    if (type == "ws") {
                        put("wsSettings", JSONObject().apply {
                            put("path", path)
                            if (hostHeader.isNotEmpty()) {
                                put("headers", JSONObject().apply {
                                    put("Host", hostHeader)
                                })
                            }
                        })
                    } else if (type == "grpc") {
                        put("grpcSettings", JSONObject().apply {
                            put("serviceName", serviceName)
                        })
                    } else if (type == "xhttp") {
                        put("xhttpSettings", JSONObject().apply {
                            put("path", path)
                            // XHTTP takes the host as a plain field, while WS puts it in a Host
                            // header.
                            if (hostHeader.isNotEmpty()) put("host", hostHeader)
                        })
                    }
                })
            }

            json.toString()
        } catch (e: Exception) {
            // Failures are logged and turned into null, matching parseShadowsocks, so the line is
            // skipped.
            Log.e(TAG, "Error parsing VLESS", e)
            null
        }
    }
}
