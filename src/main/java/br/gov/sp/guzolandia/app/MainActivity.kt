/*
 * Runs the licence check on LicenseManager.WORKER and hands the result back to the main thread,
 * which either loads the site or puts an HTML message in its place. While the site is allowed, a
 * recheck is posted for when the remaining time runs out, so the licence is checked again while
 * the app stays open. onDestroy removes that pending recheck.
 */
package br.gov.sp.guzolandia.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView

/**
 * Shows the municipality's site while the license allows it, and a message in its place otherwise.
 */
class MainActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks in onDestroy finds the
     * pending recheck.
     */
    private val recheck = Runnable { checkLicense() }
    private lateinit var webView: WebView
    private lateinit var license: LicenseManager
    /**
     * Set false on any refusal, so a later allowed result loads the site again.
     */
    private var siteShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webview)!!
        license = LicenseManager(this, SITE)
        checkLicense()
    }

    override fun onDestroy() {
        handler.removeCallbacks(recheck)
        super.onDestroy()
    }

    private fun checkLicense() {
        // The check does network and disk work, so it never runs on the main thread.
        LicenseManager.WORKER.execute {
            val result = license.check()
            runOnUiThread { show(result) }
        }
    }

    private fun show(result: LicenseManager.Result) {
        // The worker may finish after the activity is gone, and the WebView is then left alone.
        if (isDestroyed) return
        if (result.allowed) {
            // Only the first allowed result loads the URL, so later rechecks don't reload the page
            // the user is on.
            if (!siteShown) webView.loadUrl(SITE)
            siteShown = true
            // Checks again when the license lapses, so the site is blocked then.
            handler.postDelayed(recheck, result.remainingMs)
            return
        }
        siteShown = false
        val message = if (result.terminated) "A licença deste aplicativo foi encerrada."
        else "Não foi possível validar a licença deste aplicativo."
        val html = "<html><body><p>$message</p></body></html>".toByteArray(Charsets.UTF_8)
        // With the "base64" encoding, loadData takes the UTF-8 bytes as they are, so the accented
        // characters come through without percent-encoding.
        webView.loadData(Base64.encodeToString(html, Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
    }

    companion object {
        const val SITE = "https://www.guzolandia.sp.gov.br"
    }
}
