/*
 * Checks now and then whether a newer release of the app is published, and can open the download
 * page in a browser. runUpdateCheck drives the flow. Unless forced, it goes on only after a
 * one-in-nine random draw. fetchSiteVersion then reads a plain-text version string over HTTPS on
 * the IO dispatcher, getAppVersion reads the installed versionName, and isNewerVersion compares
 * the two. Each step reports its progress through addlog and through the optional onLog callback,
 * which callers set before a check.
 */
package it.agap.emlviewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateHelper {

    private const val APP_NAME = "emlio-droid"
    // The update site's address is a setting: the system property emlviewer.update.url, read on
    // each check, with the public site as its default.
    private val DOWNLOAD_URL: String
        get() = System.getProperty("emlviewer.update.url", "https://apps.vendor.example/")
    /**
     * DOWNLOAD_URL is read again on each access, so SITE_URL and versionUrl follow a changed
     * property too; the property value needs a trailing slash for the paths to join.
     */
    private val SITE_URL: String
        get() = DOWNLOAD_URL + "versions/"
    /**
     * The 2.5 seconds apply to connect and to read separately, so a stalled check ends in an
     * exception that fetchSiteVersion turns into null.
     */
    private const val TIMEOUT_MS = 2500L

    private val versionUrl: String
        get() = SITE_URL + APP_NAME + ".latest"

    // Hostname verifier "ibrida" che accetta anche il certificato del dominio principale
    private val appsAgapHostnameVerifier = HostnameVerifier { hostname, session ->
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        // Se il certificato è valido per questo dominio, accetta
        if (defaultVerifier.verify(hostname, session)) {
            true
        } else if (hostname == "apps.vendor.example") {
            // Fallback: per il sottodominio, verifica se il certificato è per il dominio principale
            defaultVerifier.verify("vendor.example", session)
        } else {
            false
        }
    }

    /**
     * Built on first use and then shared by every later check, with the timeouts and verifier
     * fixed at that moment.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .hostnameVerifier(appsAgapHostnameVerifier)
            .build()
    }

    data class VersionInfo(
        val siteVersion: String,
        val isNewVersion: Boolean
    )

    // Callback per il logging nei messaggi utente
    var onLog: ((String) -> Unit)? = null

    // Ottiene la versione app corrente dal manifest
    fun getAppVersion(context: Context): String {
        // Any failure, or a null versionName, yields "0.0.0", so any site version with a non-zero
        // part then counts as newer.
        return try {
            val versionName = context.packageManager.getPackageInfo(
                context.packageName, 0
            ).versionName ?: "0.0.0"
            val msg = "UpdateCheck: versione app = $versionName"
            addlog(msg)
            onLog?.invoke(msg)
            versionName
        } catch (e: Exception) {
            val msg = "UpdateHelper: errore getAppVersion: ${e.message}"
            addlog(msg)
            onLog?.invoke(msg)
            "0.0.0"
        }
    }

    // Scarica la versione dal sito
    internal fun fetchSiteVersion(): String? {
        return try {
            val urlMsg = "Contattando $versionUrl..."
            addlog(urlMsg)
            onLog?.invoke(urlMsg)

            val request = Request.Builder()
                .url(versionUrl)
                .build()

            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // Trimming keeps a trailing newline out of the comparison; a missing body gives
                // null, which runUpdateCheck treats like a failed fetch.
                val version = response.body?.string()?.trim()
                val msg = "UpdateCheck: versione sito = $version"
                addlog(msg)
                onLog?.invoke(msg)
                version
            } else {
                response.close()
                val msg = "UpdateHelper: errore HTTP: ${response.code}"
                addlog(msg)
                onLog?.invoke(msg)
                null
            }
        } catch (e: Exception) {
            val msg = "UpdateHelper: errore HTTP: ${e.message}"
            addlog(msg)
            onLog?.invoke(msg)
            null
        }
    }

    // Confronta versioni (es. "0.0.2" > "0.0.0")
    private fun isNewerVersion(siteVersion: String, appVersion: String): Boolean {
        return try {
            // Every character except digits and dots is removed, so "v1.2.3-beta" becomes "1.2.3";
            // missing or unparsable parts count as 0, so "1.2" equals "1.2.0", and parts after the
            // third are ignored.
            val cleanSiteVersion = siteVersion.replace(Regex("[^0-9.]"), "").trim()
            val cleanAppVersion = appVersion.replace(Regex("[^0-9.]"), "").trim()

            val siteParts = cleanSiteVersion.split(".").map { it.toIntOrNull() ?: 0 }
            val appParts = cleanAppVersion.split(".").map { it.toIntOrNull() ?: 0 }

            val siteMajor = siteParts.getOrElse(0) { 0 }
            val siteMinor = siteParts.getOrElse(1) { 0 }
            val sitePatch = siteParts.getOrElse(2) { 0 }

            val appMajor = appParts.getOrElse(0) { 0 }
            val appMinor = appParts.getOrElse(1) { 0 }
            val appPatch = appParts.getOrElse(2) { 0 }

            when {
                // Compares major, then minor, then patch: for site "1.10.0" and app "1.9.5" the
                // majors tie and 10 > 9 gives true; equal versions give false.
                siteMajor > appMajor -> true
                siteMajor == appMajor && siteMinor > appMinor -> true
                siteMajor == appMajor && siteMinor == appMinor && sitePatch > appPatch -> true
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Picks uniformly from 0 to x-1; x must be at least 1, because random() throws on an empty
     * range.
     */
    private fun chanceOneOfX(x: Int): Boolean {
        // true con probabilità 1/x (es. x=9 => 1 su 9)
        return (0 until x).random() == 0
    }

    // Esegue il check di aggiornamento
    // 1) Random: probabilità 1/9
    // 2) Controlla versione sito
    // 3) Confronta con versione app
    suspend fun runUpdateCheck(
        context: Context,
        force: Boolean = false
    ): VersionInfo? {
        val startMsg = "Controllo aggiornamenti in corso..."
        addlog(startMsg)
        onLog?.invoke(startMsg)

        // With force the check always goes ahead; otherwise about eight calls in nine return null
        // before any network access.
        if (!force) {
            // 1) Scelta casuale (1/9)
            val shouldCheck = chanceOneOfX(9)
            if (!shouldCheck) {
                val msg = "UpdateCheck: check saltato (probabilità)"
                addlog(msg)
                onLog?.invoke(msg)
                return null
            }
        }

        // 2) Scarica versione dal sito
        val siteVersion = withContext(Dispatchers.IO) {
            fetchSiteVersion()
        } ?: return null

        // 3) Ottiene versione app corrente
        val appVersion = getAppVersion(context)

        // 4) Confronta versioni
        return if (isNewerVersion(siteVersion, appVersion)) {
            val msg = "✓ Aggiornamento disponibile: $siteVersion"
            addlog(msg)
            onLog?.invoke(msg)
            VersionInfo(siteVersion, true)
        } else {
            val msg = "Nessun aggiornamento disponibile (versione attuale aggiornata)"
            addlog(msg)
            onLog?.invoke(msg)
            null
        }
    }

    // Apre la pagina di download nel browser
    fun openDownloadPage(context: Context) {
        val msg = "Apertura pagina download..."
        addlog(msg)
        onLog?.invoke(msg)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL))
        // NEW_TASK allows starting the activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
