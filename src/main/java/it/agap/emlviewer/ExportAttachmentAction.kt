package it.agap.emlviewer

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Esporta un allegato, tenendo traccia del nome file.
 *
 * @property attachment Allegato da esportare.
 * @property context Contesto Android.
 * @property exportLauncher Launcher per l'esportazione.
 * @property attachmentToExport Stato che registra il nome dell'allegato in esportazione.
 */
class ExportAttachmentAction(
    private val attachment: EmlAttachment,
    private val context: Context,
    private val exportLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val attachmentToExport: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no current EML URI there is no source to read, so nothing happens.
        val uri = currentEmlUri ?: return
        // Recorded before exportAttachment runs, so the name is set before export starts.
        attachmentToExport.value = attachment.name
        exportAttachment(context, uri, attachment.name, exportLauncher)
    }
}
