/*
 * Tests LicenseManager.check while the server refuses every request, so the outcome rests on the
 * cache file alone. Both a missing cache and a cache whose envelope fails verification must give
 * Result(false, false): not allowed, and not reported as terminated.
 */
package br.gov.sp.guzolandia.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The online check goes to the licence server stand-in (stubs/), which always refuses.
@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun check() = LicenseManager(app, MainActivity.SITE).check()

    @Test
    fun refusedWithoutCacheIsNotAllowed() {
        assertEquals(LicenseManager.Result(false, false), check())
    }

    @Test
    fun refusedWithCachedEnvelopeThatDoesNotVerifyIsNotAllowed() {
        val envelope = JSONObject().put("alg", "RS256").put("key_id", "0".repeat(64))
            .put("payload", "e30=").put("signature", "AAAA")
        // The cached envelope has a key_id of 64 zeros and a four-character signature, so the
        // result must stay a refusal whatever the boot and elapsed fields hold.
        File(app.noBackupFilesDir, "municipal_license_v1.json").writeText(JSONObject()
            .put("envelope", envelope.toString()).put("elapsed_start", 0).put("boot", -1).toString())
        assertEquals(LicenseManager.Result(false, false), check())
    }
}
