/*
 * Launches MainActivity under Robolectric while the licence server refuses every request, and
 * checks that the refusal message replaces the site.
 */
package br.gov.sp.guzolandia.app

import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun refusedLicenseWithoutCacheShowsMessageInsteadOfSite() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        LicenseManager.WORKER.submit {}.get() // the check queued before this has finished
        // Idling the main looper runs the block the worker posted with runOnUiThread, so show()
        // has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        assertEquals("<html><body><p>Não foi possível validar a licença deste aplicativo.</p></body></html>",
            String(Base64.decode(webView.lastLoadData.data, Base64.DEFAULT), Charsets.UTF_8))
        // A null last URL proves loadUrl(SITE) was never called.
        assertNull(webView.lastLoadedUrl)
    }
}
