/*
 * Adds a Host header naming the fronting host when fronting is on and the request goes to the SNI
 * domain.
 */
package cc.syvono.loude.core.api

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * On the fronted client: a request to the fronting SNI domain carries the real backend host in
 * its Host header, so the TLS name and the HTTP host differ. Other requests pass unchanged.
 */
class DomainFrontingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        // The SNI domain may name a port ("host:port"); a default port is left out of it.
        val target = if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
        if (!LoudeAPIConfig.frontingEnabled || target != LoudeAPIConfig.INSTANCE.frontingSNIDomain) {
            return chain.proceed(request)
        }
        // header replaces any Host header the request already had.
        return chain.proceed(request.newBuilder().header("Host", LoudeAPIConfig.INSTANCE.frontingHost).build())
    }
}
