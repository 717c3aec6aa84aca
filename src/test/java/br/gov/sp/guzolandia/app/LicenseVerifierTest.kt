/*
 * Exercises LicenseVerifier's envelope rejection, site canonicalisation and cached remaining-time
 * arithmetic without any network. The verifier is built from LicenseManager's private PUBLIC_KEY,
 * read by reflection, so it checks against the key the app ships. keyId is the lowercase hex
 * SHA-256 of that key's decoded bytes, which is the id a genuine envelope would carry.
 */
package br.gov.sp.guzolandia.app

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LicenseVerifierTest {
    // The app's own public key: the tests make no key pair and sign nothing.
    private val pem = LicenseManager::class.java.getDeclaredField("PUBLIC_KEY")
        .apply { isAccessible = true }.get(null) as String
    private val verifier = LicenseVerifier(pem, "br.gov.sp.guzolandia.app", MainActivity.SITE)
    /**
     * The "-----" header and footer lines are dropped before decoding, and each byte is masked
     * with 0xff so that a byte such as -1 prints as "ff".
     */
    private val keyId = MessageDigest.getInstance("SHA-256")
        .digest(Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString("")))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Any other exception type, or none at all, fails the test.
     */
    private fun rejects(envelope: JSONObject) {
        assertThrows(IllegalArgumentException::class.java) { verifier.verify(envelope.toString()) }
    }

    private fun signed(signature: ByteArray) = JSONObject().put("alg", "RS256").put("key_id", keyId)
        .put("payload", Base64.getEncoder().encodeToString("{}".toByteArray()))
        .put("signature", Base64.getEncoder().encodeToString(signature))

    @Test
    fun verifyRejectsEnvelopesThatDoNotComeFromTheAppsKey() {
        // Without payload and signature, a header that passed would fail on JSON, not on the rule.
        rejects(JSONObject().put("alg", "HS256").put("key_id", keyId))
        // A key_id that differs in one character must be refused even when alg is RS256.
        rejects(JSONObject().put("alg", "RS256").put("key_id", keyId.replaceRange(0, 1, "x")))
        // A 256-byte signature would make the RSA check throw SignatureException, not fail the rule.
        rejects(signed(ByteArray(256)))
        // A 384-byte signature that does not verify must stop before the payload "{}" is read.
        rejects(signed(ByteArray(384)))
    }

    @Test
    fun canonicalSiteNormalisesHttpsSitesAndRejectsOthers() {
        assertEquals("https://www.guzolandia.sp.gov.br/b",
            LicenseVerifier.canonicalSite("https://WWW.Guzolandia.sp.gov.br/a/../b/"))
        // The default port 443 and the trailing slash are dropped. The line above shows the host
        // lowercased and "a/.." resolved away.
        assertEquals("https://www.guzolandia.sp.gov.br", LicenseVerifier.canonicalSite("https://www.guzolandia.sp.gov.br:443/"))
        // Plain http, user info, a query, a fragment and a non-default port are each refused.
        for (site in listOf("http://www.guzolandia.sp.gov.br", "https://user@www.guzolandia.sp.gov.br",
                "https://www.guzolandia.sp.gov.br/?a=1", "https://www.guzolandia.sp.gov.br/#a",
                "https://www.guzolandia.sp.gov.br:8443")) {
            assertThrows(site, IllegalArgumentException::class.java) { LicenseVerifier.canonicalSite(site) }
        }
    }

    @Test
    fun cachedRemainingMsCountsOnlyWithinTheSameBootAndDuration() {
        // Trace: duration 60 000, same boot 3, started at 1 000 and now at 21 000, so 20 000 is
        // used and 40 000 is left.
        assertEquals(40_000L, LicenseVerifier.cachedRemainingMs(60_000, 3, 3, 1_000, 21_000))
        // Refused cases: a different boot (3 against 4), boot -1 on both sides, a clock before the
        // start (500 < 1 000), and 61 000 - 1 000 = 60 000, which uses up the whole duration.
        for (args in listOf(longArrayOf(3, 4, 1_000, 21_000), longArrayOf(-1, -1, 1_000, 21_000),
                longArrayOf(3, 3, 1_000, 500), longArrayOf(3, 3, 1_000, 61_000))) {
            assertThrows(IllegalArgumentException::class.java) {
                LicenseVerifier.cachedRemainingMs(60_000, args[0].toInt(), args[1].toInt(), args[2], args[3])
            }
        }
    }
}
