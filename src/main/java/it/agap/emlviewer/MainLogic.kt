/*
 * Turns an .eml file opened through a content URI into one HTML preview file in the app cache, and
 * publishes its attachment list and a capped log as Compose state. EML2HTML parses the message
 * with Jakarta Mail and then walks the MIME tree with recursive helpers. Each helper descends into
 * multipart and nested message/rfc822 parts: one lists named attachments, one saves Content-ID
 * parts to disk, and two return the first HTML or plain-text body. The body's cid: references are
 * rewritten to the saved file names, header and footer blocks are spliced around the body, and the
 * result is written into the same folder as the saved resources. appLogs is changed only on the
 * main thread, through mainHandler.
 */
package it.agap.emlviewer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.io.FileOutputStream
import java.util.Properties

/**
 * Holds the attachments of the last parsed message; EML2HTML clears and refills it on each run,
 * even when no body is found afterwards.
 */
val attachmentList = mutableStateListOf<EmlAttachment>()
/**
 * Holds at most 300 log lines; addlog drops the oldest line first.
 */
val appLogs = mutableStateListOf<String>()
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Writes to Logcat at once, but the append to appLogs is posted to the main looper, so any thread
 * can call it. At 300 entries, index 0 is removed before the add, so the size stays at 300.
 */
fun addlog(testo: String) {
    Log.d("EML.io", testo)
    mainHandler.post {
        if (appLogs.size >= 300) {
            appLogs.removeAt(0)
        }
        appLogs.add(testo)
    }
}

// --- Funzioni di parsing EMAIL ---

// Funzione di utilità per l'escape dei caratteri speciali HTML
fun String.escapeHtml(): String {
    // The ampersand must be replaced first. Otherwise the "&lt;" made by a later step would turn
    // into "&amp;lt;".
    return this.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
}

// Recupera l'HTML iniziale di benvenuto
fun getInitialHtml(context: Context): String {
    // These resource strings are put into the markup without escaping.
    val title = context.getString(R.string.initial_title)
    val desc = context.getString(R.string.initial_desc)
    val instruction = context.getString(R.string.initial_instruction)

    return """
        <html>
        <body style='font-family: sans-serif; padding: 16px;'>
            <h3>$title</h3>
            <p>$desc</p>
            <p>$instruction</p>
        </body>
        </html>
    """.trimIndent()
}

// Parser per HTML (cerca ricorsivamente nel Multipart)
fun extractHtmlContent(part: Part): String? {
    // Searches depth-first, and the first text/html part in document order wins. It returns null
    // when there is none or when this level throws, so the caller can fall back to plain text.
    try {
        if (part.isMimeType("text/html")) {
            return part.content.toString()
        }
        if (part.isMimeType("multipart/*")) {
            val multipart = part.content as MimeMultipart
            for (i in 0 until multipart.count) {
                val bodyPart = multipart.getBodyPart(i)
                // Gestione del ritorno null: cerca nella parte successiva
                val result = extractHtmlContent(bodyPart)
                if (result != null) return result
            }
        }
        if (part.isMimeType("message/rfc822")) {
            // The safe cast skips the branch when the content is not a Part, and the function then
            // returns null.
            val nestedMessage = part.content as? Part
            if (nestedMessage != null) return extractHtmlContent(nestedMessage)
        }
    } catch (e: Exception) {
        addlog("Errore in extractHtmlContent: ${e.message}")
    }
    return null
}

// Parser per contenuto in testo semplice (Fallback se non c'è HTML)
fun extractPlainTextContent(part: Part): String? {
    // Mirrors extractHtmlContent for text/plain; EML2HTML calls it only when no HTML body exists.
    try {
        if (part.isMimeType("text/plain")) {
            return part.content.toString()
        }
        if (part.isMimeType("multipart/*")) {
            val multipart = part.content as MimeMultipart
            for (i in 0 until multipart.count) {
                val bodyPart = multipart.getBodyPart(i)
                val result = extractPlainTextContent(bodyPart)
                if (result != null) return result
            }
        }
        if (part.isMimeType("message/rfc822")) {
            val nestedMessage = part.content as? Part
            if (nestedMessage != null) return extractPlainTextContent(nestedMessage)
        }
    } catch (e: Exception) {
        addlog("Errore in extractPlainTextContent: ${e.message}")
    }
    return null
}

// Raccoglie ricorsivamente gli allegati
fun extractAttachments(part: Part, list: MutableList<EmlAttachment>) {
    try {
        val fileName = part.fileName
        // Any part with a file name counts, inline ones included. The parts below it are still
        // visited. Jakarta Mail reports a size of -1 when it is unknown.
        if (fileName != null) list.add(EmlAttachment(fileName, part.size))
        if (part.isMimeType("multipart/*")) {
            val multipart = part.content as MimeMultipart
            for (i in 0 until multipart.count) extractAttachments(multipart.getBodyPart(i), list)
        }
        if (part.isMimeType("message/rfc822")) {
            val nestedMessage = part.content as? Part
            if (nestedMessage != null) extractAttachments(nestedMessage, list)
        }
    } catch (e: Exception) {
        addlog("Errore in extractAttachments: ${e.message}")
    }
}

// Funzione di elaborazione risorse embedded
fun processEmbeddedResources(part: Part, tempDir: File, cidMap: MutableMap<String, String>) {
    try {
        // Only the first Content-ID value is used. For example, "<img1@x>" gives rawCid "img1@x"
        // and the file "img1_x". The map is keyed by the bare id because HTML refers to
        // "cid:img1@x".
        val contentIdHeader = part.getHeader("Content-ID")
        if (contentIdHeader != null && contentIdHeader.isNotEmpty()) {
            var rawCid = contentIdHeader[0].trim()
            if (rawCid.startsWith("<") && rawCid.endsWith(">")) {
                rawCid = rawCid.substring(1, rawCid.length - 1)
            }
            val safeFileName = rawCid.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val file = File(tempDir, safeFileName)
            // The part's input stream gives the decoded bytes, so the file holds the raw resource.
            part.inputStream.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            cidMap[rawCid] = safeFileName
        }
        if (part.isMimeType("multipart/*")) {
            val multipart = part.content as MimeMultipart
            for (i in 0 until multipart.count) processEmbeddedResources(multipart.getBodyPart(i), tempDir, cidMap)
        }
        if (part.isMimeType("message/rfc822")) {
            val nestedMessage = part.content as? Part
            if (nestedMessage != null) processEmbeddedResources(nestedMessage, tempDir, cidMap)
        }
    } catch (e: Exception) {
        addlog("Errore in processEmbeddedResources: ${e.message}")
    }
}

// Inserisce header dopo <body> e footer prima di </body>
fun injectHeaderFooter(html: String, header: String, footer: String): String {
    // The header goes right after the first opening body tag. For "<body class=x>Hi</body>" the
    // match ends at index 13, so the header is inserted at 14.
    val bodyStartRegex = Regex("<body[^>]*>", RegexOption.IGNORE_CASE)
    val bodyEndRegex = Regex("</body>", RegexOption.IGNORE_CASE)
    val matchStart = bodyStartRegex.find(html)
    return if (matchStart != null) {
        val insertStartIdx = matchStart.range.last + 1
        val htmlWithHeader = StringBuilder(html).insert(insertStartIdx, header).toString()
        // This search runs on the string that already has the header, so the footer index fits the
        // changed text.
        val matchEnd = bodyEndRegex.find(htmlWithHeader)
        if (matchEnd != null) {
            StringBuilder(htmlWithHeader).insert(matchEnd.range.first, footer).toString()
        } else {
            // With no closing tag, the footer goes at the very end.
            htmlWithHeader + footer
        }
    } else {
        "<html><body>$header$html$footer</body></html>"
    }
}

// --- FUNZIONE PRINCIPALE ---

fun EML2HTML(context: Context, uri: Uri): String? {
    // Returns the absolute path of the preview, or null when the stream can't be opened, there is
    // no body, or any step throws (the error is logged).
    try {
        addlog("EML2HTML: apertura stream URI = $uri")
        // openInputStream can give null; run then returns null from EML2HTML itself.
        val inputStream = context.contentResolver.openInputStream(uri) ?: run {
            addlog("EML2HTML: errore – impossibile aprire il file.")
            return null
        }

        addlog("EML2HTML: parsing messaggio MIME...")
        val session = Session.getInstance(Properties())
        // The constructor reads the message from the stream, so the stream can be closed right
        // away.
        val message = inputStream.use { MimeMessage(session, it) }

        val fromAddress = message.from?.firstOrNull()
        val subject = message.subject
        addlog("EML2HTML: intestazione – Da: $fromAddress, Oggetto: $subject")

        val tempDir = File(context.cacheDir, "eml_previews")
        // Wiping the folder removes the resources of the last preview, so only one preview exists
        // at a time and an earlier returned path stops working.
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
        }
        tempDir.mkdirs()
        addlog("EML2HTML: cartella temp = ${tempDir.absolutePath}")

        val tempAttachments = mutableListOf<EmlAttachment>()
        extractAttachments(message, tempAttachments)
        attachmentList.clear()
        attachmentList.addAll(tempAttachments)
        addlog("EML2HTML: trovati ${tempAttachments.size} allegati")

        // Costruzione Intestazioni
        val fromText = message.from?.joinToString(", ") { it.toString() } ?: ""
        // Missing values become empty strings and are escaped before they go into the header.
        val toText = message.getRecipients(MimeMessage.RecipientType.TO)?.joinToString(", ") { it.toString() } ?: ""
        val subjectText = message.subject ?: ""
        val dateText = message.sentDate?.toString() ?: ""

        val headerHtml = """
            <div style="margin-bottom: 20px; border-bottom: 1px solid #ccc; padding-bottom: 10px; font-family: sans-serif;">
                <p><b>${context.getString(R.string.label_from)}:</b> ${fromText.escapeHtml()}</p>
                <p><b>${context.getString(R.string.label_to)}:</b> ${toText.escapeHtml()}</p>
                <p><b>${context.getString(R.string.label_subject)}:</b> ${subjectText.escapeHtml()}</p>
                <p><b>${context.getString(R.string.label_date)}:</b> ${dateText.escapeHtml()}</p>
            </div>
        """.trimIndent()

        // Costruzione Footer (Allegati)
        val footerHtml = if (tempAttachments.isNotEmpty()) {
            """
                <div style="margin-top: 20px; border-top: 1px solid #ccc; padding-top: 10px; font-family: sans-serif;">
                    <p><b>${context.getString(R.string.label_attachments)}:</b></p>
                    <ul style="list-style-type: none; padding-left: 0;">
                        ${tempAttachments.joinToString("") { att -> "<li>📎 ${att.name.escapeHtml()} (${att.size / 1024} KB)</li>" }}
                    </ul>
                </div>
            """.trimIndent()
        } else ""

        // Elaborazione risorse embedded (CID)
        val cidMap = mutableMapOf<String, String>()
        addlog("EML2HTML: elaborazione risorse embedded...")
        // Resources are written before the body is read, so every file named in cidMap exists when
        // the links are rewritten.
        processEmbeddedResources(message, tempDir, cidMap)
        addlog("EML2HTML: trovate ${cidMap.size} risorse embedded (CID)")

        // Estrazione Corpo (HTML o Plain Text Fallback)
        var rawHtml = extractHtmlContent(message)

        // Se non c'è HTML si usa il testo semplice
        if (rawHtml == null) {
            addlog("EML2HTML: HTML non trovato, cerco Plain Text...")
            val plainText = extractPlainTextContent(message)
            if (plainText != null) {
                addlog("EML2HTML: fallback su Plain Text riuscito.")
                // The text is escaped, and its newlines become <br> tags. It is wrapped in a body
                // element so injectHeaderFooter can place the header and footer inside it.
                rawHtml = """
                    <html>
                    <head></head>
                    <body style='font-family: sans-serif; padding: 10px;'>${plainText.escapeHtml().replace("\n", "<br>")}</body>
                    </html>
                """.trimIndent()
            }
        }

        if (rawHtml == null) {
            addlog("EML2HTML: nessun contenuto trovato nel messaggio.")
            return null
        }

        // Sostituzione CID con percorsi locali
        var modifiedHtml: String = rawHtml
        for ((cid, fileName) in cidMap) {
            // Case-insensitive replacement of the cid link with the bare file name, for example
            // "cid:img1@x" becomes "img1_x". The name resolves against the folder that holds the
            // preview.
            modifiedHtml = modifiedHtml.replace("cid:$cid", fileName, ignoreCase = true)
        }

        // Iniezione Header e Footer
        val finalHtml = injectHeaderFooter(modifiedHtml, headerHtml, footerHtml)

        val outputFile = File(tempDir, "temp_preview.html")
        // The file name is fixed, so each run overwrites the last preview. The bytes are written
        // as UTF-8.
        FileOutputStream(outputFile).use { it.write(finalHtml.toByteArray(Charsets.UTF_8)) }
        addlog("EML2HTML: file HTML salvato in ${outputFile.absolutePath} (${outputFile.length()} bytes)")
        return outputFile.absolutePath

    } catch (e: Exception) {
        addlog("EML2HTML: errore durante la conversione: ${e.message}")
        return null
    }
}

// Cerca ricorsivamente la parte con il nome file indicato
fun findAttachmentPart(part: Part, fileName: String): Part? {
    // Returns the first part in depth-first order whose file name matches exactly, so among
    // duplicate names the earliest one wins. Returns null when nothing matches or this level
    // throws.
    try {
        if (part.fileName == fileName) {
            addlog("findAttachmentPart: trovato allegato '$fileName'")
            return part
        }
        if (part.isMimeType("multipart/*")) {
            val multipart = part.content as MimeMultipart
            for (i in 0 until multipart.count) {
                val result = findAttachmentPart(multipart.getBodyPart(i), fileName)
                if (result != null) return result
            }
        }
        if (part.isMimeType("message/rfc822")) {
            val nestedMessage = part.content as? Part
            if (nestedMessage != null) return findAttachmentPart(nestedMessage, fileName)
        }
    } catch (e: Exception) {
        addlog("findAttachmentPart: errore – ${e.message}")
    }
    return null
}
