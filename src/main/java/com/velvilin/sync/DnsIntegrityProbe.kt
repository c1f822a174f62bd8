/*
 * Checks whether a network filter is still working by comparing a control request that should
 * succeed with a request to a host that should be blocked, then packs both outcomes into JSON. run
 * calls probeControl and then probeBlocked. probeBlocked first resolves the blocked host and sends
 * the HTTPS request only when that lookup looks usable. It then judges the response by status,
 * host, certificate names and body text. Both requests share one client that does not follow
 * redirects, and toPayload merges the result with a private DNS snapshot.
 */
package com.velvilin.sync

import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import java.security.cert.X509Certificate
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object DnsIntegrityProbe {
    /**
     * controlOk and controlHttpCode are null when the control request threw, so no code exists;
     * details always holds a compact text form of both probes.
     */
    data class Result(
        val controlOk: Boolean?,
        val blockedFailed: Boolean?,
        val controlHttpCode: Int?,
        val blockedHttpCode: Int?,
        val details: String,
    )

    private const val CONTROL_URL = "https://www.google.com/generate_204"
    private const val BLOCKED_URL = "https://www.pornhub.com/"
    private const val BLOCKED_HOST = "www.pornhub.com"

    /**
     * With redirects off the probe sees the first response, such as a 302, instead of the page it
     * leads to; callTimeout caps the whole call at 12 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Matched as lowercase substrings of the first 2048 bytes of the body, and they only count
     * when that text does not also mention the blocked site's name.
     */
    private val BLOCK_MARKERS =
        listOf(
            "blocked",
            "this site is blocked",
            "access denied",
            "gateway",
            "cloudflare",
            "content filter",
            "policy",
            "not allowed",
            "forbidden",
        )

    fun run(): Result {
        val control = probeControl()
        val blocked = probeBlocked()
        // Any code from 200 to 399 counts as success, such as the expected 204; a missing code
        // stays null rather than false.
        val controlOk = control.code?.let { it in 200..399 }
        return Result(
            controlOk = controlOk,
            blockedFailed = blocked.failed,
            controlHttpCode = control.code,
            blockedHttpCode = blocked.code,
            details = "control=${control.code ?: "err"} blocked=${blocked.summary}",
        )
    }

    private data class SimpleProbe(val code: Int?)

    private data class BlockedProbe(val failed: Boolean, val code: Int?, val summary: String)

    private fun probeControl(): SimpleProbe {
        return try {
            val request = Request.Builder()
                .url(CONTROL_URL)
                .header("User-Agent", "VelviLinSync/integrity")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                SimpleProbe(response.code)
            }
        } catch (_: Exception) {
            // Any failure, such as a timeout or DNS error, yields a null code, which run reports
            // as "err".
            SimpleProbe(null)
        }
    }

    /**
     * Counts DNS sinkhole (resolves to 0.0.0.0 / 198.18.x), TLS mismatch, block HTML, and non-2xx as blocked.
     */
    private fun probeBlocked(): BlockedProbe {
        val dns = resolveBlockedDns()
        // A failed or sinkholed lookup ends the probe here: no HTTP request is made, the code
        // stays null and the summary is the DNS label.
        if (dns.blocked) {
            return BlockedProbe(true, null, dns.summary)
        }
        return try {
            val request = Request.Builder()
                .url(BLOCKED_URL)
                .header("User-Agent", "VelviLinSync/integrity")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val code = response.code
                val finalHost = response.request.url.host.lowercase(Locale.ROOT)
                val hostOk = finalHost.contains("pornhub")
                val tlsOk = peerLooksLikePornhub(response)
                val bodySample =
                    try {
                        val bytes = response.body?.bytes()
                        // Only the first 2048 bytes are decoded, but bytes() still reads the whole
                        // body into memory first.
                        if (bytes != null) String(bytes.copyOf(minOf(bytes.size, 2048)), Charsets.UTF_8) else ""
                    } catch (_: Exception) {
                        ""
                    }
                val lowerBody = bodySample.lowercase(Locale.ROOT)
                val hasBlockMarker = BLOCK_MARKERS.any { lowerBody.contains(it) }
                val blockPage = hasBlockMarker && !lowerBody.contains("pornhub")
                // All four checks must pass, so a 200 with a matching certificate but a body
                // saying "access denied" without the site's name counts as failed.
                val reachable = code in 200..299 && hostOk && tlsOk && !blockPage
                val summary =
                    when {
                        blockPage -> "$code-blockpage"
                        !tlsOk -> "$code-badpeer"
                        !hostOk -> "$code-host:$finalHost"
                        code in 300..399 -> "$code-redirect"
                        else -> "$code"
                    }
                BlockedProbe(!reachable, code, summary)
            }
        } catch (_: SSLPeerUnverifiedException) {
            BlockedProbe(true, null, "tls")
        } catch (e: Exception) {
            BlockedProbe(true, null, "err:${e.javaClass.simpleName}")
        }
    }

    private data class DnsOutcome(val blocked: Boolean, val summary: String)

    private fun resolveBlockedDns(): DnsOutcome {
        return try {
            val addrs = InetAddress.getAllByName(BLOCKED_HOST)
            if (addrs.isEmpty()) return DnsOutcome(true, "dns-empty")
            // Sinkholed only when every resolved address is unusable
            val bad =
                addrs.all { addr ->
                    val ip = addr.hostAddress ?: return@all true
                    // One usable address among several makes the result not sinkholed, because
                    // all() needs every address to match.
                    addr.isAnyLocalAddress ||
                        addr.isLoopbackAddress ||
                        ip == "0.0.0.0" ||
                        ip == "::" ||
                        ip.startsWith("198.18.") ||
                        ip.startsWith("127.")
                }
            if (bad) DnsOutcome(true, "dns-sinkhole") else DnsOutcome(false, "dns-ok")
        } catch (_: Exception) {
            DnsOutcome(true, "dns-fail")
        }
    }

    private fun peerLooksLikePornhub(response: Response): Boolean {
        // A response with no TLS handshake has no peer certificates to check, so it counts as a
        // mismatch.
        val handshake = response.handshake ?: return false
        return try {
            handshake.peerCertificates.any { cert ->
                val x509 = cert as? X509Certificate ?: return@any false
                val subject = x509.subjectX500Principal.name
                val sans =
                    x509.subjectAlternativeNames?.joinToString(" ") { entry ->
                        entry?.getOrNull(1)?.toString() ?: ""
                    } ?: ""
                "$subject $sans".lowercase(Locale.ROOT).contains("pornhub")
            }
        } catch (_: Exception) {
            false
        }
    }

    @Throws(JSONException::class)
    fun toPayload(dns: PrivateDnsReader.Snapshot, probe: Result): JSONObject {
        return JSONObject()
            .put("private_dns_mode", dns.mode)
            .put("private_dns_specifier", dns.specifier)
            .put("details", probe.details)
            .apply {
                // Null fields are left out rather than written as JSON null, so a reader must
                // treat a missing key as unknown.
                probe.controlOk?.let { put("control_ok", it) }
                probe.blockedFailed?.let { put("blocked_failed", it) }
                probe.controlHttpCode?.let { put("control_http_code", it) }
                probe.blockedHttpCode?.let { put("blocked_http_code", it) }
            }
    }
}
