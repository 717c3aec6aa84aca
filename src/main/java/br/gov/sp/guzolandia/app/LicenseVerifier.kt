/*
 * Verifies signed license envelopes against one RSA public key and returns a Grant. The
 * constructor decodes the key, derives its hex SHA-256 key id and canonicalizes the expected site
 * once, so verify only compares against them. verify checks the envelope header and the signature
 * over the raw payload bytes before parsing any payload field. Each failed check throws, usually
 * IllegalArgumentException from require.
 */
package br.gov.sp.guzolandia.app

import android.util.Base64
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class LicenseVerifier(pem: String, private val appId: String, site: String) {
    /**
     * Removes the PEM markers and all whitespace, leaving the Base64 body that decodes to DER key
     * bytes.
     */
    private val der = Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT)
    private val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    /**
     * The key id is 64 lowercase hex characters; an envelope whose key_id differs is rejected
     * before any signature work.
     */
    private val keyId = MessageDigest.getInstance("SHA-256").digest(der)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private val expectedSite = canonicalSite(site)

    fun verify(envelope: String, expectedNonce: String? = null): Grant {
        require(envelope.length <= 16_384)
        val outer = JSONObject(envelope)
        require(outer.getString("alg") == "RS256" && outer.getString("key_id") == keyId)
        val payload = Base64.decode(outer.getString("payload"), Base64.DEFAULT)
        val signature = Base64.decode(outer.getString("signature"), Base64.DEFAULT)
        // An RSA signature is as long as the key modulus, so only 3072-bit keys can pass this size
        // check.
        require(payload.size <= 8_192 && signature.size == 384)
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(payload) }
        require(verifier.verify(signature))
        val body = JSONObject(payload.toString(Charsets.UTF_8))
        require(integer(body, "version") == 1L)
        require(body.getString("iss") == "https://licenses.issuer.example")
        require(body.getString("app_id") == appId && body.getString("aud") == appId)
        val nonce = body.getString("nonce")
        require(Regex("[a-f0-9]{64}").matches(nonce) && (expectedNonce == null || nonce == expectedNonce))
        val status = body.getString("status")
        require(status in setOf("active", "terminated", "unregistered"))
        // Unregistered grants must carry an empty site_url; every other status must name the same
        // canonical site.
        if (status == "unregistered") require(body.getString("site_url").isEmpty())
        else require(canonicalSite(body.getString("site_url")) == expectedSite)
        val issued = integer(body, "issued_at"); val expires = integer(body, "expires_at")
        require(issued in 1..4_102_444_800 && expires in 1..4_102_444_800 && expires > issued)
        // Active grants may span at most 86400 seconds, others 300; issued 1000 with expires 87400
        // passes only when active.
        require(expires - issued <= if (status == "active") 86_400 else 300)
        return Grant(status, issued, expires)
    }

    private fun integer(json: JSONObject, key: String): Long {
        // Rejects doubles and strings, so 1.0 or "1" never count as version 1.
        val value = json.get(key); require(value is Int || value is Long); return (value as Number).toLong()
    }

    companion object {
        /**
         * Example: durationMs 60000, anchor 1000, now 21000 on the same boot returns 40000; a boot
         * mismatch or an age of 60000 or more throws.
         */
        fun cachedRemainingMs(durationMs: Long, savedBoot: Int, currentBoot: Int, anchor: Long, now: Long) : Long {
            require(currentBoot >= 0 && savedBoot == currentBoot); require(anchor >= 0 && now >= anchor)
            val age = now - anchor; require(age < durationMs); return durationMs - age
        }
        fun canonicalSite(value: String) : String {
            val uri = URI(value); require("https".equals(uri.scheme, true) && !uri.host.isNullOrEmpty())
            require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
            require(uri.port == -1 || uri.port == 443)
            val path = uri.normalize().rawPath.orEmpty().trimEnd('/')
            return "https://${uri.host.lowercase()}$path"
        }
    }

    data class Grant(val status: String, val issuedAt: Long, val expiresAt: Long) {
        val active get() = status == "active"; val durationMs get() = (expiresAt - issuedAt) * 1000L
    }
}
