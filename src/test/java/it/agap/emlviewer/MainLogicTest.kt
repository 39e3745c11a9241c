/*
 * Calls the parsing helpers directly, without the screen: HTML and plain-text extraction, escaping
 * of a plain-text fallback, cid image relinking, attachment discovery, header and footer injection
 * and the session log's cap. Each message is built with jakarta.mail, written to a cache file and
 * parsed back, so every helper sees what the parser makes of real bytes.
 */
package it.agap.emlviewer

import android.net.Uri
import android.os.Looper
import jakarta.mail.Session
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/** The rules that opening a message rests on, in MainLogic.kt. */
@RunWith(HostRunner::class)
class MainLogicTest {
    @Before fun reset() = resetAppState()

    /**
     * A Session with empty properties is enough for parsing, since no server is contacted.
     */
    private fun read(file: File) = MimeMessage(Session.getInstance(Properties()), file.inputStream())

    /**
     * Wraps a whole message as a message/rfc822 part, the shape of a forwarded mail, so the
     * helpers must descend into embedded messages.
     */
    private fun nestedMessagePart(vararg parts: MimeBodyPart) = MimeBodyPart().apply {
        setContent(read(emlFile("inner.eml", *parts)), "message/rfc822")
    }

    @Test
    fun htmlIsPreferredAndFoundInNestedPartsAndMessages() {
        // Plain text is listed first here, so getting the html part back shows a preference rather
        // than part order.
        val alternative = MimeBodyPart().apply {
            setContent(MimeMultipart("alternative", textPart("plain body"), textPart("<b>html body</b>", "html")))
        }
        val message = read(emlFile("alt.eml", alternative))
        assertEquals("<b>html body</b>", extractHtmlContent(message))
        assertEquals("plain body", extractPlainTextContent(message))

        // The outer message has plain text only, and its html exists only inside the forwarded
        // message.
        val forwarded = read(emlFile("fwd.eml", textPart("outer text"), nestedMessagePart(textPart("<i>inner</i>", "html"))))
        assertEquals("<i>inner</i>", extractHtmlContent(forwarded))
    }

    @Test
    fun plainTextFallbackIsEscapedWithLineBreaks() {
        // Covers <, >, & and a double quote, plus a newline that must become <br>.
        val file = emlFile("plain.eml", textPart("a<b> & \"c\"\nline 2"))
        val html = File(EML2HTML(appContext, Uri.fromFile(file))!!).readText()
        assertTrue(html.contains("a&lt;b&gt; &amp; &quot;c&quot;<br>line 2"))
    }

    @Test
    fun cidImagesAreWrittenUnderSafeNamesAndRelinked() {
        // The upper-case CID: scheme and the space, @ and / in the id must give img_1_x_y: the
        // scheme matched regardless of case, the angle brackets of the Content-ID dropped and each
        // such character made an underscore.
        val html = textPart("<img src=\"CID:img 1@x/y\">", "html")
        val image = MimeBodyPart().apply {
            setContent(byteArrayOf(9, 8, 7), "image/gif")
            setHeader("Content-ID", "<img 1@x/y>")
        }
        val path = EML2HTML(appContext, Uri.fromFile(emlFile("cid.eml", html, image, multipart = "related")))!!
        assertTrue(File(path).readText().contains("<img src=\"img_1_x_y\">"))
        // The image is written beside the preview HTML under the same name the img tag now points
        // to.
        assertTrue(File(File(path).parentFile, "img_1_x_y").readBytes().contentEquals(byteArrayOf(9, 8, 7)))
    }

    @Test
    fun attachmentsAreFoundInNestedPartsAndMessages() {
        val message = read(emlFile("att.eml", textPart("body"),
            nestedMessagePart(textPart("inner"), attachmentPart("inner.pdf", ByteArray(10))),
            attachmentPart("outer.zip", ByteArray(20))))
        val found = mutableListOf<EmlAttachment>()
        extractAttachments(message, found)
        // Names come in part order, taken from inside the nested message where it sits among the
        // outer parts.
        assertEquals(listOf("inner.pdf", "outer.zip"), found.map { it.name })
        assertEquals("inner.pdf", findAttachmentPart(message, "inner.pdf")!!.fileName)
    }

    @Test
    fun headerAndFooterGoInsideTheBody() {
        // Covers a <BODY> tag in upper case with attributes, a body with no closing tag, and a
        // fragment with no body, which gets wrapped in html and body tags.
        assertEquals("<html><BODY class=\"x\">HhiF</body></html>",
            injectHeaderFooter("<html><BODY class=\"x\">hi</body></html>", "H", "F"))
        assertEquals("<body>HhiF", injectHeaderFooter("<body>hi", "H", "F"))
        assertEquals("<html><body>H<p>hi</p>F</body></html>", injectHeaderFooter("<p>hi</p>", "H", "F"))
    }

    @Test
    fun sessionLogKeepsTheLast300Lines() {
        repeat(305) { addlog("line $it") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(300, appLogs.size)
        assertEquals("line 5", appLogs.first())
        assertEquals("line 304", appLogs.last())
    }
}
