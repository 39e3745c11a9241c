/*
 * Draws one attachment row of a lazy list: an attachment icon, the name cut to one line, and the
 * size shown in KB. A tap calls SaveAttachmentAction for the item. A long press calls
 * ExportAttachmentAction, which also gets the export launcher and the shared attachmentToExport
 * state. Both handlers are kept with remember, so they are rebuilt only when their keys change.
 */
package it.agap.emlviewer

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders a single attachment row of the lazy list: a tap opens the attachment,
 * a long press starts its export.
 */
@Composable
internal fun LazyItemScope.AttachmentItemContent(
    items: List<EmlAttachment>,
    index: Int,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    attachmentToExport: MutableState<String?>,
    currentFontSize: TextUnit
) {
    // index must be inside items, or the lookup throws IndexOutOfBoundsException.
    val att = items[index]

    // Rebuilt only when att, context or exportLauncher change; attachmentToExport is passed
    // through to the handler.
    val onLongClick: () -> Unit = remember(att, context, exportLauncher) {
        ExportAttachmentAction(att, context, exportLauncher, attachmentToExport)
    }
    val onClick: () -> Unit = remember(context, att) {
        SaveAttachmentAction(context, att)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon side in dp equals the font size value, so 16.sp gives a 16 dp icon that scales
        // with the text.
        Icon(
            Icons.Default.Attachment,
            null,
            Modifier.size(currentFontSize.value.dp)
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the name all width left after the icon, spacer and size text, so a long
        // name ends in an ellipsis instead of pushing the size out.
        Text(
            text = att.name, fontSize = currentFontSize,
            modifier = Modifier.weight(1f), maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Shows size divided by 1024, in a font 4 sp smaller than the name, e.g. 16 sp becomes 12
        // sp.
        Text(
            text = "${att.size / 1024} KB",
            fontSize = (currentFontSize.value - 4).sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
                .copy(alpha = 0.7f)
        )
    }
}
