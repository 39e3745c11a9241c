/*
 * Publishes a load result to shared state: a path becomes a file URI, while null shows a localized
 * error page and clears the URI.
 */
package it.agap.emlviewer

import android.content.Context

internal suspend fun showEmlResult(htmlPath: String?, context: Context) {
    if (htmlPath != null) {
        currentHtmlFileUri = "file://$htmlPath"
        addlog("SHOWEML: EML visualizzato correttamente.")
    } else {
        val title = context.getString(R.string.error_title)
        val body = context.getString(R.string.error_extract)
        currentHtmlContent = "<html><body><h3>$title</h3><p>$body</p></body></html>"
        currentHtmlFileUri = null
        addlog("SHOWEML: errore nella visualizzazione.")
    }
}
