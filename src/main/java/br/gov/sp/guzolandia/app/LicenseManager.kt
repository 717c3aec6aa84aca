/*
 * Decides whether the app may run by asking a remote service for a signed license grant and
 * falling back to a locally cached copy when that fails. check() sends a fresh random nonce, has
 * LicenseVerifier verify the signed reply against it, and stores the envelope with the
 * elapsed-time anchor and boot count. Any failure on the online path ends in cached(), which
 * re-verifies the stored envelope. A revocation seen online is kept in memory for the life of the
 * instance, so later checks stay blocked even without network.
 */
package br.gov.sp.guzolandia.app

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class LicenseManager(context: Context, site: String) {
    data class Result(
        val allowed: Boolean,
        val terminated: Boolean = false,
        val validUntilElapsedMs: Long = 0L
    ) {
        /**
         * Clamped at zero, so an expired grant reads 0: with validUntil 100_000 and an elapsed
         * clock of 130_000 the result is 0, not -30_000.
         */
        val remainingMs: Long
            get() = (validUntilElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    }

    private val app = context.applicationContext
    private val verifier = LicenseVerifier(PUBLIC_KEY, app.packageName, site)
    private val file = AtomicFile(File(app.noBackupFilesDir, "municipal_license_v1.json"))
    /**
     * Checked first in cached(), so after an online revocation the file on disk is never consulted
     * again by this instance.
     */
    private var deniedInMemory = false // revogação explícita desta execução continua bloqueada sem rede

    /**
     * Performs blocking network and file I/O, and never throws because every exception ends in the
     * cached fallback.
     */
    fun check(): Result {
        val started = SystemClock.elapsedRealtime() // marcado antes da requisição
        val boot = bootCount()
        return try {
            val nonceBytes = ByteArray(32)
            SecureRandom().nextBytes(nonceBytes)
            // The mask turns the signed byte -1 into 255, giving "ff", so 32 bytes always become
            // 64 lowercase hex characters.
            val nonce = nonceBytes.joinToString("") { "%02x".format(it.toInt() and 255) }
            val envelope = request(nonce, started)
            val grant = verifier.verify(envelope, nonce)
            val nowAfterResponse = SystemClock.elapsedRealtime()
            // A reply that took longer than 30_000 ms from the start, or a clock that went
            // backwards, fails the require and goes to the cached path.
            require(nowAfterResponse - started in 0..REQUEST_TIMEOUT_MS)
            if (!grant.active) {
                deniedInMemory = true
                file.delete() // apaga imediatamente a licença cacheada
                // The revocation envelope replaces the old grant on disk, so a later cached() call
                // returns terminated instead of allowed.
                save(envelope, started, boot) // grava o envelope de revogação
                return Result(false, true)
            }
            // Validity is anchored at the start of the request, so the round trip counts against
            // the grant: a 3_600_000 ms grant whose request took 2_000 ms leaves 3_598_000.
            val remaining = grant.durationMs - (SystemClock.elapsedRealtime() - started)
            require(remaining > 0L)
            save(envelope, started, boot)
            deniedInMemory = false
            Result(true, false, started + grant.durationMs)
        } catch (_: Exception) {
            // Network, verification, timing and save failures all end here.
            cached() // recorre à licença em cache
        }
    }

    private fun cached(): Result {
        if (deniedInMemory) return Result(false, true)
        val bytes = try {
            // A missing or unreadable file is caught below and yields "not allowed, not
            // terminated".
            file.openRead().use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(2048)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // A file larger than 32 KiB fails the require and is treated as unreadable.
                    require(out.size() + read <= MAX_CACHE_BYTES)
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
        } catch (_: Exception) {
            return Result(false, false)
        }
        return try {
            val record = JSONObject(String(bytes, Charsets.UTF_8))
            // Verified with the envelope only, since the nonce from the original request is not
            // stored.
            val grant = verifier.verify(record.getString("envelope"))
            if (!grant.active) return Result(false, true)
            val boot = bootCount()
            val anchor = record.getLong("elapsed_start")
            // Its return value is not used, so this call matters here only as a check that can
            // throw into the catch below.
            LicenseVerifier.cachedRemainingMs(
                grant.durationMs,
                record.getInt("boot"),
                boot,
                anchor,
                SystemClock.elapsedRealtime()
            )
            Result(true, false, anchor + grant.durationMs)
        } catch (_: Exception) {
            Result(false, false)
        }
    }

    /**
     * The AtomicFile start, finish and fail sequence means readers see either the previous record
     * or the complete new one. After failWrite the exception is rethrown so check() falls back to
     * the cache.
     */
    private fun save(envelope: String, elapsed: Long, boot: Int) {
        val value = JSONObject()
            .put("envelope", envelope)
            .put("elapsed_start", elapsed)
            .put("boot", boot)
            .toString()
            .toByteArray(Charsets.UTF_8)
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            output.write(value)
            file.finishWrite(output)
        } catch (e: Exception) {
            file.failWrite(output)
            throw e
        }
    }

    /**
     * Returns -1 when the setting is absent or cannot be read.
     */
    private fun bootCount(): Int = try {
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
    } catch (_: Exception) {
        -1
    }

    private fun request(nonce: String, started: Long): String {
        val connection = URL(ENDPOINT).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            // With redirects off, a 3xx reply is not HTTP_OK and fails as unavailable.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = CONNECT_TIMEOUT_MS
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            val body = "app_id=${URLEncoder.encode(app.packageName, "UTF-8")}&nonce=$nonce"
                .toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("Validation unavailable")
            val mediaType = connection.contentType.orEmpty().substringBefore(';').trim()
            // Only a JSON media type is accepted, with parameters such as charset ignored. A
            // missing content type becomes empty and fails.
            require(mediaType.equals("application/json", ignoreCase = true))
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(2048)
                while (true) {
                    // The deadline is checked before each read, but a single blocking read can
                    // still wait up to the 8_000 ms read timeout past it.
                    require(SystemClock.elapsedRealtime() - started <= REQUEST_TIMEOUT_MS)
                    val read = input.read(buffer)
                    if (read == -1) break
                    // Responses over 16 KiB are rejected before being buffered.
                    require(bytes.size() + read <= RESPONSE_MAX_BYTES)
                    bytes.write(buffer, 0, read)
                }
            }
            return String(bytes.toByteArray(), Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val ENDPOINT = "https://licencas.example/api/validar.php"
        private const val PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA1Rms/9cXQVyaEfExpt+r\nzv6vLIqC+grtS1+sVUn6crECUvzVQrt4aWgpR9W4iAPfhQyu73+3pGx8r/iESG1r\nDHxzV7rFqxJ5TJU62BtG0e+RlQzs4Y+nbJCD1/YaX7dAx/MaIEv51fLfvsRjYncr\nctc+U79bpBh8epHHLioODUuPWaUyZakw38PQHnuoS5m5upca/IFeV+usUEAnZ1dQ\nZmbimwnyExoac0xPPSZkYKXUHSLWAIyzCm//tWYcMWSDt9XAGuJjiQABHFwQpSp6\nvmFwn2GCK6pem8B6Jnnp7Z8lVG15sFe78nV7Fsw2sOv7YyIzzJMi7EVB2yglfI6g\nG6uJWu6iT9OinO9MH4eaFafIX8pk4ZioiPsw6hnDG3LjN446YGVycKJHrqn7WuCt\nqekkl2/grNT7Q6j09v7bwfgv4pnatZsM5QbJbprh6gquUXCoOYw0e3p+Cw85GcRT\nzbKE3KaN7McDZkNwgNREhIWiJ+UpRykDQ96+9wMMWVHDAgMBAAE=\n-----END PUBLIC KEY-----"
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val RESPONSE_MAX_BYTES = 16 * 1024
        private const val MAX_CACHE_BYTES = 32 * 1024
        private const val REQUEST_TIMEOUT_MS = 30_000L

        /**
         * A single-thread executor, so tasks submitted to it run one at a time in submission
         * order.
         */
        val WORKER: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
