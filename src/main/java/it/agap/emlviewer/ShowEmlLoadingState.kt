/*
 * Clears the shared file URI and attachments, then shows a localized loading message as inline
 * HTML.
 */
package it.agap.emlviewer

import android.content.Context

internal suspend fun showEmlLoadingState(context: Context) {
    currentHtmlFileUri = null
    attachmentList.clear()
    val msg = context.getString(R.string.loading)
    currentHtmlContent = "<html><body><p>$msg</p></body></html>"
}
