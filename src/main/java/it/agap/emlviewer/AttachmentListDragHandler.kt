/*
 * Resizes the attachment list from vertical drags by writing its height into shared Compose state,
 * which the caller reads to size the list.
 */
package it.agap.emlviewer

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Drag verticale per ridimensionare la lista allegati.
 *
 * @param density Density per conversione px-dp.
 * @param attachmentListHeight Stato altezza lista.
 */
class AttachmentListDragHandler(
    private val density: Density,
    private val attachmentListHeight: MutableState<Dp>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures { change, dragAmount ->
            change.consume()
            val delta = with(density) { dragAmount.toDp() }
            // Subtracting the delta makes an upward drag (negative amount) grow the list: 100 dp
            // minus -20 dp gives 120 dp, kept within 40–400 dp.
            attachmentListHeight.value = (attachmentListHeight.value - delta).coerceIn(40.dp, 400.dp)
        }
    }
}
