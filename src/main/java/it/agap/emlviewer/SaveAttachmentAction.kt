package it.agap.emlviewer

import android.content.Context

/**
 * Salva un allegato localmente e lo apre con un'app esterna.
 *
 * @property context Contesto Android.
 * @property attachment Allegato da salvare.
 */
class SaveAttachmentAction(
    private val context: Context,
    private val attachment: EmlAttachment,
) : () -> Unit {
    override fun invoke() {
        // With no current EML URI the action is ignored and nothing is saved or opened.
        val uri = currentEmlUri ?: return
        saveAndOpenAttachment(context, uri, attachment.name)
    }
}
