/*
 * Copies one named attachment of the currently open EML message to a uri the user chose. It parses
 * the whole message again from currentEmlUri, finds the part by file name and streams its bytes
 * into the uri. On success it shows a toast on the main thread. Outcomes are logged, and
 * exceptions are caught rather than thrown.
 */
package it.agap.emlviewer

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAttachment(
    fileName: String,
    uri: Uri,
    context: Context,
// Consuma l’uri passato e prova a trovare l'allegato richiesto
) {
    try {
        addlog("exportLauncher: salvataggio allegato '$fileName' in $uri")
        val cr = context.contentResolver
        // currentEmlUri must already be set; if it is null, the exception is caught below and
        // logged.
        val emlIs = cr.openInputStream(currentEmlUri!!)
        val mimeMsg = emlIs.use {
            jakarta.mail.internet.MimeMessage(
                jakarta.mail.Session.getInstance(java.util.Properties()),
                it
            )
        }

        val attachmentPart = findAttachmentPart(mimeMsg, fileName)
        if (attachmentPart != null) {
            // With no output stream for the chosen uri, the export fails in the catch below.
            (context.contentResolver.openOutputStream(uri) ?: error("uri non scrivibile")).use { os ->
                attachmentPart.inputStream.use { input -> input!!.copyTo(os) }
            }
            addlog("exportLauncher: allegato salvato con successo")
            // Toasts have to be shown on the main thread, and this suspend function may be called
            // from a background dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.msg_attachment_saved),
                    Toast.LENGTH_SHORT).show()
            }
        } else {
            // A missing attachment only adds a log entry and shows no toast.
            addlog("exportLauncher: allegato '$fileName' non trovato")
        }
    } catch (e: Exception) {
        addlog("exportLauncher: errore esportazione – ${e.message}")
    }
}
